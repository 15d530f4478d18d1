/*
 * Row for a delivery-bag request. After the shared binding it sets the bubble background from the
 * delivery state and shows a fixed request text. It then fills the date, time, address, contact
 * person, comment and title from the message's delivery-bag part when one exists.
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

class DeliveryBagViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val tvDate: TextView = itemView.findViewById<TextView>(R.id.tv_date)
    /**
     * These three ids come from com.privilix.roscongress.R, not the app's own R class.
     */
    private val tvDateFrom: TextView = itemView.findViewById<TextView>(com.privilix.roscongress.R.id.tvDate)
    private val tvAddress: TextView = itemView.findViewById<TextView>(com.privilix.roscongress.R.id.tvAddress)
    private val tvPerson: TextView = itemView.findViewById<TextView>(R.id.tvPerson)
    private val tvComment: TextView = itemView.findViewById<TextView>(R.id.tvComment)
    private val tvTitle: TextView = itemView.findViewById<TextView>(R.id.tv_title)
    private val tvTime: TextView = itemView.findViewById<TextView>(com.privilix.roscongress.R.id.tvTime)
    private val mvText: MoreView = itemView.findViewById<MoreView>(R.id.mv_text)

    override fun setMessage(message: Message, isCurrentDay: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isCurrentDay, position, onItemMessageListener)

        // Not-delivered messages get the not-delivered bubble, and all others get the sent bubble.
        if(message.isNotDelivered){
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        }else{
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }
        mvText.setText("Доставьте, пожалуйста, портфель участника")
        // Every detail field is cleared first because holders are recycled; otherwise a message
        // without a delivery-bag part would show the previous message's details.
        tvDate.text = message.time
        tvTitle.text = ""
        tvDateFrom.text = ""
        tvAddress.text = ""
        tvPerson.text = ""
        tvComment.text = ""
        tvTime.text = ""
        if(message.messagePartsDeliveryBag != null){
            message.messagePartsDeliveryBag?.deliveryBag?.let { deliveryBag->
                tvDateFrom.text = DateHelper.convertStringTo_ddMMMyyyy(deliveryBag.date)
                tvTime.text = DateHelper.convertStringTo_HHmm(deliveryBag.date)
                tvAddress.text = deliveryBag.address
                tvPerson.text = deliveryBag.contactPerson
                tvComment.text = deliveryBag.comment
                // The comment row is hidden when the comment is null or empty, so no blank line is
                // left in the bubble.
                tvComment.visibility = if(deliveryBag.comment.isNullOrEmpty()) View.GONE else View.VISIBLE
                tvTitle.text = deliveryBag.name
            }
        }

        itemView.setOnLongClickListener(this)
    }
}
