/*
 * Shows a mixed list of KassaEvents and KassaPlace items in a RecyclerView, and falls back to the
 * base EmptyRecyclerViewAdapter's placeholder when the list is empty. getItemViewType picks a view
 * type from each element's runtime class. onCreateViewHolder inflates the matching row layout, and
 * onBindViewHolder casts both the holder and the element to fill it. Each bind sets a click
 * handler that sends the row's id and name to the optional listener. Positions are handed to the
 * base class whenever the list is empty or an element is neither type.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.entities.kassa.KassaEvents
import com.privilix.privilix.entities.kassa.KassaPlace
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

/**
 * Elements of any other class get the base view type; when the listener is null, row clicks do
 * nothing.
 */
class KassaListAdapter(private val objects: ArrayList<Any>, private val onKassaItemListener: OnKassaItemListener?) : EmptyRecyclerViewAdapter("Мы честно искали, но ничего не нашли :(", R.drawable.icon_nonews) {

    interface OnKassaItemListener {
        fun onItemEventClick(id: String, name: String)

        fun onItemPlaceClick(id: String, name: String)
    }

    /**
     * viewType comes from getItemViewType below; any value other than the two constants is created
     * by the base class.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_PLACES -> {
                val viewHolder = PlaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_afisha_place, parent, false))
                viewHolder
            }
            TYPE_EVENTS -> {
                val viewHolder = EventViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_afisha_event, parent, false))
                viewHolder
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * The empty-holder check must run first, because with an empty list objects[i] would throw.
     * View types other than the two constants bind nothing here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        if (holder is EmptyRecyclerViewAdapter.EmptyViewHolder) {
            super.onBindViewHolder(holder, i)
            return
        }
        when (holder.itemViewType) {
            TYPE_PLACES -> (holder as PlaceViewHolder).setPlace(objects[i] as KassaPlace)
            TYPE_EVENTS -> (holder as EventViewHolder).setEvent(objects[i] as KassaEvents)
        }
    }

    /**
     * With no elements the count comes from the base adapter, so its empty-state rows can be
     * shown.
     */
    override fun getItemCount(): Int {
        val size = objects.size
        return if (size > 0) size else super.getItemCount()
    }

    /**
     * The size check keeps positions from indexing an empty list. For example, [place, event]
     * gives 1024 at position 0 and 768 at position 1.
     */
    override fun getItemViewType(position: Int): Int {
        if (objects.size > 0) {
            return if (objects[position] is KassaEvents) TYPE_EVENTS else if (objects[position] is KassaPlace) TYPE_PLACES else super.getItemViewType(position)
        } else {
            return super.getItemViewType(position)
        }
    }

    inner class EventViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvDescription: TextView = itemView.findViewById(R.id.tv_metro)
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        private val tvRating: TextView = itemView.findViewById(R.id.tv_rating)
        private val ivContent: ImageView =  itemView.findViewById(R.id.iv_content)
        private val flRating: FrameLayout = itemView.findViewById(R.id.fl_rating)
        /**
         * Not private, because the Glide listener below toggles it together with flForeground.
         */
        val flImageError: FrameLayout = itemView.findViewById(R.id.fl_image_error)
        val flForeground: FrameLayout = itemView.findViewById(R.id.fl_foreground)

