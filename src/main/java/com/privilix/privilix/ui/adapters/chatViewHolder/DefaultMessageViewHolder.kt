/*
 * Row for plain content messages: after the shared binding it puts the content and time into a
 * MoreView and a date label. It then highlights any match of the shared search text as an operator
 * message, with no show-more toggle.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.interfaces.OnItemMessageListener

class DefaultMessageViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val tvContent: MoreView = itemView.findViewById<MoreView>(R.id.mv_text)
    private val tvDate: TextView = itemView.findViewById<TextView>(R.id.tv_date)

    override fun setMessage(message: Message, isCurrentDay: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isCurrentDay, position, onItemMessageListener)

        tvContent.setText(message.getContent())
        tvDate.text = message.getTime()
        highlightSearchResult(tvContent.textView, null, false)
    }

    override fun onTextChange(searchText: String) {
        super.onTextChange(searchText)

        // Called when the search text changes, so the visible row updates without a full rebind.
        highlightSearchResult(tvContent.textView, null, false)
    }
}
