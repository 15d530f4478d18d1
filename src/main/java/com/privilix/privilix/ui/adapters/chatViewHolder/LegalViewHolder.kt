/*
 * Binds a legal-request message. It shows body text from the legal part, a title with a fixed
 * prefix, the time, and a "more info" link that hands the message and its discussionID to the
 * listener. Search highlighting is applied again after each bind and whenever the search text
 * changes. Long clicks on both the item and the text view go to this holder.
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

/**
 *
 * Класс для отображения сообщений типа Юридический запрос.
 *
 */
class LegalViewHolder(itemView: View, service: Service, tariff: Tariff)
    : ChatViewHolder(itemView, service, tariff) {

    private val mvText: MoreView
    private val tvTitle: TextView
    private val tvDate: TextView
    private val tvMoreInfo: TextView

    override fun setMessage(message: Message, isRead: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isRead, position, onItemMessageListener)
        mvText.setText("")
        tvTitle.text = ""
        tvDate.text = message.time
        // Without a legal part, the body stays empty and the link is hidden. With one, the link is
        // shown even when content is null, and in that case the title and body stay cleared.
        if(message.messagePartsLegal != null) {
            if(message.messagePartsLegal.content != null) {
                mvText.setText(message.messagePartsLegal.content);
                tvTitle.text = "Юридический запрос: " + message.messagePartsLegal.title;
            }
            tvMoreInfo.visibility = View.VISIBLE
            // A new listener is set on each bind, so a click always uses the message currently
            // bound to this holder.
            tvMoreInfo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    onItemMessageListener.onLegalMoreInfoClick(message, message.messagePartsLegal.discussionID);
                }
            })
        } else {
            mvText.setText("")
            tvMoreInfo.visibility = View.GONE
        }
        // Highlighting runs on the content just set, and runs again in onTextChange when the
        // search text changes.
        highlightSearchResult(mvText.textView, mvText.moreView, false);
        itemView.setOnLongClickListener(this)
        mvText.setOnLongClickListener(this)
    }

    override fun onTextChange(searchText: String) {
        super.onTextChange(searchText)
        highlightSearchResult(mvText.textView, mvText.moreView, false)
    }

    init {

        tvMoreInfo = itemView.findViewById(R.id.tv_more_info);
        tvDate =itemView.findViewById(R.id.tv_date);
        tvTitle = itemView.findViewById(R.id.tv_title);
        mvText = itemView.findViewById(R.id.mv_text);
    }
}
