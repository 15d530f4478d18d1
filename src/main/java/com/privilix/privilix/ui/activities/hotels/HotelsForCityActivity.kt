/*
 * Loads hotel offers for one region through a search session, lists them in a RecyclerView, draws
 * them as clustered Google Maps markers, and lets the user narrow and sort them in a filter panel.
 * Loading begins when the connectivity receiver registered in onResume sees a network: getHotels
 * opens a session, and onDataManagerSuccess walks ids 119 (session id), 120 (page status) and 121
 * (a page of hotels), merging each page into hotelItems with duplicates dropped by hotel_id. After
 * each merge the seek bar bounds are recomputed. The list is then either sorted in place or
 * replaced by a filtered, sorted copy, depending on filterCount, and ClusterItemsTask rebuilds the
 * markers off the main thread. Filter state lives in the checkboxes, the seek bar and the counters
 * filterCount, setPriceFilter, setPrice and priceFilterAdded, which the listeners and clearFilter
 * must keep in step; markers only appear after onMapReady has created mClusterManager and its
 * renderer.
 */
package com.privilix.privilix.ui.activities.hotels

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.crystal.crystalrangeseekbar.widgets.CrystalRangeSeekbar
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator
import com.google.maps.android.clustering.view.ClusterRenderer
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.ui.adapters.kassa.MapInfoAdapter
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.appViews.FiltersViews
import com.privilix.privilix.customView.appViews.MapViews
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.hotel.HotelItem
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelItemMap
import com.privilix.privilix.entities.hotel.HotelItemRates
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.hotels.HotelListAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.HotelDiffUtilCallback
import com.privilix.privilix.utils.StringFormat

import kotlinx.android.synthetic.main.activity_hotels_for_city.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TreeSet

import kotlin.math.floor

/**
 * The activity is its own DataManager listener, adapter click listener, map callback and cluster
 * listener, so every callback below reads and writes the same fields.
 */
