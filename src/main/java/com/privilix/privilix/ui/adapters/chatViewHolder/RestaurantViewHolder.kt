/*
 * Binds a chat message that asks to book a restaurant table into a card showing a fixed request
 * text, the venue name and address, guest count, date and time. setMessage lets the base
 * ChatViewHolder bind first, then picks the balloon background from the delivery flag. It resets
 * every card field to a default and only then overwrites the fields from
 * messagePartsRestaurant.restaurants when that entry is present. Resetting first matters because a
 * holder is reused across list rows, so a message without restaurant data must not keep the
 * previous row's venue.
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

class RestaurantViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)

    private val tvRestaurantName: TextView = itemView.findViewById(R.id.tv_restaurant_name)
    private val tvRestaurantAddress: TextView = itemView.findViewById(R.id.tv_restaurant_address)
    private val tvGuestCount: TextView = itemView.findViewById(R.id.tv_restaurant_guests)
    private val tvRestaurantDate: TextView = itemView.findViewById(R.id.tv_restaurant_date)
    private val tvTime: TextView = itemView.findViewById(R.id.tv_restaurant_time)

    override fun setMessage(message: Message, isDateEnabled: Boolean, textSize: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isDateEnabled, textSize, onItemMessageListener)
        // Undelivered messages get their own balloon drawable and all others get the sent one, so
        // the background is reassigned on every bind.
        if (message.isNotDelivered) {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }
        tvDate.text = message.time

        mvText.setText("Помогите забронировать столик в ресторане")
        tvRestaurantName.text = ""
        tvRestaurantAddress.text = ""
        tvRestaurantDate.text = ""
        tvTime.text = ""
        // These defaults (empty fields and a guest count of "1") stay visible whenever
        // messagePartsRestaurant or its restaurants entry is null.
        tvGuestCount.text = "1"

        if (message.messagePartsRestaurant != null) {
            if (message.messagePartsRestaurant != null && message.messagePartsRestaurant!!.restaurants != null) {
                tvRestaurantName.text = message.messagePartsRestaurant!!.restaurants!!.restaurant_name
                tvRestaurantAddress.text = message.messagePartsRestaurant!!.restaurants!!.restaurant_address
                tvGuestCount.text = message.messagePartsRestaurant!!.restaurants!!.guest
                // The date is shown in the chat format when
                // DateHelper.convertDateToChatRestaurants returns non-null, and a null result
                // falls back to the date string as received.
                if (DateHelper.convertDateToChatRestaurants(message.messagePartsRestaurant!!.restaurants!!.date) != null) {
                    tvRestaurantDate.text = DateHelper.convertDateToChatRestaurants(message.messagePartsRestaurant!!.restaurants!!.date)
                } else {
                    tvRestaurantDate.text = message.messagePartsRestaurant!!.restaurants!!.date
                }
                tvTime.text = message.messagePartsRestaurant!!.restaurants!!.time
            }
        }
        // Long clicks are handled by this holder, and only on the text balloon.
        mvText.setOnLongClickListener(this)
    }
}
