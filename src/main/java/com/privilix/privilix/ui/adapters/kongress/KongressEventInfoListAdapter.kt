/*
 * Lists the events of one date as rows showing a time span, name, location and an optional
 * description. All rows share one view type; an empty list hands view type, count, creation and
 * binding to EmptyRecyclerViewAdapter. A row's action label appears only for plenary or
 * participatory events. Tapping that label reports the event to the OnEventInfoListener through
 * one of two callbacks.
 */
package com.privilix.privilix.ui.adapters.kongress

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.kongress.KongressEventItem
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

class KongressEventInfoListAdapter(private var kongressItems: List<KongressEventItem>,
        var onEventInfoListener : OnEventInfoListener)
    : EmptyRecyclerViewAdapter("Нет ни одного события", R.drawable.icon_nonews) {

    companion object {
        private const val SMALL_VIEW = 256
    }

    /**
     * The adapter only chooses which callback to call, based on the event's flags; the caller
     * decides what each callback does.
     */
    interface OnEventInfoListener {
        fun onEventInfoClick(item: KongressEventItem)
        fun onParticipateInfoClick(item: KongressEventItem)
    }

    inner class SmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTimeFrom: TextView = itemView.findViewById(R.id.tvTimeFrom)
        private val tvTimeTo: TextView = itemView.findViewById(R.id.tvTimeTo)
        private val tvName: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvName)
        private val tvLocation: TextView = itemView.findViewById(R.id.tvLocation)
        private val tvTake: TextView = itemView.findViewById(R.id.tvTake)
        private val tvDescription: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvDescription)

        @SuppressLint("SetTextI18n")
        fun setItem(kongressItem: KongressEventItem){
            tvName.text = kongressItem.name
            // The start time carries the " - " separator, so the two TextViews read as one range.
            tvTimeFrom.text = DateHelper.convertStringTo_HHmm(kongressItem.dateFrom)+" - "
            tvTimeTo.text = DateHelper.convertStringTo_HHmm(kongressItem.dateTo)
            tvLocation.text = kongressItem.location
            tvDescription.text = kongressItem.comment
            // comment must be non-null here, because the !! throws for a null comment, while an
            // empty comment just hides tvDescription.
            tvDescription.visibility = if (kongressItem.comment!!.length > 0) View.VISIBLE else View.GONE

            // Example: if isPlenary and isParticipate are both true, the label shows and a tap
            // calls only onEventInfoClick, because the plenary check comes first. If both are
            // false, the label is GONE and cannot be tapped.
            tvTake.visibility = if (kongressItem.isPlenary || kongressItem.isParticipate ) View.VISIBLE else View.GONE
            tvTake.setOnClickListener {
                if (kongressItem.isPlenary) {
                    onEventInfoListener.onEventInfoClick(kongressItem)
                } else if (kongressItem.isParticipate){
                    onEventInfoListener.onParticipateInfoClick(kongressItem)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when(viewType){
                SMALL_VIEW -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kongress_event_info, parent, false)
                    SmallViewHolder(view)
                } else -> super.onCreateViewHolder(parent, viewType)
            }

    /**
     * Events are bound by index, so kongressItems must keep the size that getItemCount reported;
     * the field is private and is never reassigned here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int){
        when(holder) {
            is SmallViewHolder -> holder.setItem(kongressItems[position])
            is EmptyViewHolder -> super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Every position gets SMALL_VIEW when there are events, so one holder type serves all
        // rows.
        return if (kongressItems.size > 0) SMALL_VIEW else super.getItemViewType(position)
    }

    /**
     * This depends on list size in the same way as getItemViewType, so the count and the type
     * agree on when the base adapter takes over.
     */
    override fun getItemCount(): Int =
            if (kongressItems.size > 0) kongressItems.size else super.getItemCount()
}
