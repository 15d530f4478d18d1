/*
 * Shows a list of dates, each row holding that day's events, with at most one row drawn as the
 * highlighted open row. openedPosition decides, position by position, whether getItemViewType
 * returns the open type or the plain type. Each type gets its own holder, which applies its own
 * colours to the same layout. Tapping a row updates openedPosition through itemOpenClose, which
 * redraws every row, and passes that date's event list to the optional listener. With no dates,
 * the view type, count, creation and binding all fall through to EmptyRecyclerViewAdapter.
 */
package com.privilix.privilix.ui.adapters.kongress

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.kongress.KongressEventItem
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter
import java.util.Date

class KongressEventDatesListAdapter(
        internal val onDetectClickItemKongress: OnDetectClickItemEventDateKongress?,
        private var kongressItems: ArrayList<Pair<Date, ArrayList<KongressEventItem>>>)
    : EmptyRecyclerViewAdapter("Нет ни одного события", R.drawable.icon_nonews) {

    companion object {
        /**
         * These view-type ids only need to differ from each other and from the type the base
         * adapter uses for its own rows.
         */
        private const val SMALL_VIEW = 256
        private const val SMALL_VIEW_OPEN = 512
    }

    /**
     * Position of the highlighted row; -1 matches no position, so no row is open until openFirst
     * or a click sets it.
     */
    private var openedPosition = -1

    /**
     * Receives the events of the tapped date; the adapter holds it as nullable, so with null a tap
     * still moves the highlight but notifies nobody.
     */
    interface OnDetectClickItemEventDateKongress {
        fun onClick(items: ArrayList<KongressEventItem>)
    }

    inner class SmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvName)

        /**
         * The position is captured in the click listener at bind time, and it stays correct
         * because itemOpenClose calls notifyDataSetChanged, which rebinds every row. Example: with
         * openedPosition 2, tapping row 0 sets it to 0, row 0 rebinds as the open type and row 2
         * as plain, and the listener receives row 0's events.
         */
        fun setItem(kongressItem: Pair<Date, ArrayList<KongressEventItem>>, position: Int){
            tvName.text = DateHelper.convertDateToString_ddMMMyyyy(kongressItem.first)
            tvName.setTextColor(ContextCompat.getColor(tvName.context, R.color.colorAccentRed))
            tvName.setBackgroundColor(ContextCompat.getColor(tvName.context, R.color.primary_bg_color))

            itemView.setOnClickListener {
                if (openedPosition != position){
                    itemOpenClose(position)
                    onDetectClickItemKongress?.onClick(kongressItem.second)
                }
            }
        }
    }

    inner class SmallOpenViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(com.privilix.roscongress.R.id.tvName)

        /**
         * Sets the same date text as SmallViewHolder, but with the colours that mark the open row.
         */
        fun setItem(kongressItem: Pair<Date, ArrayList<KongressEventItem>>, position: Int){
            tvName.text = DateHelper.convertDateToString_ddMMMyyyy(kongressItem.first)
            tvName.setTextColor(ContextCompat.getColor(tvName.context, R.color.colorAccentBlack))
            tvName.setBackgroundColor(ContextCompat.getColor(tvName.context, R.color.colorAccentWhite))

            itemView.setOnClickListener {
                if (openedPosition != position){
                    itemOpenClose(-1)
                    onDetectClickItemKongress?.onClick(kongressItem.second)
                }
            }
        }
    }

    /**
     * Both types inflate the same layout; only the holder class, and so the colours it sets,
     * differs.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            when (viewType){
                SMALL_VIEW -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kongress_event_date, parent, false)
                    SmallViewHolder(view)
                }
                SMALL_VIEW_OPEN -> {
                    val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kongress_event_date, parent, false)
                    SmallOpenViewHolder(view)
                }
                else -> super.onCreateViewHolder(parent, viewType)
            }

    /**
     * kongressItems is indexed only for the two date holders; holders of the base adapter's type
     * are bound by the base.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is KongressEventDatesListAdapter.SmallViewHolder -> holder.setItem(kongressItems[position], position)
            is KongressEventDatesListAdapter.SmallOpenViewHolder -> holder.setItem(kongressItems[position], position)
            is EmptyViewHolder -> super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Example: with three dates and openedPosition 1, positions 0 and 2 get SMALL_VIEW and
        // position 1 gets SMALL_VIEW_OPEN.
        return if (kongressItems.size > 0) {
            if (openedPosition == position)
                SMALL_VIEW_OPEN
            else SMALL_VIEW
        } else super.getItemViewType(position)
    }

    override fun getItemCount(): Int =
            if (kongressItems.size > 0) kongressItems.size else super.getItemCount()

    /**
     * Any value is accepted, and a position outside the list leaves no row open. A full data-set
     * change is used because both the old and new open rows change type.
     */
    fun itemOpenClose(openedPosition : Int){
        this.openedPosition = openedPosition
        notifyDataSetChanged()
    }

    /**
     * Marks the first row open without calling the listener; with an empty list, getItemViewType
     * ignores openedPosition, so this has no visible effect.
     */
    fun openFirst(){
        openedPosition = 0
        notifyDataSetChanged()
    }
}
