/*
 * Shows the services of one congress as a pull-to-refresh list and routes taps on them to detail
 * screens. onActivityCreated reads the listener, title and congress id from the arguments, starts
 * a DataManager congress fetch, then builds the list from the local database and styles the
 * two-tab header. The fetch result comes back through onDataManagerSuccess or onDataManagerError,
 * and for action 185 both reload the database record through setCongress and stop the spinner.
 * Item taps reach onClick as a key and name, and each known key asks the OnFragmentChangeListener
 * to show a matching fragment under a fixed tag.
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
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.kongress.KongressEventItem
import com.privilix.privilix.entities.kongress.KongressItem
import com.privilix.privilix.entities.kongress.KongressServiceItem
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.kongress.KongressServiceListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils

import kotlinx.android.synthetic.main.fragment_kongress_services_list.*

import java.util.ArrayList
import java.util.Comparator

class KongressServiceFragment : BaseFragment(), IContract, KongressServiceListAdapter.OnDetectClickItemServiceKongress, OnDataManagerListener {
    private var activity: MainActivity? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    /**
     * This same list instance is handed to the adapter, and setList clears and refills it in place
     * rather than replacing it.
     */
    private var kongressServiceItems: ArrayList<KongressServiceItem> = arrayListOf()
    private var rootView: LinearLayout? = null
    private var actionBar: ActionBar? = null
    private var dataManager: DataManager? = null
    private var kongressServiceListAdapter: KongressServiceListAdapter? = null
    /**
     * True from the start of a load until setCongress runs, and while true a pull-to-refresh
     * starts no second request.
     */
    private var flagLoading: Boolean = false
    private var linearLayoutManager: LinearLayoutManager? = null
    private var rgCategory: LinearLayout? = null
    private var rbEvents: TextView? = null
    private var rbServices: TextView? = null
    /**
     * Filled by setupViews and again by setList, and onClick reads it for the plenary case, so
     * taps depend on setupViews having run.
     */
    private lateinit var kongressItem: KongressItem
    private var title: String? = ""
    private var kongressDateFrom: String? = ""
    private var kongressDateTo: String? = ""
    private var kongressID: Int? = 0

    companion object {
        const val TAG = "kongress_service_fragment"
        const val TITLE = "kongress_service_fragment_title"
        const val KONGRESS_ID = "kongress_id"

        /**
         * The listener goes into the Bundle with putSerializable under "listener", so it must be
         * Serializable. onActivityCreated reads it back together with the title and id.
         */
        fun newInstance(onFragmentChangeListener: OnFragmentChangeListener, title: String,kongressID: Int): KongressServiceFragment {

            val kongressFragment = KongressServiceFragment()

            val args = Bundle()
            args.putSerializable("listener", onFragmentChangeListener)
            args.putString(TITLE, title)
            args.putInt(KONGRESS_ID, kongressID)
            kongressFragment.arguments = args

            return kongressFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout is inflated into this wrapper with attachToRoot true, so findViews searches
        // the views inside the wrapper.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_kongress_services_list, rootView, true)

        findViews()

        return rootView
    }

    private fun findViews() {
        actionBar = ActionBar(rootView?.findViewById<FrameLayout>(R.id.ll_action_bar))
        rgCategory = rootView?.findViewById(R.id.rg_category)
        rbEvents = rootView?.findViewById(R.id.rb_first)
        rbServices = rootView?.findViewById(R.id.rb_second)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Without arguments, the listener stays null and the title stays "" while kongressID keeps
        // its default of 0.
        if (arguments != null) {
            onFragmentChangeListener = arguments!!.get("listener") as OnFragmentChangeListener?
            title = arguments!!.get(TITLE) as String?
            kongressID = arguments!!.get(KONGRESS_ID) as Int?
        }

        // The cast throws if the host activity is not a MainActivity.
        activity = getActivity() as MainActivity

        dataManager = DataManager(context, this)

        // The request is only started here, while the list shown first comes from the database in
        // setupViews, and it is refreshed when a DataManager callback arrives.
        dataManager?.getCongress(25, 0)

        setupViews()
        initActionBar()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupViews() {
        activity = getActivity() as MainActivity?

        srlRefreshServices.setOnRefreshListener {
            // Without this else branch a refresh refused while already loading, or while offline,
            // would leave the spinner turning, since no callback would stop it.
            if (!flagLoading && activity != null && NetworkHelper.isNetworkAvailable(activity)) {
                flagLoading = true
                dataManager?.getCongress(25, 0)
            } else {
                srlRefreshServices.isRefreshing = false
            }
        }

        // A null kongressID or a missing database record makes the !! throw, and setList repeats
        // the same lookup.
        kongressItem = kongressID?.let { DatabaseUtils.geKongressItemFromDB(it) }!!
        // These formatted dates are used only for the meeting room screen opened from onClick.
        kongressDateFrom = DateHelper.convertStringTo_ddMMMyyyy(kongressItem.dateFrom)
        kongressDateTo = DateHelper.convertStringTo_ddMMMyyyy(kongressItem.dateTo)

        setList()

        kongressServiceListAdapter = KongressServiceListAdapter(this, kongressServiceItems)

        linearLayoutManager = WrapContentLinearLayoutManager(context,LinearLayoutManager.VERTICAL,false)

        linearLayoutManager?.isSmoothScrollbarEnabled = true

        rvKongressServices.itemAnimator = DefaultItemAnimator()
        rvKongressServices.layoutManager = linearLayoutManager
        rvKongressServices.adapter = kongressServiceListAdapter
        rvKongressServices.isVerticalScrollBarEnabled = true

        // With no stored services the spinner is shown until a DataManager callback arrives. The
        // call is posted so it runs after the refresh layout has been laid out.
        if (kongressServiceItems.isEmpty()) {
            srlRefreshServices.post {
                srlRefreshServices.isRefreshing = true
                flagLoading = true
            }
        }
    }

    /**
     * Styles the services tab as the active one and the events tab as inactive. The header is set
     * up only when findViews produced an ActionBar.
     */
    private fun initActionBar() {
        activity?.isShowTabLayout(true)
        if (actionBar != null) {
            rbEvents?.text = getString(R.string.title_kongress_event)
            rbServices?.text = getString(R.string.title_kongress_service)
            rbServices?.setTextColor(ContextCompat.getColor(context!!, R.color.colorAccentWhite))
            rbServices?.setBackgroundResource(R.drawable.ballon_bg_category2_active)
            rbEvents?.setTextColor(ContextCompat.getColor(context!!, R.color.colorAccentRed))
            rbEvents?.setBackgroundResource(R.drawable.ballon_bg_category1_inactive)

            // Tapping the tab that is already current does nothing.
            rbServices?.setOnClickListener(null)

            // Switches to the events screen under the "kongress_events_fragment" tag, and the !!
            // on title and kongressID throw if either is null.
            rbEvents?.setOnClickListener {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_events_fragment", KongressEventsFragment.newInstance(onFragmentChangeListener!!, title!!,kongressID!!)), "kongress_events_fragment")
                }
            }

            actionBar!!.setTitle(title)
            actionBar!!.setSearchActionBarOff()
            actionBar!!.hideBottomView()
            // Zero and a null listener are passed for each of the three action slots.
            actionBar!!.setActionFirstListener(0, null)
            actionBar!!.setActionSecondListener(0, null)
            actionBar!!.setActionThirdListener(0, null)
            // Back navigation is delegated to the listener with this fragment's TAG, and nothing
            // happens if the listener is null.
            actionBar!!.setHomeListener(R.drawable.arrow_back) {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onBackPressedFragment(KongressServiceFragment.TAG)
                }
            }
            actionBar!!.hideStatus()
            actionBar!!.hideBottomView()
            rgCategory?.visibility = View.VISIBLE
        }
    }

    /**
     * Keys that match no branch are ignored, and every branch does nothing when
     * onFragmentChangeListener is null.
     */
    override fun onClick(key: String, name: String) {

        when (key) {
            "rc_restaurant" -> {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_beauty_fragment", KongressRestaurantFragment.newInstance(onFragmentChangeListener, name,title)), "kongress_beauty_fragment")
                }
            }

            "rc_beauty" -> {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_beauty_fragment", KongressBeautyFragment.newInstance(onFragmentChangeListener, name,title)), "kongress_beauty_fragment")
                }
            }

            "rc_delivery_bag" -> {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_delivery_bag_fragment", KongressDeliveryBagFragment.newInstance(onFragmentChangeListener, name,title)), "kongress_delivery_bag_fragment")
                }
            }

            "rc_location" -> {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_location_fragment", KongressLocationFragment.newInstance(onFragmentChangeListener, name,title)), "kongress_location_fragment")
                }
            }

            "rc_transport" -> {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_transport_fragment", KongressTransportFragment.newInstance(onFragmentChangeListener, name,title)), "kongress_transport_fragment")
                }
            }

            "rc_meeting_room_reservation" -> {
                if (onFragmentChangeListener != null) {
                    // The !! throw here if the congress dates were not set by setupViews.
                    onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_meeting_room_fragment", KongressMeetingRoomFragment.newInstance(onFragmentChangeListener, name,kongressDateFrom!!,kongressDateTo!!,title)), "kongress_meeting_room_fragment")
                }
            }

            "rc_plenary_meeting" -> {

                // The last plenary event across all programs wins
                var event: KongressEventItem? = null
                kongressItem.programs?.forEach { kongressProgramItems ->
                    kongressProgramItems.events?.forEach { kongressEventItem ->
                        if (kongressEventItem.isPlenary){
                            event = kongressEventItem
                        }
                    }
                }

                // When a plenary event is found, its name, dates, location and comment are all
                // passed with !!, so a null in any of them throws. Without one, the plenary screen
                // opens with just the item name.
                if (event != null) {
                    if (onFragmentChangeListener != null) {
                        onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_plenary_fragment", KongressPlenaryFragment.newInstance(onFragmentChangeListener, name,
                                event!!.name!!,event!!.dateFrom!!,event!!.dateTo!!,event!!.location!!,event!!.comment!!,"",title)), "kongress_plenary_fragment")
                    }
                }else{
                    if (onFragmentChangeListener != null) {
                        onFragmentChangeListener!!.onChangeFragment(Utils.findFragment(fragmentManager, "kongress_plenary_fragment", KongressPlenaryFragment.newInstance(onFragmentChangeListener, name)), "kongress_plenary_fragment")
                    }
                }
            }
        }
    }

    /**
     * Reloads the congress record, copies its services (none when services is null) and sorts them
     * by sortWeight from highest to lowest; for example, weights 1, 5, 3 end up in the order 5, 3,
     * 1.
     */
    private fun setList() {
        kongressItem = kongressID?.let { DatabaseUtils.geKongressItemFromDB(it) }!!

        kongressServiceItems.clear()
        if (kongressItem.services != null) {
            kongressServiceItems.addAll(kongressItem.services!!)
        }
            // The comparator compares o2 against o1, and that reversal gives the descending order.
            kongressServiceItems.sortWith(Comparator { o1, o2 ->
                o2.sortWeight.compareTo(o1.sortWeight)
            })


    }

    /**
     * This is the shared finish for a load: rebuild the list, give it to the adapter, clear
     * flagLoading and stop the spinner.
     */
    private fun setCongress() {
        setList()
        kongressServiceListAdapter?.setItems(kongressServiceItems)
        flagLoading = false
        // The safe call on the refresh layout lets this finish run without failing when the
        // synthetic view lookup finds no view.
        srlRefreshServices?.isRefreshing = false
    }

    /**
     * An error finishes the load the same way as success, showing whatever the database holds, and
     * other action IDs are ignored.
     */
    override fun onDataManagerError(actionID: Int, errorResponse: Bundle?) {
        when (actionID) {
            185 -> setCongress()
        }
    }

    /**
     * The fetched data is not read from dataResponse, and the list is rebuilt from the database
     * instead.
     */
    override fun onDataManagerSuccess(actionID: Int, dataResponse: Bundle?) {
        when (actionID) {
            185 -> setCongress()
        }
    }
}