class HotelsForCityActivity : BaseActivity(), OnDataManagerListener, HotelListAdapter.OnHotelClickListener,
        OnMapReadyCallback, ClusterManager.OnClusterClickListener<HotelItemMap>,
        ClusterManager.OnClusterInfoWindowClickListener<HotelItemMap>,
        ClusterManager.OnClusterItemClickListener<HotelItemMap>,
        ClusterManager.OnClusterItemInfoWindowClickListener<HotelItemMap> {
    /**
     * Created in onCreate with this activity for both arguments; as the OnDataManagerListener it
     * receives every result in onDataManagerSuccess or onDataManagerError.
     */
    private var dataManager: DataManager? = null
    /**
     * Becomes true on any camera move or cluster or item click; from then on addMapItems stops
     * moving the camera to the first hotel, so reloads do not pull the view away.
     */
    private var clusterClick = false
    /**
     * Page status list from the id 120 response. Element 0 is used as a page number, element 2 as
     * the bound it is compared with, and element 1 as a status where 1 ends loading and -1 sends a
     * fresh status request. The code indexes up to element 2, so a non-empty list needs at least
     * three elements.
     */
    private var pages: ArrayList<Int?>? = null
    private var cityName: String? = null
    var spinnerDialog: SpinnerDialog? = null
    /**
     * Region sent with the session request; stays 0 when the extra is -1.
     */
    private var regionId = 0
    private var rangeSeekBar: CrystalRangeSeekbar? = null
    private var radioGroup: RadioGroup? = null
    private var rbPriceLow: RadioButton? = null
    private var rbPriceHigh: RadioButton? = null
    private var rbRating: RadioButton? = null
    private var tvRange: TextView? = null
    /**
     * Date range text for the action strip, built by setCommonInfo from the intent dates.
     */
    private var visibleDate: String? = null
    /**
     * Total guests; the number of children is this minus adultsCount.
     */
    private var guestCount = 0
    private var adultsCount = 0
    /**
     * Set by onPause so the next onResume continues page requests once; onResume clears it again.
     */
    private var returnToList = false
    /**
     * Countdown that lets the seek bar listener skip change events. setPriceSeekBar leaves it at
     * -2, and the filter button and clearFilter set -1. Each event adds one, and the event that
     * finds 0 records the range and sets -2, so it ends at -1. From -2 two events are skipped and
     * the third acts; from -1 one is skipped and the next acts.
     */
    private var setPriceFilter = -1
    /**
     * Last price range taken from the seek bar, as whole numbers; setPriceSeekBar restores it
     * while setPrice is true.
     */
    private var selectedMinValuePrice = 0
    private var selectedMaxValuePrice = 0
    /**
     * True once the listener has recorded a price range; makes setPriceSeekBar keep that range
     * when new pages change the bounds. Cleared when the filter panel opens and by clearFilter.
     */
    private var setPrice = false
    /**
     * Keeps the price range from adding more than one to filterCount until clearFilter resets it.
     */
    private var priceFilterAdded = false
    private var hotelsAdapter: HotelListAdapter? = null
    /**
     * Every hotel loaded in the current session, kept unique by hotel_id. It is passed to the
     * adapter in setHotelsList and feeds the filters, the seek bar bounds and the map.
     */
    private var hotelItems: ArrayList<HotelItemBooking> = ArrayList()
    /**
     * Registered in onResume and unregistered in onPause; a new instance is made on each resume.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    private var cbWithoutCard: CheckBox? = null
    private var cbFreeCancel: CheckBox? = null
    private var cbBreakfast: CheckBox? = null
    private var cbFullPansion: CheckBox? = null
    private var cbPansion: CheckBox? = null
    private var cbAllInclusive: CheckBox? = null
    private var cbTransfer: CheckBox? = null
    private var cbSwimmingPool: CheckBox? = null
    private var cbSpa: CheckBox? = null
    private var cbBar: CheckBox? = null
    private var cbFreeInternet: CheckBox? = null
    private var cbParking: CheckBox? = null
    private var cbFitness: CheckBox? = null
    private var cbPaymentNow: CheckBox? = null
    private var cbPaymentHotel: CheckBox? = null
    private var cbApartment: CheckBox? = null
    private var cbKemping: CheckBox? = null
    private var cbHostel: CheckBox? = null
    private var cbHotel: CheckBox? = null
    private var cb1Star: CheckBox? = null
    private var cb2Star: CheckBox? = null
    private var cb3Star: CheckBox? = null
    private var cb4Star: CheckBox? = null
    private var cb5Star: CheckBox? = null
    private var cbWithoutStar: CheckBox? = null
    /**
     * Star images on the filter panel; clearFilter sets each to its inactive drawable.
     */
    private var iv1Star: ImageView? = null
    private var iv2Star: ImageView? = null
    private var iv3Star: ImageView? = null
    private var iv4Star: ImageView? = null
    private var iv5Star: ImageView? = null
    /**
     * Number of active filters: each ticked checkbox adds one and a recorded price range adds one.
     * Any value above zero makes the list, the markers and the hotel count use filteredHotels
     * instead of all hotels.
     */
    private var filterCount: Int = 0
    /**
     * True while a hotel screen opened from here is in front; id 121 responses are dropped
     * meanwhile, and onActivityResult clears it.
     */
    private var goNext = false
    /**
     * Null until onMapReady; the camera is only moved and markers only drawn once it is set.
     */
    private var map: GoogleMap? = null
    /**
     * Created in onMapReady; while it is null, the !! in ClusterItemsTask throws inside its catch
     * and that batch of markers is dropped.
     */
    private var mClusterManager: ClusterManager<HotelItemMap>? = null
    /**
     * Hotels to show as markers; rebuilt on filter changes and page loads, and copied before it
     * goes to ClusterItemsTask.
     */
    private var mapHotelItems: ArrayList<HotelItemBooking> = ArrayList()
    /**
     * Check-in and check-out dates converted by DateHelper from the intent's dd.MM.yyyy strings.
     * They are used for the session request, night counts and the hotel screen extras, and are
     * computed before setCommonInfo reformats dateFrom and dateTo.
     */
    private var checkin: String? = null
    private var checkout: String? = null
    /**
     * Comma-separated list with one 10 per guest beyond the adults, or empty when there are none;
     * built in initViews.
     */
    private var children: String? = null
    private var guestCountS: String? = null
    /**
     * Intent dates in dd.MM.yyyy; setCommonInfo replaces them with shorter display forms, and
     * those forms are what the hotel screen receives as DATE_FROM and DATE_TO.
     */
    private var dateFrom: String? = null
    private var dateTo: String? = null
    /**
     * Currency sign used in marker labels and the price range text; the intent's CURRENCY value
     * replaces this default.
     */
    private var currencySymbol: String = "₽"
    /**
     * Passed to the action strip as its map flag; the filter button sets it to false.
     */
    private var activeMapMain: Boolean = false
    private var actionBar: ActionBar? = null
    private var cbHouse: CheckBox? = null
    var startLoading: Long = 0

    companion object {
        /**
         * Request code for the hotel screen; onActivityResult forwards a booking only for this
         * code.
         */
        private const val REQUEST_OPEN_HOTEL = 262
        /**
         * Extra keys read in onCreate and sent again to HotelsBookingActivity, where REGION_ID
         * carries a hotel_id and DEPART_FROM a hotel name.
         */
        const val DEPART_FROM = "depart_from"
        const val REGION_ID = "region_id"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val GUEST_COUNT = "guest_count"
        const val ADULTS_COUNT = "adults_count"
        const val CURRENCY = "currency"
        /**
         * Display formats used by setCommonInfo; DATE_FORMAT_PERIOD_FLIGHT_MAIN also parses the
         * incoming dates.
         */
        private const val DATE_FORMAT_YEAR = "dd.MM.yyyy"
        private const val DATE_FORMAT_PERIOD_FLIGHT_MAIN = "dd.MM.yyyy"
        private const val DATE_FORMAT_MONTH = "dd.MM"
        private const val DATE_FORMAT_SECOND_DAY = "dd"
        private const val DATE_FORMAT_FIRST_DAY = "MMM dd"

        // Lowest rate price of a hotel, used to order the list by price
        private fun lowestPrice(item: HotelItemBooking): Float {
            // Null rates give 0, so such hotels sort as the cheapest. A price string that is null
            // or does not parse as a float throws out of the sort.
            val rates = item.rates ?: return 0f
            // Empty rates also give 0 through minOrNull; rates of 3200 and 2800 give 2800.
            return rates.map { StringFormat.getStringPrice(it.rate_price)!!.toFloat() }.minOrNull() ?: 0f
        }

        /**
         * Descending by lowest rate: hotels at 5000 and 3000 come out with 5000 first.
         */
        private val sortHotelsByPriceHigh = Comparator<HotelItemBooking> { first, second ->
            lowestPrice(second).compareTo(lowestPrice(first))
        }

        /**
         * Ascending by lowest rate, so the cheapest offer leads.
         */
        private val sortHotelsByPriceLow = Comparator<HotelItemBooking> { first, second ->
            lowestPrice(first).compareTo(lowestPrice(second))
        }

        /**
         * Descending by star_rating; each booking must have a hotel, or the !! throws during the
         * sort.
         */
        private val sortHotelsByRating = Comparator<HotelItemBooking> { first, second ->
            second.hotel!!.star_rating.compareTo(first.hotel!!.star_rating)
        }

        // Bookings of the same hotel count as one entry
        private val hotelBookingComparator = Comparator<HotelItemBooking> { first, second ->
            first.hotel!!.hotel_id.compareTo(second.hotel!!.hotel_id)
        }
    }

    /**
     * Reads the search parameters from the intent, then builds every view; loading itself waits
     * for the connectivity receiver registered in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent(R.layout.activity_hotels_for_city)

        dataManager = DataManager(this, this)

        if (intent != null) {
            // A value of -1 keeps the field's initial 0; a missing extra yields the getIntExtra
            // default, which is 2 for adults and guests.
            if (intent.getIntExtra(REGION_ID, 0) != -1)
                regionId = intent.getIntExtra(REGION_ID, 0)
            if (intent.getIntExtra(ADULTS_COUNT, 2) != -1)
                adultsCount = intent.getIntExtra(ADULTS_COUNT, 2)
            // An empty string keeps the previous value; a missing extra is null, which passes this
            // check and is stored.
            if ("" != intent.getStringExtra(DEPART_FROM))
                cityName = intent.getStringExtra(DEPART_FROM)
            if ("" != intent.getStringExtra(DATE_FROM))
                dateFrom = intent.getStringExtra(DATE_FROM)
            if ("" != intent.getStringExtra(DATE_TO))
                dateTo = intent.getStringExtra(DATE_TO)
            if (intent.getIntExtra(GUEST_COUNT, 2) != -1)
                guestCount = intent.getIntExtra(GUEST_COUNT, 2)
            // CURRENCY must be supplied: a missing extra is null, passes the empty-string check,
            // and the !! then throws.
            if ("" != intent.getStringExtra(CURRENCY))
                currencySymbol = intent.getStringExtra(CURRENCY)!!
        }
        // Runs after setContent because the synthetic view properties used inside need the
        // inflated layout.
        initViews()
    }

    override fun onPause() {
        super.onPause()
        // Tells onResume that this is a return from the background, so it should pick up paging
        // where it stopped.
        returnToList = true
        // Unregistered on each pause so no broadcast reaches a paused screen; onResume registers a
        // fresh receiver.
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Continues paging only after a pause and once a status list has arrived, using the same
        // rules as the id 121 branch.
        if (returnToList && pages != null) {
            if (pages!!.size > 0) {
                if (pages!![1] == null || pages!![1] != -1) {
                    // Requests the page after element 0 while element 0 is below element 2.
                    if (pages!![0]!! < pages!![2]!!)
                        dataManager!!.getHotelsPage(AppStorage.getHotelSessionId(this), pages!![0]!! + 1)
                } else
                    dataManager!!.getHotelsPagesStatus(AppStorage.getHotelSessionId(this), pages!![1]!!, pages!![0]!!)
            }
        }
        returnToList = false
        // The connectivity broadcast is sticky, so registering delivers the current state at once;
        // with a network, that calls getHotels and starts a new session on each resume.
        registerConnectedReceiver()
    }

    /**
     * Receives the screen's ActionBar and stores it so the list and filter modes can reconfigure
     * it later.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        actionBar.setTitle("")
        actionBar.setHomeListener(R.drawable.arrow_back) { setBackAction() }
        actionBar.setActionFirstListener(0, null)
        // The filter button opens the panel and sets setPriceFilter to -1, so the seek bar
        // listener skips one change and acts on the next; it also clears setPrice but leaves
        // priceFilterAdded as it is.
        actionBar.setActionSecondListener(R.drawable.filter_icon) {
            setPriceFilter = -1
            setPrice = false
            activeMapMain = false
            rlFilter.visibility = View.VISIBLE
            rlList.visibility = View.GONE
            setupActionBarFilter()
        }

        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    /**
     * List mode: city name as title, back arrow, and a filter button that opens the panel the same
     * way initActionBar's does.
     */
    private fun setupActionBarList() {
        actionBar?.setTitle(cityName)

        actionBar?.setHomeListener(R.drawable.arrow_back) { setBackAction() }
        actionBar?.setActionSecondListener(R.drawable.filter_icon) {
            setPriceFilter = -1
            setPrice = false
            activeMapMain = false
            rlFilter.visibility = View.VISIBLE
            rlList.visibility = View.GONE
            setupActionBarFilter()
        }

        actionBar?.setExitListener("", null)
    }

    /**
     * Filter mode: hides the filter button and turns the exit action into a reset button that runs
     * clearFilter.
     */
    private fun setupActionBarFilter() {
        actionBar?.setTitle("Фильтры")

        actionBar?.setHomeListener(R.drawable.arrow_back) { setBackAction() }
        actionBar?.setActionSecondListener(0, null)

        actionBar?.setExitListener("Сбросить") {
            clearFilter()
        }
    }

    /**
     * Rebuilds the action strip from the date text, the guest text, whether filters are active and
     * how many, and replaces the view that was there; called whenever any of these change.
     */
    private fun setupAction(visibleDate: String?, guestCountS: String?, activeMap: Boolean) {
        val viewAction = ActionBarViews.getLLActionsHotel(llAction.context, visibleDate,
                guestCountS, null,
                filterCount > 0, filterCount, null, activeMap)
        llAction.removeAllViews()
        llAction.addView(viewAction)
    }

    /**
     * Inflates a fresh filter panel and binds every filter field. All later uses read those fields
     * with !!, so this must run first.
     */
    private fun setupFiltersList() {
        llFilters.removeAllViews()

        val viewFilter = FiltersViews.getHotelFilterItem(llFilters.context)
        rangeSeekBar = viewFilter.findViewById(R.id.seek_bar_price)
        tvRange = viewFilter.findViewById(R.id.tv_range_price)
        rbPriceHigh = viewFilter.findViewById(R.id.radioButtonPriceHigh)
        rbPriceLow = viewFilter.findViewById(R.id.radioButtonPriceLow)
        rbRating = viewFilter.findViewById(R.id.radioButtonRating)
        radioGroup = viewFilter.findViewById(R.id.radioGroup)

        cb1Star = viewFilter.findViewById(R.id.checkBox1)
        cb2Star = viewFilter.findViewById(R.id.checkBox2)
        cb3Star = viewFilter.findViewById(R.id.checkBox3)
        cb4Star = viewFilter.findViewById(R.id.checkBox4)
        cb5Star = viewFilter.findViewById(R.id.checkBox5)
        iv1Star = viewFilter.findViewById(R.id.iv_star1)
        iv2Star = viewFilter.findViewById(R.id.iv_star2)
        iv3Star = viewFilter.findViewById(R.id.iv_star3)
        iv4Star = viewFilter.findViewById(R.id.iv_star4)
        iv5Star = viewFilter.findViewById(R.id.iv_star5)
        cbWithoutStar = viewFilter.findViewById(R.id.checkBox6)
        cbWithoutCard = viewFilter.findViewById(R.id.checkBoxWithoutCard)
        cbFreeCancel = viewFilter.findViewById(R.id.checkBoxFreeCancel)
        cbBreakfast = viewFilter.findViewById(R.id.checkBoxBreakfast)
        cbFullPansion = viewFilter.findViewById(R.id.checkBoxFullPansion)
        cbPansion = viewFilter.findViewById(R.id.checkBoxPansion)
        cbAllInclusive = viewFilter.findViewById(R.id.checkBoxAllInclusive)
        cbTransfer = viewFilter.findViewById(R.id.checkBoxTransfer)
        cbSwimmingPool = viewFilter.findViewById(R.id.checkBoxSwimmingPool)
        cbSpa = viewFilter.findViewById(R.id.checkBoxSpa)
        cbApartment = viewFilter.findViewById(R.id.checkBoxApartment)
        cbBar = viewFilter.findViewById(R.id.checkBoxBar)
        cbFitness = viewFilter.findViewById(R.id.checkBoxFitness)
        cbFreeInternet = viewFilter.findViewById(R.id.checkBoxFreeInternet)
        cbHostel = viewFilter.findViewById(R.id.checkBoxHostel)
        cbHotel = viewFilter.findViewById(R.id.checkBoxHotel)
        cbHouse = viewFilter.findViewById(R.id.checkBoxHouse)
        cbKemping = viewFilter.findViewById(R.id.checkBoxKemping)
        cbPaymentHotel = viewFilter.findViewById(R.id.checkBoxPaymentHotel)
        cbParking = viewFilter.findViewById(R.id.checkBoxParking)
        cbPaymentNow = viewFilter.findViewById(R.id.checkBoxPaymentNow)
        llFilters.addView(viewFilter)
    }

    /**
     * Builds the screen once. Order matters: setupFiltersList binds the views that setSeekBars,
     * setCheckBoxes and setRadioGroup use, and checkin and checkout are converted before
     * setCommonInfo overwrites dateFrom and dateTo.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        spinnerDialog = SpinnerDialog(this)
        // The spinner shows at once and is hidden when loading ends or fails.
        showSpinner()

        setupActionBarList()
        setupFiltersList()

        // Not executed here; addMapItems cancels it and creates a new one for each batch, since an
        // AsyncTask runs at most once.
        clusterItemsTask = ClusterItemsTask()
        flNoSearch.visibility = View.GONE
        rlFilter.visibility = View.GONE
        rlList.visibility = View.VISIBLE
        tvSetFilter.text = "Показать все отели"
        // The show-hotels button returns to list mode and rebuilds the list and markers under the
        // current filters and sort.
        flSetFilter.setOnClickListener {
            setupActionBarList()
            rlFilter.visibility = View.GONE
            rlList.visibility = View.VISIBLE
            svHotels.visibility = View.VISIBLE
            setupAction(visibleDate, guestCountS, false)
            clearFilterHotels()
        }
        // Keeps the surrounding scroll view from taking touches meant for the map
        transparentImageView.setOnTouchListener { _, event ->
            when (event.action) {
                // DOWN and MOVE return false, so they stay unconsumed for other touch handling
                // while the scroll view is told not to intercept; UP lifts that block and is
                // consumed.
                MotionEvent.ACTION_DOWN -> {
                    scrollView.requestDisallowInterceptTouchEvent(true)
                    false
                }
                MotionEvent.ACTION_UP -> {
                    scrollView.requestDisallowInterceptTouchEvent(false)
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    scrollView.requestDisallowInterceptTouchEvent(true)
                    false
                }
                else -> true
            }
        }
        // Starts empty so onResume's size check holds before any status arrives.
        pages = ArrayList()
        mapHotelItems = ArrayList()

        checkin = DateHelper.convertStringFrom_ddMMyyyy_To_yyyyMMdd(dateFrom)
        checkout = DateHelper.convertStringFrom_ddMMyyyy_To_yyyyMMdd(dateTo)
        children = ""
        // For 3 guests and 1 adult, i is 2 and children becomes "10,10," and then "10,10" once the
        // trailing comma goes; with no extra guests the loop does not run and it stays empty.
        val i = guestCount - adultsCount
        for (x in 0 until i)
            children = String.format("%s10,", children)
        if (children!!.contains(","))
            children = children!!.substring(0, children!!.lastIndexOf(","))

        setCommonInfo()

        setHotelsList()

        // Runs after setHotelsList, so setPriceSeekBar sees the fresh empty list and uses the 100
        // to 2000 default range.
        setSeekBars()

        setCheckBoxes()

        setRadioGroup()

        // The map arrives later through onMapReady; until then no markers are drawn.
        setMap()
    }

    /**
     * Brings the list and markers in line with the current filters and sort. With filters active
     * the adapter gets a filtered, sorted copy; otherwise it gets hotelItems, which sortHotels
     * then orders in place before notifyDataSetChanged.
     */
    private fun clearFilterHotels() {
        if (filterCount > 0)
            hotelsAdapter!!.setRubrics(sortFilteredHotels())
        else {
            hotelsAdapter!!.setRubrics(hotelItems)
            sortHotels()
        }
        hotelsAdapter!!.notifyDataSetChanged()
        // The no-results view shows when either the adapter or hotelItems is empty.
        if (hotelsAdapter != null && hotelsAdapter!!.itemCount != 0 && hotelItems.size != 0)
            flNoSearch.visibility = View.GONE
        else
            flNoSearch.visibility = View.VISIBLE

        // Markers are rebuilt from scratch here rather than appended to.
        mapHotelItems.clear()
        if (filterCount > 0)
            mapHotelItems.addAll(filteredHotels(hotelItems))
        else
            mapHotelItems.addAll(hotelItems)

        addMapItems(mapHotelItems)
    }

    /**
     * Opens a new search session. The profile token is sent when present and non-empty, and an
     * empty string otherwise; the response is handled by the id 119 branch, which reads
     * hotels_session_id.
     */
    private fun getHotels() {

        val code = StringFormat.getStringHotelCurrency(this)
        val profile = AppStorage(this).profile
        if (profile != null && profile.token != null && profile.token.isNotEmpty()) {
            dataManager!!.getHotelsSessionId(regionId,
                    profile.token,
                    checkin,
                    checkout,
                    adultsCount,
                    children,
                    code)
        } else {
            dataManager!!.getHotelsSessionId(regionId,
                    "",
                    checkin,
                    checkout,
                    adultsCount,
                    children,
                    code)
        }
    }

    private fun finishActivityWithAnimation() {
        finish()
        // The fade transition is set right after finish so it applies to leaving this screen.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * getMapAsync calls onMapReady on the main thread; if the fragment is not found, the map stays
     * null and no markers appear.
     */
    private fun setMap() {
        val mapFragment = supportFragmentManager
                .findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    /**
     * Hands a batch to a new ClusterItemsTask and, until clusterClick is set, centres on the first
     * hotel at zoom 8.
     */
    private fun addMapItems(items: ArrayList<HotelItemBooking>) {
        if (clusterItemsTask != null)
            // With the default serial executor the new task starts only after the old one's
            // doInBackground returns, and cancel(true) keeps the old one's progress and
            // post-execute callbacks from running.
            clusterItemsTask!!.cancel(true)
        clusterItemsTask = ClusterItemsTask()
        if (items.size > 0) {
            // A copy is passed so later edits of mapHotelItems do not reach the worker thread.
            clusterItemsTask!!.execute(ArrayList(items))
            if (!clusterClick) {
                val h = items[0].hotel
                if (items.size > 0 && h != null && map != null)
                    map!!.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(LatLng(h.latitude, h.longitude), 8f))
            }
        } else {
            // An empty batch removes all items and every drawn marker straight away.
            mClusterManager?.clearItems()
            map?.clear()
        }
    }

    /**
     * Latest marker-building task; replaced on each addMapItems call.
     */
    private var clusterItemsTask: ClusterItemsTask? = null

    /**
     * Turns bookings into HotelItemMap markers off the main thread, then reclusters on the main
     * thread through publishProgress and onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    inner class ClusterItemsTask : AsyncTask<ArrayList<HotelItemBooking>, Void, Void>() {
        /**
         * A hotel without rates leaves prices empty and gets no marker. Any other exception drops
         * the whole batch and leaves the cluster manager as it was.
         */
        override fun doInBackground(vararg items: ArrayList<HotelItemBooking>): Void? {
            try {
                val mItems = ArrayList(items[0])
                val result = ArrayList<HotelItemMap>()
                for (hotelItemBooking in mItems) {
                    val model = HotelItemMap()
                    val hotel = hotelItemBooking.hotel
                    model.name = hotel!!.name
                    val hPrices = ArrayList<HotelItemRates>()
                    if (hotelItemBooking.rates != null)
                        hPrices.addAll(hotelItemBooking.rates!!)
                    val prices = ArrayList<Float>()
                    for (it in hPrices) {
                        val price = StringFormat.getStringPrice(it.rate_price)
                        prices.add(price!!.toFloat())
                    }
                    if (prices.isEmpty())
                        continue
                    val cost = Collections.min(prices)
                    // The night count comes from the session dates, so each label gives the lowest
                    // rate against the whole stay.
                    val countOfDays = DateHelper.getCountOfDays(checkin, checkout)
                    val nights = resources.getQuantityString(R.plurals.hotel_night_count, countOfDays)
                    // The lowest rate is rounded: 4499.6 over 2 nights gives "4500 ₽ за 2 "
                    // followed by the night plural.
                    model.setAddress(java.lang.Math.round(cost).toString() +
                            " $currencySymbol за $countOfDays $nights")

                    model.setmPosition(LatLng(hotel.latitude, hotel.longitude))
                    result.add(model)
                }
                val mResult = ArrayList(result)
                // The item list is replaced on the worker thread; drawing waits for cluster() on
                // the main thread.
                mClusterManager!!.clearItems()
                // removeDuplicates drops markers that share a name or position with an earlier
                // one.
                mClusterManager!!.addItems(removeDuplicates(mResult))
                // Triggers onProgressUpdate on the main thread.
                publishProgress()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Main-thread callback; cluster() redraws the markers for the new items.
         */
        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)

            if (mClusterManager != null)
                mClusterManager!!.cluster()
        }

        /**
         * Clusters again and refreshes the action strip once the batch is done.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            if (mClusterManager != null)
                mClusterManager!!.cluster()

            setupAction(visibleDate, guestCountS, activeMapMain)
        }
    }

    /**
     * A new sort choice re-sorts the list the same way clearFilterHotels does. clearCheck in
     * clearFilter reports id -1, which is ignored, so the order stays as it was.
     */
    private fun setRadioGroup() {
        val onChecked = RadioGroup.OnCheckedChangeListener { group, _ ->
            if (group.checkedRadioButtonId != -1) {
                if (filterCount > 0)
                    hotelsAdapter!!.setRubrics(sortFilteredHotels())
                else {
                    hotelsAdapter!!.setRubrics(hotelItems)
                    sortHotels()
                }
            }
        }
        radioGroup!!.setOnCheckedChangeListener(onChecked)
    }

    /**
     * One shared listener keeps filterCount equal to the number of ticked boxes plus the price
     * range, and refreshes the hotel count text on each change.
     */
    private fun setCheckBoxes() {
        val onCheckedChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
            if (isChecked)
                filterCount += 1
            else
                filterCount -= 1
            setFilterCount()
        }
        cbAllInclusive!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbApartment!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbBar!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbBreakfast!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbBreakfast!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbFitness!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbFreeCancel!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbFreeInternet!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbFullPansion!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbHostel!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbHotel!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbHouse!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbKemping!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbParking!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbPansion!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbPaymentHotel!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbPaymentNow!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbSpa!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbSwimmingPool!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbTransfer!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbWithoutCard!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cbWithoutStar!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cb5Star!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cb4Star!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cb3Star!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cb2Star!!.setOnCheckedChangeListener(onCheckedChangeListener)
        cb1Star!!.setOnCheckedChangeListener(onCheckedChangeListener)
    }

    private fun setSeekBars() {
        rangeSeekBar!!.isSelected = true

        setPriceSeekBar()
        // Updates the range label on every change, for example 2000 to 8000 over 3 nights gives
        // "от 2000 ₽ до 8000 ₽ за 3" plus the plural; the range itself is recorded only when the
        // setPriceFilter countdown reaches 0.
        rangeSeekBar!!.setOnRangeSeekbarChangeListener { minValue, maxValue ->
            val night = resources.getQuantityString(R.plurals.hotel_night_count, DateHelper.getCountOfDays(checkin, checkout))
            tvRange!!.text = "от ${minValue.toInt()} $currencySymbol до ${maxValue.toInt()} $currencySymbol за ${DateHelper.getCountOfDays(checkin, checkout)} $night"
            // The first change after the seek bar is set up comes from code, not from the user
            if (setPriceFilter == 0) {
                // The price range adds to filterCount at most once until clearFilter resets
                // priceFilterAdded, even if the panel is opened again.
                if (!setPrice) {
                    if (!priceFilterAdded) {
                        filterCount += 1
                        priceFilterAdded = true
                    }
                    setPrice = true
                }
                setFilterCount()
                selectedMinValuePrice = minValue.toInt()
                selectedMaxValuePrice = maxValue.toInt()
                setPriceFilter = -2
            }
            setPriceFilter++
        }

    }

    /**
     * Sets the seek bar bounds from each hotel's lowest rate: lowest rates of 3000 and 5200 give a
     * 3000 to 5200 bar. A hotel without rates adds -1, which then becomes the lower bound.
     */
    private fun setPriceSeekBar() {
        if (hotelItems.size > 0) {
            val prices: ArrayList<Float> = ArrayList()
            for (hotelItemBooking in hotelItems) {
                var hPrices = -1f
                if (hotelItemBooking.rates != null) {
                    for (hotelPrices in hotelItemBooking.rates!!) {
                        val price = StringFormat.getStringPrice(hotelPrices.rate_price)
                        val p = price!!.toFloat()
                        // -1 means no rate seen yet; the first price replaces it, and after that
                        // only smaller prices do.
                        if (hPrices == -1f || hPrices > p)
                            hPrices = p
                    }
                }
                prices.add(hPrices)
            }
            val min = Collections.min(prices)
            val max = Collections.max(prices)

            // With a recorded range the thumbs go back to the stored values; otherwise they span
            // the whole bar.
            if (setPrice) {
                rangeSeekBar!!.setMinValue(min)
                rangeSeekBar!!.setMaxValue(max)

                rangeSeekBar!!.setMinStartValue(selectedMinValuePrice.toFloat())
                rangeSeekBar!!.setMaxStartValue(selectedMaxValuePrice.toFloat())

                rangeSeekBar!!.apply()
            } else {
                rangeSeekBar!!.setMinValue(min)
                rangeSeekBar!!.setMaxValue(max)

                rangeSeekBar!!.setMinStartValue(min)
                rangeSeekBar!!.setMaxStartValue(max)

                rangeSeekBar!!.apply()
            }
        } else {
            // No hotels yet: fixed 100 to 2000 range.
            rangeSeekBar!!.setMinValue(100f)
            rangeSeekBar!!.setMaxValue(2000f)

            rangeSeekBar!!.setMinStartValue(100f)
            rangeSeekBar!!.setMaxStartValue(2000f)

            rangeSeekBar!!.apply()
        }
        // After apply() the listener skips the next two changes and acts on the third.
        setPriceFilter = -2
    }

    /**
     * Builds the list over an empty hotelItems, with the night count from checkin and checkout;
     * hotels are added later by the page handling.
     */
    private fun setHotelsList() {
        val manager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        manager.isSmoothScrollbarEnabled = false
        hotelItems = ArrayList()
        hotelsAdapter = HotelListAdapter(hotelItems, guestCount, this, DateHelper.getCountOfDays(checkin, checkout), currencySymbol)
        val result = DiffUtil.calculateDiff(HotelDiffUtilCallback(hotelsAdapter!!.data, hotelItems))
        result.dispatchUpdatesTo(hotelsAdapter!!)

        rvHotels.layoutManager = manager
        rvHotels.itemAnimator = DefaultItemAnimator()
        rvHotels.adapter = hotelsAdapter
        rvHotels.isVerticalScrollBarEnabled = true
        rvHotels.isNestedScrollingEnabled = false
    }

    /**
     * Glide's clearMemory runs through a Handler tied to the calling thread's looper, and
     * clearDiskCache, which Glide requires off the main thread, runs on AsyncTask's executor.
     */
    private fun clearImageCache() {
        val handler = Handler()
        handler.postDelayed({
            val glide = Glide.get(this)
            glide.clearMemory()
        }, 0)
        AsyncTask.execute { Glide.get(this).clearDiskCache() }
    }

    /**
     * Tests the hotel's lowest rate against the seek bar's current thumbs, both ends included:
     * with thumbs at 2000 and 6000, rates of 6500 and 5800 pass on 5800. Rates must be non-null
     * and non-empty, since the !! and Collections.min throw otherwise.
     */
    private fun passByCost(rates: ArrayList<HotelItemRates>?): Boolean {
        val min = rangeSeekBar!!.selectedMinValue.toInt()
        val max = rangeSeekBar!!.selectedMaxValue.toInt()
        val prices: ArrayList<Float> = ArrayList()
        for (rate in rates!!) {
            val price = StringFormat.getStringPrice(rate.rate_price)
            prices.add(price!!.toFloat())
        }
        val cost = Collections.min(prices)
        return cost.toString().toFloat() >= min && cost.toString().toFloat() <= max
    }

    // The star checkboxes run from five stars (cb1Star) down to one star (cb5Star)
    private fun passByRating(hotel: HotelItem?): Boolean {
        // A hotel passes if any ticked star box matches its band, or if no star box is ticked; the
        // unstarred box matches band 0.
        return ((cbWithoutStar!!.isChecked && hotelHasStarNumber(hotel!!, 0)) ||
                (cb1Star!!.isChecked && hotelHasStarNumber(hotel!!, 5)) ||
                (cb2Star!!.isChecked && hotelHasStarNumber(hotel!!, 4)) ||
                (cb3Star!!.isChecked && hotelHasStarNumber(hotel!!, 3)) ||
                (cb4Star!!.isChecked && hotelHasStarNumber(hotel!!, 2)) ||
                (cb5Star!!.isChecked && hotelHasStarNumber(hotel!!, 1)) ||
                (!cb1Star!!.isChecked &&
                        !cb2Star!!.isChecked &&
                        !cb3Star!!.isChecked &&
                        !cb4Star!!.isChecked &&
                        !cb5Star!!.isChecked &&
                        !cbWithoutStar!!.isChecked))
    }

    /**
     * A star_rating of 45 divided by 10 lies in [4, 5), so it matches band 4; values below 10 fall
     * in band 0.
     */
    private fun hotelHasStarNumber(mHotel: HotelItem, mStar: Int): Boolean {
        return (mHotel.star_rating / 10).toFloat() >= mStar && (mHotel.star_rating / 10).toFloat() < (mStar + 1)
    }

    /**
     * Passes when a ticked booking option is offered by the rates, or when neither booking box is
     * ticked.
     */
    private fun passByBooking(rates: ArrayList<HotelItemRates>?): Boolean {
        return ((cbWithoutCard!!.isChecked && hotelHasPaymentWithoutCard(rates)) ||
                (cbFreeCancel!!.isChecked && hotelHasFreeCancel(rates)) ||
                (!cbWithoutCard!!.isChecked && !cbFreeCancel!!.isChecked))
    }

    /**
     * True when any payment type of any rate does not need card data; rates without payment
     * options are skipped.
     */
    private fun hotelHasPaymentWithoutCard(rates: ArrayList<HotelItemRates>?): Boolean {
        for (rate in rates!!) {
            if (rate.payment_options != null) {
                for (payType in rate.payment_options!!.payment_types) {
                    if (!payType.isIs_need_credit_card_data)
                        return true
                }
            }
        }
        return false
    }

    /**
     * True when any rate has a free_cancellation_before value.
     */
    private fun hotelHasFreeCancel(rates: ArrayList<HotelItemRates>?): Boolean {
        for (rate in rates!!) {
            if (rate.cancellation_info != null &&
                    rate.cancellation_info!!.free_cancellation_before != null)
                return true
        }
        return false
    }

    /**
     * Ticked meals are alternatives: a hotel passes if any of its rates carries one of the ticked
     * meal names, or when no meal box is ticked.
     */
    private fun passByMeal(rates: ArrayList<HotelItemRates>?): Boolean {
        return ((cbBreakfast!!.isChecked && hotelHasThisMeal(rates,"breakfast")) ||
                (cbPansion!!.isChecked && hotelHasThisMeal(rates,"half-board")) ||
                (cbFullPansion!!.isChecked && hotelHasThisMeal(rates,"full-board")) ||
                (cbAllInclusive!!.isChecked && hotelHasThisMeal(rates,"all-inclusive")) ||
                (!cbBreakfast!!.isChecked &&
                        !cbPansion!!.isChecked &&
                        !cbFullPansion!!.isChecked &&
                        !cbAllInclusive!!.isChecked))
    }

    /**
     * Exact name match against each rate's meal; rates without a meal are skipped.
     */
    private fun hotelHasThisMeal(rates: ArrayList<HotelItemRates>?, meal: String): Boolean {
        for (rate in rates!!) {
            if (rate.meal != null &&
                    rate.meal!!.name == meal)
                return true
        }
        return false
    }

    /**
     * The payment type names now and hotel are matched across all rates; with neither box ticked
     * every hotel passes.
     */
    private fun passByPayment(rates: ArrayList<HotelItemRates>?): Boolean {
        return ((cbPaymentNow!!.isChecked && hotelHasThisPayment(rates,"now")) ||
                (cbPaymentHotel!!.isChecked && hotelHasThisPayment(rates,"hotel")) ||
                (!cbPaymentNow!!.isChecked &&
                        !cbPaymentHotel!!.isChecked))
    }

    private fun hotelHasThisPayment(rates: ArrayList<HotelItemRates>?, payment: String): Boolean {
        for (rate in rates!!) {
            if (rate.payment_options != null)
                for (payType in rate.payment_options!!.payment_types) {
                    if (payType.type == payment)
                        return true
                }
        }
        return false
    }

    /**
     * Each ticked service is an alternative matched by name in the rates' serp_filters; with no
     * service ticked every hotel passes.
     */
    private fun passByService(rates: ArrayList<HotelItemRates>?): Boolean {
        return ((cbFreeInternet!!.isChecked && hotelHasThisService(rates,"has_internet")) ||
                (cbParking!!.isChecked && hotelHasThisService(rates,"has_parking")) ||
                (cbTransfer!!.isChecked && hotelHasThisService(rates,"has_airport_transfer")) ||
                (cbSwimmingPool!!.isChecked && hotelHasThisService(rates,"has_pool")) ||
                (cbFitness!!.isChecked && hotelHasThisService(rates,"has_fitness")) ||
                (cbSpa!!.isChecked && hotelHasThisService(rates,"has_spa")) ||
                (!cbFreeInternet!!.isChecked &&
                        !cbParking!!.isChecked &&
                        !cbTransfer!!.isChecked &&
                        !cbSwimmingPool!!.isChecked &&
                        !cbFitness!!.isChecked &&
                        !cbSpa!!.isChecked))
    }

    private fun hotelHasThisService(rates: ArrayList<HotelItemRates>?, service: String): Boolean {
        for (rate in rates!!) {
            if (rate.serp_filters != null) {
                for (serpFilter in rate.serp_filters!!) {
                    if (serpFilter.name == service)
                        return true
                }
            }
        }
        return false
    }

    /**
     * Matches the hotel's kind exactly, and the house box accepts any of three kinds; with no kind
     * ticked every hotel passes.
     */
    private fun passByKind(hotel: HotelItem?): Boolean {
        return (cbHotel!!.isChecked && hotelHasThisKind(hotel,"Hotel")) ||
                (cbHostel!!.isChecked && hotelHasThisKind(hotel,"Hostel")) ||
                (cbApartment!!.isChecked && hotelHasThisKind(hotel,"Apartment")) ||
                (cbKemping!!.isChecked && hotelHasThisKind(hotel,"Camping")) ||
                (cbHouse!!.isChecked && (hotelHasThisKind(hotel,"Guesthouse") ||
                        hotelHasThisKind(hotel,"Cottages_and_Houses") ||
                        hotelHasThisKind(hotel,"Villas_and_Bungalows"))) ||
                (!cbHotel!!.isChecked &&
                        !cbHostel!!.isChecked &&
                        !cbApartment!!.isChecked &&
                        !cbKemping!!.isChecked &&
                        !cbHouse!!.isChecked)
    }

    private fun hotelHasThisKind(hotel: HotelItem?, kind: String?): Boolean {
        return hotel!!.kind == kind
    }

    /**
     * Sorts hotelItems in place by the checked radio button; with none checked the loaded order
     * stays, which after removeDuplicatesHotel is hotel_id order.
     */
    private fun sortHotels() {
        if (rbPriceHigh!!.isChecked)
            hotelItems.sortWith(sortHotelsByPriceHigh)
        else if (rbPriceLow!!.isChecked)
            hotelItems.sortWith(sortHotelsByPriceLow)
        else if (rbRating!!.isChecked)
            hotelItems.sortWith(sortHotelsByRating)
    }

    /**
     * Builds visibleDate and guestCountS and rewrites dateFrom and dateTo into display form:
     * within one month, month name with the first day and then the second day alone; within one
     * year, day and month for both; otherwise full dates split over two lines. dateFrom and dateTo
     * must be non-null, and a parse failure keeps the raw text.
     */
    private fun setCommonInfo() {
        visibleDate = "$dateFrom-$dateTo"
        try {
            val dateFormat = SimpleDateFormat(DATE_FORMAT_PERIOD_FLIGHT_MAIN, Locale.getDefault())

            val fromDate: Date? = dateFormat.parse(dateFrom!!)
            val toDate: Date? = dateFormat.parse(dateTo!!)

            if (fromDate != null && toDate != null) {
                val from = Calendar.getInstance()
                from.time = fromDate
                val to = Calendar.getInstance()
                to.time = toDate
                if (from[Calendar.YEAR] == to[Calendar.YEAR] &&
                        from[Calendar.MONTH] == to[Calendar.MONTH]) {
                    val dateFormatFirst = SimpleDateFormat(DATE_FORMAT_FIRST_DAY, Locale.getDefault())
                    dateFrom = dateFormatFirst.format(fromDate)
                    val dateFormatSecond = SimpleDateFormat(DATE_FORMAT_SECOND_DAY, Locale.getDefault())
                    dateTo = dateFormatSecond.format(toDate)
                    visibleDate = "$dateFrom-$dateTo"
                } else if (from[Calendar.YEAR] == to[Calendar.YEAR]) {
                    val dateFormatMonth = SimpleDateFormat(DATE_FORMAT_MONTH, Locale.getDefault())
                    dateFrom = dateFormatMonth.format(fromDate)
                    dateTo = dateFormatMonth.format(toDate)
                    visibleDate = "$dateFrom-$dateTo"
                } else {
                    val dateFormatYear = SimpleDateFormat(DATE_FORMAT_YEAR, Locale.getDefault())
                    dateFrom = dateFormatYear.format(fromDate)
                    dateTo = dateFormatYear.format(toDate)
                    visibleDate = "$dateFrom-\n$dateTo"
                }
            }

        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Plural word picked by guestCount; guestCountS is the number followed by it.
        val guest = resources.getQuantityString(R.plurals.guest_count, guestCount)
        guestCountS = "$guestCount $guest"
        setupAction(visibleDate, guestCountS, activeMapMain)
    }

    /**
     * Sets the button text to the number of hotels that would show: the filtered count when
     * filters are active, all hotels otherwise.
     */
    private fun setFilterCount() {
        var count: String? = null
        count = if (filterCount > 0) {
            StringFormat.getCountString(tvSetFilter.context,
                    filteredHotels(hotelItems).size, R.plurals.hotel_count)
        } else {
            StringFormat.getCountString(tvSetFilter.context,
                    hotelItems.size, R.plurals.hotel_count)
        }
        if (filterCount > 0)
            tvSetFilter.text = count
        else
            tvSetFilter.text = count
        setupAction(visibleDate, guestCountS, activeMapMain)
    }

    /**
     * Resets every filter and the sort, returns the thumbs to the full price span, and rebuilds
     * the list and markers.
     */
    private fun clearFilter() {
        radioGroup!!.clearCheck()
        // Thumbs span every rate of every hotel, not just the lowest per hotel. If hotels exist
        // but none has rates, Collections.min throws NoSuchElementException; only the start values
        // change, the bounds stay.
        if (hotelItems.size > 0) {
            val prices: ArrayList<Float> = ArrayList()
            for (hotelItemBooking in hotelItems) {
                val hPrices: ArrayList<HotelItemRates> = ArrayList()
                if (hotelItemBooking.rates != null)
                    hPrices.addAll(hotelItemBooking.rates!!)
                for (it in hPrices) {
                    val price = StringFormat.getStringPrice(it.rate_price)
                    prices.add(price!!.toFloat())
                }
            }
            val min = Collections.min(prices)
            val max = Collections.max(prices)
            rangeSeekBar!!.setMinStartValue(min).setMaxStartValue(max).apply()
        } else
            rangeSeekBar!!.setMinStartValue(100f).setMaxStartValue(2000f).apply()
        // Price flags reset so a price range counts again once the listener records one.
        setPriceFilter = -1
        setPrice = false
        priceFilterAdded = false
        // Each box that changes fires the shared listener, lowering filterCount and refreshing the
        // count; filterCount is still forced to 0 below.
        cb1Star!!.isChecked = false
        iv1Star!!.setImageResource(R.drawable.star_1_inactive)
        cb2Star!!.isChecked = false
        iv2Star!!.setImageResource(R.drawable.star_2_inactive)
        cb3Star!!.isChecked = false
        iv3Star!!.setImageResource(R.drawable.star_3_inactive)
        cb4Star!!.isChecked = false
        iv4Star!!.setImageResource(R.drawable.star_4_inactive)
        cb5Star!!.isChecked = false
        iv5Star!!.setImageResource(R.drawable.star_5_inactive)
        cbAllInclusive!!.isChecked = false
        cbApartment!!.isChecked = false
        cbBar!!.isChecked = false
        cbBreakfast!!.isChecked = false
        cbBreakfast!!.isChecked = false
        cbFitness!!.isChecked = false
        cbFreeCancel!!.isChecked = false
        cbFreeInternet!!.isChecked = false
        cbFullPansion!!.isChecked = false
        cbHostel!!.isChecked = false
        cbHotel!!.isChecked = false
        cbHouse!!.isChecked = false
        cbKemping!!.isChecked = false
        cbParking!!.isChecked = false
        cbPansion!!.isChecked = false
        cbPaymentHotel!!.isChecked = false
        cbPaymentNow!!.isChecked = false
        cbSpa!!.isChecked = false
        cbSwimmingPool!!.isChecked = false
        cbTransfer!!.isChecked = false
        cbWithoutCard!!.isChecked = false
        cbWithoutStar!!.isChecked = false

        val hotelCount = StringFormat.getCountString(tvSetFilter.context,
                hotelItems.size, R.plurals.hotel_count)
        tvSetFilter.text = hotelCount
        // Forcing 0 also drops the price range's share, which no checkbox listener lowers.
        filterCount = 0
        setupAction(visibleDate, guestCountS, activeMapMain)
        clearFilterHotels()
    }

    /**
     * Keeps the first marker among any that share a name, are equal, or sit at the same position,
     * so two hotels at identical coordinates become one marker; the work grows with the square of
     * the marker count.
     */
    private fun removeDuplicates(original: ArrayList<HotelItemMap>): ArrayList<HotelItemMap> {
        val result: ArrayList<HotelItemMap> = ArrayList()
        for (hotelsVibiefaceCompany in original) {
            var existing = false

            for (compare in result) {
                if (compare.name == hotelsVibiefaceCompany.name ||
                        compare == hotelsVibiefaceCompany ||
                        compare.getmPosition() == hotelsVibiefaceCompany.getmPosition()) {
                    existing = true
                    break
                }
            }
            if (!existing) result.add(hotelsVibiefaceCompany)
        }

        return result
    }

    /**
     * The TreeSet keeps the first booking per hotel_id and returns them ordered by hotel_id, so
     * any sorting has to happen afterwards.
     */
    private fun removeDuplicatesHotel(original: ArrayList<HotelItemBooking>): ArrayList<HotelItemBooking> {
        val result: TreeSet<HotelItemBooking> = TreeSet(hotelBookingComparator)
        result.addAll(original)
        return ArrayList(result)
    }

    /**
     * Cost is tested first, so every hotel's rates must be non-null and non-empty for passByCost.
     * The HashSet pass removes equal items but leaves the list in hash order, so callers that need
     * an order sort it again.
     */
    private fun filteredHotels(hotels: ArrayList<HotelItemBooking>): ArrayList<HotelItemBooking> {
        val filtered: ArrayList<HotelItemBooking> = ArrayList()
        for (item in hotels) {
            val hotel = item.hotel
            val rates: ArrayList<HotelItemRates>? = item.rates
            if (passByCost(rates)) {
                if (passByRating(hotel!!) &&
                        passByBooking(rates) &&
                        passByMeal(rates) &&
                        passByPayment(rates) &&
                        passByService(rates) &&
                        passByKind(hotel))
                    filtered.add(item)
            }
        }
        val items: Set<HotelItemBooking> = HashSet(filtered)
        filtered.clear()
        filtered.addAll(items)

        return filtered
    }

    /**
     * Filtered copy sorted like sortHotels; hotelItems itself keeps its order.
     */
    private fun sortFilteredHotels(): ArrayList<HotelItemBooking> {
        val itemsSort: ArrayList<HotelItemBooking> = ArrayList(filteredHotels(hotelItems))
        if (rbPriceHigh!!.isChecked)
            itemsSort.sortWith(sortHotelsByPriceHigh)
        else if (rbPriceLow!!.isChecked)
            itemsSort.sortWith(sortHotelsByPriceLow)
        else if (rbRating!!.isChecked)
            itemsSort.sortWith(sortHotelsByRating)
        return itemsSort
    }

    /**
     * Posted to the UI thread, so it can be called from any thread; it does nothing if the dialog
     * is already showing or the activity is finishing.
     */
    private fun showSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
                startLoading = System.currentTimeMillis()
                spinnerDialog!!.show()
                spinnerDialog!!.startAnimation()
            }
        }
    }

    private fun hideSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && spinnerDialog!!.isShowing)
                spinnerDialog!!.dismiss()
        }
    }

    override fun onBackPressed() {
        setBackAction()
    }

    /**
     * From the filter panel, back returns to list mode and refreshes the count text but leaves the
     * list and markers as they were; only the show-hotels button rebuilds them. From the list, the
     * activity finishes with RESULT_OK.
     */
    private fun setBackAction() {
        if (rlFilter.visibility == View.VISIBLE) {
            setupActionBarList()
            setFilterCount()
            rlFilter.visibility = View.GONE
            rlList.visibility = View.VISIBLE
            svHotels.visibility = View.VISIBLE
        } else {
            setResult(Activity.RESULT_OK, Intent())
            finishActivityWithAnimation()
        }
    }

    /**
     * Each connectivity broadcast that carries network info while a network is available restarts
     * the search: spinner on, no-results view hidden, getHotels.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null && intent.extras!!.get(
                                ConnectivityManager.EXTRA_NETWORK_INFO) != null &&
                        Utils.isNetworkAvailable(this@HotelsForCityActivity)) {
                    showSpinner()
                    flNoSearch.visibility = View.GONE
                    getHotels()
                }
            }
        }
        registerReceiver(broadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Drives the search: 119 saves the session id and asks for page status, 120 either ends
     * loading or fetches a page, and 121 merges a page and asks for the next page or for status.
     * Every success first clears Glide's caches.
     */
    override fun onDataManagerSuccess(id: Int, data: Bundle?) {
        clearImageCache()
        if (data != null) {
            if (id == 119) {
                val sessionId = data.getSerializable("hotels_session_id") as String?
                if (sessionId != null && "" != sessionId) {
                    AppStorage.saveHotelSessionId(this, sessionId)
                    // Status is first requested with 0 for both numbers.
                    dataManager!!.getHotelsPagesStatus(sessionId, 0, 0)
                }
            }
            if (id == 120) {
                // Unchecked cast; a null result makes both branches below skip.
                pages = data.getSerializable("hotels_pages_status") as ArrayList<Int?>?
                if (pages != null &&
                        pages!![1] != null &&
                        pages!![1] == 1) {
                    if (hotelsAdapter!!.itemCount == 0 && hotelItems.size == 0)
                        flNoSearch.visibility = View.VISIBLE
                    hideSpinner()
                } else if (pages != null &&
                        (pages!![0] == null || pages!![0] != -1))
                    // Otherwise the page named by element 0 is fetched, unless element 0 is -1.
                    dataManager!!.getHotelsPage(AppStorage.getHotelSessionId(this), pages!![0]!!)
            }
            // Pages that arrive while a hotel screen is open are dropped.
            if (id == 121 && !goNext) {
                val hotels = data.getSerializable("hotels_page") as ArrayList<HotelItemBooking>?
                if (pages != null &&
                        (pages!![1] == null || pages!![1] != -1)) {
                    // While pages remain the next one is requested; after the last one, hotelItems
                    // is deduplicated, re-sorted or refiltered, and its hotels are appended to
                    // mapHotelItems.
                    if (pages!![0]!! < pages!![2]!!)
                        dataManager!!.getHotelsPage(AppStorage.getHotelSessionId(this), pages!![0]!! + 1)
                    else {
                        val mHotelItems: ArrayList<HotelItemBooking> = ArrayList(hotelItems)
                        hotelItems.clear()
                        hotelItems.addAll(removeDuplicatesHotel(mHotelItems))

                        if (filterCount > 0) {
                            hotelsAdapter!!.setRubrics(sortFilteredHotels())
                            // Appended without clearing first; removeDuplicates in
                            // ClusterItemsTask drops repeats that share a name or position.
                            mapHotelItems.addAll(removeDuplicatesHotel(filteredHotels(hotelItems)))
                        } else {
                            sortHotels()
                            mapHotelItems.addAll(removeDuplicatesHotel(hotelItems))
                        }
                        if (map != null)
                            addMapItems(mapHotelItems)
                    }
                } else if (pages != null)
                    // Status -1 sends another status request.
                    dataManager!!.getHotelsPagesStatus(AppStorage.getHotelSessionId(this), pages!![1]!!, pages!![0]!!)
                // A non-empty page is merged: append, drop duplicates by hotel_id, recompute the
                // seek bar bounds and count, re-sort or refilter, rebuild the markers, and hide
                // the spinner.
                if (hotels != null && hotels.size > 0) {
                    hotelItems.addAll(hotels)
                    val mHotelItems: ArrayList<HotelItemBooking> = ArrayList(hotelItems)
                    hotelItems.clear()
                    hotelItems.addAll(removeDuplicatesHotel(mHotelItems))
                    hotelsAdapter!!.notifyDataSetChanged()
                    // Bounds follow the new hotels; a recorded price range is kept by
                    // setPriceSeekBar.
                    setPriceSeekBar()
                    setFilterCount()
                    mapHotelItems.clear()
                    if (filterCount > 0) {
                        hotelsAdapter!!.setRubrics(sortFilteredHotels())
                        mapHotelItems.addAll(removeDuplicatesHotel(filteredHotels(hotelItems)))
                    } else {
                        sortHotels()
                        mapHotelItems.addAll(removeDuplicatesHotel(hotelItems))
                    }
                    if (map != null)
                        addMapItems(mapHotelItems)
                    hideSpinner()
                }
            }
        }
    }

    /**
     * Any failed request hides the spinner; the no-results view shows when nothing has been
     * loaded.
     */
    override fun onDataManagerError(id: Int, data: Bundle?) {
        if (hotelsAdapter == null ||
                hotelsAdapter!!.itemCount == 0 || hotelItems.size == 0)
            flNoSearch.visibility = View.VISIBLE
        hideSpinner()
    }

    /**
     * Opens the hotel screen with REGION_ID carrying the hotel_id, DEPART_FROM the hotel name,
     * DATE_FROM and DATE_TO the display-form dates, plus checkin and checkout; goNext stops page
     * handling until onActivityResult.
     */
    override fun onHotelClick(hotelItem: HotelItemBooking) {
        goNext = true
        AppStorage.saveViewedHotel(this, hotelItem)
        val intent = Intent(this, HotelsBookingActivity::class.java)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        intent.putExtra(GUEST_COUNT, guestCount)
        intent.putExtra(DEPART_FROM, hotelItem.hotel!!.name)
        intent.putExtra(ADULTS_COUNT, adultsCount)
        intent.putExtra(REGION_ID, hotelItem.hotel!!.hotel_id)
        intent.putExtra("from_list", true)
        intent.putExtra("checkin", checkin)
        intent.putExtra("checkout", checkout)
        intent.putExtra("currency", currencySymbol)
        startActivityForResult(intent, REQUEST_OPEN_HOTEL)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Creates the cluster manager and wires clicks. mClusterManager must be assigned before
     * HotelRenderer is built, because the renderer's superclass receives it at construction.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map!!.setInfoWindowAdapter(MapInfoAdapter(layoutInflater))
        mClusterManager = ClusterManager(this, map)
        mClusterManager!!.renderer = HotelRenderer()
        val algorithm = GridBasedAlgorithm<HotelItemMap>()
        // The precaching decorator wraps the grid algorithm, which groups markers by screen grid
        // cell.
        mClusterManager!!.algorithm = PreCachingAlgorithmDecorator(algorithm)
        // When the camera goes idle, the cluster manager reclusters for the new zoom.
        map!!.setOnCameraIdleListener(mClusterManager)
        map!!.setOnInfoWindowClickListener {
            for (hotelItemBooking in hotelItems) {
                if (LatLng(hotelItemBooking.hotel!!.latitude, hotelItemBooking.hotel!!.longitude) == it.position) {
                    goNext = true
                    AppStorage.saveViewedHotel(this, hotelItemBooking)
                    val intent = Intent(this, HotelsBookingActivity::class.java)
                    intent.putExtra(DATE_FROM, dateFrom)
                    intent.putExtra(DATE_TO, dateTo)
                    intent.putExtra(GUEST_COUNT, guestCount)
                    intent.putExtra(DEPART_FROM, hotelItemBooking.hotel!!.name)
                    intent.putExtra(ADULTS_COUNT, adultsCount)
                    intent.putExtra(REGION_ID, hotelItemBooking.hotel!!.hotel_id)
                    intent.putExtra("from_list", true)
                    intent.putExtra("checkin", checkin)
                    intent.putExtra("checkout", checkout)
                    intent.putExtra("currency", currencySymbol)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val options = ActivityOptions.makeSceneTransitionAnimation(this)
                        startActivityForResult(intent, REQUEST_OPEN_HOTEL, options.toBundle())
                    } else {
                        startActivityForResult(intent, REQUEST_OPEN_HOTEL)
                    }
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    break
                }
            }
        }
        // Info-window and marker clicks go to the cluster manager, which calls the item and
        // cluster listeners set below.
        map!!.setOnInfoWindowClickListener(mClusterManager)
        map!!.setOnMarkerClickListener(mClusterManager)

        // Fires for animated moves too, so the first automatic centring in addMapItems also sets
        // clusterClick, and later loads keep the camera where it is.
        map!!.setOnCameraMoveListener {
            clusterClick = true
        }
        mClusterManager!!.setOnClusterClickListener(this)
        mClusterManager!!.setOnClusterInfoWindowClickListener(this)
        mClusterManager!!.setOnClusterItemClickListener(this)
        mClusterManager!!.setOnClusterItemInfoWindowClickListener(this)
    }

    /**
     * Zooms in one level, rounded down, over 300 ms: at zoom 8.6 the target is floor(9.6) = 9.
     * Returning true consumes the click; on an exception the default handling runs.
     */
    override fun onClusterClick(cluster: Cluster<HotelItemMap>?): Boolean {
        try {
            map!!.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(cluster!!.position,
                            floor(map!!.cameraPosition.zoom.toDouble() + 1).toFloat()), 300, null)
            clusterClick = true
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<HotelItemMap>?) {
    }

    /**
     * Returning false lets the default marker handling run, such as showing the info window;
     * setting clusterClick stops later reloads from recentering.
     */
    override fun onClusterItemClick(item: HotelItemMap?): Boolean {
        clusterClick = true
        return false
    }

    /**
     * Opens the first loaded hotel whose coordinates equal the marker's position, with the same
     * extras as onHotelClick; nothing happens when none match.
     */
    override fun onClusterItemInfoWindowClick(item: HotelItemMap?) {
        for (hotelItemBooking in hotelItems) {
            if (LatLng(hotelItemBooking.hotel!!.latitude, hotelItemBooking.hotel!!.longitude) == item!!.getmPosition()) {
                goNext = true
                AppStorage.saveViewedHotel(this, hotelItemBooking)
                val intent = Intent(this, HotelsBookingActivity::class.java)
                intent.putExtra(DATE_FROM, dateFrom)
                intent.putExtra(DATE_TO, dateTo)
                intent.putExtra(GUEST_COUNT, guestCount)
                intent.putExtra(DEPART_FROM, hotelItemBooking.hotel!!.name)
                intent.putExtra(ADULTS_COUNT, adultsCount)
                intent.putExtra(REGION_ID, hotelItemBooking.hotel!!.hotel_id)
                intent.putExtra("from_list", true)
                intent.putExtra("checkin", checkin)
                intent.putExtra("checkout", checkout)
                intent.putExtra("currency", currencySymbol)
                startActivityForResult(intent, REQUEST_OPEN_HOTEL)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                break
            }
        }
    }

    /**
     * A cancelled hotel screen makes this screen finish with RESULT_CANCELED too.
     * RESULT_FIRST_USER from the hotel screen forwards the chosen room, plus this screen's dates,
     * adults and children, to the caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        goNext = false
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }
        if (resultCode == Activity.RESULT_FIRST_USER && requestCode == REQUEST_OPEN_HOTEL && data != null) {
            val intent = Intent()
            intent.putExtra("hotel_id", data.getStringExtra("hotel_id"))
            intent.putExtra("hotel_address", data.getStringExtra("hotel_address"))
            intent.putExtra("hotel_name", data.getStringExtra("hotel_name"))
            intent.putExtra("hotel_url", data.getStringExtra("hotel_url"))
            // room_group_id defaults to 1 when missing.
            intent.putExtra("room_group_id", data.getIntExtra("room_group_id", 1))
            intent.putExtra("room_group_name", data.getStringExtra("room_group_name"))
            intent.putExtra("room_price", data.getStringExtra("room_price"))
            intent.putExtra("checkin", checkin)
            intent.putExtra("checkout", checkout)
            intent.putExtra("adults_count", adultsCount)
            intent.putExtra("children", children)
            setResult(Activity.RESULT_FIRST_USER, intent)
            finishActivityWithAnimation()
        }
    }

    /**
     * Draws single hotels with one shared icon and clusters with a count. It reads map and
     * mClusterManager at construction, so it is only built inside onMapReady.
     */
    private inner class HotelRenderer : DefaultClusterRenderer<HotelItemMap>(applicationContext,
            map, mClusterManager), ClusterRenderer<HotelItemMap> {

        private val mIconGenerator: IconGenerator = IconGenerator(applicationContext)
        private val mClusterIconGenerator: IconGenerator = IconGenerator(applicationContext)
        private val mImageView: ImageView = ImageView(applicationContext)
        /**
         * Size in pixels of the single-hotel icon image, from the custom_profile_image dimension.
         */
        private val mDimension: Int = resources.getDimension(R.dimen.custom_profile_image).toInt()

        init {
            // The cluster icon view is at least 80 by 75 dp, and both generators drop their
            // backgrounds so only the content views are drawn.
            val multiProfile = MapViews.getMapClusterItem(tvSetFilter.context)
            multiProfile.minimumHeight = ConverterHelper.getPxFromDp(this@HotelsForCityActivity, 75)
            multiProfile.minimumWidth = ConverterHelper.getPxFromDp(this@HotelsForCityActivity, 80)
            mClusterIconGenerator.setContentView(multiProfile)
            mClusterIconGenerator.setBackground(null)
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding = resources.getDimension(R.dimen.custom_profile_padding).toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            mIconGenerator.setContentView(mImageView)
            mIconGenerator.setBackground(null)
        }

        override fun onBeforeClusterItemRendered(person: HotelItemMap,
                                                 markerOptions: MarkerOptions) {
            // A single hotel gets the hotel icon and its name in the info window
            try {
                mImageView.setImageResource(R.drawable.hotel_map_icon)
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()))
                        .title(person.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onBeforeClusterRendered(cluster: Cluster<HotelItemMap>,
                                             markerOptions: MarkerOptions) {
            // A cluster shows the number of hotels it holds
            try {
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator
                        .makeIcon(cluster.size.toString())))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun shouldRenderAsCluster(cluster: Cluster<HotelItemMap>?): Boolean {
            // Only groups of more than four hotels are drawn as a cluster
            return cluster!!.size > 4
        }
    }

}
