/*
 * Shows a paged list of congresses in a RecyclerView, filled from the local database and topped up
 * through a DataManager whose callbacks come back into this fragment. onActivityCreated requests
 * the first page, then builds the list from whatever the database already holds. Scrolling to the
 * end or pulling to refresh asks for another page. Each success or error callback with the
 * congress response code reloads the whole list from the database and clears the loading flag. A
 * shared list position in KongressMainFragment lets the list reopen at the item last tapped.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.annotation.SuppressLint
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
import com.privilix.privilix.customView.UpdatedRecyclerView
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.kongress.KongressListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils

@SuppressLint("ValidFragment", "NotifyDataSetChanged")
class KongressListFragment : BaseFragment(), KongressListAdapter.OnDetectClickItemKongress, OnDataManagerListener {
    private var activity: MainActivity? = null
    private var rootView: LinearLayout? = null
    private var actionBar: ActionBar? = null

    private var kongressListAdapter: KongressListAdapter? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var dataManager: DataManager? = null

    /**
     * Page index passed to getCongress; the first request uses 0, each load-more adds one, and a
     * pull-to-refresh sets it to 1.
     */
    private var page = 0
    private val limit = 25
    /**
     * Set before every request made here and cleared only in setCongress, so at most one scroll or
     * refresh request runs at a time.
     */
    private var loading = false

    companion object {
        const val TAG = "kongress_list_fragment"
        @SuppressLint("ValidFragment")
        fun newInstance(onFragmentChangeListener: OnFragmentChangeListener): KongressListFragment {
            val kongressListFragment = KongressListFragment()
            val bundle = Bundle()
            bundle.putSerializable("listener", onFragmentChangeListener)
            kongressListFragment.arguments = bundle

            return kongressListFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated into a plain LinearLayout wrapper (attachToRoot true), and that
        // wrapper is what the fragment returns as its view.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_kongress_list, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews() {
        val llActionBar = rootView!!.findViewById<FrameLayout>(R.id.ll_action_bar)
        actionBar = ActionBar(llActionBar)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            onFragmentChangeListener = bundle.get("listener") as OnFragmentChangeListener?
        }
        activity = getActivity() as MainActivity
        dataManager = DataManager(context, this)
        // Requests the first page before setupViews has built the adapter; the list is first shown
        // from database rows already stored.
        dataManager?.getCongress(limit, page)
        initActionBar()
        setupViews()
    }

    private fun setupViews() {
        val kongresses = ArrayList(DatabaseUtils.geKongressListFromDB())
        kongressListAdapter = KongressListAdapter(this, kongresses)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        layoutManager.isSmoothScrollbarEnabled = true
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvKongressList).layoutManager =layoutManager
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvKongressList).itemAnimator = DefaultItemAnimator()
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvKongressList).adapter = kongressListAdapter
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvKongressList).isVerticalScrollBarEnabled = true
        requireView().findViewById<UpdatedRecyclerView>(R.id.rvKongressList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls can trigger paging.
                if (dy > 0) { //check for scroll down
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()

                    // Paging starts only once the list holds more than one page. For example, with
                    // 50 items, the first visible at 45 and 5 visible, 45 + 5 == 50, so the next
                    // page is requested.
                    if (!loading && totalItemCount > limit) {
                        if ((pastVisibleItems + visibleItemCount) == totalItemCount) {
                            loading = true
                            page++
                            dataManager?.getCongress(limit, page)
                        }
                    }
                }
            }
        })

        requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).setOnRefreshListener(object : CustomSwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // A refresh goes ahead only with a network connection and no request in flight;
                // otherwise the spinner is stopped at once so it does not hang.
                if (!loading && activity != null && NetworkHelper.isNetworkAvailable(activity!!)) {
                    page = 1
                    loading = true
                    dataManager?.getCongress(limit, page)
                } else {
                    requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).isRefreshing = false
                }
            }
        })

        // Restores the position saved in onClick with a 16dp offset, then resets it so later
        // rebuilds start at the top. Position 0 needs no scroll, and a position beyond the loaded
        // rows is ignored.
        if (KongressMainFragment.listPosition != 0 && KongressMainFragment.listPosition < kongresses.size) {
            layoutManager.scrollToPositionWithOffset(KongressMainFragment.listPosition, ConverterHelper.getPxFromDp(context, 16))
            KongressMainFragment.listPosition = 0
        }

        // With no stored rows, the spinner is shown after layout and loading is set. This holds
        // off scroll and refresh requests until the first response reaches setCongress.
        if (kongresses.isEmpty()) {
            requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).post {
                requireView().findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh).isRefreshing = true
                loading = true
            }
        }
    }

    fun notifyVisibleRange() {
        if (requireView().findViewById<UpdatedRecyclerView>(R.id.rvKongressList) != null) {
            requireView().findViewById<UpdatedRecyclerView>(R.id.rvKongressList)?.notifyVisibleRange()
        }
    }

    private fun initActionBar() {
        if (actionBar != null) {
            actionBar?.setTitle("Конгресс")
            actionBar?.setSearchActionBarOff()
            actionBar?.hideBottomView()
            actionBar?.setAllActionListener()
            actionBar?.hideStatus()
            actionBar?.hideBottomView()
        }
    }

    override fun onClick(congressId: Int, position: Int, title: String) {
        // Saved in the shared static field so this list can scroll back to the tapped row when it
        // is rebuilt.
        KongressMainFragment.listPosition = position
        if (onFragmentChangeListener != null) {
            onFragmentChangeListener?.onChangeFragment(
                    Utils.findFragment(fragmentManager, "kongress_events_fragment",
                            KongressEventsFragment.newInstance(onFragmentChangeListener!!, title, congressId)),
                    "kongress_events_fragment")
        }
    }

    private fun setCongress() {
        // Replaces all adapter items with the full database list rather than appending, so each
        // page shows only once it is stored in the database.
        kongressListAdapter?.setItems(
                if (DatabaseUtils.geKongressListFromDB().isNotEmpty()) {
                    ArrayList(DatabaseUtils.geKongressListFromDB())
                } else {
                    ArrayList()
                }
        )
        // Cleared on error as well as success, so a failed request does not block later scroll or
        // refresh requests.
        loading = false

        // Uses the nullable view, not requireView, because a callback can arrive when the fragment
        // has no view.
        val swipeRefresh = view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
        swipeRefresh?.isRefreshing = false
    }

    // 185 is the data manager's response code for the congress list request
    override fun onDataManagerError(responseCode: Int, errorBundle: Bundle?) {
        // Other response codes are ignored, so loading stays set if a congress request ends with a
        // different code.
        when (responseCode) {
            185 -> {
                setCongress()
            }
        }
    }

    override fun onDataManagerSuccess(responseCode: Int, successBundle: Bundle?) {
        when (responseCode) {
            185 -> {
                setCongress()
            }
        }
    }
}
