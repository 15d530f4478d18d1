/*
 * Binds a chat message asking to join a meeting or event. After the base binding, it colors the
 * bubble by delivery state and blanks every text field. When the message carries
 * planeryMeetingForChat, it fills in the date, the start-to-end time, the location and the name.
 * isPlenary then decides whether the title is visible and which of two fixed request texts
 * appears.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnItemMessageListener

class PlenaryViewHolder(view: View, service: Service, tariff: Tariff) : ChatViewHolder(view, service, tariff) {

    private val tvDate: TextView = view.findViewById(R.id.tv_date)
    /**
     * This and the time and name views use ids from the com.privilix.roscongress R class rather
     * than the app's own R class.
     */
    private val tvDepartFrom: TextView = view.findViewById(com.privilix.roscongress.R.id.tvDate)
    private val tvDepartTime: TextView = view.findViewById(com.privilix.roscongress.R.id.tvTime)
    private val tvLocation: TextView = view.findViewById(R.id.tvLocation)
    private val tvName: TextView = view.findViewById(com.privilix.roscongress.R.id.tvName)
    private val mvText: MoreView = view.findViewById(R.id.mv_text)
    private val tvTitle: TextView = view.findViewById(R.id.textView3)

    override fun setMessage(message: Message, showAvatar: Boolean, index: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showAvatar, index, onItemMessageListener)

        if (message.isNotDelivered) {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }

        // Every field is emptied first, so a recycled holder shows nothing stale when the meeting
        // data is absent.
        mvText.setText("")
        tvDate.text = message.time
        tvDepartFrom.text = ""
        tvDepartTime.text = ""
        tvLocation.text = ""
        tvName.text = ""
        if (message.messagePartsPlaneryMeeting != null && message.messagePartsPlaneryMeeting?.planeryMeetingForChat != null) {
            val planeryMeeting = message.messagePartsPlaneryMeeting?.planeryMeetingForChat
            planeryMeeting?.let {planeryMeeting->
                tvDepartFrom.text = DateHelper.convertStringTo_ddMMMyyyy(planeryMeeting.dateFrom)
                // Both dateFrom and dateTo go through convertStringTo_HHmm and are joined with " -
                // ", giving a start-to-end range on one line.
                tvDepartTime.text = "${DateHelper.convertStringTo_HHmm(planeryMeeting.dateFrom)} - ${DateHelper.convertStringTo_HHmm(planeryMeeting.dateTo)}"
                tvLocation.text = planeryMeeting.location
                // The location view is hidden when the location is null or empty, so no blank row
                // is left.
                tvLocation.visibility = if (!planeryMeeting.location.isNullOrEmpty()) View.VISIBLE else View.GONE
                tvName.text = planeryMeeting.name
                // The title view is shown only for plenary meetings and hidden for other events.
                tvTitle.visibility = if (planeryMeeting.isPlenary) View.VISIBLE else View.GONE
                // isPlenary also chooses between two fixed texts, one for a plenary session and
                // one for any other event.
                mvText.setText(if (planeryMeeting.isPlenary) "Хочу принять участие в заседании" else "Хочу принять участие в событии")
            }
        }
        // The holder registers itself for long clicks, which requires it to implement
        // View.OnLongClickListener.
        itemView.setOnLongClickListener(this)
    }

}
