/*
 * Shows the events of one rubric in a list that can be refreshed by swiping. newInstance packs a
 * listener and the rubric id and name into the arguments, and onActivityCreated reads them back.
 * That method then asks DataManager for events from the network and fills the list from the local
 * database. DataManager reports back to this fragment through onDataManagerSuccess or
 * onDataManagerError. Both callbacks stop the spinner, re-read the database and pass the fresh
 * list to the adapter. Clicks in the adapter come back here and are forwarded to the activity,
 * logged to statistics, or turned into share and "want" actions.
 */
package com.privilix.privilix.ui.fragments.club

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Event
import com.privilix.privilix.entities.EventsRubricNew
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.events.EventV2
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.StatisticsHelper
import com.privilix.privilix.interfaces.OnActionListener
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.benefits.EventListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils

import io.realm.Realm

import java.text.SimpleDateFormat

/**
 * Acts both as the adapter's click receiver and as DataManager's result listener. Both roles work
 * on eventRealmResults.
 */
class ClubEventListFragment: BaseFragment(), EventListAdapter.OnDetectClickItemEvents,
    OnDataManagerListener {
    companion object {

        /**
         * Holds the same string that initActionBar passes to onBackPressedFragment.
         */
        const val TAG = "club_event_list_fragment"

        const val EVENT_RUBRIC_ID = "event_rubric_id"
        const val EVENT_RUBRIC_NAME = "event_rubric_name"

        /**
         * Lives in the companion object, so every instance shares it. The "dd MMMM" pattern gives
         * a two-digit day and the full month name in the default locale, such as "05 March". Only
         * onWantClick uses it.
         */
        @SuppressLint("SimpleDateFormat")
        private val simpleDateFormat = SimpleDateFormat("dd MMMM")

        /**
         * The keys written here are read back in onActivityCreated. Because the listener goes in
         * through putSerializable, OnFragmentChangeListener must be Serializable.
         */
        fun newInstance(rubricId: String, rubricName: String, onFragmentChangeListener: OnFragmentChangeListener): ClubEventListFragment{
            val clubEventListFragment = ClubEventListFragment()
            val args = Bundle()
            args.putSerializable("listener", onFragmentChangeListener)
            args.putString(EVENT_RUBRIC_ID, rubricId)
            args.putString(EVENT_RUBRIC_NAME, rubricName)
            clubEventListFragment.arguments = args
            return clubEventListFragment
        }
    }

    private var mainActivity: MainActivity? = null
    private var tariff: Tariff? = null
    private var dataManager: DataManager? = null

    private var rubricId: String? = null
    private var rubricName: String? = null

    private var linearLayoutManager: LinearLayoutManager? = null
    private var eventListAdapter: EventListAdapter? = null
    /**
     * Despite the name, this is a plain list taken from DatabaseUtils. It is replaced on every
     * reload and handed to the adapter. onShareClick and onWantClick index into it by adapter
     * position, so it must stay the same list the adapter shows.
     */
    private var eventRealmResults: ArrayList<EventV2>? = null
    private var actionBar: ActionBar? = null

    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var onActionListener: OnActionListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // The layout is inflated into a LinearLayout created here, and that wrapper becomes the
        // fragment's root view.
        val linearLayout = LinearLayout(activity)
        inflater.inflate(R.layout.fragment_event, linearLayout, true)
        findViews(linearLayout)
        return linearLayout
    }

    private fun findViews(view: View){
        val llActionBar: FrameLayout = view.findViewById(R.id.ll_action_bar)
        actionBar = ActionBar(llActionBar)
    }

    /**
     * Order matters here. The arguments must be read before loadRsvp, which needs rubricId.
     * dataManager must exist before that call. setupViews needs the view that onCreateView built.
     * The request starts before the adapter exists, so the callbacks use safe calls on
     * eventListAdapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val arguments = arguments
        if(arguments != null){
            onFragmentChangeListener = arguments.get("listener") as OnFragmentChangeListener?
            rubricId = arguments.get(EVENT_RUBRIC_ID) as String?
            rubricName = arguments.get(EVENT_RUBRIC_NAME) as String?
        }
        val context = requireContext()
        tariff = AppStorage(context).getTariff()
        dataManager = DataManager(context, this)
        loadRsvp(rubricId)
        setupViews()
        initActionBar()
    }

    override fun onResume() {
        super.onResume()
        // The activity is assigned as the OnActionListener, so MainActivity must implement it.
        // Until onResume runs, the forwarded MP callbacks do nothing.
        mainActivity = activity as MainActivity?
        onActionListener = mainActivity
    }

    private fun loadRsvp(rubricId: String?){
        // Always asks for page 1, passing the tariff id, which is null when no tariff is stored.
        // The result arrives in onDataManagerSuccess or onDataManagerError.
        dataManager?.getEvents(tariff?.id, rubricId, false, 1)
    }

    private fun setupViews() {
        mainActivity = activity as MainActivity?
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.apply {
            setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // With no network, no request is made and the spinner is stopped at once.
                    // Otherwise it would keep spinning with no callback to stop it.
                    if (activity != null && NetworkHelper.isNetworkAvailable(activity)) {
                        loadRsvp(rubricId)
                    } else {
                        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.apply {
                            isRefreshing = false
                        }
                    }
                }
            })
        }
        // Cached events are shown right away, before the network request answers.
        eventRealmResults = DatabaseUtils.getEventsV2ByRubricFromDB(rubricId)
        eventListAdapter =
            EventListAdapter(this, eventRealmResults)
        linearLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        linearLayoutManager?.apply {
            isSmoothScrollbarEnabled = true
        }
        requireView().findViewById<RecyclerView>(R.id.rvEvents)?.apply {
            layoutManager = linearLayoutManager
        }
        requireView().findViewById<RecyclerView>(R.id.rvEvents)?.apply {
            itemAnimator = DefaultItemAnimator()
        }
        requireView().findViewById<RecyclerView>(R.id.rvEvents)?.apply {
            adapter = eventListAdapter
        }
        requireView().findViewById<RecyclerView>(R.id.rvEvents)?.apply {
            isVerticalScrollBarEnabled = true
        }
        // The spinner is shown only when the cache has nothing to show. post defers setting it
        // until the view's message queue runs, after the current layout pass.
        if(eventRealmResults == null || eventRealmResults!!.isEmpty()){
            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.apply {
                post {
                    requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).apply {
                        isRefreshing = true
                    }
                }
            }
        }
    }

    private fun initActionBar(){
        mainActivity?.isShowTabLayout(true)
        actionBar?.apply {
            setTitle(rubricName)
            setSearchActionBarOff()
            hideBottomView()
            setActionFirstListener(0, null)
            setActionSecondListener(0, null)
            setActionThirdListener(0, null)
            setHomeListener(
                R.drawable.arrow_back
            ) { onFragmentChangeListener?.onBackPressedFragment("club_event_list_fragment") }
            hideStatus()
            hideBottomView()
        }
    }

    /**
     * Each of these three MP callbacks passes its arguments unchanged to the activity. It is a
     * no-op while onActionListener is null.
     */
    override fun onMPAfisha(
        id: String?,
        name: String?,
        number: Int?,
        code: String?,
        date: String?
    ) {
        onActionListener?.onMPAfisha(id, name, number, code, date)
    }

    override fun onMPHotel(id: String?, url: String?, actionUrl: String?, type: String?) {
        onActionListener?.onMPHotel(id, url, actionUrl, type)
    }

    override fun onMPRestaurant(id: String?, url: String?) {
        onActionListener?.onMPRestaurant(id, url)
    }

    override fun onItemClick(id: String?, position: Int) {
        linearLayoutManager?.apply {
            // Scrolls the tapped item to the top, offset by the value getDpFromPx returns for 2.
            scrollToPositionWithOffset(position, ConverterHelper.getDpFromPx(requireView().findViewById<RecyclerView>(R.id.rvEvents).context, 2))
        }
        // This Realm instance is opened and closed within this method. Only names are read from
        // the found objects before it closes.
        val realm = Realm.getDefaultInstance()
        val event = realm.where(Event::class.java)
        event.equalTo("id", id)
        val eventObject = event.findFirst()
        if (eventObject != null) StatisticsHelper.logEventOpenFirebase(
            eventObject.name,
                requireView().findViewById<RecyclerView>(R.id.rvEvents).context,
                "event_open")
        // The same id is looked up as an EventsRubricNew. When no rubric has that id, the
        // statistics entry uses the name "ALL".
        val rubric = realm.where(
            EventsRubricNew::class.java)
        rubric.equalTo("id", id)
        val rubricObject =
            rubric.findFirst()
        if (rubricObject != null) StatisticsHelper.logEventOpenAnswer(
            rubricObject.name,
            id,
                requireView().findViewById<RecyclerView>(R.id.rvEvents).context,
                "Events",
            "event "
        ) else StatisticsHelper.logEventOpenAnswer(
            "ALL",
            id,
                requireView().findViewById<RecyclerView>(R.id.rvEvents).context,
                "Events",
            "event "
        )
        realm.close()
    }

    override fun onShareClick(position: Int) {
        // position indexes the list the adapter shows (set in setupViews and on each reload). The
        // call throws if that list or the entry is null.
        val event = eventRealmResults!![position]!!
        // The shared text is the localized share prefix followed directly by the event URL, with
        // no separator.
        val urlText = getString(R.string.share) + event.url
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, urlText)
        // The chooser lets the user pick the app that receives the plain-text intent.
        startActivity(Intent.createChooser(intent, getString(R.string.share_from)))
        StatisticsHelper.logEventOpenAndShareFirebase(
            event.name,
            event.id,
                requireView().findViewById<RecyclerView>(R.id.rvEvents).context,
                "Events",
            "event ",
            "Event info",
            "event_share"
        )
    }

    override fun onWantClick(position: Int) {
        // Throws if the list or the entry at that position is null, as in onShareClick.
        val event = eventRealmResults!![position]!!
        mainActivity?.let {
            // The message is want_string_1, a space, the event name, want_string_2, a space, then
            // the formatted date. The time from getDateFromString is multiplied by 1000, so it is
            // treated as seconds and turned into milliseconds before formatting.
            it.want("${getString(R.string.event_want_string_1)} ${event.name}" +
                    "${getString(R.string.event_want_string_2)} " +
                    simpleDateFormat.format(DateHelper.getDateFromString(event.date).time * 1000))
        }
    }

    /**
     * requestCode and extras are ignored. On failure, whatever the database already holds is shown
     * again. view is reached with a safe call because the answer may arrive after the view is
     * gone.
     */
    override fun onDataManagerError(requestCode: Int, extras: Bundle?) {
        view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.apply {
            isRefreshing = false
        }
        eventRealmResults = DatabaseUtils.getEventsV2ByRubricFromDB(rubricId)
        eventListAdapter?.apply {
            setBenefits(eventRealmResults)
        }
    }

    /**
     * Works the same as the error path. The list is re-read from the database rather than built
     * from extras.
     */
    override fun onDataManagerSuccess(requestCode: Int, extras: Bundle?) {
        view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.apply {
            isRefreshing = false
        }
        eventRealmResults = DatabaseUtils.getEventsV2ByRubricFromDB(rubricId)
        eventListAdapter?.apply {
            setBenefits(eventRealmResults)
        }
    }
}
