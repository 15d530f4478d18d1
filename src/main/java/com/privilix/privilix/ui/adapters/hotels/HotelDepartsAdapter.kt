/*
 * Lists departure points of mixed types, where each item may be a Hotel or a HotelRegion, and
 * reports the tapped item unchanged to OnChangeDepartListener. setRubrics swaps the whole list and
 * redraws it.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.hotel.Hotel
import com.privilix.privilix.entities.hotel.HotelRegion

class HotelDepartsAdapter(
    private var items: ArrayList<Any>?,
    private val onChangeDepartListener: OnChangeDepartListener
) : RecyclerView.Adapter<HotelDepartsAdapter.RubricsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RubricsViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_depart, parent, false)
    )

    override fun onBindViewHolder(holder: RubricsViewHolder, position: Int) = holder.fillContent(items!![position])

    override fun getItemCount() = items?.size ?: 0

    /**
     * Passing null empties the view, since getItemCount then returns 0.
     */
    fun setRubrics(items: ArrayList<Any>?) {
        this.items = items
        notifyDataSetChanged()
    }

    inner class RubricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * tvDepartName is bound to the address view and tvDepartCity to the name view.
         */
        private val tvDepartName: TextView = itemView.findViewById(R.id.tv_address)
        private val tvDepartCity: TextView = itemView.findViewById(R.id.tv_name)

        fun fillContent(item: Any) {
            tvDepartName.text = ""
            tvDepartCity.text = ""
            // The values stay empty for items that are neither Hotel nor HotelRegion, and null
            // fields also fall back to an empty string.
            var address = ""
            var name = ""

            if (item is Hotel) {
                address = item.region_name ?: ""
                name = item.name ?: ""
            }

            // For a region the country fills the address slot, while for a hotel the region name
            // does.
            if (item is HotelRegion) {
                address = item.country ?: ""
                name = item.name ?: ""
            }

            tvDepartName.text = address
            tvDepartCity.text = name

            itemView.setOnClickListener {
                onChangeDepartListener.onChangeDepart(item)
            }
        }
    }

    interface OnChangeDepartListener {
        fun onChangeDepart(depart: Any)
    }
}
