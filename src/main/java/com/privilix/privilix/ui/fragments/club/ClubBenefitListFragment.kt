/*
 * Shows the benefits of one rubric in a pull-to-refresh list. Rows are read from the local
 * database first, then a DataManager request for the tariff's benefits is started, and its success
 * or error callback rereads the database into the adapter. Arguments from newInstance supply the
 * rubric id, the title and the back-navigation listener, and onActivityCreated reads them before
 * loading and building the views. Search text typed in the action bar filters the same database
 * query and drives the empty-result message. A keyboard watcher, subscribed in onResume and
 * unsubscribed in onPause, hides the host's tab layout while the keyboard is shown.
 */
package com.privilix.privilix.ui.fragments.club

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.UpdatedRecyclerView
import com.privilix.privilix.customView.swipeLayout.CustomSwipeRefreshLayout
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Benefit
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.benefit.BenefitsRubricV2
import com.privilix.privilix.entities.benefit.BenefitsV2
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.StatisticsHelper
import com.privilix.privilix.interfaces.OnActionListener
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.benefits.BenefitListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.KeyboardWatcher
import io.realm.Realm
import java.util.ArrayList

/**
 * Acts as the listener for its adapter's item clicks, the action bar's search text, the keyboard
 * watcher and DataManager results, so all of those callbacks arrive on this instance.
 */
class ClubBenefitListFragment : BaseFragment(), BenefitListAdapter.OnDetectClickItemBenefits, ActionBar.OnSearchChange, OnKeyboardListener, OnDataManagerListener {
    private var onActionListener: OnActionListener? = null

    private var mainActivity: MainActivity? = null

    private var onFragmentChangeListener: OnFragmentChangeListener? = null


    private var benefitListAdapter: BenefitListAdapter? = null
    private var benefitLayoutManager: LinearLayoutManager? = null

    /**
     * Last search string passed to updateListBySearch. It is null until the user types, and
     * setupViews hands it to each new adapter.
     */
    private var searchText: String? = null

    /**
     * Read from the arguments and may be null when none were set. It scopes every database read
     * and the rubric statistics lookup.
     */
    private var rubricId: String? = null
    private var rubricName: String? = null

    /**
     * Created in onActivityCreated with this fragment as its listener, so loadBenefits does
     * nothing before then.
     */
    private var dataManager: DataManager? = null


    //watcher
    private var keyboardWatcher: KeyboardWatcher? = null

    /**
     * Read from AppStorage. Its id, which may be null, is the first argument of every benefits
     * request.
     */
    private var tariff: Tariff? = null

    private var actionBar: ActionBar? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // The layout is inflated into a new LinearLayout and attached at once, so the returned
        // view is this wrapper.
        val rootView = LinearLayout(activity)

        inflater.inflate(R.layout.fragment_benefit, rootView, true)

        findViews(rootView)

