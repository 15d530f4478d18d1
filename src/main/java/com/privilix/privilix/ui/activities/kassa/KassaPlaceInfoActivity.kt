/*
 * Shows one venue, looked up by eventID, with its rating, category, metro and address, and a
 * single marker on a clustered Google Map. onCreate reads the filter extras, builds the bar and
 * overlay touch handling, and asks for the map asynchronously. The data request is issued from the
 * connectivity receiver registered in onResume, or after a schedule result; onDataManagerSuccess
 * passes the first returned place to setInfo, which fills the views and starts ClusterItemsTask.
 * map and mClusterManager are set in onMapReady and read later by the task and the renderer. The
 * booking button opens the schedule list, whose result either cancels this screen too or replaces
 * the filters and reloads.
 */
package com.privilix.privilix.ui.activities.kassa

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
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
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.appViews.MapViews
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.kassa.KassaEventItemMap
import com.privilix.privilix.entities.kassa.KassaPlace
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.adapters.kassa.MapInfoAdapter
import kotlinx.android.synthetic.main.activity_kassa_place_info.*

class KassaPlaceInfoActivity : AppCompatActivity(), OnDataManagerListener,
    OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<KassaEventItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<KassaEventItemMap>,
    ClusterManager.OnClusterItemClickListener<KassaEventItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<KassaEventItemMap>
{

    // Created in onCreate with this activity as listener, so request results return through
    // onDataManagerSuccess.
    private var dataManager: DataManager? = null
    // A new receiver is created on each onResume and unregistered in onPause.
    private var broadcastReceiver: BroadcastReceiver? = null

    // Stays null until onMapReady runs; addMapItems skips the camera move while it is null.
    private var map: GoogleMap? = null
    // Built in onMapReady; ClusterItemsTask and KassaEventRender both read it.
    private var mClusterManager: ClusterManager<KassaEventItemMap>? = null

    // The last started task, cancelled before a new one is started so an older result does not
    // follow a newer one.
    private var clusterItemsTask: ClusterItemsTask? = null
    // Set to true once the user taps a cluster or a marker, and never reset.
    private var clusterClick: Boolean = false

    // Re-read from AppStorage in getKassaPlaceInfo; onActivityResult reuses the stored value.
    private var profile : Profile? = null

    // -1 when the extra is absent.
    private var eventID: Int = 0
    // These filter values arrive in the intent, are forwarded to the schedule list and are
    // returned by setBackAction.
    private var eventName: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var cityID: String? = null
    private var cityName: String? = null
    private var time: String? = null

    // The same keys are used for incoming extras, for the extras sent to the schedule list and for
    // both result intents.
    companion object {
        const val EVENT_ID = "event_id"
        const val EVENT_NAME = "event_name"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val CITY_ID = "city_id"
        const val CITY_NAME = "city_name"
        const val PERIOD = "period"

        /**
         * Request code for the schedule list, checked in onActivityResult before its filters are
         * copied.
         */
        private const val OPEN_SESSIONS = 264
    }

    // findViews and initViews need the layout set first, because they use views from it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kassa_place_info)

        if(intent != null){
            val extras = intent!!

            eventID = extras.getIntExtra(EVENT_ID, -1)
            // An absent extra returns null, which passes the comparison and leaves the field null;
            // an empty string is skipped, so it also leaves null.
            if("" != extras.getStringExtra(EVENT_NAME)) eventName = extras.getStringExtra(EVENT_NAME)
            if("" != extras.getStringExtra(CITY_ID)) cityID = extras.getStringExtra(CITY_ID)
            if("" != extras.getStringExtra(DATE_FROM)) dateFrom = extras.getStringExtra(DATE_FROM)
            if("" != extras.getStringExtra(DATE_TO)) dateTo = extras.getStringExtra(DATE_TO)
            if("" != extras.getStringExtra(CITY_NAME)) cityName = extras.getStringExtra(CITY_NAME)
            if("" != extras.getStringExtra(PERIOD)) time = extras.getStringExtra(PERIOD)
        }
        // Must exist before the receiver in onResume can call getKassaPlaceInfo.
        dataManager = DataManager(this, this)

        findViews()

        initViews()
    }

    // Called with the first place of a successful response; it hides the progress overlay and
    // fills every section from that one object.
    private fun setInfo(kassaPlace: KassaPlace){
        // The trim predicate removes spaces and control characters from both ends, for example "
        // Hall\n" becomes "Hall".
        setupActionBar(kassaPlace.name.trim { it <= ' ' })

        flProgress.visibility = View.GONE
        tvRating.text = kassaPlace.rating

        addMapItems(kassaPlace)

        // A null or empty category hides the tag view instead of showing a blank one.
        if(kassaPlace.category != null && kassaPlace.category.isNotEmpty()){
            setType(kassaPlace.category)
        }
        else {
            tvTags.visibility = View.GONE
        }

        // isExistShow drives the booking button's label, enabled state and background together, so
        // a place without shows cannot open the schedule list.
        if(kassaPlace.isExistShow){
            tvBooking.text = "Посмотреть все события"
            flBooking.isEnabled = true
            flBooking.setBackgroundResource(R.drawable.ballon_bg_button_filled)
        }
        else {
            tvBooking.text = "На данный момент нет событий"
            flBooking.isEnabled = false
            flBooking.setBackgroundResource(R.drawable.ballon_bg_button_filled_inactive)
        }
    }

    // Paired with onPause, so the receiver is only registered while the screen is in front.
    override fun onResume() {
        super.onResume()
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver)
        }
    }

    private fun findViews() {
        setupActionBar("")
    }

    // Old views are removed first, so calling this again replaces the bar instead of stacking a
    // second one. The first listener returns the filters with RESULT_OK; the second finishes with
    // RESULT_CANCELED.
    private fun setupActionBar(headerTitle: String) {
        ll_tabbar.removeAllViews()

        ll_tabbar.addView(
            ActionBarViews.getLLActionBar(
                ll_tabbar.context, R.id.iv_home, R.id.tv_title,
                -1,
                headerTitle,
                R.id.iv_clear_from,
                R.drawable.activity_close_icon,
                View.OnClickListener {
                    setBackAction()
                },
                View.OnClickListener {
                    val intent = Intent()
                    setResult(RESULT_CANCELED, intent)
                    finishActivityWithAnimation()
                }
            )
        )
    }

    // The token is passed only when it is non-empty, otherwise "" is sent. cityID must hold an
    // integer string, since toInt() throws on null or on text like "abc".
    private fun getKassaPlaceInfo(){
        profile = AppStorage(this).profile
        if(profile != null && profile!!.token != null && profile!!.token.isNotEmpty()){
            dataManager!!.getKassaPlaceByID(eventID,
                profile!!.token, dateFrom, dateTo, cityID!!.toInt())
        }
        else{
            dataManager!!.getKassaPlaceByID(eventID, "", dateFrom,
                dateTo, cityID!!.toInt())
        }
    }

    // The progress overlay is shown before each reload, and setInfo hides it when data arrives.
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null) {
                    // Only intents that carry a "networkInfo" extra and occur while the network is
                    // available start a request; losing the connection does nothing.
                    val networkInfo = intent.extras!!["networkInfo"]
                    if (networkInfo != null) {
                        val isNetworkAvailable = Utils.isNetworkAvailable(this@KassaPlaceInfoActivity)
                        if (isNetworkAvailable) {
                            flProgress.visibility = View.VISIBLE
                            getKassaPlaceInfo()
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

    // The transparent image lies over the map inside a scroll view; without this handling the
    // scroll view would take vertical drags away from the map.
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        flProgress.visibility = View.VISIBLE

        transparentImageView.setOnTouchListener(View.OnTouchListener { _, event ->
            val action = event.action
            when (action) {
                MotionEvent.ACTION_DOWN -> {
                    // Disallow ScrollView to intercept touch events.
                    scrollView.requestDisallowInterceptTouchEvent(true)
                    // Returning false lets the down event reach the map underneath, so the map can
                    // start its own gesture.
                    return@OnTouchListener false
                }
                MotionEvent.ACTION_UP -> {
                    // Allow ScrollView to intercept touch events.
                    scrollView.requestDisallowInterceptTouchEvent(false)
                    // The scroll view may intercept again after the finger lifts.
                    return@OnTouchListener true
                }
                MotionEvent.ACTION_MOVE -> {
                    scrollView.requestDisallowInterceptTouchEvent(true)
                    return@OnTouchListener false
                }
                else -> return@OnTouchListener true
            }
        })

        // Opens the schedule list with the current filters; its answer arrives in onActivityResult
        // under OPEN_SESSIONS.
        flBooking.setOnClickListener {
            val intent = Intent(this, KassaPlaceScheduleListActivity::class.java)
            intent.putExtra(EVENT_NAME, eventName)
            intent.putExtra(EVENT_ID, eventID)
            intent.putExtra(CITY_ID, cityID)
            intent.putExtra(DATE_FROM, dateFrom)
            intent.putExtra(DATE_TO, dateTo)
            intent.putExtra(CITY_NAME, cityName)
            intent.putExtra(PERIOD, time)
            startActivityForResult(intent, OPEN_SESSIONS)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        setMap()
    }

    // onMapReady runs later as a callback; if the fragment is not found, map stays null and no
    // markers are ever drawn.
    private fun setMap(){
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    // The single place is wrapped in a list because ClusterItemsTask takes a list of places.
    private fun addMapItems(kassaPlace: KassaPlace) {
        if (clusterItemsTask != null) clusterItemsTask!!.cancel(true)

        clusterItemsTask = ClusterItemsTask()
        val arrayListList = ArrayList<KassaPlace>()
        arrayListList.add(kassaPlace)
        clusterItemsTask!!.execute(arrayListList)
        if (!clusterClick)
            // Skipped while onMapReady has not yet run and map is still null. The camera
            // is only recentred at zoom 8 until the user taps a cluster or marker, so that a
            // reload does not pull the view away from where the user moved it.
            map?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        kassaPlace.latitude.toString().toDouble(),
                        kassaPlace.longitude.toString().toDouble()
                    ), 8.0f
                )
            )

        // Metro is shown with the "м." prefix, and any empty field is hidden, so llAddress shows
        // only the parts that exist.
        if(kassaPlace != null){
            llAddress.visibility = View.VISIBLE
            if(kassaPlace.metro != null && kassaPlace.metro.isNotEmpty()){
                tvMetro.text = "м." + kassaPlace.metro
                tvMetro.visibility = View.VISIBLE
            }
            else tvMetro.visibility = View.GONE

            if(kassaPlace.address != null && kassaPlace.address.isNotEmpty()){
                tvAddress.text = kassaPlace.address
                tvAddress.visibility = View.VISIBLE
            }
            else{
                tvAddress.visibility = View.GONE
            }
        }
        else{
            llAddress.visibility = View.GONE
        }
    }

    // Known category codes map to display labels; an unknown code is shown unchanged, for example
    // "Park" gives "Парк", while "Zoo" stays "Zoo".
    private fun setType(type: String){
        var text = ""

        when (type) {
            "Cinema" -> text = "Кинотеатр"
            "Museum" -> text = "Музей"
            "Theatre" -> text = "Театр"
            "Exhibition" -> text = "Выставка"
            "ShowRoom" -> text = "Выставочный зал"
            "Club" -> text = "Клуб"
            "ConcertHall" -> text = "Концертный зал"
            "Restaurant" -> text = "Ресторан"
            "Park" -> text = "Парк"
            "SportBuilding" -> text = "Спортивный комплекс"
            "Gallery" -> text = "Галерея"
            "Other" -> text = "Другое"
            else -> text = type
        }

        tvTags.text = text
        tvTags.visibility = View.VISIBLE
    }

    // Returns the current filters, including any changed in the schedule list, so the caller can
    // restore them; the event id and name are not sent back.
    private fun setBackAction() {
        val intent = Intent()
        intent.putExtra(PERIOD, time)
        intent.putExtra(CITY_NAME, cityName)
        intent.putExtra(CITY_ID, cityID)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        setResult(RESULT_OK, intent)

        finishActivityWithAnimation()
    }

    // overridePendingTransition must follow finish so the fade replaces the default closing
    // animation.
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Back behaves like the first action bar button and returns RESULT_OK with the filters.
    override fun onBackPressed() {
        setBackAction()
    }

    // Only responses with request code 146 and a bundle are handled. The first place in the list
    // is stored as viewed and displayed; an empty or missing list only hides the progress overlay.
    override fun onDataManagerSuccess(requestCode: Int, bundle: Bundle?) {
        if (bundle != null) {
            if (requestCode == 146) {
                val arrayList = bundle.getSerializable("kassa_place_by_id") as ArrayList<KassaPlace>?
                if (arrayList != null && arrayList.isNotEmpty()) {
                    val entity = arrayList[0]
                    AppStorage.saveViewedKassaPlace(this, entity)
                    setInfo(entity)
                }
                else{
                    flProgress.visibility = View.GONE
                }
            }
        }
    }

    override fun onDataManagerError(requestCode: Int, bundle: Bundle?) {

    }

    // RESULT_CANCELED from a child is passed up and closes this screen as well. RESULT_OK reloads
    // the place, taking new filters only when the result comes from the schedule list.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_CANCELED) {
            val intent = Intent()
            setResult(RESULT_CANCELED, intent)
            finishActivityWithAnimation()
        }
        if (resultCode == RESULT_OK) {
            flProgress.visibility = View.VISIBLE
            if(requestCode == OPEN_SESSIONS){
                // For OPEN_SESSIONS the result intent must not be null, or the !! throws.
                time = data!!.getStringExtra(PERIOD)
                dateFrom = data.getStringExtra(DATE_FROM)
                dateTo = data.getStringExtra(DATE_TO)
                cityName = data.getStringExtra(CITY_NAME)
                cityID = data.getStringExtra(CITY_ID)
            }

            // Uses the profile saved by the last getKassaPlaceInfo call; if that never ran,
            // profile is null and "" is sent as the token.
            if(profile != null && profile!!.token != null && profile!!.token.isNotEmpty()){
                dataManager!!.getKassaPlaceByID(eventID,
                    profile!!.token, dateFrom, dateTo, cityID!!.toInt())
            }
            else{
                dataManager!!.getKassaPlaceByID(eventID, "", dateFrom,
                    dateTo, cityID!!.toInt())
            }
        }
    }

    // The renderer is assigned after map and mClusterManager are set, because its constructor
    // reads both. Camera idle and marker clicks go to the cluster manager, which calls this
    // activity's four cluster listeners.
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        val inflater = layoutInflater
        map!!.setInfoWindowAdapter(MapInfoAdapter(inflater))
        mClusterManager = ClusterManager<KassaEventItemMap>(this, map)
        mClusterManager?.renderer = KassaEventRender()

        val algorithm = GridBasedAlgorithm<KassaEventItemMap>()
        // The grid algorithm groups items by screen cell, and the decorator caches clusters for
        // nearby zoom levels.
        mClusterManager!!.setAlgorithm(PreCachingAlgorithmDecorator<KassaEventItemMap>(algorithm))

        map!!.setOnCameraIdleListener(mClusterManager)
        map!!.setOnInfoWindowClickListener(object : GoogleMap.OnInfoWindowClickListener {
            override fun onInfoWindowClick(marker: Marker?) {

            }
        })
        map!!.setOnInfoWindowClickListener(mClusterManager)
        map!!.setOnMarkerClickListener(mClusterManager)
        mClusterManager?.setOnClusterClickListener(this)
        mClusterManager!!.setOnClusterInfoWindowClickListener(this)
        mClusterManager!!.setOnClusterItemClickListener(this)
        mClusterManager!!.setOnClusterItemInfoWindowClickListener(this)
    }

    // Zooms in by one whole level, rounding down: at zoom 8.6, floor(9.6) gives 9.0, animated over
    // 300 ms. Returning true stops the default marker handling; an exception returns false.
    override fun onClusterClick(cluster: Cluster<KassaEventItemMap>): Boolean {
        try {
            map!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    cluster.getPosition(),
                    Math.floor((map!!.getCameraPosition().zoom + 1).toDouble()).toFloat()
                ), 300, null
            )
            clusterClick = true
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<KassaEventItemMap>) {

    }

    // Centres the camera on the point half the map height above the marker. For a map 800 px high
    // with the marker at y 400, the new centre is y 0, which puts the marker at the bottom edge.
    override fun onClusterItemClick(item: KassaEventItemMap): Boolean {
        clusterClick = true
        try {
            val items = findViewById<View>(R.id.map) as FrameLayout
            val mapH = items.height
            val projection = map!!.getProjection()
            val mapPos = item.position

            val point = projection.toScreenLocation(LatLng(mapPos.latitude, mapPos.longitude))
            val offset = Point(point.x, point.y - mapH / 2)

            val cur = projection.fromScreenLocation(offset)
            val update = CameraUpdateFactory.newLatLng(cur)

            // Every marker whose title equals the item's title opens its info window; titles are
            // set from the place name in onBeforeClusterItemRendered.
            for (marker in mClusterManager!!.markerCollection.markers!!) {
                if (marker.title == item.title) {
                    marker.showInfoWindow()
                }
            }

            map!!.moveCamera(update)

            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

    }

    override fun onClusterItemInfoWindowClick(item: KassaEventItemMap?) {

    }

    // Turns places into map items in the background, replaces all items in the cluster manager,
    // and then re-clusters on the UI thread. If mClusterManager is still null, the exception is
    // caught and logged, and nothing is added.
    @SuppressLint("StaticFieldLeak")
    inner class ClusterItemsTask : AsyncTask<ArrayList<KassaPlace>, Void, Void?>() {
        override fun doInBackground(vararg items: ArrayList<KassaPlace>?): Void? {
            try {
                val places = ArrayList<KassaPlace>(items[0])

                val itemMaps = ArrayList<KassaEventItemMap>()

                var mapItem: KassaEventItemMap

                for (i in places.indices) {
                    mapItem = KassaEventItemMap()
                    mapItem.name = places[i].name
                    // Packs metro and rating into one string with "*" between them, for example
                    // metro "Arbat" and rating "4.5" give "м.Arbat*4.5".
                    mapItem.address = "м."+places[i].metro+"*"+places[i].rating
                    mapItem.setmPosition(LatLng(places[i].latitude.toString().toDouble(), places[i].longitude.toString().toDouble()))
                    itemMaps.add(mapItem)
                }

                val itemsCopy = ArrayList<KassaEventItemMap>(itemMaps)

                // The items are cleared before being added, so the map holds only the newest place
                // and never duplicates.
                mClusterManager!!.clearItems()
                mClusterManager!!.addItems(itemsCopy)
                // publishProgress runs onProgressUpdate on the UI thread, where cluster() redraws
                // the markers.
                publishProgress()

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
            mClusterManager!!.cluster()

        }

        /**
         * Clusters once more after the task ends; the safe call skips this if the manager is null.
         */
        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            mClusterManager?.cluster()
        }
    }

    // Uses the map and mClusterManager values current when it is constructed. Clusters get an icon
    // built from a MapViews layout, at least 80×75 dp, showing the count. Single items get an
    // ImageView icon sized by dimension resources.
    private inner class KassaEventRender : DefaultClusterRenderer<KassaEventItemMap>(applicationContext, map, mClusterManager) {
        private val mIconGenerator: IconGenerator
        private val mClusterIconGenerator: IconGenerator
        private val mImageView: ImageView
        private val mDimension: Int

        init {
            // The context for the cluster layout is taken from the tvAddress view.
            val tvMmap = findViewById<View>(R.id.tvAddress) as TextView
            val context = tvMmap.getContext()
            val layout = MapViews.getMapClusterItem(context)
            layout.minimumHeight = ConverterHelper.getPxFromDp(this@KassaPlaceInfoActivity, 75)
            layout.minimumWidth = ConverterHelper.getPxFromDp(this@KassaPlaceInfoActivity, 80)

            mClusterIconGenerator = IconGenerator(applicationContext)
            mClusterIconGenerator.setContentView(layout)
            mClusterIconGenerator.setBackground(null)

            mIconGenerator = IconGenerator(applicationContext)
            mImageView = ImageView(applicationContext)
            mDimension = resources.getDimension(R.dimen.custom_profile_image).toInt()
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding = resources.getDimension(R.dimen.custom_profile_padding).toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            mIconGenerator.setContentView(mImageView)
            mIconGenerator.setBackground(null)
        }

        /**
         * Every item gets the same drawable and takes its title from the name, which
         * onClusterItemClick matches against.
         */
        override fun onBeforeClusterItemRendered(person: KassaEventItemMap, markerOptions: MarkerOptions) {
            try {
                mImageView.setImageResource(R.drawable.hotel_map_icon)
                val icon = mIconGenerator.makeIcon()
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(person.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onBeforeClusterRendered(cluster: Cluster<KassaEventItemMap>, markerOptions: MarkerOptions) {
            try {
                // The cluster size becomes the icon text, for example 5 items give "5".
                val acticities = "" + cluster.getSize()
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(mClusterIconGenerator.makeIcon(acticities)))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * Groups of one or two items are drawn as separate markers; three or more become a cluster
         * icon.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<KassaEventItemMap>): Boolean {
            return cluster.size > 2
        }

    }
}
