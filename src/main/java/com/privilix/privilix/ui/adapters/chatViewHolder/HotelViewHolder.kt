/*
 * Binds an outgoing hotel-rate message. It sets a balloon background by delivery state, a fixed
 * request text and the time, then fills the hotel, room, price, stay dates and guest counts from
 * the message's hotel part. Every field is cleared, or set to " x 0", before filling. The
 * long-click listener is attached only when a hotel part exists. The ten view references are found
 * once in init and reused on every bind.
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

/**
 * Класс для отображения сообщений типа отели
 */
class HotelViewHolder(itemView: View, service: Service, tariff: Tariff) : ChatViewHolder(itemView, service, tariff) {

    private val mvText: MoreView
    private val tvDate: TextView
    private val tvHotelName: TextView
    private val tvHotelAddress: TextView
    private val tvHotelRoom: TextView
    private val tvRoomPrice: TextView
    private val tvGuestCount: TextView
    private val tvChildCount: TextView
    private val tvDateDepart: TextView
    private val tvDateArrive: TextView

    override fun setMessage(message: Message, isRead: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isRead, position, onItemMessageListener)
        if(message.isNotDelivered)
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered);
        else
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended);

        tvDate.text = message.time;
        mvText.setText("Можно найти более низкую стоимость на данное размещение?");
        // Reset first so that text from a message bound earlier to this holder does not remain
        // when the hotel part or its rate is null.
        tvHotelName.text = ""
        tvHotelAddress.text = ""
        tvHotelRoom.text = ""
        tvDateDepart.text = ""
        tvDateArrive.text = ""
        tvRoomPrice.text = ""
        tvGuestCount.text = " x 0"
        tvChildCount.text = " x 0"
        if(message.messagePartsHotel != null) {
            val messagePartsHotel = message.messagePartsHotel;
            val hotelDetail = messagePartsHotel?.rate;
            if(hotelDetail != null) {
                tvHotelName.text = hotelDetail.hotel_name
                tvHotelAddress.text = hotelDetail.hotel_address
                tvRoomPrice.text = hotelDetail.room_price
                tvHotelRoom.text = hotelDetail.room_name
                // checkin fills tvDateDepart and checkout fills tvDateArrive, both formatted by
                // DateHelper.convertDateToChatHotel.
                tvDateDepart.text = DateHelper.convertDateToChatHotel(hotelDetail.checkin);
                tvDateArrive.text = DateHelper.convertDateToChatHotel(hotelDetail.checkout)
                var formatterString = " x " + hotelDetail.adults.toString();
                tvGuestCount.text = formatterString;
                // The variable is reused for the children count, which stays " x 0" when children
                // is null or empty.
                formatterString = " x 0"

                if(hotelDetail.children != null && hotelDetail.children.length > 0) {
                    if(hotelDetail.children.contains(",")) {
                        // Counts comma-separated entries as commas plus one: "5,8,12" has length 6
                        // and length 4 without commas, so 6 - 4 + 1 = 3 and the label reads " x
                        // 3".
                        val children = hotelDetail.children.length - hotelDetail.children.replace(",", "").length + 1;
                        formatterString = " x " + children.toString();
                    } else {
                        // A non-empty value with no commas counts as one child.
                        formatterString = " x 1";
                    }
                }
                tvChildCount.text = formatterString;
            }
            // Registered whenever the hotel part exists, even if its rate is null.
            mvText.setOnLongClickListener(this)
        }
    }

    init {

        tvDate = itemView.findViewById(R.id.tv_date)
        mvText = itemView.findViewById(R.id.mv_text)
        tvHotelName = itemView.findViewById(R.id.tv_hotel_name)
        tvHotelAddress = itemView.findViewById(R.id.tv_hotel_address)
        tvHotelRoom = itemView.findViewById(R.id.tv_hotel_room)
        tvRoomPrice = itemView.findViewById(R.id.tv_room_price)
        tvGuestCount = itemView.findViewById(R.id.tv_guest_count)
        tvChildCount = itemView.findViewById(R.id.tv_child_count)
        tvDateDepart = itemView.findViewById(R.id.tv_date_depart)
        tvDateArrive = itemView.findViewById(R.id.tv_date_arrive)
    }
}
