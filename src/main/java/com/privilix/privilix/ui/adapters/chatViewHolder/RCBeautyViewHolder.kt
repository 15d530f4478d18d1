/*
 * Binds a chat bubble for a beauty-salon booking request. After the base class binds the common
 * fields, it picks the bubble background by delivery state and shows a fixed request sentence. It
 * then fills date, time, service type, comment and title from the message's beauty part. Every
 * detail view is blanked first, so a recycled holder never shows the previous message's data when
 * the beauty part or its data is null.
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

class RCBeautyViewHolder(itemView: View, service: Service, tariff: Tariff) : ChatViewHolder(itemView, service, tariff) {
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val tvDateFrom: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvDate)
    private val tvTime: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvTime)
    private val tvType: TextView = itemView.findViewById(R.id.tvType)
    private val tvComment: TextView = itemView.findViewById(R.id.tvComment)
    private val tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)

    override fun setMessage(message: Message, showTime: Boolean, position: Int,
                            onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showTime, position, onItemMessageListener)

        // Undelivered messages get the not-delivered balloon; every other message gets the sent
        // one.
        if (message.isNotDelivered())
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        else
            mvText.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        mvText.setText("Пожалуйста, помогите с бронированием салона красоты")
        tvDate.text = message.time
        tvTitle.text = ""
        tvDateFrom.text = ""
        tvTime.text = ""
        tvType.text = ""
        tvComment.text = ""
        if(message.messagePartsRCBeauty != null) {
            val data = message.messagePartsRCBeauty?.beauty
            if(data != null) {
                // Both views are derived from the same date string: DateHelper gives one the
                // day-month-year part and the other the hour-minute part.
                tvDateFrom.text = DateHelper.convertStringTo_ddMMMyyyy(data.date)
                tvTime.text = DateHelper.convertStringTo_HHmm(data.date)
                tvType.text = "Тип услуги: ${data.type}"
                tvComment.text = "Комментарии: ${data.comment}"
                // A null or empty comment hides the whole row, so the "null" text the template
                // above produces for a missing comment never appears.
                tvComment.visibility = if(data.comment == null || data.comment.isNullOrEmpty()) View.GONE else View.VISIBLE
                if(data.name != null) tvTitle.text = data.name
            }
        }
        // Passing the holder itself requires it, through ChatViewHolder, to implement
        // View.OnLongClickListener.
        itemView.setOnLongClickListener(this)
    }
}
