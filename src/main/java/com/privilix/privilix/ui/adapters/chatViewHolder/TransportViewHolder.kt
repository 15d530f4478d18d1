/*
 * Shows a client's transport order in a chat row. The MoreView holds a fixed request sentence, and
 * its balloon background reflects delivery state. The row also shows the message time and the
 * name, class and formatted date of transportForChat. The shared ChatViewHolder binding runs
 * first; the fields are then blanked and filled only when messagePartsTransport and its
 * transportForChat are both present.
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

class TransportViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {

    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val tvDepartFrom: TextView = itemView.findViewById(R.id.tvFrom)
    private val tvClass: TextView = itemView.findViewById(R.id.tvClass)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)

    override fun setMessage(message: Message, isPrinted: Boolean, color: Int, listener: OnItemMessageListener) {
        super.setMessage(message, isPrinted, color, listener)

        // The background is set on every bind, so the balloon matches this message's delivery
        // state rather than one set on the view before.
        mvText.setBackgroundResource(if (message.isNotDelivered) R.drawable.balloon_bg_message_client_notdelivered else R.drawable.balloon_bg_message_client_sended)
        mvText.setText("Интересует заказ транспорта")
        tvDate.text = message.time
        tvTitle.text = ""
        tvDepartFrom.text = ""
        tvClass.text = ""

        if (message.messagePartsTransport != null) {
            val transport = message.messagePartsTransport
            if (transport != null) {
                val transfer = transport.transportForChat
                if (transfer != null) {

                    // A null date is shown as an empty string instead of being passed to
                    // DateHelper.
                    val date: String = if (transfer.date != null)
                        DateHelper.convertDateToRestBooking(transfer.date)
                    else
                        ""

                    tvDepartFrom.text = date
                    tvTitle.text = transfer.name
                    tvClass.text = transfer.classTransport
                }
            }
        }

        // Long press is registered on the whole row.
        itemView.setOnLongClickListener(this)
    }

}
