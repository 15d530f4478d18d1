/*
 * Shows a nullable list of hotels in a RecyclerView, one row per hotel with its name and region.
 * setRubrics swaps the whole list and redraws it. Tapping a row first calls
 * DatabaseUtils.saveHotelInDB with that hotel and then reports it to the OnChangeHotelListener
 * given at construction.
 */
package com.privilix.privilix.ui.adapters.hotels

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.hotel.Hotel
import com.privilix.privilix.utils.DatabaseUtils

class HotelsListAdapter(private var hotels: ArrayList<Hotel>?,
                        val onChangeHotelListener: OnChangeHotelListener
                        ) : RecyclerView.Adapter<HotelsListAdapter.HotelViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_depart, parent, false)
        return HotelViewHolder(view)
    }

    override fun onBindViewHolder(holder: HotelViewHolder, position: Int) {
        // The force-unwrap relies on getItemCount returning 0 for a null list, so rows are only
        // bound once a list is set.
        val hotel = hotels!![position]
        holder.fillContent(hotel)
    }

    override fun getItemCount(): Int {
        return if (hotels != null) hotels!!.size else 0
    }

    /**
     * Replaces the list, null included, and redraws every row; a null list shows no rows.
     */
    fun setRubrics(hotels: ArrayList<Hotel>?) {
        this.hotels = hotels;
        notifyDataSetChanged()
    }

    inner class HotelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvDepartName: TextView
        private val tvDepartCity: TextView

        init {
            tvDepartName = itemView.findViewById(R.id.tv_name)
            tvDepartCity = itemView.findViewById(R.id.tv_address)
        }

        fun fillContent(o: Hotel) {
            // A missing name or region shows as empty text rather than the value left over from
            // the hotel this recycled holder showed before.
            val name =
                    if (o.name != null)
                        o.name else ""
            tvDepartName.text = ""
            tvDepartCity.text = ""

            val cityName =
                    if (o.region_name != null)
                        o.region_name else ""
            tvDepartName.text = name
            tvDepartCity.text = cityName

            // The listener is set again on every bind, so a recycled holder reports the hotel it
            // now shows rather than an earlier one.
            itemView!!.setOnClickListener(object : View.OnClickListener{
                override fun onClick(p0: View?) {
                    DatabaseUtils.saveHotelInDB(o)
                    onChangeHotelListener.onChangeHotel(o)
                }

            })
        }
    }

    interface OnChangeHotelListener{
        fun onChangeHotel(hotel: Hotel)
    }
}
