/*
 * Binds an outgoing accommodation request. It sets a balloon background by delivery state, a fixed
 * request text and the time. From the message's location part it fills the stay period, guest and
 * room counts, star rating, wishes and location name. All text fields and the rating are reset
 * before filling, so a missing location leaves them blank. The eight view references are found
 * once in init, and long clicks on the whole item go to this holder.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.RatingBar
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnItemMessageListener

/**
 * Класс для отображения сообщений типа Локация
 */
class LocationViewHolder(itemView: View, service: Service, tariff: Tariff)
    : ChatViewHolder(itemView, service, tariff) {

    private val tvDate: TextView
    private val tvDepartFrom: TextView
    private val tvPerson: TextView
    private val tvRooms: TextView
    private val tvStars: RatingBar
    private val tvComment: TextView
    private val tvTitle: TextView
    private val mvText: MoreView

    override fun setMessage(message: Message, isRead: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isRead, position, onItemMessageListener)
        if(message.isNotDelivered)
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered);
        else
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended);

        mvText.setText("Помогите, пожалуйста, с размещением");
        tvDate.text = message.time
        tvTitle.text = ""
        tvDepartFrom.text =""
        tvPerson.text =""
        tvStars.rating = 0f
        tvRooms.text = ""
        tvComment.text = ""
        if(message.messagePartsLocation != null) {
            val messagePartsLocation = message.messagePartsLocation;
            val location = messagePartsLocation?.location;
            // Each count is shown as the number followed by the plural word that getQuantityString
            // picks for that number, and the two dates are joined with " - ".
            if(location != null) {
                // Период проживания
                tvDepartFrom.text = DateHelper.convertDateToRestBooking(location.getDateFrom()) + " - " + DateHelper.convertDateToRestBooking(location.getDateTo())
                // Кол-во человек
                tvPerson.text = (location.getNumberOfPersons()).toString() + " " + tvPerson.context.resources.getQuantityString(R.plurals.restaurant_guest_count, location.getNumberOfPersons())
                // Кол-во номеров
                tvRooms.text = (location.getNumberOfRooms()).toString() + " " + tvRooms.context.resources.getQuantityString(R.plurals.rooms_count, location.getNumberOfRooms())
                // Категория номеров
                tvStars.rating = location.getNumberOfStars().toFloat()
                // Stars are hidden when the count is zero or less; visibility is set only here, so
                // when location is null it keeps the value from the previous bind.
                tvStars.visibility = if (location.getNumberOfStars() > 0) View.VISIBLE else View.GONE
                // Комментарий
                tvComment.text = location.getWishes();
                // Hidden when the wishes are null or empty; the !! is evaluated only after
                // getWishes() has returned non-null.
                tvComment.visibility = if (location.getWishes() == null || location.getWishes()!!.isEmpty()) View.GONE else View.VISIBLE
                // Локация
                tvTitle.text = location.getName();
            }
        }
        itemView.setOnLongClickListener(this)
    }

    init {
        tvDate = itemView.findViewById(R.id.tv_date)
        tvDepartFrom = itemView.findViewById(R.id.tvFrom)
        // This ID is resolved from com.privilix.roscongress.R rather than the imported R.
        tvPerson = itemView.findViewById(com.privilix.roscongress.R.id.tvPersonCount)
        tvRooms = itemView.findViewById(R.id.tvRoomsNumber)
        tvStars = itemView.findViewById(R.id.tvStarsCount)
        tvComment = itemView.findViewById(R.id.tvComment)
        tvTitle = itemView.findViewById(R.id.tv_title);
        mvText = itemView.findViewById(R.id.mv_text);
    }
}
