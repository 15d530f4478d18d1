/*
 * Shows a list of KassaCity entries as a header row followed by one row per city, and falls back
 * to the base class's empty-state row when there is nothing to show. getItemCount and
 * getItemViewType together reserve adapter position 0 for the header, so onBindViewHolder reads
 * the city at position n from list index n - 1. setRubrics swaps the list, passes the show flag to
 * the base class and redraws everything. Tapping a city row reports its id and name to the
 * KassaCityListener.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.kassa.KassaCity
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

class KassaCitiesListAdapter(
    private var kassaCities: ArrayList<KassaCity>?,
    private val restaurantCityListener: KassaCityListener?
) :
    EmptyRecyclerViewAdapter(
        "К сожалению, мы не смогли найти введенный адрес :(",
        R.drawable.icon_nonews
    ) {

    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder and
     * onBindViewHolder; any other type is handed to the base class.
     */
    companion object {
        private const val TYPE_CITIES = 512
        private const val TYPE_HEADER = 256
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_HEADER -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
                HeaderViewHolder(view)
            }
            TYPE_CITIES -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_depart, parent, false)
                CitiesViewHolder(view)
            }

            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * EmptyViewHolder rows are bound by the base class; every other holder is cast according to
     * its view type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
        } else {
            when (holder.itemViewType) {
                TYPE_HEADER -> {
                    val vh = holder as HeaderViewHolder
                    vh.setHeader(position)
                }
                TYPE_CITIES -> {
                    val vh = holder as CitiesViewHolder
                    // Position 0 is the header, so with three cities positions 1, 2 and 3 read
                    // indices 0, 1 and 2.
                    val item = kassaCities!![position - 1]
                    vh.setCompilations(item, position)
                }

            }
        }
    }

    override fun getItemCount(): Int {
        // The extra slot is for the header, so a list of three cities gives 4. An empty list gives
        // 1, and then the base class's count is used instead.
        var count = kassaCities!!.size + 1
        if (count <= 1) count = super.getItemCount()
        return count
    }

    /**
     * The header and city types are returned only for a non-empty list, so a null or empty list
     * leaves every position to the base class.
     */
    override fun getItemViewType(position: Int): Int {
        if (kassaCities != null && !kassaCities!!.isEmpty()) {
            if (position == 0) return TYPE_HEADER
        }
        if (kassaCities != null && kassaCities!!.size > 0) {
            return TYPE_CITIES
        }
        return super.getItemViewType(position)
    }

    /**
     * All side and bottom margins are 0. Only the header at position 0 gets a 16 dp top margin,
     * which gives the list its spacing above the first city.
     */
    private fun setLayoutParams(position: Int, view: View, isHeader: Boolean) {
        val param = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        param.leftMargin = ConverterHelper.getPxFromDp(view.context, 0)
        param.rightMargin = ConverterHelper.getPxFromDp(view.context, 0)
        param.bottomMargin = ConverterHelper.getPxFromDp(view.context, 0)
        if (position == 0 && isHeader) {
            param.topMargin = ConverterHelper.getPxFromDp(view.context, 16)
        } else {
            param.topMargin = ConverterHelper.getPxFromDp(view.context, 0)
        }
        view.layoutParams = param
    }

    /**
     * Stores the given list reference and redraws the whole list. The show flag goes to the base
     * class's setShow before the refresh.
     */
    fun setRubrics(kassaCities: ArrayList<KassaCity>?, show: Boolean) {
        this.kassaCities = kassaCities
        super.setShow(show)
        notifyDataSetChanged()
    }

    private inner class HeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val tvHeader: TextView = itemView.findViewById(R.id.tv_header)

        fun setHeader(position: Int) {
            setLayoutParams(position, itemView, true)
            // The header text stays hidden, so the row adds only its top margin.
            tvHeader.visibility = View.GONE
        }
    }

    inner class CitiesViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val tvCountry: TextView = itemView.findViewById(R.id.tv_address)
        private val tvCity: TextView = itemView.findViewById(R.id.tv_name)

        fun setCompilations(restaurantCity: KassaCity, position: Int) {
            setLayoutParams(position, itemView, false)

            tvCountry.text = restaurantCity.region
            tvCity.text = restaurantCity.name

            // The listener is optional; when it is null, taps do nothing.
            itemView.setOnClickListener {
                restaurantCityListener?.onCityClick(restaurantCity.id, restaurantCity.name)
            }
        }
    }

    interface KassaCityListener {
        fun onCityClick(cityId: String, cityName: String)
    }
}
