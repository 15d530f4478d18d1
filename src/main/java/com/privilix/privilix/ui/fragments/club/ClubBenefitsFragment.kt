/*
 * Shows benefit rubrics from the local database, asks DataManager to refresh them for the stored
 * tariff, and reloads the list from the database when the request ends, whether it succeeds or
 * fails. onCreateView inflates the layout and looks up the header views. onActivityCreated then
 * reads the listener from the arguments, starts the request, builds the list and styles the
 * header. The flagLoading field is shared by the pull-to-refresh handler, the empty-cache spinner
 * and setRubrics, so a pull does not start another request while it is set. Taps on a rubric or on
 * the second header tab hand a new fragment to the OnFragmentChangeListener.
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
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.UpdatedRecyclerView
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.benefit.BenefitsRubricV2
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.benefits.BenefitRubricListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils

import java.util.ArrayList

/**
 * Receives rubric taps from the adapter through onClick and request results through the two
 * OnDataManagerListener callbacks.
 */
class ClubBenefitsFragment : BaseFragment(), IContract, BenefitRubricListAdapter.OnDetectClickItemBenefits,
    OnDataManagerListener {
    private var benefitRubricListAdapter: BenefitRubricListAdapter? = null
    private var actionBar: ActionBar? = null
    private var activity: MainActivity? = null
    private var rootView: LinearLayout? = null
    private var rgCategory: LinearLayout? = null
    private var dataManager: DataManager? = null
    private var tariff: Tariff? = null
    private var rbEvents: TextView? = null
    private var rbServices: TextView? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    /**
     * Set when a pull-to-refresh or the empty-cache spinner starts, and cleared only by
     * setRubrics. While it is true, pull gestures are ignored.
     */
    private var flagLoading = false

    override fun onCreateView(inflater: LayoutInflater , container: ViewGroup? , savedInstanceState: Bundle?): View? {
        // The layout is inflated with attachToRoot true, so it becomes a child of this
        // LinearLayout, and findViews searches beneath it.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_club_benefits, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews() {
        actionBar = ActionBar(rootView?.findViewById<View>(R.id.ll_action_bar) as FrameLayout?)
        rgCategory = rootView?.findViewById<View>(R.id.rg_category) as LinearLayout?
        rbEvents = rootView?.findViewById<View>(R.id.rb_first) as TextView?
        rbServices = rootView?.findViewById<View>(R.id.rb_second) as TextView?
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // Reads back the value newInstance stored under "listener". Without arguments it stays
            // null, and both tab and rubric taps then do nothing.
            onFragmentChangeListener = bundle["listener"] as OnFragmentChangeListener?
        }
        // This is a non-null cast, so a host activity that is not MainActivity throws here.
        activity = getActivity() as MainActivity
        // Throws if the fragment has no context. A missing tariff is allowed and yields a null id.
        tariff = AppStorage(context!!).tariff
        dataManager = DataManager(context, this)
        if (dataManager != null) {
            // A null tariff sends a null id. The request starts before setupViews, and its
            // callback reaches setRubrics, which skips the view once it is gone.
            dataManager!!.getBenefitsRubric(tariff?.id)
        }
        // setupViews calls requireView, which is satisfied here because onCreateView has already
        // returned the root.
        setupViews()
        initActionBar()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        activity = getActivity() as MainActivity?
        val srlRefresh = requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
        srlRefresh?.setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh starts only if none is pending, the fragment is attached and the
                // network is up. Otherwise the spinner raised by the gesture is turned off at
                // once.
                if (!flagLoading && getActivity() != null && NetworkHelper.isNetworkAvailable(getActivity())) {
                    flagLoading = true
                    if (dataManager != null) {
                        dataManager!!.getBenefitsRubric(tariff?.id)
                    }
                } else {
                    val refresh = requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
                    refresh?.isRefreshing = false
                }
            }
        })

        // The adapter is seeded with the database contents, so cached rubrics appear before the
        // network answers.
        val benefitsV2RubricFromDB: ArrayList<BenefitsRubricV2> = DatabaseUtils.getBenefitsV2RubricFromDB()
        benefitRubricListAdapter = BenefitRubricListAdapter(this, benefitsV2RubricFromDB)
        val gridLayoutManager: LinearLayoutManager = WrapContentLinearLayoutManager(context, RecyclerView.VERTICAL, false)
        gridLayoutManager.isSmoothScrollbarEnabled = true
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvBenefits)?.setItemAnimator(DefaultItemAnimator())
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvBenefits)?.setLayoutManager(gridLayoutManager)
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvBenefits)?.setAdapter(benefitRubricListAdapter)
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvBenefits)?.setVerticalScrollBarEnabled(true)

        // Nothing cached yet: show the refresh indicator until the request answers
        if (benefitsV2RubricFromDB.size == 0) {
            // post runs the block later on the main thread, after this setup pass. It also sets
            // flagLoading, so pulls are ignored until setRubrics runs.
            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).post(object : Runnable {
                override fun run() {
                    val refresh = requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
                    refresh.isRefreshing = true
                    flagLoading = true
                }
            })
        }
    }

    private fun initActionBar() {
        if (activity != null) {
            // Shows the activity's tab layout.
            activity!!.isShowTabLayout(true)
        }
        if (actionBar != null) {
            // The first pill carries the benefits title and the active colours because this screen
            // is the benefits one. The second pill carries the events title in inactive colours.
            rbEvents?.text = getString(R.string.title_club_benefits)
            rbServices?.text = getString(R.string.title_club_events)
            rbEvents?.setTextColor(ContextCompat.getColor(context!!, R.color.colorAccentWhite))
            rbEvents?.setBackgroundResource(R.drawable.ballon_bg_category1_active)
            rbServices?.setTextColor(ContextCompat.getColor(context!!, R.color.colorAccentRed))
            rbServices?.setBackgroundResource(R.drawable.ballon_bg_category2_inactive)
            // Tapping the pill for the current screen does nothing.
            rbEvents?.setOnClickListener(null)

            rbServices?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (onFragmentChangeListener != null) {
                        if (onFragmentChangeListener != null) {
                            // Passes the tag "club_events_fragment" and a fresh
                            // ClubEventsFragment, built with the same listener, to
                            // Utils.findFragment. Its result goes to the listener under that tag.
                            onFragmentChangeListener!!.onChangeFragment(
                                    Utils.findFragment(fragmentManager,
                                            "club_events_fragment",
                                            ClubEventsFragment.newInstance(onFragmentChangeListener)), "club_events_fragment")
                        }
                    }
                }
            })
            // The title is a fixed string rather than a resource.
            actionBar!!.setTitle("РК Клуб")
            actionBar!!.setSearchActionBarOff()
            actionBar!!.hideBottomView()
            actionBar!!.setAllActionListener()
            actionBar!!.hideStatus()
            actionBar!!.hideBottomView()
            // Makes the category pill row visible once it has been styled.
            if (rgCategory != null) {
                rgCategory!!.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Both request callbacks end here. The spinner is stopped, and the list is rebuilt from the
     * database, not from the callback bundle. view? yields null once the view is gone, which skips
     * the spinner step.
     */
    private fun setRubrics() {
        flagLoading = false
        val refresh = view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
        refresh?.isRefreshing = false
        if (benefitRubricListAdapter != null) {
            val rubric: ArrayList<BenefitsRubricV2> = DatabaseUtils.getBenefitsV2RubricFromDB()
            benefitRubricListAdapter!!.setBenefits(rubric)
        }
    }

    /**
     * Opens the rubric's benefit list, keyed by idRubric and titled with title, under the tag
     * "club_benefits_list_fragment".
     */
    override fun onClick(idRubric: String, position: Int, title: String) {
        if (onFragmentChangeListener != null) {
            onFragmentChangeListener!!.onChangeFragment(
                    Utils.findFragment(fragmentManager,
                            "club_benefits_list_fragment",
                            ClubBenefitListFragment.newInstance(idRubric, title, onFragmentChangeListener!!)),
                    "club_benefits_list_fragment")
        }
    }

    /**
     * An error is handled like a success: the spinner stops and the list shows whatever the
     * database holds.
     */
    override fun onDataManagerError(code: Int, bundle: Bundle?) {
        setRubrics()
    }

    override fun onDataManagerSuccess(code: Int, bundle: Bundle?) {
        setRubrics()
    }

    companion object {
        const val TAG = "club_benefits_fragment"
        /**
         * Stores the listener as a serializable argument under "listener", the key
         * onActivityCreated reads.
         */
        fun newInstance(listener: OnFragmentChangeListener?): ClubBenefitsFragment {
            val fragment = ClubBenefitsFragment()
            val bundle = Bundle()
            bundle.putSerializable("listener", listener)
            fragment.arguments = bundle
            return fragment
        }
    }
}
