/*
 * Binds a chat bubble for a restaurant table-booking request. It follows the same steps as the
 * beauty holder: base binding, a background chosen by delivery state, and a fixed request
 * sentence. It then fills date, time, guest count, cuisine type, comment and title from the
 * message's restaurant part. All detail views are cleared first because the holder is reused for
 * other messages, and they stay empty when the restaurant part or its data is null.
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

class RCRestaurantViewHolder(itemView: View, service: Service, tariff: Tariff) : ChatViewHolder(itemView, service, tariff) {
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val tvDateFrom: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvDate)
    private val tvTime: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvTime)
    private val tvPerson: TextView = itemView.findViewById(R.id.tvPerson)
    private val tvKitchen: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvKitchen)
    private val tvComment: TextView = itemView.findViewById(R.id.tvComment)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)

    override fun setMessage(message: Message, showTime: Boolean, position: Int,
                            onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showTime, position, onItemMessageListener)

        if (message.isNotDelivered())
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        else
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        mvText.setText("Пожалуйста, помогите с бронированием столика в ресторане")
        tvDate.text = message.time
        // Reset every detail view before filling; without this, a recycled holder would keep the
        // previous booking's values when the new message carries no restaurant data.
        tvTitle.text = ""
        tvDateFrom.text = ""
        tvTime.text = ""
        tvPerson.text = ""
        tvKitchen.text = ""
        tvComment.text = ""
        if(message.messagePartsRCRestaurant != null) {
            val data = message.messagePartsRCRestaurant?.restaurant
            if(data != null) {
                tvDateFrom.text = DateHelper.convertStringTo_ddMMMyyyy(data.date)
                tvTime.text = DateHelper.convertStringTo_HHmm(data.date)
                // Count followed by the plural noun that the current locale's quantity rules
                // select; for 3 participants the text is "3 " plus the restaurant_guest_count form
                // for 3.
                tvPerson.text = "${data.numberOfParticipants.toString()} ${tvPerson.context.resources.getQuantityString(R.plurals.restaurant_guest_count, data.numberOfParticipants)}"
                tvKitchen.text = "Тип кухни: ${data.type}"
                tvComment.text = "Комментарии: ${data.comment}"
                // Hide the comment row when the comment is null or empty, even though its text was
                // set above.
                tvComment.visibility = if(data.comment == null || data.comment.isNullOrEmpty()) View.GONE else View.VISIBLE
                if(data.name != null) tvTitle.text = data.name
            }
        }
        itemView.setOnLongClickListener(this)
    }
}
