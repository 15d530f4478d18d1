/*
 * Feeds a RecyclerView of place suggestions through Filterable. A filter run looks up the typed
 * text within the current bounds and replaces the whole list when it publishes. Callers can also
 * set the list directly with setmResultList, and both paths redraw every row.
 */
package com.privilix.privilix.ui.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.PlaceAutocomplete
import com.google.android.libraries.places.api.model.RectangularBounds
import com.privilix.privilix.R
import com.privilix.privilix.customView.appViews.CommonViews

/**
 * Address suggestions for a typed text: its filter looks the text up in the places autocomplete,
 * biased to the bounds (the user's location), and shows the places found by name and address.
 * Callers empty the list with setmResultList once a place is chosen.
 */
class PlacesAutoCompleteAdapter(
    private var mBounds: RectangularBounds?,
    private val context: Context,
    private var mToken: AutocompleteSessionToken
) : RecyclerView.Adapter<PlacesAutoCompleteAdapter.PlaceViewHolder>(), Filterable {

    /**
     * Replaced as a whole by the filter and by setmResultList, never changed in place.
     */
    private var mResultList: ArrayList<Place> = ArrayList()

    /**
     * New bounds take effect from the next filter run.
     */
    fun setmBounds(bounds: RectangularBounds?) {
        mBounds = bounds
    }

    /** A new session token starts a new autocomplete session. */
    fun setmToken(token: AutocompleteSessionToken) {
        mToken = token
    }

    fun setmResultList(resultList: ArrayList<Place>) {
        mResultList = resultList
        notifyDataSetChanged()
    }

    /**
     * A position outside the list gives null instead of throwing.
     */
    fun getItem(position: Int): Place? = mResultList.getOrNull(position)

    override fun getItemCount(): Int = mResultList.size

    /**
     * Each row is built in code by CommonViews.getSearchItem; the holder finds tv_name and
     * tv_address in it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaceViewHolder =
        PlaceViewHolder(CommonViews.getSearchItem(context))

    override fun onBindViewHolder(holder: PlaceViewHolder, position: Int) {
        holder.setPlace(mResultList[position])
    }

    /**
     * Per Filter's contract, performFiltering runs on a worker thread and publishResults on the UI
     * thread, so the list changes only on the UI thread.
     */
    override fun getFilter(): Filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            // The places found are copied into a new ArrayList, which publishResults stores.
            val found = ArrayList(PlaceAutocomplete.find(constraint, mBounds))
            val results = FilterResults()
            results.values = found
            results.count = found.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
            // Missing results empty the list.
            mResultList = (results?.values as ArrayList<Place>?) ?: ArrayList()
            notifyDataSetChanged()
        }
    }

    inner class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)

        fun setPlace(place: Place) {
            tvName.text = place.name
            tvAddress.text = place.address
        }
    }
}
