/*
 * Supplies the rows of a home-screen widget list that shows requests with no complete_date, newest
 * created_at first. The same query runs against the default Realm in the constructor, in onCreate
 * and in onDataSetChanged. Each time, the results are turned into JSON strings before the Realm is
 * closed, so building rows later never reads closed Realm objects. getViewAt parses one string
 * back into a Request with Gson, fills texts and colours, and attaches a fill-in intent that
 * carries the request id.
 */
package com.privilix.privilix.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import androidx.core.content.ContextCompat

import com.google.gson.GsonBuilder
import com.privilix.privilix.R
import com.privilix.privilix.entities.request.Request
import com.privilix.privilix.helpers.DateHelper

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.lang.reflect.Modifier

class RequestListWidgetAdapter(context: Context) : RemoteViewsService.RemoteViewsFactory {

    private val context: Context
    private val packageName: String
    /**
     * Holds plain JSON snapshots rather than managed objects, because managed results become
     * invalid once their Realm is closed.
     */
    private var jsonObjectList: List<String>

    init {

        this.context = context
        this.packageName = context.packageName
        val realm = Realm.getDefaultInstance()
        val realmQuery = realm.where(Request::class.java)
        realmQuery.isNull("complete_date")
        realmQuery.sort("created_at", Sort.DESCENDING)
        val requestsList = realmQuery.findAll()
        jsonObjectList = convertToJson(requestsList)
        // Closed only after convertToJson has read every result; reading them after close would
        // fail.
        realm.close()
    }

    override fun onCreate() {
        val realm = Realm.getDefaultInstance()
        val realmQuery = realm.where(Request::class.java)
        realmQuery.isNull("complete_date")
        realmQuery.sort("created_at", Sort.DESCENDING)
        val requestsList = realmQuery.findAll()
        jsonObjectList = convertToJson(requestsList)
        realm.close()
    }

    /**
     * Called on each widget refresh. It replaces the snapshot, so later getViewAt calls see the
     * new query result.
     */
    override fun onDataSetChanged() {
        val realm = Realm.getDefaultInstance()
        val realmQuery = realm.where(Request::class.java)
        realmQuery.isNull("complete_date")
        realmQuery.sort("created_at", Sort.DESCENDING)
        val requestsList = realmQuery.findAll()
        jsonObjectList = convertToJson(requestsList)
        realm.close()
    }

    override fun onDestroy() {

    }

    override fun getCount(): Int {
        return if (jsonObjectList != null) jsonObjectList!!.size else 0
    }

    @SuppressLint("DefaultLocale")
    override fun getViewAt(position: Int): RemoteViews? {
        var remoteView: RemoteViews? = null
        // Positions past the snapshot's end return null, as does any failure caught below.
        if (position < jsonObjectList!!.size) {
            try {

                // Gson skips final, transient and static fields when mapping the string back, so
                // only plain mutable fields of Request are filled. A new instance is built for
                // every row.
                val gson = GsonBuilder()
                        .excludeFieldsWithModifiers(
                                Modifier.FINAL,
                                Modifier.TRANSIENT,
                                Modifier.STATIC)
                        .create()

                val request = gson.fromJson(jsonObjectList!![position], Request::class.java)
                remoteView = RemoteViews(packageName, R.layout.item_request_widget)
                // Null text fields become empty strings, so a reused layout shows nothing instead
                // of stale text.
                remoteView.setTextViewText(R.id.tv_request_type, if (request.typeField != null) request.typeField else "")
                remoteView.setTextViewText(R.id.tv_request_id, " #" + request.requestId)

                if (request.createdAt != null) {
                    remoteView.setTextViewText(R.id.tv_created_at, DateHelper.getDateInNormalFormat(request.createdAt))

                    // The date after the dash is the completion date if present, otherwise the
                    // execution date, otherwise blank. When there is no creation date, both date
                    // fields are blanked.
                    if (request.completeDate != null) {
                        remoteView.setTextViewText(R.id.tv_completed, " - " + DateHelper.getDateInNormalFormat(request.completeDate))
                    } else if (request.executionDate != null) {
                        remoteView.setTextViewText(R.id.tv_completed, " - " + DateHelper.getDateInNormalFormat(request.executionDate))
                    } else {
                        remoteView.setTextViewText(R.id.tv_completed, "")
                    }
                } else {
                    remoteView.setTextViewText(R.id.tv_created_at, "")
                    remoteView.setTextViewText(R.id.tv_completed, "")
                }

                // The default colour is set first and then overridden for completed requests, so
                // each row ends with exactly one of the two colours.
                remoteView.setTextColor(R.id.tv_text, ContextCompat.getColor(context, R.color.colorAccentBlack))
                remoteView.setTextColor(R.id.tv_request_status, ContextCompat.getColor(context, R.color.colorAccentBlack))
                remoteView.setTextColor(R.id.tv_request_type, ContextCompat.getColor(context, R.color.colorAccentBlack))

                if (request.completeDate != null) {
                    remoteView.setTextColor(R.id.tv_text, ContextCompat.getColor(context, R.color.colorAccentBlack50))
                    remoteView.setTextColor(R.id.tv_request_status, ContextCompat.getColor(context, R.color.colorAccentBlack50))
                    remoteView.setTextColor(R.id.tv_request_type, ContextCompat.getColor(context, R.color.colorAccentBlack50))
                }

                remoteView.setTextViewText(R.id.tv_text, request.text)
                // toLowerCase uses the device's default locale here.
                remoteView.setTextViewText(R.id.tv_request_status, if (request.request_status != null) request.request_status.toLowerCase() else "")

                val intentFill = Intent()
                intentFill.action = "com.privilix.privilix.ui.widgets.ACTION_TOAST"
                val extras = Bundle()
                extras.putString("com.privilix.privilix.ui.widgets.EXTRA_STRING", request.requestId.toString())
                intentFill.putExtras(extras)

                // When the row is tapped, the fill-in intent is merged into the collection's
                // pending-intent template, so only the action and the id extra are supplied per
                // row.
                remoteView.setOnClickFillInIntent(R.id.ll_main_content, intentFill)

            } catch (e: Exception) {
                // Any exception, from parsing or filling, gives a null row and is only printed.
                remoteView = null
                e.printStackTrace()
            }

        }
        return remoteView
    }

    override fun getLoadingView(): RemoteViews? {
        // Returning null lets the host use its default loading view.
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun getItemId(i: Int): Long {
        // Ids are just positions, which matches hasStableIds returning false.
        return i.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Produces an empty list for null or invalid results, and skips null or invalid objects and
     * any request whose JSON is null or empty. Order follows the query's sort.
     */
    private fun convertToJson(results: RealmResults<Request>?): List<String> {
        val listItems = ArrayList<String>()
        if (results == null || !results.isValid) {
            return listItems
        }

        for (request in results) {
            if (request == null || !request.isValid)
                continue

            // A null JSON string becomes empty and is then dropped by the check below.
            val json = request.toJsonString() ?: ""

            if (json.isNotEmpty()) {
                listItems.add(json)
            }

        }

        return listItems
    }
}