        fun setEvent(kassaEvents: KassaEvents) {
            // Holders are recycled, so clearing the pending Glide request and the old bitmap stops
            // a previous row's image from appearing. The row starts in the error state until a
            // load succeeds.
            flImageError.visibility = View.VISIBLE
            flForeground.visibility = View.GONE
            Glide.with(ivContent.context).clear(ivContent)
            ivContent.setImageBitmap(null)

            tvName.text = kassaEvents.name
            tvDescription.text = kassaEvents.duration ?: ""
            // Hidden when duration is null or empty, so no blank line is left.
            tvDescription.visibility = if(kassaEvents.duration != null && !kassaEvents.duration.isEmpty()) View.VISIBLE else View.GONE
            // Genres are joined with a trailing ", " that is then cut at the last comma. For
            // example, ["Rock","Pop"] becomes "Rock, Pop, " and then "Rock, Pop". An empty genre
            // list stays "".
            val builder = StringBuilder()
            for (genre: String in kassaEvents.genres) {
                builder.append(genre)
                builder.append(", ")
            }
            var address: String = builder.toString()
            if (address.contains(",")) {
                address = builder.substring(0, builder.lastIndexOf(","))
            } else {
                address = builder.toString()
            }

            tvAddress.text = address
            // The rating is a string, so it is parsed to a float before being passed to
            // Utils.round with 1.
            tvRating.text = Utils.round(kassaEvents.rating.toFloat(), 1).toString()
            // Hidden only on the exact text "0.0"; "0" or "0.00" would still show the frame.
            flRating.visibility = if(kassaEvents.rating != "0.0") View.VISIBLE else View.GONE

            if (kassaEvents.thumbnail != null) {
                if(kassaEvents.thumbnail.isNotEmpty()) {
                    ivContent.visibility = View.VISIBLE
                    Glide.with(ivContent.context)
                            .load(kassaEvents.thumbnail)
                            .apply(Utils.getGlideOptionsRest(false, false))
                            .listener(object : RequestListener<Drawable> {
                                // Returning false lets Glide go on updating the target as usual
                                // after this listener runs.
                                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                                    flImageError.visibility = View.VISIBLE
                                    flForeground.visibility = View.GONE

                                    return false
                                }

                                // A loaded image swaps the error frame for the foreground overlay;
                                // false again leaves it to Glide to set the drawable.
                                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                                    flImageError.visibility = View.GONE
                                    flForeground.visibility = View.VISIBLE

                                    return false
                                }
                            })
                            .into(ivContent)
                } else {
                    // An empty thumbnail URL is treated the same as a missing one: the image is
                    // hidden and the error frame is shown.
                    ivContent.visibility = View.GONE
                    flImageError.visibility = View.VISIBLE
                    flForeground.visibility = View.GONE
                }
            } else {
                ivContent.visibility = View.GONE
                flImageError.visibility = View.VISIBLE
                flForeground.visibility = View.GONE
            }

            // The listener is set again on every bind, so a recycled row reports the event it now
            // shows.
            itemView.setOnClickListener { onKassaItemListener?.onItemEventClick(kassaEvents.id, kassaEvents.name) }
        }

    }

    inner class PlaceViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvDescription: TextView = itemView.findViewById(R.id.tv_metro)
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        private val tvRating: TextView  = itemView.findViewById(R.id.tv_rating)
        private val flRating: FrameLayout = itemView.findViewById(R.id.fl_rating)

        fun setPlace(kassaPlace: KassaPlace) {
            tvName.text = kassaPlace.name
            // Visibility comes from the raw category, so a category missing from the mapping
            // below, such as "Stadium", leaves an empty but visible line.
            tvDescription.visibility = if(kassaPlace.category != null && !kassaPlace.category.isEmpty()) View.VISIBLE else View.GONE
            var category = ""
            // Known English category keys map to Russian labels; any other value leaves category
            // as "".
            when (kassaPlace.category) {
                "Museum" -> category = "Музей"
                "SportBuilding" -> category = "Спортивный комплекс"
                "Exhibition" -> category = "Выставка"
                "ShowRoom" -> category = "Выставочный зал"
                "Club" -> category = "Клуб"
                "Park" -> category = "Парк"
                "Other" -> category = "Другое"
                "Restaurant" -> category = "Ресторан"
                "Theatre" -> category = "Театр"
                "Gallery" -> category = "Галерея"
                "ConcertHall" -> category = "Концертный зал"
                "Cinema" -> category = "Кинотеатр"
            }
            tvDescription.text = category
            tvAddress.text = kassaPlace.address
            // Unlike events, a place's rating is shown as the raw string, with no parsing or
            // rounding.
            tvRating.text = kassaPlace.rating
            flRating.visibility = if(kassaPlace.rating != "0.0") View.VISIBLE else View.GONE

            itemView.setOnClickListener { onKassaItemListener?.onItemPlaceClick(kassaPlace.id, kassaPlace.name) }
        }
    }

    companion object {
        /**
         * These two distinct values are returned by getItemViewType and dispatched on in
         * onCreateViewHolder and onBindViewHolder.
         */
        private val TYPE_PLACES = 1024
        private val TYPE_EVENTS = 768
    }
}
