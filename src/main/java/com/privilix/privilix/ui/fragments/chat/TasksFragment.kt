/*
 * Shows two tabs of locally stored data, requests and payments, each bound to a RecyclerView
 * through live Realm query results that refresh as the stored rows change. On activity creation it
 * builds a DataManager with itself as listener and asks it for page 1. It then builds the adapters
 * from Realm queries. DataManager callbacks carrying code 156 end the refresh state. Action bar
 * search replaces the Realm results with filtered ones and hands them to the adapters, while left
 * and right arrows step a match counter and scroll. Adapter callbacks download attachments on a
 * worker thread, then open them in RequestDocActivity or an external app. State shared across
 * tabs: `pageID`, `loading`, and `isTaskSearch`, which picks the tab that search acts on.
 */
package com.privilix.privilix.ui.fragments.chat

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.request.Request
import com.privilix.privilix.entities.request.RequestPayment
import com.privilix.privilix.helpers.CapitalizeHelper
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.FileHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.StatisticsHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentBackPressed
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.interfaces.OnRequestCallback
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.RequestDocActivity
import com.privilix.privilix.ui.adapters.BillingsListAdapter
import com.privilix.privilix.ui.adapters.RequestListAdapter
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.KeyboardWatcher

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Acts as the listener for the action bar search, both list adapters, the DataManager and the
 * KeyboardWatcher, so each of those calls back into this instance.
 */
