/*
 * Shows a list of events in which at most one row is expanded at a time. Most rows bind a compact
 * card with the date and title, while the row at openedEventPosition binds a full card with place,
 * description, share icon and an action button. Tapping a compact card expands it through
 * itemOpenClose and reports the tap to OnDetectClickItemEvents, and tapping the full card
 * collapses every row. When the list has no items, the EmptyRecyclerViewAdapter base class
 * supplies the view type, count and binding for that state. The action button branches on the
 * event's actionType to open a link, call a callback handler, or call methods on MainActivity.
 */
package com.privilix.privilix.ui.adapters.benefits

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.events.EventV2
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter
import com.privilix.privilix.utils.OwnUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The events list must be non-null whenever RecyclerView asks for the count or view types, because
 * getItemCount and getItemViewType dereference it with !!.
 */
class EventListAdapter(val onDetectClickItemEvent: OnDetectClickItemEvents,
                       private var events: ArrayList<EventV2>?) : EmptyRecyclerViewAdapter(
    "Нет ни одного мероприятия", R.drawable.event_empty_icon) {

    interface OnDetectClickItemEvents {
        fun onItemClick(id: String?, position: Int)
        fun onWantClick(position: Int)
        fun onShareClick(position: Int)
        fun onMPAfisha(resID: String?, name: String?, cityId: Int?, dateTo: String?, dateFrom: String?)
        fun onMPHotel(resID: String?, name: String?, city: String?, country: String?)
        fun onMPRestaurant(resID: String?, name: String?)
    }

    /**
     * Adapter position of the single expanded row, or -1 when none is expanded, since no position
     * equals -1. For example, after itemOpenClose(3), row 3 gets EVENT_FULL_VIEW and every other
     * row gets EVENT_SMALL_VIEW.
     */
    private var openedEventPosition = -1

    @SuppressLint("SimpleDateFormat")
    private val simpleDateFormatDay = SimpleDateFormat("dd")
    /**
     * Locale.US keeps the month abbreviation English whatever the device language, so a March date
     * shows as "Mar", which the holders uppercase to "MAR".
     */
    private val simpleDateFormatMonth = SimpleDateFormat("MMM", Locale.US)

    /**
     * View types other than the two event types go to the base class, which covers the empty-state
     * row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            EVENT_SMALL_VIEW -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_rsvp_small, parent, false)
                EventSmallViewHolder(view)
            }
            EVENT_FULL_VIEW -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.item_rsvp_full, parent, false)
                EventFullViewHolder(view)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Binding branches on the holder's class, not on the view type. The event holders index events
     * with !!, so they must only be created when the list is non-empty.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is EventSmallViewHolder -> {
                holder.setBenefits(events!![position], position)
            }
            is EventFullViewHolder -> {
                holder.setBenefits(events!![position], position)
            }
            is EmptyRecyclerViewAdapter.EmptyViewHolder -> {
                super.onBindViewHolder(holder, position)
            }
        }
    }

    /**
     * An empty list lets the base class choose the type, so the empty-state row replaces the
     * events.
     */
    override fun getItemViewType(position: Int): Int {
        return if (events!!.size > 0) {
            if (openedEventPosition == position) EVENT_FULL_VIEW else EVENT_SMALL_VIEW
        } else super.getItemViewType(position)
    }

    override fun getItemCount(): Int {
        // A non-empty list gives one row per event. Otherwise the count comes from the base class.
        return if (events!!.size > 0) events!!.size else super.getItemCount()
    }

    /**
     * Stores the given list reference and rebinds every row. openedEventPosition is not reset, so
     * an expanded index carries over to the new list.
     */
    fun setBenefits(ArrayBenefits: ArrayList<EventV2>?) {
        events = ArrayBenefits
        notifyDataSetChanged()
    }

    /**
     * notifyDataSetChanged is needed because getItemViewType reads openedEventPosition. Without
     * it, rows would keep the layout they were created with.
     */
    fun itemOpenClose(position: Int) {
        openedEventPosition = position
        notifyDataSetChanged()
    }

    /**
     * Every row gets 16dp side margins, and only position 0 also gets a 16dp top margin, which
     * leaves space above the first card.
     */
    private fun setLayoutParams(position: Int, itemView: View) {
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.leftMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        layoutParams.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        layoutParams.bottomMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
        if (position == 0) {
            layoutParams.topMargin = ConverterHelper.getPxFromDp(itemView.context, 16f)
        } else {
            layoutParams.topMargin = ConverterHelper.getPxFromDp(itemView.context, 0)
        }
        itemView.layoutParams = layoutParams
    }

    inner class EventSmallViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName = itemView.findViewById<TextView>(R.id.ltv_name)
        private val tvMonth = itemView.findViewById<TextView>(R.id.ltv_month)
        private val tvDay = itemView.findViewById<TextView>(R.id.tv_day)
        private val rlContent = itemView.findViewById<ConstraintLayout>(R.id.rl_content)

        @SuppressLint("DefaultLocale")
        fun setBenefits(event: EventV2, position: Int) {
            // Events that are not valid or not managed are skipped, so no fields or listeners are
            // set for them.
            if (!event.isValid || !event.isManaged) {
                return
            }
            setLayoutParams(position, itemView)
            tvName.text = ""
            // The tap first makes this row the expanded one, then passes the event id and position
            // to the callback.
            rlContent.setOnClickListener {
                itemOpenClose(position)
                onDetectClickItemEvent.onItemClick(event.id, position)
            }
            tvName.text = if (event.name != null) event.name + ". " + event.what else ""
            // The date string is parsed once for the day and again for the month. If DateHelper
            // cannot parse it, the !! throws.
            tvDay.text = simpleDateFormatDay.format(DateHelper.getDateFromString(event.date)!!.time)
            tvMonth.text = simpleDateFormatMonth.format(DateHelper.getDateFromString(event.date)!!.time).toUpperCase()
        }
    }

    inner class EventFullViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName = itemView.findViewById<TextView>(R.id.ltv_name)
        private val tvWhere = itemView.findViewById<TextView>(R.id.ltv_where)
        private val tvWhy = itemView.findViewById<TextView>(R.id.ltv_why)
        private val tvMonth = itemView.findViewById<TextView>(R.id.ltv_month)
        private val tvDay = itemView.findViewById<TextView>(R.id.tv_day)
        private val ivShare = itemView.findViewById<ImageView>(R.id.iv_share)
        val btnWant: TextView = itemView.findViewById(R.id.btn_want)
        private val rlContent = itemView.findViewById<ConstraintLayout>(R.id.rl_content)

        @SuppressLint("DefaultLocale")
        fun setBenefits(event: EventV2, position: Int) {
            if (!event.isValid || !event.isManaged) {
                return
            }
            setLayoutParams(position, itemView)
            tvName.text = ""
            tvWhere.text = ""
            tvWhy.text = ""
            // Passing -1 matches no position, so every row collapses to the small layout.
            rlContent.setOnClickListener { itemOpenClose(-1) }
            tvName.text = if (event.name != null) event.name + ". " + event.what else ""
            tvWhere.text = if (event.where != null) event.where else ""
            tvWhy.text = if (event.why != null) event.why else ""
            tvDay.text = simpleDateFormatDay.format(DateHelper.getDateFromString(event.date)!!.time)
            tvMonth.text = simpleDateFormatMonth.format(DateHelper
                .getDateFromString(event.date)!!.time).toUpperCase()
            ivShare.setOnClickListener { onDetectClickItemEvent.onShareClick(position) }
            // The button is shown only when the event has an action.
            btnWant.visibility = if (event.action != null) View.VISIBLE else View.GONE
            // When actionButton is present, its text and color override the default label and
            // accent red. The color must be a string Color.parseColor accepts, such as "#FF0000",
            // otherwise it throws IllegalArgumentException.
            btnWant.text = if (event.actionButton != null) event.actionButton?.text
            else btnWant.context.getString(R.string.button_event_want)
            btnWant.setTextColor(if (event.actionButton != null) Color.parseColor(event.actionButton?.color)
            else ContextCompat.getColor(btnWant.context, R.color.colorAccentRed)
            )
            // The background uses the same actionButton color, or null so that colorAccentRed is
            // passed as the fallback resource.
            OwnUtils.setBgColor(
                if (event.actionButton != null)
                    event.actionButton?.color
                else null
                , btnWant.background, btnWant.context, R.color.colorAccentRed)
            btnWant.setOnClickListener {
                // A null actionType makes the click do nothing, and so does any value not listed
                // below.
                event.actionType?.let {
                    when(it) {
                        "direct_to_link" -> {
                            openUrl(event.action.link)
                        }
                        "direct_to_mp" -> {
                            // For "direct_to_mp", the action key picks the callback and which meta
                            // fields are passed on. Keys other than these three are ignored.
                            when(event.action.key) {
                                "hotels" -> {
                                    onDetectClickItemEvent
                                        .onMPHotel(
                                            event.action.resID,
                                            event.action.meta.name,
                                            event.action.meta.city,
                                            event.action.meta.country
                                        )
                                }
                                "restaurants" -> {
                                    onDetectClickItemEvent
                                        .onMPRestaurant(
                                            event.action.resID,
                                            event.action.meta.name
                                        )
                                }
                                "afisha" -> {
                                    onDetectClickItemEvent
                                        .onMPAfisha(
                                            event.action.resID,
                                            event.action.meta.name,
                                            event.action.meta.cityId,
                                            event.action.meta.dateTo,
                                            event.action.meta.dateFrom)
                                }
                            }

                        }
                        "send_to_chat" -> {
                            // The view's context must be MainActivity, or the cast throws
                            // ClassCastException. The text sent is the "want" label followed by ":
                            // name. what".
                            with(btnWant.context as MainActivity) {
                                want(btnWant.context.getString(R.string.button_event_want) +
                                    ": ${event.name}. ${event.what}")
                            }
                        }
                        "send_to_ai" -> {
                            with(btnWant.context as MainActivity) {
                                // Passes the action's message and intent unchanged to
                                // MainActivity.
                                wantBenefit(event.action.message, event.action.intent)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Uses tvDay's context to start an ACTION_VIEW intent for the URL. startActivity throws
         * ActivityNotFoundException if no app can open it.
         */
        fun openUrl(url: String) {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            tvDay?.context?.startActivity(intent)
        }

    }

    companion object {
        /**
         * View type ids. FULL is returned only for openedEventPosition, and SMALL is returned for
         * every other event row.
         */
        private const val EVENT_SMALL_VIEW = 0
        private const val EVENT_FULL_VIEW = 1
    }
}
