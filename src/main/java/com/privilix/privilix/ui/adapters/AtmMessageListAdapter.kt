/*
 * Shows a list of ATM entries as chat-style message balloons in a RecyclerView. Taps on the map or
 * more-info views send the entry's id to an OnAtmClickListener, and a long press on the row sends
 * a call with no id. The adapter inflates item_atm for each row, and the inner ViewHolder fills it
 * in. Each row's balloon background depends on whether it is first, last or in between.
 */
package com.privilix.privilix.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.atm.AtmItem

/**
 * A null list is allowed and shows as zero rows through getItemCount.
 */
class AtmMessageListAdapter(private val weathers: List<AtmItem>?, private val onItemClickListener: OnAtmClickListener) : RecyclerView.Adapter<AtmMessageListAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_atm, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The non-null assertion relies on getItemCount returning 0 for a null list, so binding
        // only happens when the list exists.
        holder.setWeathers(weathers!![position], position)
    }

    override fun getItemCount(): Int {
        return weathers?.size ?: 0
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        private val tvMap: TextView = itemView.findViewById(R.id.tv_map)
        private val tvMoreInfo: TextView = itemView.findViewById(R.id.tv_more_info)

        fun setWeathers(atmItem: AtmItem, position: Int){
            tvName.text = atmItem.name
            tvAddress.text = atmItem.address
            // Background follows position: with 3 items, 0 gets the first balloon, 1 the middle
            // and 2 the last; a one-item list matches position 0 first and gets the first balloon.
            if(position == 0){
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_atm_first)
            }else if(position == weathers!!.size - 1){
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_atm_last)
            }else {
                itemView.setBackgroundResource(R.drawable.balloon_bg_message_weather_middle)
            }
            // Listeners are replaced on every bind, so a recycled row reports the id of the item
            // now bound to it.
            tvMap.setOnClickListener {
                onItemClickListener.onAtmDetailClick(atmItem.id)
            }
            tvMoreInfo.setOnClickListener {
                onItemClickListener.onAtmDetailMoreInfoClick(atmItem.id)
            }
            itemView.setOnLongClickListener {
                onItemClickListener.onAtmLongClick()
                // Returning false leaves the long press unconsumed after the listener is notified.
                false
            }
        }
    }

    interface OnAtmClickListener{
        fun onAtmDetailClick(id: String)
        fun onAtmDetailMoreInfoClick(id: String)
        fun onAtmLongClick()
    }
}
