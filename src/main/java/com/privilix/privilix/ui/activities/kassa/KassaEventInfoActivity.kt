/*
 * Shows the details of one ticketed event, loaded by event id and city, with an image pager, genre
 * chips, fact rows, a price range and a clustered map of its venues. onCreate reads the filter
 * extras (period, date range, city). A connectivity receiver calls getKassaEventInfo, and
 * DataManager answers through onDataManagerSuccess. That callback feeds setInfo, which fills the
 * views and passes the venues to addMapItems, where a ClusterItemsTask loads them into the
 * ClusterManager built in onMapReady. The filter fields are shared state: they go to the schedule
 * and venue screens and back to the caller, and an OK result from a child screen reloads the event
 * with the filters it returns. While a request is running, a spinner dialog and the flProgress
 * overlay cover the UI.
 */
package com.privilix.privilix.ui.activities.kassa

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Point
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.MarkerManager
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.privilix.privilix.R
import com.privilix.privilix.customView.ExpandableTextView
import com.privilix.privilix.customView.MediaImageView
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.appViews.MapViews
import com.privilix.privilix.customView.pageIndicator.DotPagerIndicatorView
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.kassa.KassaEventItemMap
import com.privilix.privilix.entities.kassa.KassaEvents
import com.privilix.privilix.entities.kassa.KassaPlace
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnImageClickListener
import com.privilix.privilix.ui.activities.hotels.HotelsRoomGalleryActivity
import com.privilix.privilix.ui.adapters.hotels.ImagePagerAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaEventGenreListAdapter
import com.privilix.privilix.ui.adapters.kassa.MapInfoAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog

import io.realm.RealmList

import java.util.Random

/**
 * Serves as its own DataManager listener, image-click listener, map-ready callback, cluster click
 * listener and genre-chip listener, so every asynchronous result comes back into this one
 * activity.
 */
