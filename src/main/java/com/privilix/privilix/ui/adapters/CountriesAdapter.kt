/*
 * Shows a selectable list of countries. While no countries are set, it falls back to the single
 * placeholder row that EmptyRecyclerViewAdapter provides. setContent replaces the list and
 * setCurrentCountry marks one entry, and both redraw the whole list. Each country row compares its
 * country by reference with the current one to decide its checkbox state and title colour. A tap
 * reports the country through OnItemCountryClick and then makes it current, which rebinds every
 * row.
 */
package com.privilix.privilix.ui.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews
import com.privilix.privilix.entities.Country
import com.privilix.privilix.utils.OwnUtils

class CountriesAdapter(private val onItemCountryClick: OnItemCountryClick) : EmptyRecyclerViewAdapter("\u0421\u043f\u0438\u0441\u043e\u043a \u0441\u0442\u0440\u0430\u043d \u043d\u0435 \u0437\u0430\u0433\u0440\u0443\u0436\u0435\u043d\n\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u0418\u043d\u0442\u0435\u0440\u043d\u0435\u0442-\u0441\u043e\u0435\u0434\u0438\u043d\u0435\u043d\u0438\u0435", R.drawable.cards_empty) {

    /**
     * Matched with === in setCountry, so only this exact instance is marked; an equal but separate
     * Country object stays unchecked.
     */
    private var currentCountry: Country? = null
    private var countries: ArrayList<Country> = arrayListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        // The type comes from getItemViewType, so country rows are created only while the list is
        // non-empty.
        if (viewType == COUNTRY_FULL_VIEW) {
            holder = CountryViewHolder(CommonViews.getCountryItem(parent.context))
        } else {
            holder = super.onCreateViewHolder(parent, viewType)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Holders of any other type are left unbound.
        when (holder) {
            is CountryViewHolder ->
                holder.setCountry(countries[position],position)
            is EmptyViewHolder ->
                super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Every position gets the same type: country rows when any country exists, otherwise
            // the parent's placeholder type.
            countries.size > 0 -> COUNTRY_FULL_VIEW
            else -> super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        // For example, 3 countries give 3 rows, while 0 countries fall through to the parent's
        // count of 1, so the placeholder shows.
        return if (countries.size > 0) {
            countries.size
        } else {
            super.getItemCount()
        }
    }

    fun setContent(countries: ArrayList<Country>?) {

        // Null or empty input keeps the previous list, so once filled the adapter cannot go back
        // to the placeholder through this method.
        if (countries == null || countries.size == 0) {
            return
        }

        // The caller's list is stored by reference, not copied.
        this.countries = countries!!
        notifyDataSetChanged()
    }

    fun setCurrentCountry(currentCountry: Country?) {
        this.currentCountry = currentCountry
        notifyDataSetChanged()
    }


    interface OnItemCountryClick {
        fun onChangeCountry(country: Country?)
    }


    companion object {

        /**
         * Must differ from the parent's placeholder type so that onCreateViewHolder picks the
         * right holder.
         */
        private val COUNTRY_FULL_VIEW = 1

    }

    inner class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val tvTitle: TextView? = view.findViewById(R.id.text_country)
        private val viewSeparator: View?=view.findViewById(R.id.view)
        private val checkBox: CheckBox? = view.findViewById(R.id.checkbox)
        private var country: Country? = null

        fun setCountry(country: Country,position: Int) {
            this.country = country

            // A reference check, not equals. A null current country matches no row.
            if (country === currentCountry) {
                if (checkBox != null) {
                    this.checkBox.isChecked = true
                }
                if (tvTitle != null) {
                    tvTitle!!.setTextColor(ContextCompat.getColor(tvTitle!!.context, R.color.colorAccentBlack))
                }
            } else {
                if (checkBox != null) {
                    this.checkBox.isChecked = false
                }
                if (tvTitle != null) {
                    tvTitle!!.setTextColor(ContextCompat.getColor(tvTitle!!.context, R.color.colorAccentGreyText))
                }
            }

            if (tvTitle != null) {
                tvTitle!!.text = OwnUtils.getCountryName(country)
            }

            // The last item has no separator below it
            if(position==countries.size-1){
                // For example, with 5 countries only position 4 hides its separator. The
                // visibility is set in both branches because recycled rows keep their last state.
                if (viewSeparator != null) {
                    viewSeparator!!.visibility = View.GONE
                }
            }else{
                if (viewSeparator != null) {
                    viewSeparator!!.visibility = View.VISIBLE
                }
            }
            // Re-attached on every bind. The same holder serves as the listener and reads the
            // country stored above.
            itemView.setOnClickListener(this)
        }


        override fun onClick(v: View) {
            // The callback runs before this adapter changes its current country, so the listener
            // sees the tapped country while the old selection is still drawn.
            onItemCountryClick.onChangeCountry(country)
            setCurrentCountry(country)
        }
    }
}
