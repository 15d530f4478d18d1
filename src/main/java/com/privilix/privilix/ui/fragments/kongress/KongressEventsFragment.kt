/*
 * Shows one congress's programs as a refreshable list, with tabs to switch to the congress
 * services screen. Once the activity exists, the fragment reads the listener, title and id from
 * its arguments and asks DataManager for congress data. It then builds the list from the programs
 * in the local database. When DataManager reports code 185, whether as success or error,
 * setCongress rebuilds the list from the database, passes it to the adapter and stops the spinner.
 * flagLoading is shared by the pull-to-refresh handler and that callback, so a new request cannot
 * start while one is pending.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.UpdatedRecyclerView
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.kongress.KongressItem
import com.privilix.privilix.entities.kongress.KongressProgramItem
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.kongress.KongressEventListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils

/**
 * Acts as the adapter's item-click callback through onClick and as the DataManager listener
 * through onDataManagerSuccess and onDataManagerError.
 */
class KongressEventsFragment : BaseFragment(), IContract, KongressEventListAdapter.OnDetectClickItemEventKongress, OnDataManagerListener {

    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var actionBar: ActionBar? = null
    private var activity: MainActivity? = null
    private var dataManager: DataManager? = null
    /**
     * The adapter is created with this same list instance, and setList refills it in place;
     * setCongress then passes it to the adapter again through setItems.
     */
    private var kongressEventItems: ArrayList<KongressProgramItem>? = arrayListOf()
    /**
     * Set to true when a request or the initial spinner starts, and set back to false only in
     * setCongress; while it is true, pull-to-refresh does nothing.
     */
    private var flagLoading = false

    private var kongressEventListAdapter: KongressEventListAdapter? = null

    private var rbEvents: TextView? = null
    private var rbServices: TextView? = null
    private var rgCategory: LinearLayout? = null
    private var rootView: LinearLayout? = null
    private var title: String? = ""
    private var kongressID: Int? = 0
    private var kongressItem: KongressItem? = null

