/*
 * Renders a chat message either as a horizontal list of ATM items or as plain text with card
 * numbers masked. setMessage first runs the base ChatViewHolder binding, then stores the message
 * and picks the mode. The nested adapter reports item clicks through the OnAtmClickListener
 * methods, which forward them to onMessageListener along with the stored message. A long press on
 * the row, on the list or inside an item all reach the same onLongClick handler.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.MaskCardHelper
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.ui.adapters.AtmMessageListAdapter

class AtmViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff)
        , AtmMessageListAdapter.OnAtmClickListener {

    private val llAtms: RecyclerView = itemView.findViewById(R.id.ll_atms)
    private val tvContent: MoreView = itemView.findViewById(R.id.mv_text)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)

    /**
     * Stored because the click callbacks receive only an item ID; it is replaced on every bind, so
     * callbacks always refer to the current message.
     */
    private var message: Message? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun setMessage(message: Message, showDate: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showDate, position, onItemMessageListener)
        this.message = message
        tvDate.text = message.time
        // Covers three cases: no ATM part; an ATM part whose item list is null or empty; and an
        // ATM part with items. Only the last one shows the list, and the other two fall back to
        // masked text.
        if (message.messagePartsAtm != null) {
            llAtms.visibility = View.VISIBLE
            tvContent.visibility = View.GONE
            if (message.messagePartsAtm.atmItems != null && message.messagePartsAtm.atmItems.size > 0) {
                // A new adapter and layout manager are built on each bind, so a recycled row never
                // shows the previous message's items.
                val adapterAtm = AtmMessageListAdapter(message.messagePartsAtm.atmItems.toCollection(ArrayList()), this)
                val mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                mLayoutManager.isSmoothScrollbarEnabled = true
                llAtms.layoutManager = mLayoutManager
                llAtms.itemAnimator = DefaultItemAnimator()
                llAtms.adapter = adapterAtm
                llAtms.isVerticalScrollBarEnabled = true
            } else {
                llAtms.visibility = View.GONE
                tvContent.visibility = View.VISIBLE
                // The content goes through the masks in R.array.card_mask before it is shown.
                tvContent.setText(MaskCardHelper.transformByMasks(message.content, context.resources.getStringArray(R.array.card_mask)))
            }
        } else {
            llAtms.visibility = View.GONE
            tvContent.visibility = View.VISIBLE
            tvContent.setText(MaskCardHelper.transformByMasks(message.content, context.resources.getStringArray(R.array.card_mask)))
        }
        // Both the row and the nested list are registered, so a long press on either one reaches
        // the same handler.
        itemView.setOnLongClickListener(this)
        llAtms.setOnLongClickListener(this)
    }

    override fun onAtmDetailClick(atmItemID: String) {
        // Requires onMessageListener to be set by the time an item is clicked; otherwise the
        // non-null assertion throws.
        onMessageListener!!.onAtmClick(message, atmItemID)
    }

    override fun onAtmDetailMoreInfoClick(atmItemID: String) {
        onMessageListener!!.onAtmMoreInfoClick(message, atmItemID)
    }

    override fun onAtmLongClick() {
        onLongClick(itemView)
    }
}
