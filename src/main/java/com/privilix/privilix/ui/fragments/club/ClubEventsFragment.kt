/*
 * Shows the club's event rubrics from the local database and refreshes them from the network
 * through DataManager. A pull to refresh, or an empty cache on first display, sets flagLoading and
 * starts a request. The DataManager success and error callbacks both reload the list from the
 * database and clear that flag. onCreateView must find the header views before onActivityCreated
 * runs: that step reads the listener from the arguments, starts the request, builds the list and
 * styles the header. Tapping the benefits chip or a rubric asks the parent listener to swap the
 * child screen.
 */
package com.privilix.privilix.ui.fragments.club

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
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.benefits.EventRubricListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils

class ClubEventsFragment : BaseFragment(),IContract,
        EventRubricListAdapter.OnDetectClickItemEvents,

        OnDataManagerListener{

    private var rootView: LinearLayout? = null
    private var mainActivity: MainActivity? = null
    private var dataManager: DataManager? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var actionBar: ActionBar? = null
    private var eventRubricListAdapter: EventRubricListAdapter? = null
    private var flagLoading = false
    private var tariff: Tariff? = null
    private var rgCategory: LinearLayout? = null
    private var rbEvents: TextView? = null
    private var rbServices: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated into a fresh LinearLayout with attachToRoot true, so the wrapper
        // is what gets returned and the container is not used as the parent.
        rootView = LinearLayout(activity)
        inflater.inflate(R.layout.fragment_club_events, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews() {
        // A missing ll_action_bar id makes the nullable cast yield null, and that null is what
        // reaches the ActionBar constructor.
        actionBar = ActionBar(rootView?.findViewById<View>(R.id.ll_action_bar) as FrameLayout?)
        rgCategory = rootView?.findViewById<View>(R.id.rg_category) as LinearLayout?
        rbEvents = rootView?.findViewById<View>(R.id.rb_first) as TextView?
        rbServices = rootView?.findViewById<View>(R.id.rb_second) as TextView?
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            // The value is the object that newInstance stored under the same "listener" key as a
            // Serializable.
            onFragmentChangeListener = arguments!!["listener"] as OnFragmentChangeListener?
        }
        mainActivity = activity as MainActivity?
with(requireContext()) {
    // A missing tariff passes a null id to the request.
    tariff = AppStorage(this).tariff
    // The fragment is its own OnDataManagerListener, so results come back through
    // onDataManagerSuccess and onDataManagerError.
    dataManager = DataManager(this, this@ClubEventsFragment)
    dataManager?.getEventsRubric(tariff?.id)
    setupViews()
    initActionBar()
}

    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        mainActivity = activity as MainActivity?
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener{
            override fun onRefresh() {
                // A refresh starts only when no request is pending, the fragment is attached and
                // the network is up. Otherwise the spinner that the swipe gesture turned on is
                // switched off at once.
                if (!flagLoading && activity != null && NetworkHelper.isNetworkAvailable(activity)) {
                    flagLoading = true
                    loadRsvpRubrics()
                } else {
                    requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.setRefreshing(false)
                }

            }

        })
        // Cached rubrics are read synchronously, so the list shows stored data before the network
        // request answers.
        val eventRubrics = DatabaseUtils.getEventsV2RubricFromDB()
        eventRubricListAdapter = EventRubricListAdapter(this, eventRubrics)
        val mLayoutManager: LinearLayoutManager = WrapContentLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        mLayoutManager.isSmoothScrollbarEnabled = true
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvEvents)
                ?.itemAnimator = DefaultItemAnimator()
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvEvents)?.layoutManager = mLayoutManager
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvEvents)?.adapter = eventRubricListAdapter
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvEvents)?.setVerticalScrollBarEnabled(true)
        // Nothing cached yet: show the refresh indicator while the first request is running
        if (eventRubrics.isEmpty()) {
            // post queues the change on the view's message queue, so it runs after the current
            // setup has finished.
            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).post {
                requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).setRefreshing(true)
                flagLoading = true
            }
        }

    }

    private fun initActionBar() {
        mainActivity?.isShowTabLayout(true)
        if (actionBar != null) {
            // The chips are labelled so that rbServices is the active events chip and rbEvents is
            // the inactive benefits chip. The active chip's click listener is removed, so tapping
            // the current screen does nothing.
            rbEvents?.setText(getString(R.string.title_club_benefits))
            rbServices?.setText(getString(R.string.title_club_events))
            rbServices?.setTextColor(ContextCompat.getColor(rbEvents!!.context, R.color.colorAccentWhite))
            rbServices?.setBackgroundResource(R.drawable.ballon_bg_category2_active)
            rbEvents?.setTextColor(ContextCompat.getColor(rbServices!!.context, R.color.colorAccentRed))
            rbEvents?.setBackgroundResource(R.drawable.ballon_bg_category1_inactive)
            rbServices?.setOnClickListener(null)
            rbEvents?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (onFragmentChangeListener != null) {
                        // ClubBenefitsFragment gets the same parent listener, so it can switch
                        // back here later.
                        onFragmentChangeListener?.onChangeFragment(
                                Utils.findFragment(fragmentManager, "club_benefits_fragment",
                                        ClubBenefitsFragment.newInstance(onFragmentChangeListener)), "club_benefits_fragment")
                    }
                }

            })
            actionBar!!.setTitle("РК Клуб")
            actionBar!!.setSearchActionBarOff()
            actionBar!!.hideBottomView()
            actionBar!!.setAllActionListener()
            actionBar!!.hideStatus()
            actionBar!!.hideBottomView()
            rgCategory?.visibility = View.VISIBLE
        }
    }

    /**
     * The pending flag is set here as well as by the caller, so the refresh guard holds however
     * this is reached.
     */
    private fun loadRsvpRubrics() {
        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).setRefreshing(true)
        flagLoading = true
        if (dataManager != null) {
            dataManager?.getEventsRubric(tariff?.id)
        }

    }

    /**
     * The data itself is not read from the Bundle; the list is reread from the database that the
     * request fills.
     */
    override fun onDataManagerSuccess(requestId: Int, data: Bundle?) {
        // The adapter check covers a callback that arrives before setupViews has built the
        // adapter. setupViews then does its own database read.
        if (eventRubricListAdapter != null) {
            val eventRubrics = DatabaseUtils.getEventsV2RubricFromDB()
            eventRubricListAdapter?.setItems(eventRubrics)
        }
        flagLoading = false
        view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.setRefreshing(false)
    }

    /**
     * On failure the list falls back to whatever the database already holds, and the spinner and
     * pending flag are cleared the same way as on success.
     */
    override fun onDataManagerError(requestId: Int, data: Bundle?) {
        if (eventRubricListAdapter != null) {
            val eventRubrics = DatabaseUtils.getEventsV2RubricFromDB()
            eventRubricListAdapter?.setItems(eventRubrics)
        }
        flagLoading = false
        view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)?.setRefreshing(false)
    }

    /**
     * The rubric id and title go to ClubEventListFragment under the "club_event_list_fragment"
     * tag, which ClubMainFragment's back handling recognizes.
     */
    override fun onClick(id: String, rubricDesc: Int, title: String) {
        if (onFragmentChangeListener != null) {
            onFragmentChangeListener?.onChangeFragment(
                    Utils.findFragment(fragmentManager, "club_event_list_fragment",
                            ClubEventListFragment.newInstance(id,title,onFragmentChangeListener!!)), "club_event_list_fragment")
        }
    }

    companion object {
        /**
         * ClubMainFragment uses this as the tag of the child screen when it resets to the events
         * overview.
         */
        const val TAG = "club_events_fragment"

        @JvmStatic
        fun newInstance(listener: OnFragmentChangeListener?): ClubEventsFragment {
            val fragment = ClubEventsFragment()
            val args = Bundle()
            args.putSerializable("listener", listener)
            fragment.arguments = args
            return fragment
        }
    }
}
