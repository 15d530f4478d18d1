/*
 * Shows a list of hotel regions, one row per region with its country and name, and reports which
 * region was tapped. setRubrics swaps in a new list and redraws every row. A tap first saves the
 * region through DatabaseUtils and then calls OnChangeRegionListener.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.hotel.HotelRegion
import com.privilix.privilix.utils.DatabaseUtils

class RegionsListAdapter(
        private var stringArrayList: ArrayList<HotelRegion>?,
        private val onChangeRegionListener: OnChangeRegionListener
) : RecyclerView.Adapter<RegionsListAdapter.RubricsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RubricsViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_depart, parent, false)
        return RubricsViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RubricsViewHolder, position: Int) {
        // The non-null assertion holds because getItemCount returns 0 for a null list, so no row
        // is bound then.
        holder.fillContent(stringArrayList!![position])
    }

    override fun getItemCount(): Int {
        return stringArrayList?.size ?: 0
    }

    fun setRubrics(stringArrayList: ArrayList<HotelRegion>?) {
        this.stringArrayList = stringArrayList
        notifyDataSetChanged()
    }

    inner class RubricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDepartName: TextView = itemView.findViewById(R.id.tv_address)
        private val tvDepartCity: TextView = itemView.findViewById(R.id.tv_name)

        fun fillContent(region: HotelRegion) {
            // Rows are recycled, so both texts are cleared first. A null country or name ends up
            // as an empty string rather than leftover text.
            tvDepartName.text = ""
            tvDepartCity.text = ""
            var country = ""
            var city = ""
            if (region.country != null) {
                country = region.country
            }
            if (region.name != null) {
                city = region.name
            }
            tvDepartName.text = country
            tvDepartCity.text = city
            // The listener is reset on every bind, so a recycled row reports its current region.
            itemView.setOnClickListener {
                DatabaseUtils.saveHotelRegionInDB(region)
                onChangeRegionListener.onChangeRegion(region)
            }
        }
    }

    interface OnChangeRegionListener {
        fun onChangeRegion(region: HotelRegion)
    }
}
