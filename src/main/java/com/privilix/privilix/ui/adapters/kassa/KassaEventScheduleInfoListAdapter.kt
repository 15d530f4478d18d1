/*
 * Shows kassa event sessions in a RecyclerView, each paired with a date string, and falls back to
 * the parent adapter's empty row when the list holds none. On each bind, the holder fills in the
 * event's name, metro, rating and address. It keeps only the shows whose converted date text
 * contains the paired date string. getSessionList then groups the kept shows into a sorted list of
 * formats with (format, show) pairs, and setList turns each format into an inflated block of time
 * buttons inside llSchedule. Tapping a time button highlights it and, 200 ms later, passes the
 * show's widget string to the listener.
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
import com.privilix.privilix.entities.kassa.KassaEventSession
import com.privilix.privilix.entities.kassa.KassaShows
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

/**
 * In each pair, first is the date string used to filter shows and second is the session whose
 * event and shows fill the row; the listener may be null, in which case taps only change the
 * button style.
 */
class KassaEventScheduleInfoListAdapter(
    private val kassaEventSessions: ArrayList<Pair<String, KassaEventSession>>,
    private val onEventSessionListener: OnEventSessionListener?
) : EmptyRecyclerViewAdapter("Мы честно искали, но ничего не нашли :(", R.drawable.icon_nonews) {

    companion object {
        /**
         * View type for real rows; any other type is created and bound by the parent adapter.
         */
        private const val VIEW_HOLDER_CONTENT = 100
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_HOLDER_CONTENT) {
            return FormatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_afisha_event_schedule, parent, false))
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        // An empty list hands the count to the parent, so the parent's empty-state rows are shown
        // instead of zero rows.
        val itemCount: Int = kassaEventSessions.size
        if (itemCount <= 0) {
            return super.getItemCount()
        }
        return itemCount
    }

    override fun getItemViewType(position: Int): Int {
        // While at least one session exists, every position is a content row; otherwise the parent
        // picks the type.
        if (kassaEventSessions.size > 0) {
            return VIEW_HOLDER_CONTENT
        }
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The branch follows the holder's type, so the cast below relies on onCreateViewHolder
        // making a FormatViewHolder only for VIEW_HOLDER_CONTENT.
        if (holder is EmptyRecyclerViewAdapter.EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
        } else {
            val formatViewHolder = holder as FormatViewHolder
            formatViewHolder.setCompilations(kassaEventSessions[position])
        }
    }


    inner class FormatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val tvName: TextView
        private val tvMetro: TextView
        private val tvAddress: TextView
        private val tvRating: TextView
        private val tvDate: TextView
        private val llSchedule: LinearLayout

        init {
            tvName = itemView.findViewById(R.id.tv_name)
            tvMetro = itemView.findViewById(R.id.tv_metro)
            tvAddress = itemView.findViewById(R.id.tv_address)
            tvRating = itemView.findViewById(R.id.tv_rating)
            tvDate = itemView.findViewById(R.id.tv_date)
            llSchedule = itemView.findViewById(R.id.ll_schedule)
        }

        fun setCompilations(kassaEventSession: Pair<String, KassaEventSession>) {

            // Replaces the row's layout params so that only the first adapter position gets a top
            // margin.
            setLayoutParams(adapterPosition, itemView)

            if (kassaEventSession.second.event != null) {
                val event = kassaEventSession.second.event

                tvName.text = event!!.name
                // The metro text always gets the "м." prefix, but the view is hidden when the
                // metro value itself is empty.
                tvMetro.text = "м.${event.metro}"
                tvRating.text = event.rating
                tvAddress.text = event.address

                if (event.metro.isEmpty()) {
                    tvMetro.visibility = View.GONE
                } else {
                    tvMetro.visibility = View.VISIBLE
                }

                // A missing address leaves the view visible; only an empty one hides it
                if (event.address != null && event.address.isEmpty()) {
                    tvAddress.visibility = View.GONE
                } else {
                    tvAddress.visibility = View.VISIBLE
                }
            }

            if (kassaEventSession.second.shows != null) {

                // Copies the shows so the loop below works on its own list.
                val listTotal = ArrayList<KassaShows>(kassaEventSession.second.shows!!)
                val listFiltered = ArrayList<KassaShows>()

                if (listTotal.size > 0) {
                    for (shows in listTotal) {
                        val date = kassaEventSession.first
                        val sessionDate = DateHelper.convertDateFromKassaServerToSessionDateInfo(shows.datetime)

                        // The paired date string must appear as a substring of the converted
                        // session date; tvDate is overwritten on every match, so it ends up
                        // showing the last matching show, and it keeps its previous text if
                        // nothing matches.
                        if (sessionDate != null && date != null && sessionDate.contains(date)) {
                            tvDate.text = DateHelper.convertDateFromKassaServerToSessionDateInfo2(shows.datetime)
                            listFiltered.add(shows)
                        }
                    }
                }

                // Runs even when nothing matched; getSessionList then turns an empty list into a
                // single "all" type.
                getSessionList(listFiltered)
            }
        }

        /**
         * Builds the format headings and the (format, show) pairs for setList; a show with no
         * formats counts as "all".
         */
        private fun getSessionList(list: ArrayList<KassaShows>) {
            val sessionList = ArrayList<Pair<String, KassaShows>>()
            val shows = ArrayList(list)
            val typeList = ArrayList<String>()

            if (shows.isEmpty()) {
                typeList.add("all")
            } else {
                for (show in shows) {
                    if (show.formats.isEmpty()) {
                        typeList.add("all")
                    } else {
                        typeList.addAll(show.formats)
                    }
                }

                // The HashSet drops duplicate formats, and the sort that follows replaces its
                // unordered iteration with a fixed order; for example shows with ["3D","IMAX"] and
                // [] give ["3D","IMAX","all"], since uppercase and digits sort before lowercase.
                val uniqueTypeList = HashSet(typeList)
                typeList.clear()
                typeList.addAll(uniqueTypeList)
                typeList.sortWith { obj: String, anotherString: String -> obj.compareTo(anotherString) }

            }

            // A show with formats is paired only with the types it lists, while a show with no
            // formats is paired with every type in typeList; android.util.Pair equality compares
            // both elements, which is how the contains checks skip repeats.
            for (type in typeList) {
                for (show in shows) {
                    if (show.formats.isEmpty()) {
                        if (!sessionList.contains(Pair(type, show))) {
                            sessionList.add(Pair(type, show))
                        }
                    } else {
                        for (format in show.formats) {
                            if (format == type) {
                                if (!sessionList.contains(Pair(type, show))) {
                                    sessionList.add(Pair(type, show))
                                }
                            }
                        }
                    }
                }
            }

            setList(sessionList, llSchedule, typeList)
        }

        /**
         * getSessionList always passes at least one format, because an empty show list adds "all"
         * and each show adds "all" or its own formats.
         */
        private fun setList(list: ArrayList<Pair<String, KassaShows>>, layout: LinearLayout, formatsList: ArrayList<String>?) {

            if (formatsList?.size ?: 0 > 0) {
                // Recycled holders still carry the blocks from their previous bind, so these are
                // cleared before rebuilding.
                layout.removeAllViews()
                for (i in 0 until formatsList!!.size) {
                    // Inflated without a parent; the block only gets a parent through
                    // layout.addView at the end of the loop.
                    val view = LayoutInflater.from(llSchedule.context).inflate(R.layout.item_afisha_place_schedule_list, null, false)
                    val tvSessionType = view.findViewById<TextView>(R.id.tv_name)
                    val showRaw = view.findViewById<GridLayout>(R.id.ll_schedule)

                    // The "all" block has no heading, so its buttons appear without a format
                    // label.
                    if (formatsList[i] == "all") {
                        tvSessionType.visibility = View.GONE
                    } else {
                        tvSessionType.visibility = View.VISIBLE
                        tvSessionType.text = formatsList[i]
                    }

                    // Collects the pairs whose first element is the current format; for a show
                    // with formats, that format must also be in its list.
                    val sessionTypeList = ArrayList<Pair<String, KassaShows>>()
                    for (show in list) {
                        if (show.second.formats.isEmpty()) {
                            if (show.first == formatsList[i]) {
                                if (!sessionTypeList.contains(show)) {
                                    sessionTypeList.add(show)
                                }
                            }
                        } else {
                            for (type in show.second.formats) {
                                if (type == formatsList[i]) {
                                    if (show.first == formatsList[i]) {
                                        if (!sessionTypeList.contains(show)) {
                                            sessionTypeList.add(show)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // datetime values are compared as strings, so the buttons follow the text
                    // order of those values.
                    sessionTypeList.sortWith { o1: Pair<String, KassaShows>, o2: Pair<String, KassaShows> -> o1.second.datetime.compareTo(o2.second.datetime) }

                    showRaw.removeAllViews()
                    for (j in 0 until sessionTypeList.size) {
                        val kassaSession = sessionTypeList[j].second
                        val btnSchedule = LayoutInflater.from(showRaw.context).inflate(R.layout.item_afisha_schedule, null, false)
                        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                        // Adds a 4 dp gap to the right of each time button.
                        layoutParams.rightMargin = ConverterHelper.getPxFromDp(itemView.context, 4)
                        btnSchedule.layoutParams = layoutParams
                        btnSchedule.findViewById<TextView>(R.id.tv_name).text = DateHelper.convertDateFromKassaServerToSessionTimeInfo(kassaSession.datetime)
                        btnSchedule.findViewById<TextView>(R.id.tv_price).text = when {
                            // Example: min 500 and max 900 show "от 500 ₽", while max 0 or max
                            // equal to min shows "500 ₽".
                            kassaSession.maxPrice > 0 && kassaSession.maxPrice != kassaSession.minPrice -> {
                                "от ${kassaSession.minPrice} ₽"
                            }
                            else -> {
                                "${kassaSession.minPrice} ₽"
                            }
                        }
                        val text = btnSchedule.findViewById<TextView>(R.id.tv_name)

                        // Sessions whose start time has already passed are disabled and greyed; a
                        // disabled view does not deliver clicks, so the listener below only fires
                        // for upcoming sessions.
                        if (System.currentTimeMillis() > DateHelper.convertDateFromKassaToCurrentTime(kassaSession.datetime)) {
                            text.isEnabled = false
                            text.setBackgroundResource(R.drawable.afisha_button_black_inactive)
                            text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentGreyText))
                        } else {
                            text.isEnabled = true
                            text.setBackgroundResource(R.drawable.button_bg_active_black)
                            text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack))
                        }

                        // The active style appears at once, and the handler on the current
                        // thread's looper calls the listener 200 ms later and restores the normal
                        // style; with no listener set, the button keeps the active look.
                        text.setOnClickListener {
                            text.setBackgroundResource(R.drawable.hotels_button_black_active)
                            text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentWhite))

                            Handler().postDelayed({
                                if (onEventSessionListener != null) {
                                    onEventSessionListener.onEventClick(kassaSession.widget)
                                    text.isEnabled = true
                                    text.setBackgroundResource(R.drawable.button_bg_active_black)
                                    text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccentBlack))
                                }
                            }, 200)
                        }
                        showRaw.addView(btnSchedule)
                    }
                    // Each format block is added to llSchedule in typeList order.
                    layout.addView(view)
                }

                layout.visibility = View.VISIBLE
            } else {
                layout.visibility = View.GONE
            }
        }
    }

    interface OnEventSessionListener {
        /**
         * Receives the widget string of the tapped show.
         */
        fun onEventClick(eventUrl: String)
    }

    /**
     * Sets 16 dp side margins and no bottom margin, and gives position 0 an 8 dp top margin so
     * only the first row is pushed down from the top of the list.
     */
    private fun setLayoutParams(position: Int, view: View) {
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        params.rightMargin = ConverterHelper.getPxFromDp(view.context, 16f)
        params.bottomMargin = ConverterHelper.getPxFromDp(view.context, 0)

        if (position == 0) {
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 8f)
        } else {
            params.topMargin = ConverterHelper.getPxFromDp(view.context, 0)
        }
        view.layoutParams = params
    }

}
