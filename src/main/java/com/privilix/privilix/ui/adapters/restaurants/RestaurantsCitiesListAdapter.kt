/*
 * Lists restaurant cities under a header row, and defers to the EmptyRecyclerViewAdapter base,
 * built with a no-restaurants message and icon, when there are no cities. Position 0 is the header
 * and each later position p shows city p-1, so the count is the city count plus one. setRubrics
 * swaps the list and passes isShow to the base before redrawing. A city tap reports its id and
 * name to the optional listener.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.restaurants.RestaurantCity
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

class RestaurantsCitiesListAdapter(private var restaurantCities: ArrayList<RestaurantCity>?, val restaurantCityListener: RestaurantCityListener?) :
        EmptyRecyclerViewAdapter("К сожалению, в этом городе пока нет онлайн бронирования ресторанов. Вы можете написать консьержу", R.drawable.icon_nonews) {

    companion object {
        /**
         * Row types this adapter builds; any other type from getItemViewType goes to the base
         * adapter's holder.
         */
        private const val TYPE_HEADER = 0x100
        private const val TYPE_CITIES = 0x200
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View
        when (viewType) {
            TYPE_HEADER -> {
                v = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
                return HeaderViewHolder(v)
            }

            TYPE_CITIES -> {
                v = LayoutInflater.from(parent.context).inflate(R.layout.item_depart, parent, false)
                return CitiesViewHolder(v)
            }

            else -> return super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Empty-state rows are bound by the base adapter before the type switch, since they are
        // neither header nor city holders.
        if (holder is EmptyRecyclerViewAdapter.EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
            return
        }

        when (holder.itemViewType) {
            TYPE_HEADER -> {
                val viewHolderHeader = holder as HeaderViewHolder
                viewHolderHeader.setHeader(position)
            }

            TYPE_CITIES -> {
                val viewHolderCity = holder as CitiesViewHolder
                // Offsets by one for the header: position 1 shows city 0.
                viewHolderCity.setCompilations(restaurantCities!![position - 1], position)
            }
        }
    }

    override fun getItemCount(): Int {
        // The !! means restaurantCities must not be null here. With no cities the count is 1, so
        // the base count for the empty state is used; three cities give 4 rows.
        val count = restaurantCities!!.size + 1
        return if (count <= 1) {
            super.getItemCount()
        } else count
    }

    override fun getItemViewType(position: Int): Int {

        // Header only at position 0 and only with a non-empty list; any other position with cities
        // is a city row, and an empty or null list defers to the base type.
        if (restaurantCities != null && !restaurantCities!!.isEmpty() && position == 0) return TYPE_HEADER

        if (restaurantCities != null && restaurantCities!!.size > 0) return TYPE_CITIES

        return super.getItemViewType(position)
    }

    /**
     * Rows get full width and zero margins, except the header at position 0, which gets a 16 dp
     * top margin; city rows pass false, so they never get it.
     */
    private fun setLayoutParams(position: Int, view: View, isTopMarginOnly: Boolean) {
        val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = ConverterHelper.getPxFromDp(view.context, 0)
        params.rightMargin = ConverterHelper.getPxFromDp(view.context, 0)
        params.bottomMargin = ConverterHelper.getPxFromDp(view.context, 0)

        if (position == 0 && isTopMarginOnly)
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 16)
        else
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 0)

        view.layoutParams = params
    }

    fun setRubrics(restaurantCities: ArrayList<RestaurantCity>?, isShow: Boolean) {
        this.restaurantCities = restaurantCities
        super.setShow(isShow)
        notifyDataSetChanged()
    }

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvHeader: TextView

        init {
            tvHeader = itemView.findViewById(R.id.tv_header)
        }

        fun setHeader(position: Int) {
            setLayoutParams(position, itemView, true)
            // The header text is hidden, so the header serves only as the top spacer.
            tvHeader.setVisibility(View.GONE)
        }
    }

    inner class CitiesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvCountry: TextView
        private val tvCity: TextView

        init {
            tvCountry = itemView.findViewById(R.id.tv_address)
            tvCity = itemView.findViewById(R.id.tv_name)
        }

        fun setCompilations(restaurantCity: RestaurantCity, position: Int) {
            setLayoutParams(position, itemView, false)

            tvCountry.text = restaurantCity.country
            tvCity.text = restaurantCity.name

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    restaurantCityListener?.onCityClick(restaurantCity.id, restaurantCity.name)
                }
            })
        }
    }

    interface RestaurantCityListener {
        fun onCityClick(id: String, name: String)
    }
}
