/*
 * Binds the shared parts of a chat message row, and subclasses can extend it because setMessage is
 * open. setMessage stores the listener, shows or hides a day header dated from the message, then
 * takes one of two branches. A message from "concierge_client" gets a seen or delivered icon. Any
 * other message gets the operator avatar loaded through Glide, with a bundled logo if the load
 * fails. clearItemListener drops the stored listener again.
 */
package com.privilix.privilix.ui.adapters.legal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.entities.legal.LegalMessage
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemLegalMessageListener
import java.util.Calendar
import java.util.Date

abstract class ChatViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val tvDay: TextView = itemView.findViewById(R.id.tv_day)
    /**
     * Both views are nullable because findViewById returns null when the row layout has no such
     * id. Each branch below checks for null before touching them.
     */
    private val tvState: TextView? = itemView.findViewById(R.id.tv_state)
    private val ivOperatorAvatar: ImageView? = itemView.findViewById(R.id.iv_operator_avatar)
    private val llMessageDay: LinearLayout = itemView.findViewById(R.id.ll_message_day)

    /**
     * This is a getter, so it reads view only when accessed. That avoids depending on view being
     * declared after it.
     */
    val context: Context?
        get() = view.context

    val view: View = itemView

    /**
     * Holds the listener from the latest setMessage call until clearItemListener sets it back to
     * null.
     */
    var onItemMessageListener: OnItemLegalMessageListener? = null

    @SuppressLint("CheckResult")
    open fun setMessage(
        item: LegalMessage,
        isShowDay: Boolean,
        listener: OnItemLegalMessageListener,
        position: Int
    ) {
        this.onItemMessageListener = listener
        if (isShowDay) {
            // A message without createdAt is dated now, so its header shows today.
            val date = if (item.createdAt != null) item.createdAt else Date(System.currentTimeMillis())
            val calendarCurrent = Calendar.getInstance()
            calendarCurrent.time = Date(System.currentTimeMillis())
            val yearCurrent = calendarCurrent.get(Calendar.YEAR)
            val calendar = Calendar.getInstance()
            calendar.time = date
            val year = calendar.get(Calendar.YEAR)
            // The year is added only when the message falls in a different calendar year from now.
            // A message from this year shows weekday, day and month. One from last year also gets
            // ", yyyy".
            if (yearCurrent == year) tvDay.text = DateHelper.getDateInNormalFormat(date, "EEEE, dd MMMM")
            else tvDay.text = DateHelper.getDateInNormalFormat(date, "EEEE, dd MMMM, yyyy")
            llMessageDay.visibility = View.VISIBLE
        } else llMessageDay.visibility = View.GONE

        // Only "concierge_client" messages get the status icon. Every other author type, and a
        // layout lacking tvState, falls through to the avatar branch.
        if (item.authorType == "concierge_client" && tvState != null) {
            if (item.isReaded) {
                tvState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.seen, 0, 0, 0)
                tvState.setTextColor(ContextCompat.getColor(context!!, R.color.color_message_status_B8B8B8))
                // The text is blanked so that only the seen drawable is visible.
                tvState.text = ""
            } else {
                tvState.setTextColor(ContextCompat.getColor(context!!, R.color.color_message_status_B8B8B8))
                tvState.text = ""
                tvState.setCompoundDrawablesWithIntrinsicBounds(R.drawable.delivered, 0, 0, 0)
            }
        } else {
            if (ivOperatorAvatar != null) {
                val options = Utils.getGlideOptionsCenterCrop(false, false)
                // The icon URL comes from the stored service. When that service is null, a null
                // URL is passed to the loader.
                val service = AppStorage(ivOperatorAvatar.context).service
                Utils.loadImageWithListener(ivOperatorAvatar, service?.legalIconUrl, options, object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves Glide to go on with its usual failure handling
                        // after the fallback logo is set.
                        ivOperatorAvatar.setImageResource(R.drawable.icon_request_logo)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Returning false lets Glide put the loaded drawable into the view as
                        // usual.
                        return false
                    }
                })
            }
        }
    }

    /**
     * After this call the holder no longer refers to the listener passed to setMessage.
     */
    fun clearItemListener() {
        onItemMessageListener = null
    }
}
