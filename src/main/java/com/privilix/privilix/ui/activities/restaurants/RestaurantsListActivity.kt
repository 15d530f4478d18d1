/*
 * Shows restaurants as a paged list and as clustered markers on a map, with a filter panel that
 * swaps in for both. Data comes from DataManager asynchronously: each request's result returns
 * through onDataManagerSuccess and is chosen by request code, and a tags request follows every
 * list response so the filter panel stays filled. restaurantArrayList, pageID, mayLoad, filtered
 * and tagsFilter are shared between the scroll listener, the filter callbacks and the response
 * handler, and they decide whether a page is appended or replaces the list. Loading starts only
 * from the connectivity receiver registered in onResume. The map side must wait for onMapReady:
 * until then mClusterManager is null and ClusterItemsTask clusters nothing.
 */
package com.privilix.privilix.ui.activities.restaurants

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.ui.adapters.kassa.MapInfoAdapter
import com.privilix.privilix.customView.appViews.MapViews
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.restaurants.Restaurant
import com.privilix.privilix.entities.restaurants.RestaurantItemMap
import com.privilix.privilix.entities.restaurants.RestaurantListTags
import com.privilix.privilix.entities.restaurants.RestaurantTag
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.restaurants.RestaurantsFiltersListAdapter
import com.privilix.privilix.ui.adapters.restaurants.RestaurantsListAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.StringFormat

import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults

import java.util.TreeSet

/**
 * Acts as the DataManager listener, the list and filter adapters' click listener, the map-ready
 * callback and the cluster manager's click listener, so every external event arrives at one of its
 * overrides.
 */
