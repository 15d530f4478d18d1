/*
 * Binds a chat message that carries a meeting-room booking request into a recycled item view.
 * After the base ChatViewHolder binding, it colors the bubble by delivery state and shows a fixed
 * request text. It then clears the booking fields and, only when the message has meeting-room
 * parts, fills in the date, participant count, wishes and room name.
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

class MeetingRoomViewHolder(view: View, service: Service, tariff: Tariff) : ChatViewHolder(view, service, tariff) {

    private val tvDate: TextView = view.findViewById(R.id.tv_date)
    /**
     * This id comes from the com.privilix.roscongress R class, not from the app's own R class like
     * the other views.
     */
    private val tvDateFrom: TextView = view.findViewById(com.privilix.roscongress.R.id.tvDate)
    private val tvPerson: TextView = view.findViewById(R.id.tvPerson)
    private val tvComment: TextView = view.findViewById(R.id.tvComment)
    private val tvTitle: TextView = view.findViewById(R.id.tv_title)
    private val mvText: MoreView = view.findViewById(R.id.mv_text)

    override fun setMessage(message: Message, showAvatar: Boolean, index: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showAvatar, index, onItemMessageListener)

        if (message.isNotDelivered) {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }

        mvText.setText("Интересует резерв переговорной")
        tvDate.text = message.time
        // The fields are blanked before the optional fill below, so a recycled holder does not
        // keep the previous message's booking details when this message has none.
        tvTitle.text = ""
        tvDateFrom.text = ""
        tvPerson.text = ""
        tvComment.text = ""
        if (message.messagePartsMeetingRoom != null && message.messagePartsMeetingRoom?.meetingRoomForChat != null) {
            val meetingRoom = message.messagePartsMeetingRoom?.meetingRoomForChat
            meetingRoom?.let {
                tvDateFrom.text = DateHelper.convertDateToRestBooking(it.date)
                // The number is followed by a plural word that Android picks by quantity rules, so
                // 1 and 5 participants can get different restaurant_guest_count forms.
                tvPerson.text = "${it.numberOfParticipants} ${tvPerson.context.resources.getQuantityString(R.plurals.restaurant_guest_count, it.numberOfParticipants)}"
                tvComment.text = it.wishes
                // The comment view is hidden when wishes is null or empty, so no blank row takes
                // up space.
                tvComment.visibility = if (!it.wishes.isNullOrEmpty()) View.VISIBLE else View.GONE
                tvTitle.text = it.name
            }
        }
        // The holder is passed as its own long-click listener, which the language only allows if
        // it implements View.OnLongClickListener.
        itemView.setOnLongClickListener(this)
    }

}
