/*
 * Lists one row per pair of a day and an event's sessions. When the list is empty, it shows the
 * base EmptyRecyclerViewAdapter row with the text and icon given to it. SessionViewHolder fills
 * the event heading, keeps only the shows whose datetime maps to the pair's day string, sorts
 * them, and inflates one button per show into a grid. Taps leave through OnPlaceSessionListener:
 * the event name sends its id and name, and a show sends its widget URL.
 */
package com.privilix.privilix.ui.adapters.kassa

import android.os.Handler
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.kassa.KassaPlaceSession
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

/**
 * The sessions at one place, one row per day and event: the event (a tap opens it) and that day's
 * sessions as buttons with time and price (a tap books through the session's widget URL; past
 * sessions are greyed and take no taps). The pairs hold the day, as
 * DateHelper.convertDateFromKassaServerToSessionDateInfo writes it, and the event's sessions.
 */
class KassaPlaceScheduleInfoListAdapter(
    private val kassaPlaceSessions: ArrayList<Pair<String, KassaPlaceSession>>,
    private val onPlaceSessionListener: OnPlaceSessionListener?
) : EmptyRecyclerViewAdapter("Мы честно искали, но ничего не нашли :(", R.drawable.icon_nonews) {

    companion object {
        /**
         * Type of every content row; any other type is created and bound by the base class.
         */
        private const val VIEW_HOLDER_CONTENT = 101
    }

    /**
     * The listener may be null, in which case show taps still run their press animation but reach
     * nobody.
     */
    interface OnPlaceSessionListener {
        fun onPlaceClick(url: String)

        fun onEventClick(eventId: String, eventNameClick: String)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_HOLDER_CONTENT) {
            return SessionViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_afisha_event_schedule, parent, false))
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        // A non-empty list gives exactly its pairs; an empty one falls back to the base count so
        // the empty row can show.
        return if (kassaPlaceSessions.size > 0) kassaPlaceSessions.size else super.getItemCount()
    }

    override fun getItemViewType(position: Int): Int {
        // Either every row is content or none is, so the type does not depend on position.
        return if (kassaPlaceSessions.size > 0) VIEW_HOLDER_CONTENT else super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyRecyclerViewAdapter.EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
        } else {
            (holder as SessionViewHolder).setSessions(kassaPlaceSessions[position])
        }
    }

    inner class SessionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_name)
        private val tvMetro: TextView = itemView.findViewById(R.id.tv_metro)
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_address)
        private val tvRating: TextView = itemView.findViewById(R.id.tv_rating)
        private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
        private val llSchedule: LinearLayout = itemView.findViewById(R.id.ll_schedule)

        fun setSessions(placeSession: Pair<String, KassaPlaceSession>) {
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            // Params are rebuilt on every bind from the holder's current position: 16 dp on each
            // side and an 8 dp top margin for the first row only. A holder reused further down
            // loses that top margin.
            params.leftMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
            params.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
            params.topMargin = ConverterHelper.getPxFromDp(itemView.context, if (adapterPosition == 0) 8f else 0f)
            itemView.layoutParams = params

            // The event, as the events list shows it: name, duration, genres and rating.
            val event = placeSession.second.event
            if (event != null) {
                tvName.text = event.name
                tvMetro.text = event.duration ?: ""
                // Duration and genres are hidden when null or empty rather than left as blank
                // lines.
                tvMetro.visibility = if (event.duration.isNullOrEmpty()) View.GONE else View.VISIBLE
                tvAddress.text = event.genres?.joinToString(", ") ?: ""
                tvAddress.visibility = if (event.genres.isNullOrEmpty()) View.GONE else View.VISIBLE
                tvRating.text = if (event.rating != null) Utils.round(event.rating.toFloat(), 1).toString() else ""
                // The rating text is rounded to one decimal; it is hidden exactly when it is null
                // or the string "0.0".
                tvRating.visibility = if (event.rating == null || event.rating == "0.0") View.GONE else View.VISIBLE
                tvName.setOnClickListener { onPlaceSessionListener?.onEventClick(event.id, event.name) }
            }

            // That day's sessions, in time order (datetimes compare as strings).
            val shows = placeSession.second.shows
                ?.filter { DateHelper.convertDateFromKassaServerToSessionDateInfo(it.datetime) == placeSession.first }
                ?.sortedBy { it.datetime } ?: emptyList()
            // After sorting, shows[0] is the earliest session, so the header shows its date. With
            // no shows, tvDate is not touched, and the schedule is hidden further down.
            if (shows.isNotEmpty()) tvDate.text = DateHelper.convertDateFromKassaServerToSessionDateInfo2(shows[0].datetime)

            // Cleared first because a reused holder still holds the buttons of the row it showed
            // before.
            llSchedule.removeAllViews()
            val group = LayoutInflater.from(llSchedule.context).inflate(R.layout.item_afisha_place_schedule_list, null, false)
            // Only the grid of the inflated group is used; its own title is hidden.
            group.findViewById<TextView>(R.id.tv_name).visibility = View.GONE
            val grid = group.findViewById<GridLayout>(R.id.ll_schedule)
            for (show in shows) {
                val btnSchedule = LayoutInflater.from(grid.context).inflate(R.layout.item_afisha_schedule, null, false)
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 4)
                btnSchedule.layoutParams = layoutParams
                val text = btnSchedule.findViewById<TextView>(R.id.tv_name)
                text.text = DateHelper.convertDateFromKassaServerToSessionTimeInfo(show.datetime)
                // For minPrice 500 and maxPrice 1500 the price reads "от 500 ₽"; when maxPrice is
                // 0 or equals minPrice it reads "500 ₽".
                btnSchedule.findViewById<TextView>(R.id.tv_price).text =
                    if (show.maxPrice > 0 && show.maxPrice != show.minPrice) "от ${show.minPrice} ₽" else "${show.minPrice} ₽"

                // A session whose converted start time in ms is before now counts as past.
                if (System.currentTimeMillis() > DateHelper.convertDateFromKassaToCurrentTime(show.datetime)) {
                    // The tap listener below is attached either way, but a disabled view does not
                    // deliver clicks, which keeps past sessions inert.
                    text.isEnabled = false
                    text.setBackgroundResource(R.drawable.afisha_button_black_inactive)
                    text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentGreyText))
                } else {
                    text.isEnabled = true
                    text.setBackgroundResource(R.drawable.button_bg_active_black)
                    text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack))
                }
                // The pressed look shows for 200 ms before the session is booked.
                text.setOnClickListener {
                    text.setBackgroundResource(R.drawable.hotels_button_black_active)
                    text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentWhite))
                    // Handler() posts to the looper of the thread running the bind. The same
                    // delayed block calls the booking callback and then restores the active look,
                    // so the button is reset only after the callback has run.
                    Handler().postDelayed({
                        onPlaceSessionListener?.onPlaceClick(show.widget)
                        text.setBackgroundResource(R.drawable.button_bg_active_black)
                        text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack))
                    }, 200)
                }
                grid.addView(btnSchedule)
            }
            llSchedule.addView(group)
            // The group is added even without shows, but the whole schedule is hidden then.
            llSchedule.visibility = if (shows.isEmpty()) View.GONE else View.VISIBLE
        }
    }
}