        return rootView
    }

    private fun findViews(rootView: View) {

        val actionBar: FrameLayout = rootView.findViewById(R.id.ll_action_bar)

        // Wraps the action bar container in an ActionBar helper that initActionBar and search mode
        // use later.
        this.actionBar = ActionBar(actionBar)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val arguments = arguments

        if (arguments != null) {
            // Casts the serialized listener stored by newInstance. A missing key gives null, and
            // the home button then does nothing.
            onFragmentChangeListener = arguments.get("listener") as OnFragmentChangeListener?
            rubricId = arguments[BENEFIT_RUBRIC_ID] as String?
            rubricName = arguments[BENEFIT_RUBRIC_NAME] as String?
        }

        // The non-null assertion throws if the fragment has no context at this point.
        val appStorage = AppStorage(context!!)

        tariff = appStorage.tariff

        dataManager = DataManager(context, this)

        // Order matters: tariff and dataManager must be set before loadBenefits, and setupViews
        // needs the view built in onCreateView.
        loadBenefits(rubricId)

        setupViews()

        initActionBar()
    }

    override fun onResume() {
        super.onResume()

        // Refreshes the host reference on each resume. The cast gives null when there is no
        // activity and throws when the host is not a MainActivity.
        mainActivity = activity as MainActivity?

        onActionListener = mainActivity

        val keyboardWatcher: KeyboardWatcher? = keyboardWatcher

        // Creates the watcher on the first resume and reuses it afterwards, so each resume
        // subscribes once and each pause unsubscribes.
        if(keyboardWatcher != null){
            keyboardWatcher?.subscribe()
        }else{
            this.keyboardWatcher = KeyboardWatcher(activity, this)
            this.keyboardWatcher?.subscribe()
        }
    }

    override fun onPause() {
        super.onPause()

        val keyboardWatcher: KeyboardWatcher? = keyboardWatcher

        if (keyboardWatcher != null){
            keyboardWatcher?.unsubscribe()
        }
    }

    private fun loadBenefits(idBenefitsRubric: String?) {
        // Requests the benefits of the tariff and rubric with the flag false and page 1. The
        // result comes back through onDataManagerSuccess or onDataManagerError.
        dataManager?.getBenefits(tariff?.id, idBenefitsRubric, false, 1)
    }


    private fun setupViews() {

        mainActivity = activity as MainActivity?

        val swipeRefreshLayout: CustomSwipeRefreshLayout? = requireView().findViewById(R.id.srlRefresh)

        swipeRefreshLayout?.setOnRefreshListener(
            object : CustomSwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // Without an activity or a network, the spinner is stopped at once and no
                    // request is sent.
                    if (activity == null || !NetworkHelper.isNetworkAvailable(activity)) {
                        val swipeRefreshLayout: CustomSwipeRefreshLayout? = requireView().findViewById(R.id.srlRefresh)
                        swipeRefreshLayout?.isRefreshing = false
                        return
                    }
                    loadBenefits(rubricId)
                }
            })

        // Cached rows are shown right away, before the network request answers.
        val benefitsV2: ArrayList<BenefitsV2>? = DatabaseUtils.getBenefitsV2ByRubricFromDB(rubricId)

        benefitListAdapter = BenefitListAdapter(this, benefitsV2)
        benefitListAdapter?.setSearchString(searchText)

        benefitLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        benefitLayoutManager?.isSmoothScrollbarEnabled = true

        val benefitRecyclerView: RecyclerView = requireView().findViewById(R.id.rvBenefits)
        benefitRecyclerView.layoutManager = benefitLayoutManager
        benefitRecyclerView.itemAnimator = DefaultItemAnimator()
        benefitRecyclerView.adapter = benefitListAdapter

        val rvBenefits: UpdatedRecyclerView? = requireView().findViewById(R.id.rvBenefits)
        rvBenefits?.isVerticalScrollBarEnabled = true

        selectSearch(benefitsV2)

        // When nothing is cached, the spinner is turned on through post, after layout. One of the
        // DataManager callbacks later turns it off.
        if(benefitsV2 == null || benefitsV2.isEmpty()){
            swipeRefreshLayout?.post { swipeRefreshLayout.isRefreshing = true }
        }
    }

    /**
     * Sets the action bar to normal mode: the rubric title, a search icon in the second slot and a
     * back arrow that calls onBackPressedFragment with TAG. The first and third slots are emptied
     * with icon 0 and no listener.
     */
    fun initActionBar() {
        if(actionBar != null) {

            actionBar?.setTitle(rubricName)
            actionBar?.setSearchActionBarOff()
            actionBar?.hideBottomView()
            actionBar?.setActionFirstListener(0, null)
            actionBar?.setActionSecondListener(
                R.drawable.search,
                View.OnClickListener {
                    // Switches to search mode with this fragment as OnSearchChange, so typed text
                    // arrives in onChange.
                    actionBar?.setSearchActionBar(this@ClubBenefitListFragment)
                    initActionBarSearch()
                })
            actionBar?.setActionThirdListener(0, null)
            actionBar?.setHomeListener(
                R.drawable.arrow_back,
                View.OnClickListener {
                    if (onFragmentChangeListener != null) {
                        onFragmentChangeListener?.onBackPressedFragment(TAG)
                    }
                })

            actionBar?.hideStatus()
            actionBar?.hideBottomView()
        }
    }

    /**
     * In search mode, cancel leaves search and rebuilds the normal bar through initActionBar,
     * while clear only empties the field.
     */
    fun initActionBarSearch(){
        if(actionBar != null){
            actionBar?.hideStatus()
            actionBar?.hideBottomView()
            actionBar?.setAllActionListener()
            actionBar?.setSearchCancelInvisible(false)
            actionBar?.setSearchCancelListener(
                object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        actionBar?.setSearchActionBarOff()
                        initActionBar()
                    }
                })
            actionBar?.setSearchClearListener(
                object : View.OnClickListener{
                    override fun onClick(v: View?) {
                        actionBar?.clearSearchActionBar()
                    }
                })
        }
    }

    private fun selectSearch(benefitsV2List: ArrayList<BenefitsV2>?) {
        // getString and requireView throw when the fragment is not attached, so the method returns
        // early in that case.
        if (!isAdded)
            return

        // Only an empty result with a non-empty search sets the message. A null list or a blank
        // search leaves tvNoSearch unchanged.
        if(benefitsV2List?.size == 0 && searchText?.isNotEmpty() == true){

            val send = getString(R.string.by_request)
            val founded = " '$searchText'\n"
            val notFound = getString(R.string.nothing_found)

            val noSearchText = SpannableString(send + founded + notFound)
            // Bolds only the quoted part. For example, if send has 10 characters and searchText is
            // abc, founded is a space, a quote, abc, a quote and a newline, 7 characters in all,
            // so the span covers indexes 10 to 17.
            noSearchText.setSpan(StyleSpan(Typeface.BOLD), send.length, send.length + founded.length, 0)

            val tvNoSearch: TextView = requireView().findViewById(R.id.tvNoSearch)

            tvNoSearch.text = noSearchText
        }
    }


    /**
     * Stores the query, rereads the rubric filtered by it and gives both the list and the query to
     * the adapter before the empty message is updated.
     */
    fun updateListBySearch(search: String?) {

        searchText = search

        val benefitsV2: ArrayList<BenefitsV2>? = DatabaseUtils.getBenefitsV2ByRubricFromDB(rubricId, search)


        benefitListAdapter?.setBenefits(benefitsV2)
        benefitListAdapter?.setSearchString(search)

        selectSearch(benefitsV2)
    }


    override fun onChange(string: String) {
        updateListBySearch(string)
    }

    override fun onLeft() {
        //не реализовано
    }

    override fun onRight() {
        //не реализовано
    }

    /**
     * Scrolls back to the position the adapter reports, offset by 2 converted through getDpFromPx,
     * then logs up to two statistics events.
     */
    override fun onClickBenefits(id: String, firstPositionVisible: Int) {

        if (context != null && benefitLayoutManager != null) {
            //стартовая высота списка
            benefitLayoutManager?.scrollToPositionWithOffset(
                firstPositionVisible,
                ConverterHelper.getDpFromPx(context, 2)
            )
        }

        // This Realm instance is closed at the end of the method, after both lookups.
        val realm: Realm = Realm.getDefaultInstance()

        // toInt throws NumberFormatException for a non-numeric id. Benefit ids are matched as
        // integers here, while the rubric id below is matched as a string.
        val benefit: Benefit? = realm.where(Benefit::class.java).equalTo("id", id.toInt()).findFirst()

        if (benefit != null) {
            val benefitRecyclerView: UpdatedRecyclerView = requireView().findViewById(R.id.rvBenefits)
            StatisticsHelper.logEventOpenFirebase(benefit.name, benefitRecyclerView.context, "benefit_open")
        }

        val benefitsRubricV2: BenefitsRubricV2? =
            realm.where(BenefitsRubricV2::class.java).equalTo("id", rubricId).findFirst()

        // Logged only when the rubric exists locally, using its name and the clicked benefit id.
        if (benefitsRubricV2 != null) {
            val benefitRecyclerView: UpdatedRecyclerView = requireView().findViewById(R.id.rvBenefits)
            StatisticsHelper.logEventOpenAnswer(benefitsRubricV2.name, id, benefitRecyclerView.context, "Benefits", "benefit ")
        }

        realm.close()
    }

    /**
     * Forwarded to the host activity. onActionListener is set in onResume, so calls before the
     * first resume are dropped.
     */
    override fun onMPAfisha(membershipId: String?, placeName: String?, cardId: Int?, logo: String?, imagePath: String?) {
        onActionListener?.onMPAfisha(membershipId, placeName, cardId, logo, imagePath)
    }

    override fun onMPHotel(id: String?, name: String?, address: String?, phone: String?) {
        onActionListener?.onMPHotel(id, name, address, phone)
    }

    override fun onMPRestaurant(id: String?, name: String?) {
        onActionListener?.onMPRestaurant(id, name)
    }

    /**
     * Hides the host's tab layout while the keyboard is up and shows it again when the keyboard
     * closes.
     */
    override fun onKeyboardShow() {
        mainActivity?.isShowTabLayout(false)
    }

    override fun onKeyboardHide() {
        mainActivity?.isShowTabLayout(true)
    }

    /**
     * Stops the spinner and gives the adapter the full, unfiltered rubric list from the database.
     * view may be null if the callback arrives after the view is gone, and then only the adapter
     * is updated.
     */
    override fun onDataManagerSuccess(requestCode: Int, data: Bundle?) {
        val swipeRefreshLayout: CustomSwipeRefreshLayout? = view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
        swipeRefreshLayout?.isRefreshing = false

        benefitListAdapter?.setBenefits(DatabaseUtils.getBenefitsV2ByRubricFromDB(rubricId))

    }

    /**
     * Handled like success, so after a failed request the list still shows whatever the database
     * holds for the rubric.
     */
    override fun onDataManagerError(requestCode: Int, data: Bundle?) {
        val swipeRefreshLayout: CustomSwipeRefreshLayout? = view?.findViewById<CustomSwipeRefreshLayout>(R.id.srlRefresh)
        swipeRefreshLayout?.isRefreshing = false

        benefitListAdapter?.setBenefits(DatabaseUtils.getBenefitsV2ByRubricFromDB(rubricId))

    }

    companion object {

        const val BENEFIT_RUBRIC_ID = "benefit_rubric_id"
        const val BENEFIT_RUBRIC_NAME = "benefit_rubric_name"
        const val TAG = "club_benefits_list_fragment"

        /**
         * Stores the listener under the key listener with putSerializable, along with the rubric
         * id and name under the keys that onActivityCreated reads.
         */
        fun newInstance(
            rubricId: String,
            rubricName: String,
            onFragmentChangeListener: OnFragmentChangeListener
        ): ClubBenefitListFragment {

            val fragment = ClubBenefitListFragment()
            val args = Bundle()

            args.putSerializable("listener", onFragmentChangeListener)
            args.putString(BENEFIT_RUBRIC_ID, rubricId)
            args.putString(BENEFIT_RUBRIC_NAME, rubricName)

            fragment.arguments = args

            return fragment
        }
    }
}
