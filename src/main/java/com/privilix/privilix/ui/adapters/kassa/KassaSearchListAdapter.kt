/*
 * Shows a mixed search-result list of header strings and five kassa item kinds in a RecyclerView.
 * When the list is empty it falls back to the base class's empty view, with a "nothing found"
 * message and icon. getItemViewType picks a view type from the runtime class of each list element,
 * onCreateViewHolder inflates a layout for that type, and onBindViewHolder casts the element back
 * and hands it to the matching holder. The list is state shared by all three methods, so it should
 * be swapped only through setRubrics, which refreshes the whole view. Item clicks are forwarded to
 * the optional listener.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.entities.kassa.KassaConcert
import com.privilix.privilix.entities.kassa.KassaEvent
import com.privilix.privilix.entities.kassa.KassaMovie
import com.privilix.privilix.entities.kassa.KassaPlace
import com.privilix.privilix.entities.kassa.KassaShow
import com.privilix.privilix.interfaces.OnKassaTypesListener
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

class KassaSearchListAdapter(
    list: ArrayList<Any>,
    private val kassaTypesListener: OnKassaTypesListener?
) : EmptyRecyclerViewAdapter("Мы честно искали, но ничего не нашли :(", R.drawable.icon_nonews) {
    /**
     * Holds the caller's list by reference, not a copy, so later changes made by the caller show
     * only after a notify call; setRubrics replaces it.
     */
    private var list: ArrayList<Any> = list

    /**
     * Events, movies, concerts, shows and places share one row layout and differ only in their
     * holder class; any other type, such as the empty view, is created by the base class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_HEADER -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
                return HeaderViewHolder(v)
            }
            TYPE_EVENTS -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return EventsViewHolder(v)
            }
            TYPE_MOVIES -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return MoviesViewHolder(v)
            }
            TYPE_CONCERTS -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return ConcertsViewHolder(v)
            }
            TYPE_SHOWS -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return ShowsViewHolder(v)
            }
            TYPE_PLACES -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return PlacesViewHolder(v)
            }
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The empty-view holder is handled entirely by the base class and has no element to read
        // from the list.
        if (holder is EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
            return
        }
        // Each cast below relies on getItemViewType having chosen the type from the same element,
        // so the list must not change between layout and bind without a notify call, or the cast
        // can throw ClassCastException.
        when (holder.itemViewType) {
            TYPE_HEADER -> {
                val headerViewHolder = holder as HeaderViewHolder
                val header: String = list[position] as String
                headerViewHolder.setHeader(header)
            }
            TYPE_EVENTS -> {
                val eventsViewHolder = holder as EventsViewHolder
                val event: KassaEvent = list[position] as KassaEvent
                eventsViewHolder.setName(event)
            }
            TYPE_MOVIES -> {
                val moviesViewHolder = holder as MoviesViewHolder
                val movie: KassaMovie = list[position] as KassaMovie
                moviesViewHolder.setName(movie)
            }
            TYPE_CONCERTS -> {
                val concertsViewHolder = holder as ConcertsViewHolder
                val concert: KassaConcert = list[position] as KassaConcert
                concertsViewHolder.setName(concert)
            }
            TYPE_SHOWS -> {
                val showsViewHolder = holder as ShowsViewHolder
                val show: KassaShow = list[position] as KassaShow
                showsViewHolder.setName(show)
            }
            TYPE_PLACES -> {
                val placesViewHolder = holder as PlacesViewHolder
                val place: KassaPlace = list[position] as KassaPlace
                placesViewHolder.setName(place)
            }
        }
    }

    override fun getItemCount(): Int {
        val size = list.size
        // With an empty list the count comes from the base class, which supplies the empty-state
        // row.
        return if (size > 0) size else super.getItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        return if (list.isNotEmpty()) {
            // The class checks run in order on the element. For example, a header string followed
            // by two KassaMovie objects yields 256, 512, 512. An element of any other class gets
            // the base class's type and is then handled by none of this adapter's own branches.
            if (list[position] is String) TYPE_HEADER else if (list[position] is KassaEvent) TYPE_EVENTS else if (list[position] is KassaMovie) TYPE_MOVIES else if (list[position] is KassaConcert) TYPE_CONCERTS else if (list[position] is KassaShow) TYPE_SHOWS else if (list[position] is KassaPlace) TYPE_PLACES else super.getItemViewType(position)
        } else super.getItemViewType(position)
    }

    /**
     * Replaces the list reference as given, without copying, and redraws every row.
     */
    fun setRubrics(restaurants: ArrayList<Any>) {
        list = restaurants
        notifyDataSetChanged()
    }

    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvHeader: TextView = itemView.findViewById(R.id.tv_header)
        fun setHeader(header: String?) {
            tvHeader.text = header
        }
    }

    inner class EventsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        fun setName(event: KassaEvent) {
            tvName.text = event.name
            // The listener is reassigned on each bind, so a recycled holder reports the item it
            // currently shows; with a null listener, clicks are ignored.
            itemView.setOnClickListener {
                if (kassaTypesListener != null)
                    kassaTypesListener.onEventClick(event.id, event.name)
            }
        }
    }

    inner class MoviesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        fun setName(movie: KassaMovie) {
            tvName.text = movie.name
            itemView.setOnClickListener {
                if (kassaTypesListener != null)
                    // Movies go through the same onEventClick callback as events, concerts and
                    // shows; only places use onPlaceClick.
                    kassaTypesListener.onEventClick(movie.id, movie.name)
            }
        }
    }

    inner class ConcertsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        fun setName(concert: KassaConcert) {
            tvName.text = concert.name
            itemView.setOnClickListener {
                if (kassaTypesListener != null)
                    kassaTypesListener.onEventClick(concert.id, concert.name)
            }
        }
    }

    inner class ShowsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        fun setName(show: KassaShow) {
            tvName.text = show.name
            itemView.setOnClickListener {
                if (kassaTypesListener != null)
                    kassaTypesListener.onEventClick(show.id, show.name)
            }
        }
    }

    inner class PlacesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        /**
         * Only place rows fill the address field of the shared layout.
         */
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        fun setName(place: KassaPlace) {
            tvName.text = place.name
            tvAddress.text = place.address
            itemView.setOnClickListener {
                if (kassaTypesListener != null) kassaTypesListener.onPlaceClick(place.id, place.name)
            }
        }
    }

    companion object {
        /**
         * These are the codes that getItemViewType returns and the when branches match, so each
         * must stay unique.
         */
        private const val TYPE_HEADER = 256
        private const val TYPE_EVENTS = 768
        private const val TYPE_MOVIES = 512
        private const val TYPE_CONCERTS = 1024
        private const val TYPE_SHOWS = 1280
        private const val TYPE_PLACES = 1536
    }
}
