/*
 * Binds a bot text message by passing its content through MaskCardHelper.transformByMasks with the
 * card_mask string array from resources, setting the result on the MoreView, and highlighting any
 * active search text in it.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.MaskCardHelper
import com.privilix.privilix.interfaces.OnItemMessageListener

class TextBotViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)

    override fun setMessage(message: Message, isDateEnabled: Boolean, textSize: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isDateEnabled, textSize, onItemMessageListener)
        val cardMask: Array<out String> = (tvDate.getResources().getStringArray(R.array.card_mask))
        mvText.setText(MaskCardHelper.transformByMasks(message.content, cardMask))
        tvDate.text = message.time
       // Highlighting runs after setText so it applies to the newly bound text and not to the
       // previous row's text.
       highlightSearchResult(mvText.textView, mvText.moreView, false)
        // Long clicks on both the whole row and the text view go to this holder.
        itemView.setOnLongClickListener(this)
        mvText.setOnLongClickListener(this)
    }

    /**
     * This runs when the search text changes while the row is bound, and it re-highlights the
     * current text without rebinding the message.
     */
    override fun onTextChange(searchText: String) {
        super.onTextChange(searchText)
        highlightSearchResult(mvText.textView, mvText.moreView, false)
    }
}
