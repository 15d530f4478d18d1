/*
 * Shows one program of a congress as two lists: days that have events, and the events of the
 * chosen day. newInstance stores the listener, title and both ids as arguments, and
 * onActivityCreated reads them back after onCreateView has inflated the layout. Next, setupViews
 * loads the congress and program from DatabaseUtils, groups the events by start day and fills the
 * day list, and initActionBar sets up the toolbar. When a day is picked, the dates adapter calls
 * onClick, which rebuilds the event list. An event's action buttons pass its times and location to
 * MainActivity.onPlenarySend.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.entities.kongress.KongressEventItem
import com.privilix.privilix.entities.kongress.KongressItem
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.kongress.KongressEventDatesListAdapter
import com.privilix.privilix.ui.adapters.kongress.KongressEventInfoListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils

import kotlinx.android.synthetic.main.fragment_kongress_event_item.view.*

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class KongressEventItemFragment : BaseFragment(), ActionBar.OnSearchChange, KongressEventDatesListAdapter.OnDetectClickItemEventDateKongress, KongressEventInfoListAdapter.OnEventInfoListener {

    private lateinit var rootView: LinearLayout
    private var actionBar: ActionBar? = null

    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var title: String? = null
    /**
     * Both ids start at 0 and are overwritten from the arguments, where a missing key gives null
     * and later makes the !! in setupViews throw.
     */
    private var kongressID: Int? = 0
    private var programID: Int? = 0
    private var kongressItem : KongressItem? = null
    private var mainActivity : MainActivity? = null

    companion object {

        const val TAG = "kongress_event_item_fragment"
        const val TITLE = "kongress_events_item_title"
        const val KONGRESS_ID = "kongress_id"
        const val PROGRAM_ID = "program_id"

        /**
         * The listener goes in through putSerializable, so OnFragmentChangeListener must be
         * Serializable for this call to compile.
         */
        fun newInstance(onFragmentChangeListener: OnFragmentChangeListener, title: String, kongressId: Int, programId : Int): KongressEventItemFragment {
            val fragment = KongressEventItemFragment()
            val args = Bundle()
            args.putSerializable("listener", onFragmentChangeListener)
            args.putString(TITLE, title)
            args.putInt(KONGRESS_ID, kongressId)
            args.putInt(PROGRAM_ID, programId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // The layout is inflated into this code-built LinearLayout with attachToRoot true, so
        // rootView is the returned parent.
        rootView = LinearLayout(activity)
        inflater.inflate(R.layout.fragment_kongress_event_item, rootView, true)

        findViews()
        return rootView
    }

    private fun findViews() {
        // The ActionBar wraps the ll_action_bar frame, so this must run after the layout has been
        // inflated.
        actionBar = ActionBar(rootView.findViewById<FrameLayout>(R.id.ll_action_bar))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With no arguments, the title stays null and both ids stay 0.
        if (arguments != null) {
            onFragmentChangeListener = requireArguments().get("listener") as OnFragmentChangeListener?
            title = requireArguments()[TITLE] as String?
            kongressID = requireArguments()[KONGRESS_ID] as Int?
            programID = requireArguments()[PROGRAM_ID] as Int?
        }

        setupViews()
        initActionBar()
    }

    private fun setupViews() {
        mainActivity = activity as MainActivity
        kongressItem = DatabaseUtils.geKongressItemFromDB(kongressID!!)
        val eventItemList = DatabaseUtils.geKongressProgramFromDB(programID!!).events

        val uniqueDates = mutableListOf<Date>()

        // Both the start and the end of every event are collected. Duplicates are harmless,
        // because after sorting only the first and last entries are used. A missing dateFrom or
        // dateTo throws.
        eventItemList?.forEach {
            uniqueDates.add(DateHelper.getDateFromString(it.dateFrom!!))
            uniqueDates.add(DateHelper.getDateFromString(it.dateTo!!))
        }

        uniqueDates.sort()

        // A program with no events falls back to the congress's own dateFrom and dateTo. Either
        // pair, with the given pattern, goes to getMeetingRoomDates, and each Date it returns
        // becomes a day bucket below.
        val dates = if(uniqueDates.isEmpty()) {
            DateHelper.getMeetingRoomDates(kongressItem!!.dateFrom, kongressItem!!.dateTo, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        } else {
            DateHelper.getMeetingRoomDates(
                DateHelper.convertDateToServerFormat(uniqueDates.first()),
                DateHelper.convertDateToServerFormat(uniqueDates.last()), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        }

        // An event joins a bucket only when its start has the same year, month and day. For
        // example, an event from 23:30 on day 1 to 01:00 on day 2 is listed under day 1 only.
        var result: MutableList<Pair<Date, ArrayList<KongressEventItem>>> = dates.mapIndexed { _, date ->
            val kongressEventsItemDB = arrayListOf<KongressEventItem>()
            val dateCalendar = Calendar.getInstance().apply { time = date }

            // Group events by the calendar day on which they start
            eventItemList!!.forEach {
                val eventItemCalendar = Calendar.getInstance().apply { time = DateHelper.getDateFromString(it.dateFrom) }
                if(dateCalendar[Calendar.YEAR] == eventItemCalendar[Calendar.YEAR] &&
                    dateCalendar[Calendar.MONTH] == eventItemCalendar[Calendar.MONTH] &&
                    dateCalendar[Calendar.DATE] == eventItemCalendar[Calendar.DATE])
                    kongressEventsItemDB.add(it)
            }

            // Events within a day are ordered by ascending start time.
            kongressEventsItemDB.sortWith(Comparator { firstEvent, secondEvent ->
                val firstDate = Calendar.getInstance().apply { time = DateHelper.getDateFromString(firstEvent.dateFrom) }
                val secondDate = Calendar.getInstance().apply { time = DateHelper.getDateFromString(secondEvent.dateFrom) }
                firstDate.compareTo(secondDate)
            })

            Pair(date, kongressEventsItemDB)
        }.toMutableList()

        //Remove empty dates
        result.iterator().apply {
            while (hasNext()) {
                // Days with no starting events are dropped through the iterator's remove, which
                // avoids a concurrent modification error. So the day list only shows days that
                // have events.
                if (next().second.isEmpty()) remove()
            }
        }
        val adapter = KongressEventDatesListAdapter(this, ArrayList(result))
        if(result.size > 0){
            // The first day is expanded and its events are shown at once, so the event list is not
            // blank on entry.
            adapter.openFirst()
            onClick(result[0].second)
        }

        val mLayoutManager: LinearLayoutManager?
        mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mLayoutManager.isSmoothScrollbarEnabled = true

        requireView().rvEventDate.layoutManager = mLayoutManager
        requireView().rvEventDate.itemAnimator = DefaultItemAnimator()
        requireView().rvEventDate.adapter = adapter
        requireView().rvEventDate.isVerticalScrollBarEnabled = true
        // With no days left, only the llNoSearch panel is shown and both lists are hidden.
        if(result.isEmpty()){
            requireView().llNoSearch.visibility = View.VISIBLE
            requireView().rvEventDate.visibility = View.GONE
            requireView().rvEventInfo.visibility = View.GONE
        }else{
            requireView().llNoSearch.visibility = View.GONE
            requireView().rvEventDate.visibility = View.VISIBLE
            requireView().rvEventInfo.visibility = View.VISIBLE
        }
    }

    private fun initActionBar() {
        actionBar?.let {
            it.setTitle(title)
            it.setSearchActionBarOff()
            it.hideBottomView()
            // The three action slots each get 0 and null; the home slot is the only one given an
            // icon and a click listener here.
            it.setActionFirstListener(0, null)
            it.setActionSecondListener(0, null)
            it.setActionThirdListener(0, null)
            it.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The back arrow asks the listener to remove this fragment by TAG. If no
                    // listener was passed, nothing happens.
                    onFragmentChangeListener?.onBackPressedFragment(TAG)
                }
            })
            it.hideStatus()
            it.hideBottomView()
        }
    }

    /**
     * The search and left/right callbacks from ActionBar are left empty, and search is switched
     * off in initActionBar.
     */
    override fun onChange(text: String) {
    }

    override fun onLeft() {

    }

    override fun onRight() {

    }

    /**
     * This runs when a day is clicked and once from setupViews. Each call replaces rvEventInfo's
     * adapter and layout manager with new ones built for the given day's events.
     */
    override fun onClick(list: ArrayList<KongressEventItem>) {
        val adapter = KongressEventInfoListAdapter(list!!, this)

        val mLayoutManager: LinearLayoutManager?
        mLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mLayoutManager.isSmoothScrollbarEnabled = true

        requireView().rvEventInfo.layoutManager = mLayoutManager
        requireView().rvEventInfo.itemAnimator = DefaultItemAnimator()
        requireView().rvEventInfo.adapter = adapter
        requireView().rvEventInfo.isVerticalScrollBarEnabled = true
    }

    fun notifyVisibleRange() {
    }

    /**
     * Both handlers send the same event data and congress name, with an empty fourth argument.
     * They differ only in the last flag: true here, false for participate. A null location, date
     * or kongressItem throws.
     */
    override fun onEventInfoClick(kongressEventItem: KongressEventItem) {
        mainActivity!!.onPlenarySend(kongressEventItem.dateFrom!!, kongressEventItem.dateTo!!, kongressEventItem.location!!, "", kongressItem!!.name, true)
    }

    override fun onParticipateInfoClick(kongressEventItem: KongressEventItem) {
        mainActivity!!.onPlenarySend(kongressEventItem.dateFrom!!, kongressEventItem.dateTo!!, kongressEventItem.location!!, "", kongressItem!!.name, false)
    }
}
