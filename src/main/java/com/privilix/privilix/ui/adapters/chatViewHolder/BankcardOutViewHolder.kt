/*
 * Binds one outgoing bank card message row: time, a balloon background chosen by delivery state,
 * the card number passed through MaskCardHelper with the chat_card_mask string array, and a brand
 * logo chosen by matching the raw number. The icon and number gravity are reset first because
 * holders are recycled. When no brand pattern matches, the icon is hidden and the number is
 * centered vertically.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.MaskCardHelper
import com.privilix.privilix.interfaces.OnItemMessageListener
import kotlin.text.Regex

class BankcardOutViewHolder(
        itemView: View,
        service: Service?,
        tariff: Tariff?)
    : ChatViewHolder(itemView, service, tariff) {

    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val tvCardNumber: TextView = itemView.findViewById(R.id.tv_credit_card)
    /**
     * Read once at construction so each bind can restore the layout's own gravity after the
     * unknown-brand case changed it.
     */
    private val defaultCardNumberGravity: Int = tvCardNumber.gravity
    private val ivCardIcon: ImageView = itemView.findViewById(R.id.iv_card_icon)
    private val linearLayout: FrameLayout = itemView.findViewById(R.id.rl_content)

    override fun setMessage(message: Message, showDate: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showDate, position, onItemMessageListener)

        tvDate.text = message.time

        // Clears any icon and alignment a recycled row may still show before the brand check below.
        ivCardIcon.setImageBitmap(null)
        tvCardNumber.gravity = defaultCardNumberGravity

        if (message.isNotDelivered)
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        else
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)

        val messagePartsBank = message.messagePartsBank
        // Without a number the text is not written, so it keeps what it held before.
        if (messagePartsBank != null && messagePartsBank.number != null) {
            // This local shadows the tvDate field and holds the view's Context.
            val tvDate = tvDate.context
            val mArray = tvDate.resources.getStringArray(R.array.chat_card_mask)
            val mask = MaskCardHelper.transformByChatMasks(
                    MaskCardHelper.formatString(messagePartsBank.number), mArray)
            tvCardNumber.text = mask
        }

        // The branch is entered when type is non-null, but the brand is chosen from number alone.
        if (messagePartsBank != null && messagePartsBank.type != null) {
            // matches() needs the whole string to fit: 16 digits starting 51–55, so
            // "5500000000000004" matches while a number with spaces does not.
            if (messagePartsBank.number.matches(Regex("^5[1-5][0-9]{14}$"))) { //master card
                ivCardIcon.setImageResource(R.drawable.master_card_logo)
                ivCardIcon.visibility = View.VISIBLE
            } else if (messagePartsBank.number.matches(Regex("^3[47][0-9]{13}$"))) {
                ivCardIcon.setImageResource(R.drawable.amex_logo)
                ivCardIcon.visibility = View.VISIBLE
            } else if (messagePartsBank.number.matches(Regex("^4[0-9]{12}(?:[0-9]{3})?$"))) {
                ivCardIcon.setImageResource(R.drawable.visa_logo)
                ivCardIcon.visibility = View.VISIBLE
            } else {//default
                // Resource id 0 clears the image.
                ivCardIcon.setImageResource(0)
                ivCardIcon.visibility = View.GONE
                tvCardNumber.gravity = Gravity.CENTER_VERTICAL
            }
        }
    }
}