class TasksFragment : BaseFragment(), ActionBar.OnSearchChange, OnRequestCallback, IContract.IRequest,
    BillingsListAdapter.OnBillingCallback, OnFragmentBackPressed, OnDataManagerListener,
    RequestListAdapter.OnRequestListener, OnKeyboardListener {

    /**
     * Used both to detect when the user has scrolled to the end of a list and to scroll a chosen
     * item near the top.
     */
    private lateinit var llManagerRequests: LinearLayoutManager
    private lateinit var llManagerBillings: LinearLayoutManager

    /**
     * Created in code in onCreateView as the parent of the inflated layout, so every view lookup
     * in findViews goes through it.
     */
    private lateinit var rootView: LinearLayout

    /**
     * Row holding the two tab labels; it is hidden while a search is active and shown again when a
     * tab is re-initialised.
     */
    private lateinit var rgCategory: LinearLayout
    private lateinit var rbTasks: TextView
    private lateinit var rbBillings: TextView

    private lateinit var actionBar: ActionBar

    /**
     * Set in onActivityCreated and again in initViews; several paths dereference it with !!, so
     * they assume the fragment is attached to a MainActivity.
     */
    private var activity: MainActivity? = null

    /**
     * Read back from the arguments Bundle; the home button uses it to ask the host to go back.
     */
    private var onFragmentChangeListener: OnFragmentChangeListener? = null

    /**
     * Set to true when a scroll reaches the end of a list and reset only in onLoadStop, so one
     * scroll-to-end triggers at most one page load until loading stops.
     */
    private var loading: Boolean = false
    private var requestAdapter: RequestListAdapter? = null
    private var billingsAdapter: BillingsListAdapter? = null

    /**
     * Only its nullness matters here: onLoadStart and onLoadStop show and hide the activity's
     * spinner instead, and only once initViews has created this object.
     */
    private var spinnerDialog: SpinnerDialog? = null

    /**
     * Cleared by startUpdate and set again by stopUpdate.
     */
    private var mayUpdate: Boolean = true

    /**
     * Replaced in onChange by filtered queries; change listeners are attached only to the results
     * built in initViews.
     */
    private lateinit var requestsNotCompleted: RealmResults<Request>
    private lateinit var requestsCompleted: RealmResults<Request>
    private lateinit var requestBillings: RealmResults<RequestPayment>

    /**
     * Position of the current search match within each tab, counted from 1, reset to 1 on every
     * new query and kept between 1 and the match count by onLeft and onRight.
     */
    private var searchPositionRequests = 1
    private var searchPositionBillings = 1

    private var dataManager: DataManager? = null

    /**
     * Created lazily on the first onResume and reused afterwards.
     */
    private var keyboardWatcher: KeyboardWatcher? = null

    companion object {

        /**
         * Passed to the host listener so it knows which fragment requested the back navigation.
         */
        const val TAG = "task_fragment"

        /**
         * Stores the listener under "listener" as a Serializable, so whatever is passed must be
         * serializable to survive in the arguments; onActivityCreated reads it back.
         */
        @JvmStatic
        fun newInstance(listener: OnFragmentChangeListener): TasksFragment {
            val fragment = TasksFragment()
            val args = Bundle()
            args.putSerializable("listener", listener)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Inflates the layout into a new LinearLayout with attachToRoot true and returns that wrapper;
     * findViews must run after inflation so the ids resolve.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_tasks, rootView, true)
        findViews()
        return rootView
    }

    /**
     * Page number sent to DataManager.getRequests. It is shared by both tabs, reset to 1 on either
     * swipe refresh, and advanced by either list's scroll listener.
     */
    private var pageID: Int = 1

    /**
     * Passed as the type filter to every getRequests call.
     */
    private val types = ArrayList<String>()

    /**
     * ActionBar wraps the inflated action bar container; the two tab labels are plain TextViews.
     */
    private fun findViews() {
        actionBar = ActionBar(rootView.findViewById(R.id.ll_action_bar) as FrameLayout)
        rgCategory = rootView.findViewById(R.id.rg_category)
        rbTasks = rootView.findViewById(R.id.rb_first)
        rbBillings = rootView.findViewById(R.id.rb_second)
    }

    /**
     * Order matters here. The DataManager must exist before loadRequests, because a null manager
     * turns the request into a no-op. initViews must run before any call to openTabBillings, which
     * dereferences billingsAdapter. The view already exists here, so the refresh indicators set by
     * startUpdate can be found.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) onFragmentChangeListener =
            arguments!!.getSerializable("listener") as OnFragmentChangeListener?
        activity = getActivity() as MainActivity
        dataManager = DataManager(context, this)
        loadRequests(pageID, types)
        initViews()
        initActionBarTasks()
    }

    /**
     * Subscribes on every resume and unsubscribes in onPause, so keyboard callbacks arrive only
     * while the fragment is in the foreground.
     */
    override fun onResume() {
        super.onResume()
        when (keyboardWatcher != null) {
            true -> {
                keyboardWatcher?.subscribe()
            }
            false -> {
                keyboardWatcher = KeyboardWatcher(activity, this)
                keyboardWatcher?.subscribe()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        keyboardWatcher?.unsubscribe()
    }

    /**
     * Switches to the requests tab and restyles the labels: the active tab gets white text and its
     * active background, and the other gets red text. The active label loses its click listener,
     * so tapping it again does nothing, while the other label switches tabs. The search icon turns
     * the action bar into search mode and wires search for requests.
     */
    private fun initActionBarTasks() {
        openTabRequest()
        if (actionBar != null) {
            rbTasks.text = getString(R.string.title_requests)
            rbBillings.text = getString(R.string.title_billing)
            rbTasks.setTextColor(ContextCompat.getColor(rbTasks.context, R.color.colorAccentWhite))
            rbTasks.setBackgroundResource(R.drawable.ballon_bg_category1_active)
            rbBillings.setTextColor(ContextCompat.getColor(rbBillings.context, R.color.colorAccentRed))
            rbBillings.setBackgroundResource(R.drawable.ballon_bg_category2_inactive)
            rbTasks.setOnClickListener(null)
            rbBillings.setOnClickListener { initActionBarBillings() }
            actionBar.setTitle("История запросов")
            actionBar.setSearchActionBarOff()
            actionBar.hideBottomView()
            actionBar.setActionFirstListener(0, null)
            actionBar.setActionSecondListener(R.drawable.search) {
                actionBar.setSearchActionBar(this)
                initActionBarSearchTasks()
            }
            actionBar.setActionThirdListener(0, null)
            // The back arrow only notifies the host listener; it does nothing when no listener was
            // passed in.
            actionBar.setHomeListener(R.drawable.arrow_back) { if (onFragmentChangeListener != null) onFragmentChangeListener!!.onBackPressedFragment(TAG) }
            actionBar.hideStatus()
            actionBar.hideBottomView()
            rgCategory.visibility = View.VISIBLE
        }
    }

    /**
     * Mirror of initActionBarTasks for the payments tab. Its search icon wires search for
     * payments, so isTaskSearch becomes false.
     */
    private fun initActionBarBillings() {
        openTabBillings()
        if (actionBar != null) {
            rbTasks.text = getString(R.string.title_requests)
            rbBillings.text = getString(R.string.title_billing)
            rbBillings.setTextColor(ContextCompat.getColor(rbTasks.context, R.color.colorAccentWhite))
            rbBillings.setBackgroundResource(R.drawable.ballon_bg_category2_active)
            rbTasks.setTextColor(ContextCompat.getColor(rbBillings.context, R.color.colorAccentRed))
            rbTasks.setBackgroundResource(R.drawable.ballon_bg_category1_inactive)
            rbTasks.setOnClickListener { initActionBarTasks() }
            rbBillings.setOnClickListener(null)
            actionBar.setTitle("История запросов")
            actionBar.setSearchActionBarOff()
            actionBar.hideBottomView()
            actionBar.setActionFirstListener(0, null)
            actionBar.setActionSecondListener(R.drawable.search) {
                actionBar.setSearchActionBar(this)
                initActionBarSearchBillings()
            }
            actionBar.setActionThirdListener(0, null)
            actionBar.setHomeListener(R.drawable.arrow_back) { if (onFragmentChangeListener != null) onFragmentChangeListener!!.onBackPressedFragment(TAG) }
            actionBar.hideStatus()
            actionBar.hideBottomView()
            rgCategory.visibility = View.VISIBLE
        }
    }

    /**
     * Chooses which tab onChange, onLeft, onRight, scrollToSearchPosition and setInvisibleNoSearch
     * act on; set by the two search setup methods.
     */
    private var isTaskSearch = true

    /**
     * Hides the tab row and wires the previous and next match arrows. Cancel leaves search mode,
     * hides the match counter row and rebuilds the normal requests action bar. Clear empties the
     * search field and counter text but stays in search mode.
     */
    private fun initActionBarSearchTasks() {
        isTaskSearch = true
        if (actionBar != null) {
            rgCategory.visibility = View.GONE
            rootView.findViewById<ImageButton>(R.id.ivLeftPosition).setOnClickListener { onLeft() }
            rootView.findViewById<ImageButton>(R.id.ivRightPosition).setOnClickListener { onRight() }
            actionBar.hideStatus()
            actionBar.hideBottomView()
            actionBar.setAllActionListener()
            actionBar.setSearchCancelInvisible(false)
            actionBar.setSearchCancelListener {
                actionBar.setSearchActionBarOff()
                rootView.findViewById<LinearLayout>(R.id.llSearchChat).visibility = View.GONE
                initActionBarTasks()
            }
            actionBar.setSearchClearListener {
                actionBar.clearSearchActionBar()
                rootView.findViewById<TextView>(R.id.tvCountSearch).text = ""
                rootView.findViewById<LinearLayout>(R.id.llSearchChat).visibility = View.GONE
            }
        }
    }

    /**
     * Same as the requests search setup, except that cancel returns to the payments tab.
     */
    private fun initActionBarSearchBillings() {
        isTaskSearch = false
        if (actionBar != null) {
            rgCategory.visibility = View.GONE
            rootView.findViewById<ImageButton>(R.id.ivLeftPosition).setOnClickListener { onLeft() }
            rootView.findViewById<ImageButton>(R.id.ivRightPosition).setOnClickListener { onRight() }
            actionBar.hideStatus()
            actionBar.hideBottomView()
            actionBar.setAllActionListener()
            actionBar.setSearchCancelInvisible(false)
            actionBar.setSearchCancelListener {
                actionBar.setSearchActionBarOff()
                rootView.findViewById<LinearLayout>(R.id.llSearchChat).visibility = View.GONE
                initActionBarBillings()
            }
            actionBar.setSearchClearListener {
                actionBar.clearSearchActionBar()
                rootView.findViewById<TextView>(R.id.tvCountSearch).text = ""
                rootView.findViewById<LinearLayout>(R.id.llSearchChat).visibility = View.GONE
            }
        }
    }

    /**
     * Builds both lists from the default Realm. Requests are split by whether complete_date is
     * set, and each half is sorted newest created_at first. Both halves go to one
     * RequestListAdapter, while payments are sorted newest date first. The returned RealmResults
     * stay bound to this Realm instance and update as the stored data changes; the setup methods
     * forward those changes to the adapters.
     */
    private fun initViews() {
        activity = getActivity() as MainActivity?
        spinnerDialog = SpinnerDialog(context)


        var realm = Realm.getDefaultInstance()

        var query = realm.where(Request::class.java)
        query.isNull("complete_date")
        query.sort("created_at", Sort.DESCENDING)
        requestsNotCompleted = query.findAll()!!

        query = realm.where(Request::class.java)
        query.isNotNull("complete_date")
        query.sort("created_at", Sort.DESCENDING)
        requestsCompleted = query.findAll()!!

        // A single adapter holds both request lists. The boolean passed with its range
        // notifications tells it which list a change belongs to.
        requestAdapter = RequestListAdapter(
            requestsNotCompleted,
            requestsCompleted,
            this@TasksFragment,
            this@TasksFragment,
            context!!
        )
        llManagerRequests = WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        llManagerRequests.setSmoothScrollbarEnabled(true);
        requireView().findViewById<RecyclerView>(R.id.rvRequests).layoutManager = llManagerRequests
        requireView().findViewById<RecyclerView>(R.id.rvRequests).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.rvRequests).adapter = requestAdapter
        setupRequestsNotCompleted(requestsNotCompleted)
        setupRequestsCompleted(requestsCompleted)

        var queryBilling = realm.where(RequestPayment::class.java)
        queryBilling.sort("date", Sort.DESCENDING)
        requestBillings = queryBilling.findAll()!!

        billingsAdapter = BillingsListAdapter(requestBillings, getString(R.string.no_one_billing))
        llManagerBillings = WrapContentLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        llManagerBillings.setSmoothScrollbarEnabled(true);
        requireView().findViewById<RecyclerView>(R.id.rvBillings).layoutManager = llManagerBillings
        requireView().findViewById<RecyclerView>(R.id.rvBillings).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.rvBillings).adapter = billingsAdapter
        setupBilling(requestBillings)

        // A pull to refresh restarts paging at 1, clears the adapter's search highlight and
        // reloads. It also resets MainActivity.requestId to -1, which re-enables the end-of-list
        // paging below.
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRequests)
            .setOnRefreshListener {
                pageID = 1
                if (requestAdapter != null) {
                    requestAdapter!!.setSearchString("")
                    requestAdapter!!.notifyDataSetChanged()
                }
                loadRequests(pageID, types)
                MainActivity.requestId = -1L
            }
        // Loads more only on downward scrolls and only when no request id is pending from
        // MainActivity. The end is reached when the first visible position plus the visible child
        // count equals the item count. Example: 30 items, first visible 22 and 8 visible gives 30
        // == 30, so a load starts.
        requireView().findViewById<RecyclerView>(R.id.rvRequests)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dy > 0) {
                        if (MainActivity.requestId == -1L) {
                            val visibleItemCount: Int = llManagerRequests.childCount

                            val totalItemCount: Int = llManagerRequests.itemCount
                            val pastVisibleItems: Int = llManagerRequests.findFirstVisibleItemPosition()
                            if (!loading && pastVisibleItems + visibleItemCount == totalItemCount) {
                                loading = true
                                // The page advances only when the adapter holds more than 25
                                // items. With 20 items, pageID stays at its current value and the
                                // same page is requested again.
                                if (requestAdapter!!.itemCount > 25) {
                                    pageID++
                                }
                                loadRequests(pageID, types)
                            }
                        }
                    }
                }
            })

        // Pull to refresh on the payments tab runs the same request load as the requests tab and
        // clears the payments search highlight.
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlBillings)
            .setOnRefreshListener {
                pageID = 1
                if (billingsAdapter != null) {
                    billingsAdapter!!.setSearchString("")
                    billingsAdapter!!.notifyDataSetChanged()
                }

                loadRequests(pageID, types)
                MainActivity.requestId = -1L
            }
        // Same end-of-list test as the requests list, but pageID always advances. Since pageID is
        // shared, paging here also moves the page used by the requests list.
        requireView().findViewById<RecyclerView>(R.id.rvBillings)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    if (dy > 0) {
                        if (MainActivity.requestId == -1L) {
                            val visibleItemCount: Int = llManagerBillings.childCount

                            val totalItemCount: Int = llManagerBillings.itemCount
                            val pastVisibleItems: Int = llManagerBillings.findFirstVisibleItemPosition()
                            if (!loading && pastVisibleItems + visibleItemCount == totalItemCount) {
                                loading = true
                                pageID++
                                loadRequests(pageID, types)
                            }
                        }
                    }
                }
            })
        // A request id left in MainActivity is handled only after the adapters exist, then cleared
        // so it is not reopened and paging can resume.
        val requestID = MainActivity.requestId
        if (requestID != -1L) {
            openRequestAndScrollToPosition(requestID)
            MainActivity.requestId = -1L
        }
    }

    /**
     * Turns on both refresh indicators before asking the DataManager. They are turned off again
     * only when a DataManager callback with code 156 reaches stopUpdate.
     */
    private fun loadRequests(page: Int, types: ArrayList<String>) {
        startUpdate()
        dataManager?.getRequests(page, types)
    }

    /**
     * Removes earlier listeners first, so calling this again does not deliver each change twice.
     * With no change set the adapter is fully refreshed. Otherwise the insertion and change ranges
     * are forwarded with false, marking the list of requests without a completion date. Any
     * exception while attaching is only printed.
     */
    private fun setupRequestsNotCompleted(results: RealmResults<Request>?) {
        if (results == null) return
        try {
            results.removeAllChangeListeners()
            results.addChangeListener { _, changeSet ->
                if (changeSet == null && requestAdapter != null) {
                    requestAdapter!!.notifyDataSetChanged()
                }
                requestAdapter?.let {
                    val changes = changeSet!!.insertionRanges
                    it.notifyItemRangeInserted(changes, false)
                    val changesRange = changeSet.changeRanges
                    it.notifyItemRangeChanged(changesRange, false)
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same as setupRequestsNotCompleted, but the ranges are flagged true for the completed list.
     */
    private fun setupRequestsCompleted(results: RealmResults<Request>?) {
        if (results == null) return
        try {
            results.removeAllChangeListeners()
            results.addChangeListener { _, changeSet ->
                if (changeSet == null && requestAdapter != null) {
                    requestAdapter!!.notifyDataSetChanged()
                }
                requestAdapter?.let {
                    val changes = changeSet!!.insertionRanges
                    it.notifyItemRangeInserted(changes, true)
                    val changesRange = changeSet.changeRanges
                    it.notifyItemRangeChanged(changesRange, true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Forwards payment changes the same way; the payments adapter takes the ranges without a list
     * flag.
     */
    private fun setupBilling(results: RealmResults<RequestPayment>?) {
        if (results == null) return
        try {
            results.removeAllChangeListeners()
            results.addChangeListener { _, changeSet ->
                if (changeSet == null && billingsAdapter != null) {
                    billingsAdapter!!.notifyDataSetChanged()
                }
                billingsAdapter?.let {
                    val changes = changeSet!!.insertionRanges
                    it.notifyItemRangeInserted(changes)
                    val changesRange = changeSet.changeRanges
                    it.notifyItemRangeChanged(changesRange)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the requests frame and hides the payments frame and the not-found message. The
     * section-open analytics event is logged only when the activity's storage has a service.
     */
    fun openTabRequest() {
        requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.GONE
        if (activity != null && activity!!.getStorage() != null && activity!!.getStorage().getService() != null)
            StatisticsHelper.logEventOpenSectionFirebase(rbBillings.context, "Requests")
    }

    /**
     * Also resets the payments adapter's highlighted entry with two zero ids. It needs
     * billingsAdapter, so it must not run before initViews.
     */
    private fun openTabBillings() {
        requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.VISIBLE
        billingsAdapter!!.setActiveBilling(0L, 0L)
        if (activity != null && activity!!.getStorage() != null && activity!!.getStorage().getService() != null)
            StatisticsHelper.logEventOpenSectionFirebase(rbBillings.context, "Billings")
    }

    /**
     * Turns on both refresh indicators, since either tab's list can be waiting on the same request
     * load.
     */
    fun startUpdate() {
        mayUpdate = false
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRequests)?.isRefreshing = true
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlBillings)?.isRefreshing = true
    }

    /**
     * Stops both indicators and fully refreshes both adapters, which also picks up rows that
     * arrived while a search had replaced the results.
     */
    private fun stopUpdate() {
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRequests)?.isRefreshing = false
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlBillings)?.isRefreshing = false
        mayUpdate = true
        if (requestAdapter != null) {
            requestAdapter!!.notifyDataSetChanged()
        }
        if (billingsAdapter != null) {
            billingsAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Shows the match counter row. With matches it shows position and total, for example "2 из 7"
     * for pos 2 and size 7, with both arrows enabled. With zero matches it shows the not-found
     * string and disables both arrows.
     */
    private fun setSearchCount(pos: Int, size: Int) {
        requireView().findViewById<LinearLayout>(R.id.llSearchChat).visibility = View.VISIBLE
        when (size > 0) {
            true -> {
                val text = "$pos из $size"
                requireView().findViewById<TextView>(R.id.tvCountSearch).text = text
                requireView().findViewById<ImageButton>(R.id.ivRightPosition).isEnabled = true
                requireView().findViewById<ImageButton>(R.id.ivLeftPosition).isEnabled = true
            }
            false -> {
                requireView().findViewById<TextView>(R.id.tvCountSearch)
                    .setText(R.string.action_bar_search_not_found)
                requireView().findViewById<ImageButton>(R.id.ivRightPosition).isEnabled = false
                requireView().findViewById<ImageButton>(R.id.ivLeftPosition).isEnabled = false
            }
        }
    }

    /**
     * Runs on each change of the search text. Realm's contains is case sensitive by default, so
     * the query ORs several spellings of the text: lower case, upper case, CapitalizeHelper's
     * form, and as typed. For requests, it matches type_field with any of these or a prefix, and
     * text with three of them, keeping the completed and not-completed split and newest-first
     * order. An empty text restores the unfiltered lists and hides the counter. The DefaultLocale
     * suppression covers the locale-free case conversions.
     */
    @SuppressLint("DefaultLocale")
    override fun onChange(text: String) {
        val realm: Realm = Realm.getDefaultInstance()
        if (isTaskSearch) {
            if ("" != text) {
                var query = realm.where(Request::class.java)
                query.isNull("complete_date")
                query.beginGroup()
                    .contains("type_field", text.toLowerCase())
                    .or()
                    .contains("type_field", text.toUpperCase())
                    .or()
                    .contains("type_field", CapitalizeHelper.capitalize(text))
                    .or()
                    .contains("type_field", text)
                    .or()
                    .beginsWith("type_field", text)
                    .or()
                    .contains("text", text.toLowerCase())
                    .or()
                    .contains("text", text.toUpperCase())
                    .or()
                    .contains("text", CapitalizeHelper.capitalize(text))
                    .endGroup()
                    .sort("created_at", Sort.DESCENDING)
                // The new results replace the fields but get no change listener here, so later
                // writes reach the adapter only through stopUpdate's full refresh.
                requestsNotCompleted = query.findAll()!!

                query = realm.where(Request::class.java)
                query.isNotNull("complete_date")
                query.beginGroup()
                    .contains("type_field", text.toLowerCase())
                    .or()
                    .contains("type_field", text.toUpperCase())
                    .or()
                    .contains("type_field", CapitalizeHelper.capitalize(text))
                    .or()
                    .contains("type_field", text)
                    .or()
                    .beginsWith("type_field", text)
                    .or()
                    .contains("text", text.toLowerCase())
                    .or()
                    .contains("text", text.toUpperCase())
                    .or()
                    .contains("text", CapitalizeHelper.capitalize(text))
                    .endGroup()
                    .sort("created_at", Sort.DESCENDING)
                requestsCompleted = query.findAll()!!

                StatisticsHelper.logEventSearchFirebase(
                    text,
                    requestsNotCompleted.size + requestsCompleted.size,
                    requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                    "Requests",
                    "request_search"
                )

                // A new query always starts at the first match, and the total counts both request
                // lists.
                searchPositionRequests = 1
                setSearchCount(searchPositionRequests, requestsNotCompleted.size + requestsCompleted.size)
            } else {
                var query = realm.where(Request::class.java)
                query.isNull("complete_date")
                query.sort("created_at", Sort.DESCENDING)
                requestsNotCompleted = query.findAll()!!

                query = realm.where(Request::class.java)
                query.isNotNull("complete_date")
                query.sort("created_at", Sort.DESCENDING)
                requestsCompleted = query.findAll()!!
                requireView().findViewById<LinearLayout>(R.id.llSearchChat).visibility = View.GONE
            }

            // When nothing matches, the message shows the query between its two strings, bold from
            // the end of the first string through the quoted text and its newline. Example: a
            // 10-character first string and text "abc" give name " 'abc'\n", so the bold span
            // covers 10 to 17.
            if (requestsNotCompleted.size == 0 && requestsCompleted.size == 0) {
                val str1: String = activity!!.getString(R.string.by_request)
                val name = " '$text'\n"
                val str2: String = activity!!.getString(R.string.nothing_found)
                val message = SpannableString(str1 + name + str2)
                message.setSpan(StyleSpan(Typeface.BOLD), str1.length, (str1 + name).length, 0)
                requireView().findViewById<TextView>(R.id.tvNoSearch).text = message
                requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.GONE
            } else {
                requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.VISIBLE
            }

            // The adapter receives the search string before the new lists, so it can use that
            // string when it redraws with them.
            requestAdapter!!.setSearchString(text)
            requestAdapter!!.setRequests(requestsNotCompleted, requestsCompleted)
        } else {
            // Payments are matched on description only, using the same case variants plus a prefix
            // match. Both the filtered and the unfiltered results here are sorted oldest date
            // first.
            if ("" != text) {
                val query = Realm.getDefaultInstance().where(RequestPayment::class.java)
                query
                    .beginGroup()
                    .contains("description", text.toLowerCase())
                    .or()
                    .contains("description", text.toUpperCase())
                    .or()
                    .contains("description", CapitalizeHelper.capitalize(text))
                    .or()
                    .contains("description", text)
                    .or()
                    .beginsWith("description", text)
                    .endGroup()
                    .sort("date", Sort.ASCENDING)

                requestBillings = query.findAll()

                StatisticsHelper.logEventSearchFirebase(
                    text,
                    requestBillings.size,
                    requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                    "Billings",
                    "billing_search"
                )

                searchPositionBillings = 1
                setSearchCount(searchPositionBillings, requestBillings.size)
            } else {
                val query = Realm.getDefaultInstance().where(RequestPayment::class.java)
                query.sort("date", Sort.ASCENDING)

                requestBillings = query.findAll()
                requireView().findViewById<LinearLayout>(R.id.llSearchChat).visibility = View.GONE
            }

            // Builds the same bold not-found message as the requests branch, but over the payments
            // result.
            if (requestBillings.size == 0) {
                val str1: String = activity!!.getString(R.string.by_request)
                val name = " '$text'\n"
                val str2: String = activity!!.getString(R.string.nothing_found)
                val message = SpannableString(str1 + name + str2)
                message.setSpan(
                    StyleSpan(Typeface.BOLD),
                    str1.length,
                    str1.length + name.length,
                    0
                )
                requireView().findViewById<TextView>(R.id.tvNoSearch).text = message
                requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.VISIBLE
                requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.GONE
            } else {
                requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.GONE
                requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.VISIBLE
            }

            billingsAdapter!!.setSearchString(text)
            billingsAdapter!!.setRequestPayments(requestBillings)
        }
    }

    /**
     * Hides the not-found message and shows the list frame of the tab that search is currently
     * targeting.
     */
    fun setInvisibleNoSearch() {
        if (isTaskSearch) {
            requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.flNoSearch).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flRequests).visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.flBillings).visibility = View.VISIBLE
        }

    }

    /**
     * Stops any running fling first, so the jump to the match counter's position is not overridden
     * by ongoing scroll momentum. Any exception is only printed.
     */
    private fun scrollToSearchPosition() {
        try {
            if (isTaskSearch) {
                if (requestAdapter != null) {
                    requireView().findViewById<RecyclerView>(R.id.rvRequests).stopScroll()
                    llManagerRequests.scrollToPositionWithOffset(searchPositionRequests, 0)
                }
            } else {
                if (billingsAdapter != null) {
                    requireView().findViewById<RecyclerView>(R.id.rvBillings).stopScroll()
                    llManagerBillings.scrollToPositionWithOffset(searchPositionBillings, 0)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The adapter moves its own match cursor, while the fragment's counter goes down but never
     * below 1. Example: at 1 it stays 1. The label is then updated and the list scrolled.
     */
    override fun onLeft() {
        if (isTaskSearch) {
            if (requestAdapter != null) {
                requestAdapter!!.onSearchLeft()
                searchPositionRequests = when {
                    searchPositionRequests > 1 -> searchPositionRequests - 1
                    else -> 1
                }
                setSearchCount(searchPositionRequests, requestsCompleted.size + requestsNotCompleted.size)
            }
        } else {
            if (billingsAdapter != null) {
                billingsAdapter!!.onSearchLeft()
                searchPositionBillings = when {
                    searchPositionBillings > 1 -> searchPositionBillings - 1
                    else -> 1
                }
                setSearchCount(searchPositionBillings, requestBillings.size)
            }
        }
        scrollToSearchPosition()
    }

    /**
     * Advances the counter up to the match total and no further. Example: with a total of 3 and
     * position 3, it stays 3. With a total of 0 the counter becomes 0, and setSearchCount shows
     * not-found and disables the arrows.
     */
    override fun onRight() {
        if (isTaskSearch) {
            if (requestAdapter != null) {
                requestAdapter!!.onSearchRight()
                if (searchPositionRequests < requestsCompleted.size + requestsNotCompleted.size) {
                    searchPositionRequests++
                } else {
                    searchPositionRequests = requestsCompleted.size + requestsNotCompleted.size
                }
                setSearchCount(searchPositionRequests, requestsCompleted.size + requestsNotCompleted.size)
            }
        } else {
            if (billingsAdapter != null) {
                billingsAdapter!!.onSearchRight()
                if (searchPositionBillings < requestBillings.size) {
                    searchPositionBillings++
                } else {
                    searchPositionBillings = requestBillings.size
                }
                setSearchCount(searchPositionBillings, requestBillings.size)
            }
        }
        scrollToSearchPosition()
    }

    /**
     * The activity shows the spinner only after initViews has created spinnerDialog.
     */
    override fun onLoadStart() {
        if (spinnerDialog != null) activity!!.showSpinner()
    }

    /**
     * Posts to the UI thread because it is also called from the download worker thread. Clearing
     * loading here lets the scroll listeners start another page load.
     */
    override fun onLoadStop() {
        activity!!.runOnUiThread {
            if (spinnerDialog != null) {
                loading = false
                activity!!.hideSpinner()
            }
        }
    }

    override fun openRequest(position: Int) {}

    /**
     * Switches to the payments tab and looks for a payment whose payment id equals id. A match is
     * marked active in the adapter and scrolled near the top. A payment whose id is 0 or less is
     * never matched, because its inner range 0 until id is empty. An id of -1 only switches the
     * tab.
     */
    override fun openBillingId(id: Long) {
        openTabBillings()
        initActionBarBillings()
        if (id != -1L) {
            for (i in 0 until requestBillings.size) {
                val payment = requestBillings.get(i)
                if (payment != null) {
                    for (j in 0L until payment.getPaymentId()) {
                        if (payment.getPaymentId() == id) {
                            billingsAdapter!!.setActiveBilling(id, payment.getPaymentId())
                            llManagerBillings.scrollToPositionWithOffset(
                                i, ConverterHelper.getDpFromPx(
                                    requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                                    2
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches to the requests tab. For a real id, it stores the id in MainActivity.requestId,
     * which pauses end-of-list paging until a refresh clears it, then scrolls to and opens the
     * matching item.
     */
    override fun openRequestId(id: Long) {
        openTabRequest()
        initActionBarTasks()
        if (id != -1L) {
            MainActivity.requestId = id
            openRequest(id)
        }
    }

    fun openRequest(id: Long) {
        openTabRequest()
        openRequestAndScrollToPosition(id)
    }

    /**
     * Walks the adapter's combined order: requests without a completion date first, then completed
     * ones offset by that list's size. Example: with 5 incomplete and 3 completed, i = 6 reads
     * completed index 1. For a request with payments, it matches when a payment's id or the
     * request's own id equals id. For a request without payments, only the request id counts. Each
     * match scrolls to i and asks the adapter to open it.
     */
    private fun openRequestAndScrollToPosition(id: Long) {
        var request: Request?
        var requestPayment: RequestPayment?
        for (i in 0 until requestsNotCompleted.size + requestsCompleted.size) {
            if (i < requestsNotCompleted.size) {
                request = requestsNotCompleted.get(i)
                if (request != null) {
                    if (request.getRequestPayments() != null && request.getRequestPayments().size > 0) {
                        for (j in 0 until request.getRequestPayments().size) {
                            requestPayment = request.getRequestPayments().get(j)
                            if (requestPayment != null && requestPayment.getId() == id) {
                                llManagerRequests.scrollToPositionWithOffset(
                                    i, ConverterHelper.getDpFromPx(
                                        requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                                        2
                                    )
                                )
                                requestAdapter!!.openItem(i)
                            } else {
                                if (request.getRequestId() == id) {
                                    llManagerRequests.scrollToPositionWithOffset(
                                        i, ConverterHelper.getDpFromPx(
                                            requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                                            2
                                        )
                                    )
                                    requestAdapter!!.openItem(i)
                                }
                            }
                        }
                    } else if (request.getRequestId() == id) {
                        llManagerRequests.scrollToPositionWithOffset(
                            i, ConverterHelper.getDpFromPx(
                                requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                                2
                            )
                        )
                        requestAdapter!!.openItem(i)
                    }
                }
            } else {
                request = requestsCompleted.get(i - requestsNotCompleted.size)
                if (request != null) {
                    if (request.getRequestPayments() != null && request.getRequestPayments().size > 0) {
                        for (j in 0 until request.getRequestPayments().size) {
                            requestPayment = request.getRequestPayments().get(j)
                            if (requestPayment != null && requestPayment.getId() == id) {
                                llManagerRequests.scrollToPositionWithOffset(
                                    i, ConverterHelper.getDpFromPx(
                                        requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                                        2
                                    )
                                )
                                requestAdapter!!.openItem(i)
                            } else {
                                if (request.getRequestId() == id) {
                                    llManagerRequests.scrollToPositionWithOffset(
                                        i, ConverterHelper.getDpFromPx(
                                            requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                                            2
                                        )
                                    )
                                    requestAdapter!!.openItem(i)
                                }
                            }
                        }
                    } else if (request.getRequestId() == id) {
                        llManagerRequests.scrollToPositionWithOffset(
                            i, ConverterHelper.getDpFromPx(
                                requireView().findViewById<RecyclerView>(R.id.rvBillings).context,
                                2
                            )
                        )
                        requestAdapter!!.openItem(i)
                    }
                }
            }
        }
    }

    /**
     * Pops the fragment back stack only when it has entries, so the back press does nothing on an
     * empty stack.
     */
    private fun onBackListener() {
        val fragmentManager = fragmentManager
        if (fragmentManager != null) {
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            }
        }
    }

    override fun onFragmentBackPressed() {
        onBackListener()
    }

    /**
     * Failure and success both end the refresh state for code 156, so the indicators stop even
     * when loading fails.
     */
    override fun onDataManagerError(code: Int, bundle: Bundle?) {
        if (code == 156)
            stopUpdate()
    }

    override fun onDataManagerSuccess(code: Int, bundle: Bundle?) {
        if (code == 156)
            stopUpdate()
    }

    /**
     * Derives the MIME type from the file path's extension. Mode 0 opens RequestDocActivity with
     * the path, extension, type and id, using request code 100. Mode 1 wraps the file in a
     * provider Uri and hands it to any viewer with read permission, showing a toast when no app
     * can open it. Any other mode does nothing.
     */
    override fun onOpenFile(mode: Int, file: File, id: Long) {
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.path)
        val mime = MimeTypeMap.getSingleton()
        val type = mime.getMimeTypeFromExtension(extension)
        if (mode == 0) {
            val intent = Intent(activity, RequestDocActivity::class.java)
            intent.putExtra("request_uri", file.absolutePath)
            intent.putExtra("request_extension", extension)
            intent.putExtra("request_type", type)
            intent.putExtra("request_id", id)
            startActivityForResult(intent, 100)
        }
        if (mode == 1) {
            var uri: Uri? = null
            try {
                uri = FileHelper.getUriFileProvider(activity, file)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (uri != null) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(uri, type)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(activity, activity!!.getString(R.string.no_apps_for_file), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Shows the spinner, then downloads on a new thread. Mode 0 saves under filesDir/request and
     * mode 1 under the external files dir/request, creating the folder if needed. The loop copies
     * 1024-byte chunks until read returns 0 or -1. The spinner is stopped and the file opened on
     * the UI thread once the rename is done. URL, missing-file and I/O failures are only printed.
     */
    override fun onDownloadFile(mode: Int, path: String, id: Long) {
        onLoadStart()
        val downloadThread = Thread({
            try {
                val url = URL(path)
                val fileName = FileHelper.getFileNameFromUrlWithFormat(path)
                val connection = url.openConnection() as HttpURLConnection
                val iStream = connection.inputStream
                var direct: File? = null
                if (mode == 0) direct = File(activity!!.filesDir, "request")
                if (mode == 1) direct = File(activity!!.getExternalFilesDir(null), "request")
                if (direct != null && !direct.exists()) direct.mkdirs()
                // Download into a temporary file, then rename it to the real file name
                val oldFile = File(direct, "temp")
                val outputStream = FileOutputStream(oldFile)
                val buffer = ByteArray(1024)
                while (true) {
                    val len = iStream.read(buffer)
                    if (len <= 0) break
                    outputStream.write(buffer, 0, len)
                }
                outputStream.close()
                val newFile = File(direct, fileName)
                oldFile.renameTo(newFile)
                onLoadStop()
                activity?.runOnUiThread { onOpenFile(mode, newFile, id) }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        })
        downloadThread.start()
    }

    /**
     * Asks for confirmation before downloading. Yes starts a mode 1 download when the network is
     * available and otherwise shows a no-connection dialog. No only dismisses.
     */
    override fun onShowDialog(mode: Int, path: String, id: Long) {
        val downloadDialog = InfoMainDialog(activity)
        downloadDialog.setMessage(activity?.getString(R.string.dialog_download))
        downloadDialog.setPositiveButton(
            activity?.getString(R.string.dialog_yes),
            object : InfoMainDialog.OnActionsClickListener {
                override fun onActionClick(dialog: InfoMainDialog) {
                    if (NetworkHelper.isNetworkAvailable(activity))
                        onDownloadFile(1, path, id)
                    else {
                        val connectionCallbackInfoMainDialog = InfoMainDialog(activity)
                        connectionCallbackInfoMainDialog.setMessage(activity?.getString(R.string.dialog_no_connection))
                        connectionCallbackInfoMainDialog.setPositiveButton(
                            activity?.getString(R.string.dialog_ok),
                            object : InfoMainDialog.OnActionsClickListener {
                                override fun onActionClick(dialog: InfoMainDialog) {
                                    dialog.dismiss()
                                }
                            }
                        )
                        connectionCallbackInfoMainDialog.show()
                    }
                }
            })
        downloadDialog.setNegativeButton(
            activity?.getString(R.string.dialog_no),
            object : InfoMainDialog.OnActionsClickListener {
                override fun onActionClick(dialog: InfoMainDialog) {
                    dialog.dismiss()
                }
            })
        downloadDialog.show()
    }

    /**
     * Shows a single-button notice that there is no connection; its button only dismisses it.
     */
    override fun onShowDialog() {
        val noConnectionDialog = InfoMainDialog(activity)
        noConnectionDialog.setMessage(activity!!.getString(R.string.dialog_no_connection))
        noConnectionDialog.setPositiveButton(
            activity!!.getString(R.string.dialog_ok),
            object : InfoMainDialog.OnActionsClickListener {
                override fun onActionClick(dialog: InfoMainDialog) {
                    dialog.dismiss()
                }
            })
        noConnectionDialog.show()
    }

    /**
     * Opens the link in whatever app handles ACTION_VIEW for that Uri.
     */
    override fun onOpenBrowser(link: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }

    /**
     * Hides the activity's tab bar while the keyboard is open and shows it again when the keyboard
     * closes.
     */
    override fun onKeyboardShow() {
        activity?.isShowTabLayout(false)
    }

    override fun onKeyboardHide() {
        activity?.isShowTabLayout(true)
    }
}
