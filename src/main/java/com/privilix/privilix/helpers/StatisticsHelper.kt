package com.privilix.privilix.helpers

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

/** Sends the app's analytics events to Firebase Analytics, with the values the screens give. */
object StatisticsHelper {

    /** An item opened: the event [eventName] with the item's name. */
    @JvmStatic
    fun logEventOpenFirebase(name: String?, context: Context, eventName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
    }

    /** A section of the app opened, e.g. "Payments". */
    @JvmStatic
    fun logEventOpenSectionFirebase(context: Context, section: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, section)
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    /** A rubric viewed: its name, type and id (given with its prefix, e.g. "event " + id). */
    @JvmStatic
    fun logEventOpenAnswer(name: String?, id: String?, context: Context, contentType: String, idPrefix: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idPrefix + id)
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
    }

    /** An item shared from its screen ([category], e.g. "Event info"): a share event and [eventName]. */
    @JvmStatic
    fun logEventOpenAndShareFirebase(name: String?, id: String?, context: Context, contentType: String,
                                     idPrefix: String, category: String, eventName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, idPrefix + id)
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category)
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SHARE, bundle)
        logEventOpenFirebase(name, context, eventName)
    }

    /** A search: its text, the number of hits and the searched list. */
    @JvmStatic
    fun logEventSearchFirebase(text: String?, count: Int, context: Context, contentType: String, eventName: String) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, text)
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, count.toLong())
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType)
        FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
    }

    /** A sign-in by phone: the phone becomes the analytics user id. */
    @JvmStatic
    fun logLoginEvent(phone: String?, context: Context) {
        val analytics = FirebaseAnalytics.getInstance(context)
        analytics.setUserId(phone)
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.METHOD, "phone")
        analytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle)
    }
}