class RestaurantsListActivity : BaseActivity(), OnDataManagerListener,
    RestaurantsListAdapter.OnRestaurantListener, OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<RestaurantItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<RestaurantItemMap>,
    ClusterManager.OnClusterItemClickListener<RestaurantItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<RestaurantItemMap>,
    RestaurantsFiltersListAdapter.OnFiltersListener {
    private var dataManager: DataManager? = null
    private var actionBar: ActionBar? = null
    private var restaurantLayoutManager: LinearLayoutManager? = null
    private var restaurantsListAdapter: RestaurantsListAdapter? = null
    private var restaurantsFiltersListAdapter: RestaurantsFiltersListAdapter? = null
    /**
     * Time the spinner was last shown; hideSpinner subtracts it from the current time to work out
     * how much longer the spinner must stay up.
     */
    internal var startLoading: Long = 0
    /**
     * tagID, cityID and compilationID are null when their extra is absent or empty, and otherwise
     * non-empty.
     */
    private var tagID: String? = null
    private var cityID: String? = null
    private var compilationID: String? = null
    private var compilationName: String? = null
    /**
     * Chooses the close icon over the filter icon in the action bar and hides the llAction row.
     */
    internal var fromCompilation = false
    /**
     * Filter tags backing the filter adapter; each tags response appends to it, and reset replaces
     * it with the checked tags from the database.
     */
    private var restaurantListTags: ArrayList<RestaurantListTags> = ArrayList()
    /**
     * Comma-terminated tag ids, starting from tagID. With tagID "5", checking tag 7 gives "5,7,",
     * which requests send as "5,7" once the last comma is cut.
     */
    private var tagsFilter = ""
    /**
     * Becomes true only when the user applies filter results with the show button. While true,
     * paging uses the filtered request and filtered responses rewrite the list.
     */
    private var filtered = false
    /**
     * One-based page number. Filter changes and reset set it back to 1, and a page-1 response
     * replaces the list instead of appending.
     */
    private var pageID = 1

    private var broadcastReceiver: BroadcastReceiver? = null
    internal var spinnerDialog: SpinnerDialog? = null

    /**
     * Blocks a second page request while one is pending. The scroll listener clears it before
     * requesting, and both DataManager callbacks set it again.
     */
    private var mayLoad = true

    /**
     * Request code for the details screen. onActivityResult acts on the result code alone and does
     * not compare it.
     */
    private val REQUEST_BOOKING_RESTAURANT = 262

    /**
     * Accumulated restaurants handed to the list adapter at construction. Code that changes this
     * list then notifies the adapter and rebuilds the map items from it.
     */
    private val restaurantArrayList = ArrayList<Restaurant>()

    /**
     * map and mClusterManager stay null until onMapReady runs.
     */
    private var map: GoogleMap? = null
    private var mClusterManager: ClusterManager<RestaurantItemMap>? = null

    /**
     * Last clustering task started; addMapItems cancels it before starting a new one.
     */
    private var clusterItemsTask: ClusterItemsTask? = null
    /**
     * Set by camera movement and by cluster or marker taps. Once true, addMapItems stops
     * re-centring the camera on the first restaurant.
     */
    private var clusterClick = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_restaurants_list)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        if (intent != null) {
            // An absent extra gives null, so "" != null holds and the field is still set to null;
            // only an empty string leaves the field unassigned.
            if ("" != intent.getStringExtra(TAG_ID)) {
                tagID = intent.getStringExtra(TAG_ID)
            }
            if ("" != intent.getStringExtra(CITY_ID)) {
                cityID = intent.getStringExtra(CITY_ID)
            }
            if ("" != intent.getStringExtra(COMPILATION_ID)) {
                compilationID = intent.getStringExtra(COMPILATION_ID)
            }
            if ("" != intent.getStringExtra(TAG_NAME)) {
                compilationName = intent.getStringExtra(TAG_NAME)
            }
            fromCompilation = intent.getBooleanExtra(FROM_COMPILATION, false)
        }
        // dataManager must exist before any request. The first request is made later, from the
        // connectivity receiver.
        dataManager = DataManager(this, this)
        findViews()
        initViews()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancel from the details screen cancels this screen too and closes it, so the cancel
        // travels back to the caller.
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }

        // RESULT_FIRST_USER carries a booking. Its six extras are copied unchanged into this
        // screen's result and the screen closes. data must be non-null here. Other result codes
        // leave the screen open.
        if (resultCode == Activity.RESULT_FIRST_USER) {
            val returnIntent = Intent()
            returnIntent.putExtra("restaurant_name", data!!.getStringExtra("restaurant_name"))
            returnIntent.putExtra("restaurant_address", data.getStringExtra("restaurant_address"))
            returnIntent.putExtra("restaurant_id", data.getStringExtra("restaurant_id"))
            returnIntent.putExtra("restaurant_date", data.getStringExtra("restaurant_date"))
            returnIntent.putExtra("restaurant_time", data.getStringExtra("restaurant_time"))
            returnIntent.putExtra("restaurant_guest", data.getStringExtra("restaurant_guest"))
            setResult(Activity.RESULT_FIRST_USER, returnIntent)
            finishActivityWithAnimation()
        }
    }

    override fun initActionBar(actionBar: ActionBar) {
        // Kept so setupActionBar and setupActionBarFilter can reconfigure the same bar; both skip
        // their work while it is null.
        this.actionBar = actionBar
        this.actionBar!!.setTitle("")

        this.actionBar!!.setHomeListener(
            R.drawable.arrow_back,
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    val returnIntent = Intent()
                    setResult(RESULT_OK, returnIntent)
                    finishActivityWithAnimation()
                }
            })
        // Passing 0 and null clears the first and third actions, so only home and the second
        // action appear.
        this.actionBar!!.setActionFirstListener(0, null)
        this.actionBar!!.setActionSecondListener(
            if (fromCompilation) R.drawable.activity_close_icon else R.drawable.filter_icon,
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    if (fromCompilation) {
                        object : View.OnClickListener {
                            override fun onClick(view: View) {
                                val returnIntent = Intent()
                                setResult(Activity.RESULT_CANCELED, returnIntent)
                                finishActivityWithAnimation()
                            }
                        }
                    } else {
                        object : View.OnClickListener {
                            override fun onClick(v: View) {
                                setupActionBarFilter()
                                findViewById<LinearLayout>(R.id.svRestaurants).visibility =
                                    View.GONE
                                findViewById<FrameLayout>(R.id.llMap).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.llAction).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.svFilters).visibility = View.VISIBLE
                            }
                        }
                    }
                }
            })

        this.actionBar!!.setActionThirdListener(0, null)
        showActionBar(true)
    }

    override fun onResume() {
        super.onResume()
        // A new receiver is created on every resume and unregistered on the matching pause, so
        // only one is registered at a time.
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        val receiver = broadcastReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }

    /**
     * Reloads when a connectivity broadcast carries a "networkInfo" extra and the network is
     * reported available. It uses the current pageID, so only when pageID is 1 does the response
     * replace the list instead of appending to it.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val extra = intent.extras

                if (extra != null) {
                    if (extra.get("networkInfo") != null) {

                        if (Utils.isNetworkAvailable(this@RestaurantsListActivity)) {
                            getRestaurants()
                        }
                    }
                }
            }
        }
        registerReceiver(
            broadcastReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    private fun findViews() {
        // Sets the title from the TAG_NAME extra, which may be null.
        setupActionBar(compilationName)
    }

    /**
     * Puts the action bar back into list mode. Home returns RESULT_OK. The second action either
     * cancels the screen (compilation) or opens the filter panel by hiding the list, map and
     * action row and showing svFilters. The exit action is cleared.
     */
    private fun setupActionBar(headerName: String?) {
        if (actionBar != null) {
            actionBar?.setTitle(headerName)
            actionBar?.setHomeListener(
                R.drawable.arrow_back,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        val returnIntent = Intent()
                        setResult(RESULT_OK, returnIntent)
                        finishActivityWithAnimation()
                    }
                })
            if (fromCompilation) {
                actionBar?.setActionSecondListener(R.drawable.activity_close_icon,
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val returnIntent = Intent()
                            setResult(Activity.RESULT_CANCELED, returnIntent)
                            finishActivityWithAnimation()
                        }
                    })
            } else {
                actionBar?.setActionSecondListener(R.drawable.filter_icon,
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            setupActionBarFilter()
                            findViewById<LinearLayout>(R.id.svRestaurants).visibility = View.GONE
                            findViewById<FrameLayout>(R.id.llMap).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.llAction).visibility = View.GONE
                            findViewById<LinearLayout>(R.id.svFilters).visibility = View.VISIBLE
                        }
                    })
            }
            actionBar?.setExitListener("", null)
        }
    }

    /**
     * Puts the action bar into filter mode: home goes back through showRestaurants, and the exit
     * action resets all filters.
     */
    internal fun setupActionBarFilter() {
        if (actionBar != null) {
            actionBar!!.setTitle("Фильтры")
            actionBar!!.setHomeListener(
                R.drawable.arrow_back,
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        showRestaurants()
                    }
                })
            actionBar!!.setActionSecondListener(0, null)
            actionBar!!.setExitListener("Сбросить", object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Reset returns tagsFilter to tagID alone, restarts paging unfiltered and
                    // reloads the checked tags for tagID from the database into a new filter
                    // adapter. It then requests page 1 filtered by tagID. Because filtered is
                    // false, that response only updates the count and the show button.
                    tagsFilter = "$tagID,"
                    pageID = 1
                    filtered = false
                    setupAction()
                    val checkedRestaurantTags = DatabaseUtils.getCheckedRestaurantTags(tagID)
                    restaurantListTags = ArrayList()
                    restaurantListTags.addAll(checkedRestaurantTags)
                    setRestaurantsFiltersList(restaurantListTags)
                    dataManager!!.getAllFilteredRestaurants(tagID, cityID, pageID)
                }
            })
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        spinnerDialog = SpinnerDialog(this)
        // The spinner stays up until a tags response, a filtered response or an error calls
        // hideSpinner.
        showSpinner()
        setupAction()
        setRestaurantsFunctional()
        setMap()
    }

    /**
     * A non-empty compilationID fetches that compilation in a single request. Otherwise it fetches
     * page pageID of tagID within cityID.
     */
    private fun getRestaurants() {
        if (compilationID != null && compilationID!!.isNotEmpty()) {
            dataManager!!.getRestaurantsCompilationsByID(compilationID)
        } else {
            dataManager!!.getAllRestaurants(tagID, cityID, pageID)
        }
    }

    private fun setRestaurantsFunctional() {
        // Filtering starts from tagID. onFilterClick appends and removes tag ids after it.
        tagsFilter = "$tagID,"
        findViewById<LinearLayout>(R.id.llAction).visibility =
            if (fromCompilation) View.GONE else View.VISIBLE

        findViewById<RecyclerView>(R.id.rvRestaurants).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls can trigger the next page.
                if (dy > 0) {
                    val visibleItemCount = restaurantLayoutManager!!.childCount
                    val totalItemCount = restaurantLayoutManager!!.itemCount
                    val pastVisibleItems = restaurantLayoutManager!!.findFirstVisibleItemPosition()

                    // compilations are loaded in one page, so paging applies only without one
                    if (mayLoad && (compilationID == null || compilationID!!.isEmpty())) {

                        // Loads when the last item is on screen. With 5 visible rows and the first
                        // visible at position 15 of 20, 5 + 15 >= 20, so page pageID + 1 is
                        // requested.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            mayLoad = false
                            pageID += 1

                            if (filtered) {
                                dataManager!!.getAllFilteredRestaurants(
                                    if (tagsFilter.contains(",")) {
                                        tagsFilter.substring(
                                            0,
                                            tagsFilter.lastIndexOf(",")
                                        )
                                    } else {
                                        tagsFilter
                                    }, cityID, pageID
                                )
                            } else {
                                dataManager!!.getAllRestaurants(
                                    if (tagsFilter.contains(",")) {
                                        tagsFilter.substring(
                                            0,
                                            tagsFilter.lastIndexOf(",")
                                        )
                                    } else {
                                        tagsFilter
                                    }, cityID, pageID
                                )
                            }
                        }
                    }
                }
            }
        })
        setRestaurantsList()
    }

    /**
     * The adapter receives restaurantArrayList. Responses change that list and then call
     * notifyDataSetChanged, not a new adapter.
     */
    private fun setRestaurantsList() {
        restaurantLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        restaurantLayoutManager!!.isSmoothScrollbarEnabled = false
        restaurantsListAdapter = RestaurantsListAdapter(restaurantArrayList, this)

        findViewById<RecyclerView>(R.id.rvRestaurants).also {
            it.layoutManager = restaurantLayoutManager
            it.itemAnimator = DefaultItemAnimator()
            it.isNestedScrollingEnabled = false
            it.isVerticalScrollBarEnabled = true
            it.adapter = restaurantsListAdapter
        }
    }

    /**
     * Each call builds a new adapter over the given tags and replaces the old one. The activity
     * receives its clicks through onFilterClick.
     */
    private fun setRestaurantsFiltersList(restautantFilters: ArrayList<RestaurantListTags>) {
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true
        restaurantsFiltersListAdapter =
            RestaurantsFiltersListAdapter(restautantFilters, this)

        findViewById<RecyclerView>(R.id.rvFilters).also {
            it.layoutManager = layoutManager
            it.itemAnimator = DefaultItemAnimator()
            it.isVerticalScrollBarEnabled = true
            it.adapter = restaurantsFiltersListAdapter
        }
    }

    private fun showSpinner() {
        // Runs on the UI thread because it can be called from any thread. The start time is
        // recorded only when the dialog actually opens.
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
            if (spinnerDialog != null && spinnerDialog!!.isShowing && !isFinishing) {
                // keep the spinner visible for at least 1.5 s
                if (System.currentTimeMillis() - startLoading < 1500) {
                    Handler().postDelayed({
                        if (!isDestroyed && spinnerDialog!!.isShowing) spinnerDialog!!.dismiss()
                    }, 1500 - (System.currentTimeMillis() - startLoading))

                } else {
                    spinnerDialog!!.dismiss()
                }
            }
        }
    }

    private fun setupAction() {
    }

    private fun setMap() {
        // If the fragment is missing, onMapReady never runs, and map and mClusterManager stay
        // null.
        val mapFragment =
            supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    /**
     * Rebuilds every map item from the given list on a background task. While clusterClick is
     * false and the map is ready, it also moves the camera to the first restaurant at zoom 8.
     */
    private fun addMapItems(restaurantList: ArrayList<Restaurant>) {
        if (clusterItemsTask != null) {
            // cancel(true) on a running task stops its onPostExecute, so only the newest list ends
            // with a final cluster pass.
            clusterItemsTask!!.cancel(true)
        }

        clusterItemsTask = ClusterItemsTask()
        clusterItemsTask!!.execute(restaurantList)

        if (!clusterClick) {
            if (restaurantList.size > 0) {
                if (map != null) {
                    val item = restaurantList[0]
                    map?.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            LatLng(
                                item.latitude.toDouble(),
                                item.longitude.toDouble()
                            )
                            , 8.0f
                        )
                    )
                }
            }
        }
    }

    internal fun finishActivityWithAnimation() {
        finish()
        // The fade transition replaces the default one and must follow finish().
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun showRestaurants() {
        // Falls back to the default title when the compilation name is empty.
        setupActionBar(if (compilationName!!.isNotEmpty()) compilationName else "Рестораны")
        setupAction()

        // If the filter panel is open, this closes it and shows the list and map again. Otherwise
        // it leaves the screen with RESULT_OK, so the first back press closes the filter panel and
        // the second leaves the screen.
        if (findViewById<LinearLayout>(R.id.svFilters).visibility == View.VISIBLE) {
            findViewById<LinearLayout>(R.id.svRestaurants).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.llMap).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.svFilters).visibility = View.GONE
        } else {
            setResult(RESULT_OK, Intent())
            finishActivityWithAnimation()
        }
    }

    override fun onBackPressed() {
        showRestaurants()
    }

    override fun onDataManagerSuccess(requestCode: Int, data: Bundle?) {
        // Responses that arrive while finishing are ignored, and mayLoad is then left as it is.
        if (!isFinishing) {
            if (data != null) {
                // page of all restaurants
                if (requestCode == 131) {
                    val restaurantList = data.getSerializable("restaurants") as ArrayList<Restaurant>?
                    if (restaurantList != null && !restaurantList.isEmpty()) {
                        // Page 1 replaces the list and later pages append. The map is rebuilt from
                        // the whole accumulated list each time. An empty page changes nothing but
                        // still triggers the tags request.
                        if (pageID == 1) {
                            restaurantArrayList.clear()
                        }
                        restaurantArrayList.addAll(restaurantList)
                        if (findViewById<RecyclerView>(R.id.rvRestaurants).adapter != null) {
                            findViewById<RecyclerView>(R.id.rvRestaurants).adapter!!.notifyDataSetChanged()
                        }
                        addMapItems(restaurantArrayList)
                        val count = data.getInt("total_count")

                        findViewById<TextView>(R.id.tvRestaurantCount).setText(
                            StringFormat.getCountString(
                                findViewById<TextView>(R.id.tvRestaurantCount).context,
                                count,
                                R.plurals.restaurant_count
                            )
                        )
                    }
                    // A tags request follows every page, so the tags branch runs after each list
                    // response.
                    dataManager!!.getAllRestaurantTags()
                }

                // restaurants of a compilation
                if (requestCode == 128) {
                    // Compilation results go to the adapter through setRubrics, not
                    // restaurantArrayList. Elements that are not Restaurant are skipped. An empty
                    // result clears the adapter and leaves the map unchanged.
                    val restaurantList =
                        data.getSerializable("restaurants_compilations_by_id") as ArrayList<*>?
                    if (restaurantList != null && !restaurantList.isEmpty()) {
                        val restaurants = ArrayList<Restaurant>()

                        for (item in restaurantList) {
                            if (item is Restaurant) {
                                restaurants.add(item)
                            }
                        }

                        restaurantsListAdapter!!.setRubrics(restaurants)
                        addMapItems(restaurants)
                    } else {
                        restaurantsListAdapter!!.setRubrics(ArrayList())
                    }
                    dataManager!!.getAllRestaurantTags()
                }

                // restaurant tags
                if (requestCode == 133) {
                    val restaurantTags =
                        data.getSerializable("restaurant_tags") as ArrayList<RestaurantListTags>?

                    if (restaurantTags != null && !restaurantTags.isEmpty()) {
                        // Tags are stored under tagID and returned as live results. The change
                        // listener is attached only if a filter adapter already exists, which on
                        // the first response it does not, unless reset has run.
                        // setRestaurantsFiltersList is called only afterwards.
                        val restaurantFilters = DatabaseUtils.saveAngGetRestaurantListTags(
                            restaurantTags, tagID
                        )

                        if (restaurantFilters != null && restaurantsFiltersListAdapter != null) {
                            restaurantFilters.addChangeListener(object :
                                OrderedRealmCollectionChangeListener<RealmResults<RestaurantListTags>> {
                                override fun onChange(
                                    results: RealmResults<RestaurantListTags>,
                                    changeSet: OrderedCollectionChangeSet?
                                ) {
                                    // A null change set comes with the first delivery, so the
                                    // whole list is refreshed.
                                    if (changeSet == null) {
                                        if (restaurantsFiltersListAdapter != null) {
                                            restaurantsFiltersListAdapter!!.notifyDataSetChanged()
                                        }
                                        return
                                    }

                                    if (restaurantsFiltersListAdapter != null) {
                                        var range = changeSet.deletionRanges
                                        // Deletion ranges are applied from the last to the first
                                        // so earlier indices stay valid. Removing 5..6 before 1..2
                                        // keeps index 5 meaning the same row. Insertions and then
                                        // changes follow.
                                        for (i in range.indices.reversed()) {
                                            val subRange = range[i]
                                            restaurantsFiltersListAdapter!!.notifyItemRangeRemoved(
                                                subRange.startIndex,
                                                subRange.length
                                            )
                                        }
                                        range = changeSet.insertionRanges
                                        for (subRange in range) {
                                            restaurantsFiltersListAdapter!!.notifyItemRangeInserted(
                                                subRange.startIndex,
                                                subRange.length
                                            )
                                        }
                                        range = changeSet.changeRanges
                                        for (subRange in range) {
                                            restaurantsFiltersListAdapter!!.notifyItemRangeChanged(
                                                subRange.startIndex,
                                                subRange.length
                                            )
                                        }
                                    }
                                }
                            })
                        }
                        restaurantListTags.addAll(restaurantTags)
                        setRestaurantsFiltersList(restaurantListTags)
                    }
                    // The spinner is hidden here, after the tags that follow the first listing, so
                    // it covers both the list and the filters.
                    hideSpinner()
                }

                // restaurants matching the selected filters
                if (requestCode == 154) {
                    // The count always shows the filtered total. The list changes here only while
                    // filtered is true, that is, when paging after the filters were applied.
                    val restaurants =
                        data.getSerializable("restaurants_by_filter") as ArrayList<Restaurant>?
                    val count = data.getInt("total_count")

                    findViewById<TextView>(R.id.tvRestaurantCount).text = StringFormat.getCountString(
                        findViewById<TextView>(R.id.tvRestaurantCount).context,
                        count,
                        R.plurals.restaurant_count
                    )


                    if (filtered) {
                        if (pageID == 1) {
                            restaurantArrayList.clear()
                        }
                        if (restaurants != null) {
                            restaurantArrayList.addAll(restaurants)
                        }

                        if (findViewById<RecyclerView>(R.id.rvRestaurants).adapter != null) {
                            findViewById<RecyclerView>(R.id.rvRestaurants).adapter!!.notifyDataSetChanged()
                        }
                        addMapItems(restaurantArrayList)
                    }
                    // Rebound on every filtered response, so the show button applies the latest
                    // result. Tapping it switches to filtered mode at page 1, replaces the list
                    // and map with that result and closes the panel.
                    findViewById<FrameLayout>(R.id.flRestaurantShow).setOnClickListener(object :
                        View.OnClickListener {
                        override fun onClick(v: View) {
                            filtered = true
                            pageID = 1

                            restaurantArrayList.clear()
                            if (restaurants != null) {
                                restaurantArrayList.addAll(restaurants)
                            }

                            if (findViewById<RecyclerView>(R.id.rvRestaurants).adapter != null) {
                                findViewById<RecyclerView>(R.id.rvRestaurants).adapter!!.notifyDataSetChanged()
                            }
                            addMapItems(restaurantArrayList)

                            showRestaurants()
                        }
                    })
                    hideSpinner()
                }
            }
            // Reached on every response while not finishing, even one with no data, so paging is
            // unblocked.
            mayLoad = true
        }
    }

    override fun onDataManagerError(requestCode: Int, data: Bundle?) {
        // pageID stays advanced after a failed page, so the next scroll request asks for the page
        // after it.
        mayLoad = true
        hideSpinner()
    }

    override fun onRestaurantClick(restaurantID: String, restaurantName: String) {
        val intent = Intent(this@RestaurantsListActivity, RestaurantsInfoActivity::class.java)
        intent.putExtra("restaurant_name", restaurantName)
        // Integer.valueOf throws NumberFormatException for a non-numeric id. The booking result
        // returns through onActivityResult.
        intent.putExtra("restaurant_id", Integer.valueOf(restaurantID))
        startActivityForResult(intent, REQUEST_BOOKING_RESTAURANT)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap

        map?.setInfoWindowAdapter(MapInfoAdapter(layoutInflater))

        // The renderer's constructor reads map and mClusterManager, so both must be set before it
        // is created.
        mClusterManager = ClusterManager(this, map)
        mClusterManager?.renderer = RestaurantRenderer()

        val algorithm = GridBasedAlgorithm<RestaurantItemMap>()
        // Grid clustering, with the decorator caching the clusters computed for each zoom level.
        mClusterManager?.algorithm = PreCachingAlgorithmDecorator(algorithm)

        // The cluster manager re-clusters whenever the camera stops moving.
        map?.setOnCameraIdleListener(mClusterManager)
        map?.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker) {
                for (restaurant in restaurantsListAdapter!!.data!!) {

                    val c = LatLng(
                        restaurant.latitude.toDouble(),
                        restaurant.longitude.toDouble()
                    )

                    if (c == marker.position) {
                        AppStorage.saveViewedRestaurant(
                            this@RestaurantsListActivity,
                            restaurant
                        )
                        val intent =
                            Intent(this@RestaurantsListActivity, RestaurantsInfoActivity::class.java)
                        intent.putExtra("restaurant_name", restaurant.name)
                        intent.putExtra("restaurant_id", Integer.valueOf(restaurant.id!!))
                        startActivityForResult(intent, REQUEST_BOOKING_RESTAURANT)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                        break
                    }
                }
            }
        })
        // Info window and marker clicks go through the cluster manager, which calls the four
        // listeners set below.
        map?.setOnInfoWindowClickListener(mClusterManager)
        map?.setOnMarkerClickListener(mClusterManager)
        map?.setOnCameraMoveListener(object : GoogleMap.OnCameraMoveListener {

            override fun onCameraMove() {
                // Any camera movement stops addMapItems from re-centring later.
                clusterClick = true
            }
        })

        mClusterManager?.setOnClusterClickListener(this)
        mClusterManager?.setOnClusterInfoWindowClickListener(this)
        mClusterManager?.setOnClusterItemClickListener(this)
        mClusterManager?.setOnClusterItemInfoWindowClickListener(this)
    }

    override fun onPointerCaptureChanged(hasCapture: Boolean) {}

    /**
     * Zooms one whole level in on the cluster over 300 ms. For example, zoom 8.4 becomes
     * floor(9.4) = 9. It returns true to consume the tap, or false on an exception so the map's
     * default handling runs.
     */
    override fun onClusterClick(cluster: Cluster<RestaurantItemMap>): Boolean {
        try {
            map!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    cluster.position,
                    Math.floor(map!!.cameraPosition.zoom.toDouble() + 1.0).toFloat()
                ), 300, null
            )
            clusterClick = true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<RestaurantItemMap>) {}

    override fun onClusterItemClick(item: RestaurantItemMap): Boolean {
        clusterClick = true
        // Returning false keeps the map's default marker tap: centring on the marker and showing
        // its info window.
        return false
    }

    /**
     * Finds the restaurant whose coordinates exactly equal the marker's position in the adapter's
     * current data. The first match is saved as viewed and its details are opened. If nothing
     * matches, nothing happens.
     */
    override fun onClusterItemInfoWindowClick(item: RestaurantItemMap) {
        for (restaurant in restaurantsListAdapter!!.data!!) {

            val c = LatLng(
                restaurant.latitude.toDouble(),
                restaurant.longitude.toDouble()
            )

            if (c == item.getmPosition()) {
                AppStorage.saveViewedRestaurant(this@RestaurantsListActivity, restaurant)
                val intent =
                    Intent(this@RestaurantsListActivity, RestaurantsInfoActivity::class.java)
                intent.putExtra("restaurant_name", restaurant.name)
                intent.putExtra("restaurant_id", Integer.valueOf(restaurant.id!!))
                startActivityForResult(intent, REQUEST_BOOKING_RESTAURANT)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                break
            }
        }
    }

    override fun onFilterClick(item: RestaurantTag) {
        // Shows the button that applies the results, and restarts paging because the filter set
        // changed.
        findViewById<FrameLayout>(R.id.flRestaurantShow).visibility = View.VISIBLE
        pageID = 1

        findViewById<RecyclerView>(R.id.rvFilters).stopScroll()
        restaurantsFiltersListAdapter!!.notifyDataSetChanged()

        // Reads the item's checked state as given. With "5,", checking 7 gives "5,7," and
        // unchecking it gives "5," again. The request below drops the last comma, and its answer
        // arrives as the filtered response.
        if (item.isChecked) {
            tagsFilter += "${item.id},"
        } else {
            if (tagsFilter.contains("${item.id},")) {
                tagsFilter = tagsFilter.replace("${item.id},", "")
            }
        }
        dataManager!!.getAllFilteredRestaurants(
            if (tagsFilter.contains(",")) {
                tagsFilter.substring(
                    0,
                    tagsFilter.lastIndexOf(",")
                )
            } else {
                tagsFilter
            }, cityID, pageID
        )
    }

    /**
     * Converts restaurants to map items off the UI thread and clusters on the UI thread. The
     * cluster pass runs once from onProgressUpdate and again from onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    inner class ClusterItemsTask :
        AsyncTask<List<Restaurant>, Void, Void>() {

        override fun onPostExecute(v: Void?) {
            super.onPostExecute(v)
            if (mClusterManager != null) {
                mClusterManager?.cluster()
            }
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
            if (mClusterManager != null) {
                mClusterManager?.cluster()
            }
        }

        /**
         * Iterates a copy of the passed list. The cluster manager's items are cleared and refilled
         * here, then publishProgress triggers the first cluster pass. An exception leaves the
         * items as they were at that point.
         */
        override fun doInBackground(vararg param: List<Restaurant>): Void? {
            try {
                val params = param[0]
                val languages = ArrayList(params)
                val restarantClusters = ArrayList<RestaurantItemMap>()

                for (item in languages) {
                    val restaurantClusterItem = RestaurantItemMap()
                    restaurantClusterItem.setName(item.name)
                    restaurantClusterItem.setAddress(item.address)
                    restaurantClusterItem.setmPosition(
                        LatLng(
                            item.latitude.toDouble(),
                            item.longitude.toDouble()
                        )
                    )
                    restarantClusters.add(restaurantClusterItem)
                }

                val duplicates = ArrayList(restarantClusters)
                mClusterManager?.clearItems()
                mClusterManager?.addItems(
                    removeDuplicates(duplicates)
                )
                publishProgress()
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }

            return null
        }

        /**
         * A TreeSet drops a new item when the comparator returns 0 against an element it is
         * checked against, which happens for the same position string or equal objects. Because it
         * never returns a negative value, kept items stay in insertion order.
         */
        private fun removeDuplicates(languages: ArrayList<RestaurantItemMap>):
                ArrayList<RestaurantItemMap> {

            // items at the same position count as duplicates
            return ArrayList(TreeSet(Comparator<RestaurantItemMap> { o1, o2 ->
                if (o1.getmPosition().toString().equals(o2.getmPosition().toString(), ignoreCase = true) || o1 == o2) {
                    0
                } else {
                    1
                }
            })
                .apply {
                    addAll(languages)
                })
        }
    }

    /**
     * Draws single restaurants with one fixed icon titled with the name, and groups as a count
     * badge.
     */
    private inner class RestaurantRenderer :
        DefaultClusterRenderer<RestaurantItemMap>(
            applicationContext,
            map, mClusterManager
        ) {

        /**
         * mIconGenerator draws single markers and mClusterIconGenerator draws cluster badges; both
         * have no background, so only their content views show.
         */
        private val mIconGenerator = IconGenerator(applicationContext)
        private val mClusterIconGenerator = IconGenerator(applicationContext)
        private val mImageView: ImageView
        private val mDimension: Int

        init {
            // Cluster badge view with a minimum size of 80 x 75 dp, converted to pixels for this
            // screen.
            val clusterView = MapViews.getMapClusterItem(
                findViewById<TextView>(R.id.tvRestaurantCount).context
            )
            clusterView.minimumHeight = ConverterHelper.getPxFromDp(this@RestaurantsListActivity, 75)
            clusterView.minimumWidth = ConverterHelper.getPxFromDp(this@RestaurantsListActivity, 80)
            mClusterIconGenerator.setContentView(clusterView)
            mClusterIconGenerator.setBackground(null)

            // Square image view, sized and padded from dimension resources, that holds the
            // single-marker drawable.
            mImageView = ImageView(applicationContext)
            mDimension = resources.getDimension(R.dimen.custom_profile_image).toInt()
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding = resources.getDimension(R.dimen.custom_profile_padding).toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            mIconGenerator.setContentView(mImageView)
            mIconGenerator.setBackground(null)
        }

        override fun onBeforeClusterItemRendered(
            person: RestaurantItemMap,
            markerOptions: MarkerOptions
        ) {
            val icon: BitmapDescriptor
            try {
                // The same drawable is rendered for every item; an exception leaves the default
                // marker options.
                mImageView.setImageResource(R.drawable.hotel_map_icon)
                icon = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon())
                markerOptions.icon(icon).title(person.name)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onBeforeClusterRendered(
            cluster: Cluster<RestaurantItemMap>,
            markerOptions: MarkerOptions
        ) {
            try {
                // The badge text is the number of restaurants in the cluster.
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        mClusterIconGenerator.makeIcon(cluster.size.toString())
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun shouldRenderAsCluster(cluster: Cluster<RestaurantItemMap>): Boolean {
            // Any group of two or more items is drawn as a cluster.
            return cluster.size > 1
        }
    }

    /**
     * Extra keys that callers use when starting this screen; onCreate reads them.
     */
    companion object {
        const val TAG_ID = "tag_id"
        const val CITY_ID = "city_id"
        const val COMPILATION_ID = "compilation_id"
        const val FROM_COMPILATION = "from_compilation"
        const val TAG_NAME = "tag_name"
    }
}