    companion object {

        const val TAG = "kongress_events_fragment"
        const val TITLE = "kongress_events_fragment_title"
        const val KONGRESS_ID = "kongress_id"

        /**
         * The bundle keys here match the ones read back in onActivityCreated.
         */
        fun newInstance(onFragmentChangeListener: OnFragmentChangeListener, title: String, kongressId:Int): KongressEventsFragment {
            val fragment = KongressEventsFragment()
            val args = Bundle()
            args.putSerializable("listener", onFragmentChangeListener)
            args.putString(TITLE, title)
            args.putInt(KONGRESS_ID, kongressId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated into a LinearLayout built in code, so findViews looks up views
        // under rootView.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_kongress_events_list, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews(){
        actionBar = ActionBar(rootView?.findViewById<FrameLayout>(R.id.ll_action_bar))
        rgCategory = rootView?.findViewById(R.id.rg_category)
        rbEvents = rootView?.findViewById(R.id.rb_first)
        rbServices = rootView?.findViewById(R.id.rb_second)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The arguments must be read before setupViews, because setList uses kongressID with a
        // non-null assertion, so a missing id throws there.
        val args = arguments
        if (args != null) {
            onFragmentChangeListener = args.get("listener") as OnFragmentChangeListener?
            title = args.get(TITLE) as String?
            kongressID = args.get(KONGRESS_ID) as Int?
        }

        activity = getActivity() as MainActivity

        dataManager = DataManager(context, this)
        // Starts the same request that pull-to-refresh repeats; its result arrives through
        // onDataManagerSuccess or onDataManagerError.
        dataManager?.getCongress(25, 0)

        setupViews()
        initActionBar()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews(){
        activity = getActivity() as MainActivity?

        view!!.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefreshEvents).setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A pull is refused if a load is already running or there is no network; the
                // spinner is then turned off at once so it does not keep spinning.
                if (!flagLoading && activity != null && NetworkHelper.isNetworkAvailable(activity)) {
                    flagLoading = true
                    dataManager?.getCongress(25, 0)
                } else {
                    view!!.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefreshEvents).isRefreshing = false
                }
            }
        })

        setList()
        // The adapter is built after setList, so the first layout already shows whatever programs
        // the database holds.
        kongressEventListAdapter = KongressEventListAdapter(this, kongressEventItems ?: emptyList())

        val layoutManager = WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true

        val recyclerView = view!!.findViewById<UpdatedRecyclerView>(R.id.rvKongressEvents)
        recyclerView.itemAnimator = DefaultItemAnimator()
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = kongressEventListAdapter
        recyclerView.isVerticalScrollBarEnabled = true

        // With no stored programs, the spinner is turned on and flagLoading is set inside post,
        // after layout, so the user sees that the first fetch is running and cannot start a second
        // one.
        if (kongressEventItems.isNullOrEmpty()) {
            view!!.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefreshEvents).post(object : Runnable {
                override fun run() {
                    view!!.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefreshEvents).isRefreshing = true
                    flagLoading = true
                }
            })
        }
    }

    private fun initActionBar(){
        activity?.isShowTabLayout(true)

        // setTitle, setHomeListener and the other unqualified calls in this block resolve on
        // ActionBar, while rbEvents, rbServices and rgCategory are fields of the fragment.
        actionBar?.apply {

            rbEvents?.text = getString(R.string.title_kongress_event)
            rbServices?.text = getString(R.string.title_kongress_service)

            rbEvents?.setTextColor(ContextCompat.getColor(context!!, R.color.colorAccentWhite))
            rbEvents?.setBackgroundResource(R.drawable.ballon_bg_category1_active)

            rbServices?.setTextColor(ContextCompat.getColor(context!!, R.color.colorAccentRed))
            rbServices?.setBackgroundResource(R.drawable.ballon_bg_category2_inactive)

            // The events tab is the current screen, so it gets no click action; the services tab
            // swaps to the services fragment using the same listener, title and id.
            rbEvents?.setOnClickListener(null)
            rbServices?.setOnClickListener {
               onFragmentChangeListener?.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_service_fragment", KongressServiceFragment.newInstance(onFragmentChangeListener!!, title + "", kongressID!!)), "kongress_service_fragment")
            }

            setTitle(title)

            setSearchActionBarOff()
            hideBottomView()
            setActionFirstListener(0, null)
            setActionSecondListener(0, null)
            setActionThirdListener(0, null)
            setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Back navigation is handed to the listener under this fragment's TAG.
                    onFragmentChangeListener?.onBackPressedFragment(TAG)
                }
            })
            hideStatus()
            hideBottomView()
            rgCategory?.visibility = View.VISIBLE
        }
    }

    /**
     * Loads the congress programs from the database, sorted by descending sort weight
     */
    private fun setList() {
        // If the database has no entry for the id, or the entry has no programs, the list ends up
        // empty.
        kongressItem = DatabaseUtils.geKongressItemFromDB(kongressID!!)
        kongressEventItems?.clear()
        kongressItem?.programs?.let { kongressEventItems?.addAll(it) }
        // The comparator compares item2 to item1, so the order is descending: weights 3, 10, 7
        // become 10, 7, 3.
        kongressEventItems?.sortWith(Comparator { item1, item2 -> item2.sortWeight.compareTo(item1.sortWeight) })
    }

    override fun onClick(position: Int?, tokenKey: String?) {
        // Opens the detail fragment for the tapped program; position and tokenKey are asserted
        // non-null, so the adapter must always pass both.
        onFragmentChangeListener!!.onChangeFragment(
                Utils.findFragment(fragmentManager, "kongress_event_item_fragment",
                        KongressEventItemFragment.newInstance(onFragmentChangeListener!!, tokenKey!!, kongressID!!, position!!)), "kongress_event_item_fragment")
    }


    /**
     * Always rebuilds the list from the database rather than from the callback's bundle, then
     * clears flagLoading and the spinner so pull-to-refresh works again.
     */
    private fun setCongress() {
        setList()
        kongressEventListAdapter?.setItems(kongressEventItems ?: emptyList())
        flagLoading = false
        view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefreshEvents)?.isRefreshing = false
    }

    /**
     * An error for code 185 also runs setCongress, so the list falls back to the stored programs
     * and loading ends; for any other code flagLoading stays as it was.
     */
    override fun onDataManagerError(code: Int, data: Bundle?) {
        when (code) {
            185 -> { setCongress() }
        }
    }

    override fun onDataManagerSuccess(code: Int, data: Bundle?) {
        when (code) {
            185 -> { setCongress() }
        }
    }

}
