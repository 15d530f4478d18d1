/*
 * Binds a chat row whose only content of its own is the message time in tv_date, written after the
 * shared ChatViewHolder.setMessage binding has run.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView

import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.interfaces.OnItemMessageListener

class TextTypingViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)

    override fun setMessage(message: Message, isPrinted: Boolean, color: Int, listener: OnItemMessageListener) {
        super.setMessage(message, isPrinted, color, listener)
        tvDate.text = message.time
    }

}