class KassaEventInfoActivity : AppCompatActivity(), OnDataManagerListener,OnImageClickListener , OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<KassaEventItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<KassaEventItemMap>,
    ClusterManager.OnClusterItemClickListener<KassaEventItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<KassaEventItemMap>,
    KassaEventGenreListAdapter.OnEventGenreListener {

    /**
     * Created in onCreate with this activity as both context and listener, so results arrive in
     * onDataManagerSuccess and onDataManagerError.
     */
    private lateinit var dataManager:DataManager
    /**
     * Read from AppStorage in getKassaEventInfo; onActivityResult reuses the value cached there to
     * choose between an authorized request and one with an empty token.
     */
    private var profile:Profile?=null
    /**
     * A new receiver is created and registered on every onResume and unregistered in onPause, so
     * it listens only while the screen is in the foreground.
     */
    private var broadcastReceiver:BroadcastReceiver?=null
    private var spinnerDialog:SpinnerDialog?=null
    /**
     * Time in milliseconds at which the spinner was last shown; hideSpinner uses it to keep the
     * spinner up for a minimum time.
     */
    private var startLoading:Long=0
    /**
     * Stays -1 when the launching intent has no event id extra.
     */
    private var eventID:Int=0
    private var eventName:String?=null
    /**
     * Kept as a string so it can be passed through extras unchanged; it is parsed to Int only when
     * a request is sent.
     */
    private var cityID:String?=null
    private var cityName:String?=null
    /**
     * These filter values and the city fields are passed to every child screen and returned to the
     * caller, so they act as the shared search state.
     */
    private var time:String?=null
    private var dateFrom:String?=null
    private var dateTo:String?=null
    //map
    private var mClusterManager: ClusterManager<KassaEventItemMap>? = null
    /**
     * The task currently filling the cluster manager; addMapItems cancels it before starting a new
     * one.
     */
    private var clusterItemsTask: ClusterItemsTask? = null
    /**
     * Set once the user taps a cluster or marker; after that, addMapItems no longer moves the
     * camera to the first venue, so a reload keeps the user's view.
     */
    private var clusterClick:Boolean=false
    private var map: GoogleMap? = null
    /**
     * The last event shown; the info-window handlers look up venues in its places list.
     */
    private var kassaEvents:KassaEvents?=null
    /**
     * Holds the compilation value set by setKassaEventTag and is returned to the caller from
     * onGenreClick.
     */
    private var tagName="";
    companion object {
        /**
         * Request codes for the venue screen and the schedule screen; onActivityResult handles
         * both in the same way.
         */
        private const val REQUEST_OPEN_PLACE = 263
        private const val OPEN_EVENT_SESSIONS = 264
        /**
         * Extra keys shared by the intent that opens this screen, the intents sent to child
         * screens and the result intents sent back.
         */
        const val EVENT_ID = "event_id"
        const val EVENT_NAME = "event_name"
        const val CITY_ID = "city_id"
        const val CITY_NAME = "city_name"
        const val PERIOD = "period"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val GENRE = "genre"
        const val TAG_NAME = "tag_name"
    }

    /**
     * Only reads extras and builds the UI; the data request itself is sent from the connectivity
     * receiver registered in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kassa_event_info)
        //get extras
        if (intent!=null)
        {
            // An extra that equals the empty string is skipped and leaves the field null; an
            // absent extra also leaves the field null, because getStringExtra returns null for it.
            eventID=intent.getIntExtra(EVENT_ID,-1)
            if (intent.getStringExtra(EVENT_NAME)!="")
                eventName=intent.getStringExtra(EVENT_NAME)
            if (intent.getStringExtra(CITY_ID)!="")
                cityID=intent.getStringExtra(CITY_ID)
            if (intent.getStringExtra(CITY_NAME)!="")
                cityName=intent.getStringExtra(CITY_NAME)
            if (intent.getStringExtra(PERIOD)!="")
                time=intent.getStringExtra(PERIOD)
            if (intent.getStringExtra(DATE_FROM)!="")
                dateFrom=intent.getStringExtra(DATE_FROM)
            if (intent.getStringExtra(DATE_TO)!="")
                dateTo=intent.getStringExtra(DATE_TO)
        }

        // Must be created before any path that can call getKassaEventInfo, because that method
        // uses the lateinit field.
        dataManager= DataManager(this,this)
        findViews()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        // The null check avoids unregistering when no receiver was ever registered.
        broadcastReceiver?.let {
            unregisterReceiver(broadcastReceiver)
        }

    }

    private fun findViews(){
        // Builds the bar with an empty title; setEventImages rebuilds it with the event name once
        // the data arrives.
        setupActionBar("")
    }

    /**
     * Rebuilds the action bar from scratch, so it is safe to call again whenever the title
     * changes.
     */
    private fun setupActionBar(title:String) {
        findViewById<LinearLayout>(R.id.ll_tabbar).let { ll_stub ->

            ll_stub.removeAllViews()

            val ll_homeSet = ActionBarViews.getLLActionBarTransparent(
                ll_stub.context,
                R.id.iv_home,
                R.id.tv_title,
                -1,
                title,
                R.id.iv_clear_from,
                R.drawable.activity_close_icon_white,
                View.OnClickListener {
                    // The home button returns the current filters with RESULT_OK, the same result
                    // as the back button.
                    setBackAction()
                },
                View.OnClickListener {
                    // The close button returns RESULT_CANCELED with no extras; a parent handling
                    // this the way onActivityResult below does would close as well.
                    val resultIntent = Intent()
                    setResult(Activity.RESULT_CANCELED, resultIntent)
                    finishActivityWithAnimation()
                },true
            )

            ll_stub.addView(ll_homeSet)

        }
    }

    /**
     * Shows the blocking overlay at once and wires the description toggle, the booking button and
     * the map touch handling; no data is loaded here.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun initViews() {
        spinnerDialog= SpinnerDialog(this)
        showSpinner()
        //disableUI
        val flProgress=findViewById<FrameLayout>(R.id.flProgress)
        flProgress.visibility=View.VISIBLE

        findViewById<TextView>(R.id.ivOpen).apply {
            setOnClickListener {
                // Tapping the toggle flips the description between expanded and collapsed and
                // swaps the arrow icon to match the new state.
                if(findViewById<ExpandableTextView>(R.id.tvDescription).isExpanded){
                    findViewById<ExpandableTextView>(R.id.tvDescription).collapse()
                    findViewById<TextView>(R.id.ivOpen).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rest_arrow_up,0)
                }else{
                    findViewById<ExpandableTextView>(R.id.tvDescription).expand()
                    findViewById<TextView>(R.id.ivOpen).setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.rest_arrow_down,0)
                }
            }
        }

        //proceed to add booking
        findViewById<FrameLayout>(R.id.tvBooking).apply {
            // Opens the schedule list for this event with the current filters; an OK result from
            // it brings new filters back into onActivityResult.
            setOnClickListener {

                val intent= Intent(this@KassaEventInfoActivity,KassaEventScheduleListActivity::class.java)
                intent.putExtra(EVENT_NAME,eventName)
                intent.putExtra(EVENT_ID,eventID)
                intent.putExtra(CITY_ID,cityID)
                intent.putExtra(DATE_FROM,dateFrom)
                intent.putExtra(DATE_TO,dateTo)
                intent.putExtra(CITY_NAME,cityName)
                intent.putExtra(PERIOD,time)

                startActivityForResult(intent, OPEN_EVENT_SESSIONS)
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
            }
        }

        //keep the scroll view from taking touches meant for the map
        findViewById<ImageView>(R.id.transparentImageView).also {view->

            view.setOnTouchListener(object : View.OnTouchListener{
                // This transparent view sits over the map. On DOWN and MOVE it stops the
                // ScrollView from intercepting and returns false so the gesture reaches the map.
                // On UP it allows interception again and consumes the event, as it does for any
                // other action.
                override fun onTouch(v: View?, event: MotionEvent): Boolean {
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            findViewById<ScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(true)
                            return false
                        }
                        MotionEvent.ACTION_UP -> findViewById<ScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(false)
                        MotionEvent.ACTION_MOVE -> {
                            findViewById<ScrollView>(R.id.scrollView).requestDisallowInterceptTouchEvent(true)
                            return false
                        }

                    }
                    return true
                }
            })
        }

        //map init
        setMap()
    }

    /**
     * A profile with a non-empty token sends that token; without one, an empty token is sent. The
     * result comes back through onDataManagerSuccess or onDataManagerError.
     */
    private fun getKassaEventInfo(){
        profile=AppStorage(this).profile
        val token=profile?.token
        if (profile!=null&&token!=null&&token.isNotEmpty()){
            dataManager.getKassaEventByID(eventID,cityID!!.toInt(),profile!!.token,dateFrom, dateTo)
        }else{
            dataManager.getKassaEventByID(eventID,cityID!!.toInt(),"",dateFrom, dateTo)
        }
    }

    /**
     * Each connectivity broadcast that carries a networkInfo extra, while the network is
     * available, shows the loading state and requests the event again. In the shown code this is
     * the only path that calls getKassaEventInfo, so the first load depends on it.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver= object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {
                val bundle = intent.extras
                bundle?.let {
                    val networkInfo = bundle.get("networkInfo")
                    if (networkInfo!=null){
                        if(Utils.isNetworkAvailable(this@KassaEventInfoActivity)){
                            showSpinner()
                            val flProgress=findViewById<FrameLayout>(R.id.flProgress)
                            flProgress.visibility=View.VISIBLE
                            getKassaEventInfo()
                        }
                    }
                }
            }
        }
        // The platform delivers this broadcast as sticky, so registering it usually calls
        // onReceive right away with the current state.
        this.registerReceiver(broadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * The map is set up only in onMapReady; until then map and mClusterManager stay null, and the
     * code that uses them checks for null or catches the failure.
     */
    private fun setMap() {
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(this)
    }

    /**
     * Returns the current filters, which may have changed in child screens, so the caller can
     * continue with them.
     */
    private fun setBackAction() {
        val intent=Intent()
        intent.putExtra(PERIOD,time)
        intent.putExtra(DATE_FROM,dateFrom)
        intent.putExtra(DATE_TO,dateTo)
        intent.putExtra(CITY_NAME,cityName)
        intent.putExtra(CITY_ID,cityID)
        setResult(Activity.RESULT_OK,intent)
        finishActivityWithAnimation()
    }

    /**
     * Only request code 147 with a non-null bundle is handled. The first event of the returned
     * list is recorded as viewed and shown. A missing list only clears the loading state.
     */
    override fun onDataManagerSuccess(requestCode: Int, bundle: Bundle?) {
        if (bundle!=null){
            if(requestCode==147){
                val  array=bundle.getSerializable("kassa_event_by_id") as ArrayList<KassaEvents>?
                array?.let { it ->
                    val kassaEvents=it[0]
                    AppStorage.saveViewedKassaEvent(this,kassaEvents)
                    setInfo(kassaEvents)
                }?:kotlin.run {
                    val flProgress=findViewById<FrameLayout>(R.id.flProgress)
                    flProgress.visibility=View.GONE
                    hideSpinner()
                }
            }
        }
    }

    /**
     * Fills the whole screen from one event. Each optional section is hidden when its value is
     * null, empty or -1, so a reload with less data hides rows that were shown before.
     */
    private fun setInfo(kassaEvents:KassaEvents){
        this.kassaEvents=kassaEvents
        // Clears the old markers before addMapItems adds the new venue set, so venues from an
        // earlier load do not stay on the map.
        mClusterManager?.clearItems()
        //enable ui
        val flProgress=findViewById<FrameLayout>(R.id.flProgress)
        flProgress.visibility=View.GONE
        hideSpinner()
        //set fields
        val fullName=kassaEvents.name
        this.eventName=fullName.trim()
        findViewById<TextView>(R.id.tvName).text=fullName.trim()
        findViewById<TextView>(R.id.tvRating).apply {
            // The rating is rounded to one decimal before display, for example 4.26 shows as 4.3
            // if Utils.round rounds half up.
            text=String.format("%s",Utils.round(kassaEvents.rating.toFloat(),1))
        }
        //images
        setEventImages(kassaEvents)
        //genres
        kassaEvents.genres.apply {
            setKassaEventGenresList(this)
        }
        //tag
        kassaEvents.compilation.apply {
            setKassaEventTag(this)
        }

        //map places
        if (kassaEvents.places==null||kassaEvents.places.isEmpty()){
            addMapItems(ArrayList<KassaPlace>())
        }else{
            addMapItems(ArrayList<KassaPlace>(kassaEvents.places))
        }
        //descr
        if (kassaEvents.description==null||kassaEvents.description.isEmpty()){
            findViewById<LinearLayout>(R.id.llDescription).visibility=View.GONE
        }else{
            findViewById<ExpandableTextView>(R.id.tvDescription).text=kassaEvents.description
            findViewById<LinearLayout>(R.id.llDescription).visibility=View.VISIBLE
        }
        //cast
        if (kassaEvents.cast==null||kassaEvents.cast.isEmpty()){
            findViewById<LinearLayout>(R.id.llActor).visibility=View.GONE
        }else{
            findViewById<TextView>(R.id.tvActor).text=kassaEvents.cast
            findViewById<LinearLayout>(R.id.llActor).visibility=View.VISIBLE
        }
        //age
        if (kassaEvents.ageRestriction==-1){
            findViewById<LinearLayout>(R.id.llAge).visibility=View.GONE
        }else{
            val text="${kassaEvents.ageRestriction}+"
            findViewById<TextView>(R.id.tvAge).text=text
            findViewById<LinearLayout>(R.id.llAge).visibility=View.VISIBLE
        }
        //duration
        if (kassaEvents.duration==null||kassaEvents.duration.isEmpty()){
            findViewById<LinearLayout>(R.id.llTime).visibility=View.GONE
        }else{
            findViewById<TextView>(R.id.tvTime).text=kassaEvents.duration
            findViewById<LinearLayout>(R.id.llTime).visibility=View.VISIBLE
        }
        //country
        if (kassaEvents.country==null||kassaEvents.country.isEmpty()){
            findViewById<LinearLayout>(R.id.llCountry).visibility=View.GONE
        }else{
            findViewById<TextView>(R.id.tvCountry).text=kassaEvents.country
            findViewById<LinearLayout>(R.id.llCountry).visibility=View.VISIBLE
        }
        //director
        if (kassaEvents.director==null||kassaEvents.director.isEmpty()){
            findViewById<LinearLayout>(R.id.llDirector).visibility=View.GONE
        }else{
            findViewById<TextView>(R.id.tvDirector).text=kassaEvents.director
            findViewById<LinearLayout>(R.id.llDirector).visibility=View.VISIBLE
        }
        //releaseDate
        if (kassaEvents.releaseDate==null||kassaEvents.releaseDate.isEmpty()){
            findViewById<LinearLayout>(R.id.llDate).visibility=View.GONE
        }else{
            findViewById<TextView>(R.id.tvDate).text=DateHelper.convertDateFromKassaServerToInfo(kassaEvents.releaseDate)
            findViewById<LinearLayout>(R.id.llDate).visibility=View.VISIBLE
        }
        //minDate
        if (kassaEvents.minDate==null||kassaEvents.minDate.isEmpty()){
            findViewById<LinearLayout>(R.id.llNearDate).visibility=View.GONE
        }else{
            findViewById<TextView>(R.id.tvNearDate).text=DateHelper.convertDateFromKassaServerToNearDateInfo(kassaEvents.minDate)
            findViewById<LinearLayout>(R.id.llNearDate).visibility=View.VISIBLE
        }
        //price
        if (kassaEvents.minPrice==-1){
            findViewById<LinearLayout>(R.id.llPrice).visibility=View.GONE
        }else{
            val text="от ${kassaEvents.minPrice} ₽ до ${kassaEvents.maxPrice} ₽"
            findViewById<TextView>(R.id.tvPrice).text=text
            findViewById<LinearLayout>(R.id.llPrice).visibility=View.VISIBLE
        }


        // Animation settings are applied after every load; the toggle in initViews only calls
        // expand and collapse.
        findViewById<ExpandableTextView>(R.id.tvDescription).apply {
            animationDuration = 750L

            // set interpolators for both expanding and collapsing animations
            interpolator = DecelerateInterpolator()

            // or set them separately.
            expandInterpolator = DecelerateInterpolator()
            collapseInterpolator = DecelerateInterpolator()
        }
    }

    /**
     * The thumbnail comes first, then the frames. With at least one image the pager is shown, and
     * the dot indicator appears only for two or more images. With none, the pager gets an empty
     * adapter and is hidden, and a random placeholder background is shown instead.
     */
    private fun setEventImages(kassaEvents: KassaEvents) {
        setupActionBar(kassaEvents.name.trim())
        val images= ArrayList<String>()
        //get images for view pager
        kassaEvents.thumbnail?.let { it ->
            if (kassaEvents.thumbnail.isNotEmpty()){
                images.add(kassaEvents.thumbnail)
            }
        }

        kassaEvents.frames?.let { it ->
            if (kassaEvents.frames.isNotEmpty()){
                images.addAll(kassaEvents.frames)
            }
        }

        //set images to viewPager
        if (images.isNotEmpty()){
            val adapter = ImagePagerAdapter(images, this,R.drawable.balloon_bg_placeholder_afisha)
            findViewById<ViewPager>(R.id.viewPager).apply {

                this.adapter=adapter
            }

            findViewById<DotPagerIndicatorView>(R.id.pageIndicator).apply {
                setNoOfPages(images.size)
            }

            findViewById<ViewPager>(R.id.viewPager).visibility=View.VISIBLE
            if (images.size>1) findViewById<DotPagerIndicatorView>(R.id.pageIndicator).visibility=View.VISIBLE
            else findViewById<DotPagerIndicatorView>(R.id.pageIndicator).visibility=View.GONE
        }else{
            findViewById<ViewPager>(R.id.viewPager).apply {
                // A null listener is passed here, so this empty adapter reports no image clicks.
                adapter=ImagePagerAdapter(ArrayList<String>(),null,R.drawable.balloon_bg_placeholder_afisha)
                visibility=View.GONE
            }

            findViewById<DotPagerIndicatorView>(R.id.pageIndicator).visibility=View.GONE


            //set placeholder
            findViewById<MediaImageView>(R.id.ivContent).apply {
                setImageResource(getUniqueIcon())
                visibility=View.VISIBLE
            }
        }

        findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int,positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Keeps the dot indicator in step with the page the user swipes to.
            override fun onPageSelected(position: Int) {
                findViewById<DotPagerIndicatorView>(R.id.pageIndicator).onPageChange(position)
            }
        })
    }

    /**
     * finish comes before overridePendingTransition so that the fade applies to this closing
     * transition.
     */
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        setBackAction()
    }

    /**
     * Any failed request closes the screen with RESULT_OK and no extras, so the caller receives no
     * new filters.
     */
    override fun onDataManagerError(requestCode: Int, bundle: Bundle?) {
        val resultIntent = Intent()
        setResult(Activity.RESULT_OK, resultIntent)
        finishActivityWithAnimation()
    }

    /**
     * RESULT_OK from the schedule or venue screen takes the filters it returns and reloads the
     * event with them. RESULT_CANCELED closes this screen too, passing the cancellation on to the
     * caller. Other result codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if(resultCode== Activity.RESULT_OK){
            showSpinner()
            findViewById<FrameLayout>(R.id.flProgress).visibility=View.VISIBLE
            if(requestCode== OPEN_EVENT_SESSIONS){
                time=data!!.getStringExtra(PERIOD)
                dateFrom=data.getStringExtra(DATE_FROM)
                dateTo=data.getStringExtra(DATE_TO)
                this.cityID = data.getStringExtra(CITY_ID)
                cityName=data.getStringExtra(CITY_NAME)


            }
            if(requestCode== REQUEST_OPEN_PLACE){
                time=data!!.getStringExtra(PERIOD)
                dateFrom=data.getStringExtra(DATE_FROM)
                dateTo=data.getStringExtra(DATE_TO)
                this.cityID = data.getStringExtra(CITY_ID)
                cityName=data.getStringExtra(CITY_NAME)
            }
            val token=profile?.token
            if (profile!=null&&token!=null&&token.isNotEmpty()){
                dataManager.getKassaEventByID(eventID,cityID!!.toInt(),profile!!.token,dateFrom, dateTo)
            }else{
                dataManager.getKassaEventByID(eventID,cityID!!.toInt(),"",dateFrom, dateTo)
            }
        }else if(resultCode== Activity.RESULT_CANCELED){

            val resultIntent = Intent()
            setResult(Activity.RESULT_CANCELED, resultIntent)
            finishActivityWithAnimation()
        }
    }


    /**
     * Image URLs can hold a "{size}" placeholder, which is filled with 1024x768 before the gallery
     * opens; URLs without it are passed as they are.
     */
    override fun onImageClick(images: ArrayList<String>) {
        val newImages=ArrayList<String>()
        images.forEach {
            val str=if (it.contains("{size}")){
                it.replace("{size}","1024x768")
            }else{
                it
            }
            newImages.add(str)
        }
        val intent = Intent(this, HotelsRoomGalleryActivity::class.java)
        intent.putExtra("gallery_array_list", newImages)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    //maps
    override fun onMapReady(googleMap: GoogleMap) {
        // Builds the cluster manager with the custom renderer and a pre-caching grid algorithm. It
        // then routes camera-idle, marker and info-window events to the manager, which calls this
        // activity's cluster callbacks.
        map = googleMap
        map?.also {
            it.setInfoWindowAdapter(
                MapInfoAdapter(
                    layoutInflater
                )
            )
            mClusterManager = ClusterManager<KassaEventItemMap>(this, map)

            mClusterManager?.apply {
                renderer = KassaEventRender()
            }
            // Pre-calculate clusters for cheaper lookup later.
            mClusterManager?.apply {
                setAlgorithm(
                    PreCachingAlgorithmDecorator(GridBasedAlgorithm<KassaEventItemMap>())
                )
            }
            // The cluster manager reclusters when the camera stops moving, so zooming regroups the
            // markers.
            map?.setOnCameraIdleListener(mClusterManager)
            map?.setOnInfoWindowClickListener(object :
                GoogleMap.OnInfoWindowClickListener {
                override fun onInfoWindowClick(marker: Marker) {
                    kassaEvents!!.places.forEach {
                        if(LatLng(it.latitude.toString().toDouble(),it.longitude.toString().toDouble())==marker.position){
                            //proceed to place
                            AppStorage.saveViewedKassaPlace(this@KassaEventInfoActivity,it)
                            val intent= Intent(this@KassaEventInfoActivity,
                                KassaPlaceInfoActivity::class.java)
                            intent.putExtra(EVENT_NAME,it.name)
                            intent.putExtra(EVENT_ID,it.id.toInt())
                            intent.putExtra(CITY_ID,cityID)
                            intent.putExtra(DATE_FROM,dateFrom)
                            intent.putExtra(DATE_TO,dateTo)
                            intent.putExtra(CITY_NAME,cityName)
                            intent.putExtra(PERIOD,time)

                            startActivityForResult(intent, REQUEST_OPEN_PLACE)
                            overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
                            return
                        }
                    }
                }
            })

            // From here on, info-window taps go to the cluster manager, which calls
            // onClusterItemInfoWindowClick for single markers.
            map?.setOnInfoWindowClickListener(mClusterManager)
            map?.setOnMarkerClickListener(mClusterManager)
            mClusterManager?.setOnClusterClickListener(this@KassaEventInfoActivity)
            mClusterManager?.setOnClusterInfoWindowClickListener(this@KassaEventInfoActivity)
            mClusterManager?.setOnClusterItemClickListener(this@KassaEventInfoActivity)
            mClusterManager?.setOnClusterItemInfoWindowClickListener(this@KassaEventInfoActivity)
        }
    }

    /**
     * Draws each venue as a fixed map icon titled with the venue name, and each cluster as a view
     * showing its item count. It holds two icon generators, one per kind of marker.
     */
    private inner class KassaEventRender : DefaultClusterRenderer<KassaEventItemMap>(
        applicationContext,
        map,
        mClusterManager
    ) {
        private val mIconGenerator =
            IconGenerator(applicationContext)
        private val mClusterIconGenerator =
            IconGenerator(applicationContext)
        private val mImageView: ImageView
        private val mDimension//exact view image size
                : Int

        init {
            val view =
                this@KassaEventInfoActivity.findViewById<TextView>(R.id.tvActor)
            val context = view.context

            val mapClusterView: View =
                MapViews.getMapClusterItem(context)
            // The cluster icon is at least 75 dp high and 80 dp wide, converted to pixels for this
            // screen's density.
            mapClusterView.minimumHeight = ConverterHelper.getPxFromDp(
                this@KassaEventInfoActivity,
                75
            )
            mapClusterView.minimumWidth = ConverterHelper.getPxFromDp(
                this@KassaEventInfoActivity,
                80
            )
            mClusterIconGenerator.setContentView(mapClusterView)
            mClusterIconGenerator.setBackground(null)
            mImageView = ImageView(applicationContext)
            // The single-marker image is a square sized and padded from dimension resources, so
            // every venue icon has the same size.
            mDimension =
                resources.getDimension(com.privilix.privilix.R.dimen.custom_profile_image)
                    .toInt()
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding: Int = resources
                .getDimension(com.privilix.privilix.R.dimen.custom_profile_padding).toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            mIconGenerator.setContentView(mImageView)
            mIconGenerator.setBackground(null)
        }

        override fun onBeforeClusterItemRendered(
            person: KassaEventItemMap,
            markerOptions: MarkerOptions
        ) {
            // Draw a single item.
            // Set the info window to show its name.
            try {
                // Every venue gets the same drawable; setting the title lets onClusterItemClick
                // find this marker again by title.
                mImageView.setImageResource(R.drawable.hotel_map_icon)
                val icon: Bitmap = mIconGenerator.makeIcon()
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(icon)).title(person.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onBeforeClusterRendered(
            cluster: Cluster<KassaEventItemMap>,
            markerOptions: MarkerOptions
        ) {
            try {
                // Draw a cluster with its size.
                val bitmap = mClusterIconGenerator.makeIcon(cluster.size.toString())
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Groups of one or two venues are drawn as separate markers, and groups of three or more
         * as one cluster icon.
         */
        override fun shouldRenderAsCluster(cluster: Cluster<KassaEventItemMap>): Boolean {
            return cluster.size > 2
        }
    }

    /**
     * Zooms into the cluster at the next whole zoom level over 300 ms, for example from 10.4 to
     * 11. Returning true consumes the tap, and clusterClick stops later reloads from moving the
     * camera.
     */
    override fun onClusterClick(cluster: Cluster<KassaEventItemMap>): Boolean {
        try {
            map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(cluster.position,Math.floor(map!!.cameraPosition.zoom.toDouble() + 1).toFloat()),300,null)
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
        clusterClick = true
        return true
    }

    /**
     * Moves the camera so the tapped marker ends up at the bottom edge of the map and its info
     * window has room above it. For a map 800 px high with the marker at y=500, the new center is
     * taken at y=100; after the move the marker sits at 400+400=800.
     */
    override fun onClusterItemClick(itemMap: KassaEventItemMap): Boolean {
        clusterClick = true
        try {
            val mapView: FrameLayout =
                findViewById(R.id.map)
            val height = mapView.height
            val project = map!!.projection
            val mapCenter = project.toScreenLocation(LatLng(itemMap.position.latitude,
                itemMap.position.longitude))
            val newCameraCenter =
                project.fromScreenLocation(
                    Point(
                        mapCenter.x,
                        mapCenter.y - height / 2
                    )
                )
            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLng(newCameraCenter)
            val markerCollection: MarkerManager.Collection = mClusterManager!!.markerCollection
            // Markers are matched by title, so every venue with the same title as this item opens
            // its info window.
            for (marker in markerCollection.markers) {
                if (marker.title == itemMap.title) {
                    marker.showInfoWindow()
                }
            }
            map!!.moveCamera(cameraUpdate)
            return true
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Finds the venue whose coordinates equal the marker position, records it as viewed and opens
     * its screen with the current filters. Only the first match is used.
     */
    override fun onClusterItemInfoWindowClick(itemMap: KassaEventItemMap) {
        kassaEvents!!.places.forEach {
            if(LatLng(it.latitude.toString().toDouble(),it.longitude.toString().toDouble())==itemMap.position){
                //proceed to place
                AppStorage.saveViewedKassaPlace(this,it)
                val intent= Intent(this,
                    KassaPlaceInfoActivity::class.java)
                intent.putExtra(EVENT_NAME,it.name)
                intent.putExtra(EVENT_ID,it.id.toInt())
                intent.putExtra(CITY_ID,cityID)
                intent.putExtra(DATE_FROM,dateFrom)
                intent.putExtra(DATE_TO,dateTo)
                intent.putExtra(CITY_NAME,cityName)
                intent.putExtra(PERIOD,time)

                startActivityForResult(intent, REQUEST_OPEN_PLACE)
                overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
                return
            }
        }
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<KassaEventItemMap>) {
    }

    /**
     * Converts venues into map items in the background and loads them into the cluster manager,
     * then asks the manager to recluster on the main thread through onProgressUpdate and
     * onPostExecute.
     */
    @SuppressLint(value = ["StaticFieldLeak"])
    inner class ClusterItemsTask: AsyncTask<ArrayList<KassaPlace>, Void?, Void?>(){

        override fun doInBackground(vararg params: ArrayList<KassaPlace>?): Void? {
            try {
                // Copies the list first, so later changes to the caller's list do not affect this
                // task.
                val places = ArrayList(params[0])
                val items = ArrayList<KassaEventItemMap>()
                for (i in places.indices) {
                    val place = places[i]!!

                    val mapItem = KassaEventItemMap().apply {
                        setName(place.name)
                        // The address field joins a prefix, the metro name and the rating with "*"
                        // between the metro name and the rating.
                        setAddress("\u043C."+place.metro+"*"+ place.rating)
                        // The coordinates are parsed through their string form, so any numeric
                        // type works that prints as a valid double.
                        setmPosition(
                            LatLng(
                                place.latitude.toString().toDouble(),
                                place.longitude.toString().toDouble()
                            )
                        )
                    }
                    items.add(mapItem)
                }
                // The items are cleared and added again in one step, so the manager holds exactly
                // this venue set.
                val itemsCopy = ArrayList(items)
                mClusterManager!!.clearItems()
                mClusterManager!!.addItems(itemsCopy)
                publishProgress()

            }catch (ex:Exception){
                ex.printStackTrace()
            }
            return null
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate(*values)
            mClusterManager?.cluster()
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            mClusterManager?.cluster()
        }
    }

    /**
     * Replaces whatever the earlier task was loading. Unless the user has already tapped the map,
     * it flies the camera to the first venue at zoom 8. The address block appears only when there
     * is exactly one venue, with each row shown only when its value is non-empty.
     */
    private fun addMapItems(mPlaces: ArrayList<KassaPlace>) {
        if (clusterItemsTask != null) {
            clusterItemsTask!!.cancel(true)
        }
        clusterItemsTask = ClusterItemsTask()
        clusterItemsTask!!.execute(mPlaces)
        if (!clusterClick && mPlaces.size > 0 && map != null) {
            val place = mPlaces[0]
            map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(place.latitude.toString().toDouble(), place.longitude.toString().toDouble()), 8f))
        }
        if(mPlaces.size==1){
            findViewById<LinearLayout>(R.id.llAddress).visibility=View.VISIBLE

            val place=mPlaces.first()
            if(place.metro!=null&&place.metro.isNotEmpty()){
                findViewById<TextView>(R.id.tvMetro).text="м."+ place.metro
                findViewById<TextView>(R.id.tvMetro).visibility=View.VISIBLE
            }else{
                findViewById<TextView>(R.id.tvMetro).visibility=View.GONE
            }
            if(place.address!=null&&place.address.isNotEmpty()){
                findViewById<TextView>(R.id.tvAddress).text=place.address
                findViewById<TextView>(R.id.tvAddress).visibility=View.VISIBLE
            }else{
                findViewById<TextView>(R.id.tvAddress).visibility=View.GONE
            }
            if(place.name!=null&&place.name.isNotEmpty()){
                findViewById<TextView>(R.id.tvAddressName).text=place.name
                findViewById<TextView>(R.id.tvAddressName).visibility=View.VISIBLE
            }else{
                findViewById<TextView>(R.id.tvAddressName).visibility=View.GONE
            }
        }else{
            findViewById<LinearLayout>(R.id.llAddress).visibility=View.GONE
        }
    }

    /**
     * Tapping a genre closes this screen with RESULT_OK and sends back the genre, the compilation
     * tag and the current filters.
     */
    override fun onGenreClick(genre: String) {
        val intent=Intent()
        intent.putExtra(PERIOD,time)
        intent.putExtra(DATE_FROM,dateFrom)
        intent.putExtra(DATE_TO,dateTo)
        intent.putExtra(CITY_NAME,cityName)
        intent.putExtra(CITY_ID,cityID)
        intent.putExtra(GENRE,genre)
        intent.putExtra(TAG_NAME,tagName)
        setResult(Activity.RESULT_OK,intent)
        finishActivityWithAnimation()

    }

    /**
     * Maps a known compilation value to its label; any other value leaves the label text unchanged
     * while still setting tagName.
     */
    private fun setKassaEventTag(genre: String) {
        tagName=genre
        when(genre){
            "Concert"->{
                findViewById<TextView>(R.id.tvTags).text="Концерты"
            }
            "Event"->{
                findViewById<TextView>(R.id.tvTags).text="События"
            }
            "Movie"->{
                findViewById<TextView>(R.id.tvTags).text="Фильмы"
            }
            "Place"->{
                findViewById<TextView>(R.id.tvTags).text="Места"
            }
            "Performance"->{
                findViewById<TextView>(R.id.tvTags).text="Представления"
            }
        }
    }


    /**
     * Picks one of ten background drawables at random, seeded by the current time; if the draw
     * fails, the first drawable is used.
     */
    private fun getUniqueIcon():Int{
        var iconID=R.drawable.bgevent_1
        val mArray=ArrayList<Int>()
        mArray.add(R.drawable.bgevent_1)
        mArray.add(R.drawable.bgevent_2)
        mArray.add(R.drawable.bg_3)
        mArray.add(R.drawable.bg_4)
        mArray.add(R.drawable.bg_5)
        mArray.add(R.drawable.bg_6)
        mArray.add(R.drawable.bg_7)
        mArray.add(R.drawable.bg_8)
        mArray.add(R.drawable.bg_9)
        mArray.add(R.drawable.bg_10)
        try {
            val rand = Random(System.currentTimeMillis())
            val index=rand.nextInt(mArray.size)
            iconID=mArray[index]
            mArray.removeAt(index)
        }catch (ex:Exception){
        }
        return iconID
    }

    /**
     * Copies the RealmList into a plain ArrayList before handing it to the horizontal adapter. The
     * genre section is hidden when the list is empty.
     */
    private fun setKassaEventGenresList(genresList: RealmList<String>) {
        val mLayoutManager=LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false)
        mLayoutManager.isSmoothScrollbarEnabled = true
        val genresTemp=ArrayList(genresList)
        val listAdapter=KassaEventGenreListAdapter(genresTemp,this)
        findViewById<RecyclerView>(R.id.rvGenres).apply {
            layoutManager=mLayoutManager
            itemAnimator= DefaultItemAnimator()
            adapter=listAdapter
        }

        //visibility
        if (genresTemp.size>0){
            findViewById<LinearLayout>(R.id.llGenre).visibility=View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.llGenre).visibility=View.GONE
        }
    }

    /**
     * Runs on the UI thread so receivers and callbacks can call it safely. It records the start
     * time only when the dialog is not already showing and the activity is not finishing.
     */
    private fun showSpinner() {
        runOnUiThread {
            spinnerDialog?.also {
                if (!it.isShowing&&!isFinishing) {
                    startLoading=System.currentTimeMillis()
                    it.show()
                    it.startAnimation()
                }
            }
        }
    }
    /**
     * Keeps the spinner up for at least 1.5 s in total. If it has been shown for 400 ms, the
     * dismiss is posted 1100 ms later and checks first that the activity still exists and the
     * dialog is still showing.
     */
    private fun hideSpinner() {
        runOnUiThread {
            spinnerDialog?.also {spinner->
                if (spinner.isShowing&&!isFinishing) {
                    // keep the spinner visible for at least 1.5 seconds
                    if (System.currentTimeMillis()-startLoading<1500L){
                        Handler().postDelayed({
                            if (!isDestroyed && spinner.isShowing) spinner.dismiss()
                        },1500L-(System.currentTimeMillis()-startLoading))
                    }else{
                        spinner.dismiss()
                    }
                }
            }
        }
    }
}
