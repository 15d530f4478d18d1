package com.privilix.privilix.ui.adapters.awad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.awad.Airport
import com.privilix.privilix.utils.DatabaseUtils

/**
 * A null list shows no rows. setRubrics swaps the list later.
 */
class AWADDepartsAdapter(private var stringArrayList: ArrayList<Airport>?, val onChangeAirportListener: OnChangeAirportListener) : RecyclerView.Adapter<AWADDepartsAdapter.RubricsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RubricsViewHolder {
        return RubricsViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_depart, parent, false))
    }

    override fun onBindViewHolder(holder: RubricsViewHolder, position: Int) {
        holder.fillContent(stringArrayList!![position])
    }

    override fun getItemCount(): Int {
        return stringArrayList?.size ?: 0
    }

    inner class RubricsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvDepartName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvDepartCity: TextView = itemView.findViewById(R.id.tv_address)
        private val tvDepartsId: TextView = itemView.findViewById(R.id.tv_code)
        fun fillContent(airport: Airport) {
            // Clears text left over from the recycled holder before the new values are set.
            tvDepartName.text = ""
            tvDepartCity.text = ""
            tvDepartsId.text = ""

            val name1 = if (airport.rus_name != null) airport.rus_name else ""
            val cityName = if (airport.city_rus_name != null) airport.city_rus_name else ""
            var name = if (airport.country_rus_name != null) airport.country_rus_name else ""

            tvDepartName.text = name1

            // Drop the parenthesised suffix from the country name
            if (name != null && name.contains("([(])".toRegex())) {
                name = name.substring(0, name.indexOf("(")).trim { it <= ' ' }
            }
            // An airport shows "city, country", or just the city when the country is empty. A
            // non-airport entry shows only the country.
            if (airport.isIs_airport) {
                val cityName2 = if (name != null && "" != name) "$cityName, $name" else cityName
                tvDepartCity.text = cityName2
            } else {
                tvDepartCity.text = name
            }
            // A null or empty code falls back to city_code.
            if (airport.code != null) {
                if (airport.code!!.isNotEmpty()) {
                    tvDepartsId.text = airport.code
                } else {
                    tvDepartsId.text = airport.city_code
                }
            } else {
                tvDepartsId.text = airport.city_code
            }
            itemView.setOnClickListener {

                // The airport is written to the database before the listener is notified.
                DatabaseUtils.updateAirportInDB(airport)

                onChangeAirportListener.onChangeAirport(airport.rus_name, airport.code ?: "", airport.city_code)
            }
        }
    }

    interface OnChangeAirportListener {
        fun onChangeAirport(rusName: String, code: String, cityCode: String)
    }

    /**
     * This replaces the whole list and rebinds every row. Passing null empties the list.
     */
    fun setRubrics(stringArrayList: ArrayList<Airport>?) {
        this.stringArrayList = stringArrayList
        notifyDataSetChanged()
    }
}
