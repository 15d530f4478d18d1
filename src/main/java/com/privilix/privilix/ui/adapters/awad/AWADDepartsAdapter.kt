/*
 * Lists Airport entries, showing a name, a location and a code on each row. fillContent clears the
 * three text views, then fills them from the Airport, turning null name fields into empty text. A
 * tap passes the airport to DatabaseUtils.updateAirportInDB and then reports its Russian name,
 * code and city code to OnChangeAirportListener. setRubrics swaps the whole list.
 */
package com.privilix.privilix.ui.adapters.awad

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.awad.Airport
import com.privilix.privilix.utils.DatabaseUtils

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
            tvDepartName.text = ""
            tvDepartCity.text = ""
            tvDepartsId.text = ""

            val airportName = if (airport.rus_name != null) airport.rus_name else ""
            val cityName = if (airport.city_rus_name != null) airport.city_rus_name else ""
            var countryName = if (airport.country_rus_name != null) airport.country_rus_name else ""

            tvDepartName.text = airportName

            // Drop the parenthesised suffix from the country name
            if (countryName != null && countryName.contains("([(])".toRegex())) {
                // For example, "Name (Other)" becomes "Name": the text from the first "(" onward
                // is cut off and the surrounding whitespace is trimmed.
                countryName = countryName.substring(0, countryName.indexOf("(")).trim { it <= ' ' }
            }
            // Entries flagged isIs_airport show "city, country", or the city alone when the
            // country is empty. Other entries show only the country.
            if (airport.isIs_airport) {
                val cityAndCountry = if (countryName != null && "" != countryName) "$cityName, $countryName" else cityName
                tvDepartCity.text = cityAndCountry
            } else {
                tvDepartCity.text = countryName
            }
            // The code is shown when it is present and non-empty. A null or empty code falls back
            // to city_code.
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

                // The airport is handed to the database helper before the listener hears of the
                // choice.
                DatabaseUtils.updateAirportInDB(airport)

                // A null code is sent as an empty string.
                onChangeAirportListener.onChangeAirport(airport.rus_name, airport.code ?: "", airport.city_code)
            }
        }
    }

    interface OnChangeAirportListener {
        fun onChangeAirport(rusName: String, code: String, cityCode: String)
    }

    /**
     * Replaces the list and rebinds every row. A null list shows no rows.
     */
    fun setRubrics(stringArrayList: ArrayList<Airport>?) {
        this.stringArrayList = stringArrayList
        notifyDataSetChanged()
    }
}
