/*
 * Binds an outgoing place message into its chat row. The base ChatViewHolder binding runs first.
 * Then the bubble background is picked from the message's delivery flag and the time is copied
 * into tvDate. The name and address come from PlaceInViewHolder.bindPlace, so incoming and
 * outgoing places are parsed and shown by one shared routine.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.interfaces.OnItemMessageListener

/**
 * A place the client sent: name and address as in PlaceInViewHolder, the bubble marked when it
 * was not delivered.
 */
class PlaceOutViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {

    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val llContent: LinearLayout = itemView.findViewById(R.id.rl_content)

    override fun setMessage(message: Message, isFirst: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isFirst, position, onItemMessageListener)
        // Both branches set a background because a reused holder still has the drawable of the
        // message it showed before.
        if (message.isNotDelivered) {
            llContent.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            llContent.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }
        tvDate.text = message.time
        PlaceInViewHolder.bindPlace(message.content, tvTitle, tvAddress)
    }
}
