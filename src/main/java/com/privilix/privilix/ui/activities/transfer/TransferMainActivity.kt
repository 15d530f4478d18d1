/*
 * Lets the user build a transfer request and returns it in a result Intent when send is pressed.
 * The request holds a departure and an arrival place, a date and time, passenger and baggage
 * counts, at most two child seats, a route number and a comment. Places come from Places
 * autocomplete, a place picker, the three latest saved places or marker drags, and all of them
 * write the shared placeFrom/placeTo name and address strings. addMapItems copies those strings
 * into MyTaskOnClickMap, which geocodes off the UI thread, adds A and B markers and, when both
 * points resolve, draws the route through setRoute. The screen switches between a one-field edit
 * mode and the full form.
 */
package com.privilix.privilix.ui.activities.transfer

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.EditText
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Places
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.maps.DirectionsApi
import com.google.maps.GeoApiContext
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.google.maps.model.DirectionsResult
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.MapViews
import com.privilix.privilix.entities.TransferItem
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.RecyclerItemClickListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.PlacesAutoCompleteAdapter
import com.privilix.privilix.ui.adapters.kassa.MapInfoAdapter
import com.privilix.privilix.utils.DatabaseUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.activity_transfer_main.*

class TransferMainActivity : BaseActivity(),
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener,
    OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<AtmItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>,
    GoogleMap.OnMarkerClickListener, OnDataManagerListener {

    // The string constants are the same keys that finishActivity writes as literals into the
    // result Intent, so a caller can read the extras through these names.
    companion object {
        const val BAGGAGE_COUNT = "baggage_count"
        const val BUSTER_SEAT = "buster_seat"
        const val CHILD2_SEAT = "child2_seat"
        const val CHILD_SEAT = "child_seat"
        const val COMMENT = "comment"
        /**
         * Request codes must stay distinct (REQUEST_PLACE_PICKER_FROM, REQUEST_PLACE_PICKER_TO,
         * CURRENT_LOCATION, TAG_CODE_PERMISSION_LOCATION, TAG_CODE_PERMISSION_CURRENT_LOCATION) so
         * results and permission replies can be told apart.
         */
        private const val CURRENT_LOCATION = 262
        const val DEPART_DATE = "depart_date"
        const val DEPART_FROM_NAME = "depart_from_name"
        const val DEPART_TO_NAME = "depart_to_name"
        const val PASSENGER_COUNT = "passenger_count"
        const val ROUTE_NUMBER = "route_number"
        /**
         * These public codes carry the same numbers, 260 and 261, as REQUEST_PLACE_PICKER_FROM and
         * REQUEST_PLACE_PICKER_TO below.
         */
        const val SEND_LOCATION_FROM = 260
        const val SEND_LOCATION_TO = 261
        private const val TAG_CODE_PERMISSION_CURRENT_LOCATION = 272
        private const val TAG_CODE_PERMISSION_LOCATION = 265
        private val REQUEST_PLACE_PICKER_FROM = 260
        private val REQUEST_PLACE_PICKER_TO = 261
    }

    // Assigned in onCreate and assigned again from the application context in
    // getLastKnownLocation; setLocation needs it to be non-null.
    private var locationManager: LocationManager? = null
    // Holds each listener that setLocation registers, so onDestroy can unregister all of them from
    // the LocationManager.
    private val locationListeners = ArrayList<LocationListener>()
    // Directions API context built in onCreate with the maps key from resources; setRoute passes
    // it to every directions request.
    private var contextMap: GeoApiContext? = null
    // Created in onMapReady. KassaEventRender reads it in its superclass constructor, so it must
    // be assigned before that renderer is built.
    private var mClusterManager: ClusterManager<AtmItemMap>? = null
    // arriveTo and departFrom record which place field is in edit mode; onConnected uses them to
    // replay the search for that field only.
    private var arriveTo = false
    private var departFrom = false
    private var map: GoogleMap? = null
    // The latest fix, from a location listener or from getLastKnownLocation; getCurrentLocation
    // turns it into search bounds.
    private var locationCurrent: Location? = null
    // These four strings are the current places. They are written by typing, list picks, picker
    // results, marker drags and the swap button, and read by the geocoding task, setRouteAvailable
    // and finishActivity.
    private var placeToName = ""
    private var placeToAddress = ""
    private var placeFromName = ""
    private var placeFromAddress = ""

    // These flags mirror the three seat checkboxes. The checkbox listeners refuse a third
    // selection, so at most two of them are true at once.
    private var isChild1 = false
    private var isChild2 = false
    private var isBuster = false
    // adultCount stays within 1..4 and baggageCount within 0..4; the plus and minus buttons in
    // setTransferFunctionality keep both ranges.
    private var adultCount: Int = 1
    private var baggageCount: Int = 0

    // These flags are set from the Place types of an autocomplete pick, and finishActivity saves
    // each place together with its flag.
    private var departIsAirport = false
    private var arriveIsAirport = false

    // Seeded by setCurrentDate without zero padding, then replaced by onDateSet and onTimeSet with
    // padded forms; the picker dialogs parse them back through DateHelper.
    private var currentDate = ""
    private var currentTime = ""

    // Place types of the last autocomplete pick on each side; setRouteAvailable scans both lists
    // to decide whether the route field is usable.
    private var typesDepart = mutableListOf<Place.Type>()
    private var typesArrive = mutableListOf<Place.Type>()
    // Set in onActivityResult when a place picker is cancelled while text is present. When set,
    // finishActivity drops that side's address and sends only the name.
    private var customDepart = false
    private var customArrive = false

    // Both adapters are created in setDepartsList. Most code here dereferences them with !!, so
    // that method must run before any text change or connection callback.
    private var mAutoCompleteAdapterTo: PlacesAutoCompleteAdapter? = null
    private var mAutoCompleteAdapterFrom: PlacesAutoCompleteAdapter? = null
    // When a field gains focus its flag is set; the first search in one field clears its own flag
    // and sets the other field's flag again.
    private var firstSearchDepart = true
    private var firstSearchArrive = true

    // These flags are true once a place has been chosen. While a flag is true and the trimmed text
    // still equals the stored name, onDepartFromChange and onArriveToChange skip the autocomplete
    // query; any other text clears the flag.
    private var departClick = false
    private var arriveClick = false

    // A RectangularBounds from getCurrentLocation: a zero-size box at the current fix, or at 0,0
    // with no permission or no fix. The adapters receive it at construction and in onConnected,
    // and getLocationFromAddress uses it in its first query.
    private var bounds: RectangularBounds? = null

    // Set when a recent-place row is clicked and cleared by every text change and by the clear
    // buttons. The confirm methods skip setRouteAvailable while it is set, and a cancelled picker
    // uses it to decide customDepart and customArrive.
    private var clickFromLastArrive = false
    private var clickFromLastDepart = false

    // Swaps the departure and arrival places
    private val changeDirectionClickListener = object : View.OnClickListener {
        // Temporaries keep both pairs so the swap can finish before any field is rewritten.
        override fun onClick(view: View) {
            val fromNameTmp = placeFromName
            val fromAddressTmp = placeFromAddress
            val toNAmeTmp = placeToName
            val toAddressTmp = placeToAddress

            // The stored names are swapped before the fields are rewritten, because setText fires
            // the text watcher. onDepartFromChange would clear the address if the new text did not
            // match placeFromName.
            placeFromName = toNAmeTmp
            placeFromAddress = toAddressTmp
            placeToName = fromNameTmp
            placeToAddress = fromAddressTmp

            setSearchTextFrom(placeFromName)
            tvAddressDepart.text = placeFromAddress
            tvAddressDepart.visibility = if(placeFromAddress.isEmpty()) View.GONE else View.VISIBLE

            setSearchTextTo(placeToName)
            tvAddressArrive.text = placeToAddress
            tvAddressArrive.visibility = if(placeToAddress.isEmpty()) View.GONE else View.VISIBLE

            // The markers are rebuilt for the swapped places. The geocoding task sets latLngDepart
            // and latLngArrive again, so the A and B markers swap as well.
            addMapItems()
        }
    }

    // Set by MyTaskOnClickMap.onPostExecute from geocoding, or by a marker drag, and nulled by the
    // clear buttons. setRoute needs both points to be non-null.
    private var latLngDepart: LatLng? = null

    private var latLngArrive: LatLng? = null
    // Created in setTransferFunctionality. onDateSet and onTimeSet each overwrite only their own
    // fields, so a date keeps the clock time the calendar already had until a time is picked.
    private var calendarTransfer: Calendar? = null
    // Epoch millis of calendarTransfer after the last date or time pick; it stays -1 until either
    // picker has been used and is sent as depart_date.
    private var transferDate: Long = -1L

    // Built in setTransferFunctionality, connected in onResume and disconnected in onPause. The
    // change handlers query autocomplete only while it is connected.
    private var mGoogleApiClient: GoogleApiClient? = null

    // When true, the geocoding task's onPostExecute calls setAdditionalInfo and so returns the
    // screen to the full form. List picks set it to false so the edit panel stays open.
    private var showMap = false

    // Runs on every text change of the arrival field, and from onConnected and onArriveToFocused.
    // Empty text resets the place and shows the recent list. Non-empty text with a disconnected
    // client only empties the results. Otherwise the text becomes placeToName, and unless a place
    // is already chosen under the same name, an autocomplete query runs.
    fun onArriveToChange(string: String) {
        clickFromLastArrive = false
        if(string != ""){
            if(mGoogleApiClient!!.isConnected) {
                ivClearArrive.visibility = View.VISIBLE
                llLastArriveDeparts.visibility = View.GONE
                // Both sides are trimmed of characters up to space, so the trailing space that a
                // list pick appends does not count as a new name. For example, stored "Central
                // Station " and typed "Central Station" are equal, and the address stays.
                if (placeToName?.toString()?.trim { it <= ' ' } != string.trim { it <= ' ' }) {
                    arriveClick = false
                    placeToAddress = ""
                    tvAddressArrive.visibility = View.GONE
                    tvAddressArrive.text = ""
                }
                placeToName = string

                // After a pick, the programmatic setText comes back here with the same name.
                // arriveClick then stays true and the suggestions do not reopen.
                if(!arriveClick) {
                    rvDepartTo.visibility = View.VISIBLE
                    // The filter completes asynchronously. A count of zero shows the no-results
                    // panel and empties the list; otherwise the adapter redraws with the new
                    // results.
                    mAutoCompleteAdapterTo!!.filter.filter(string, object: Filter.FilterListener{
                        override fun onFilterComplete(count: Int) {
                            if(count == 0){
                                llNoSearch.visibility = View.VISIBLE
                                mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
                            }
                            else{
                                llNoSearch.visibility = View.GONE
                                mAutoCompleteAdapterTo!!.notifyDataSetChanged()
                            }
                        }
                    })

                    if(firstSearchArrive){
                        firstSearchArrive = false
                        firstSearchDepart = true
                    }
                }
            }
            else{
                // Without a connection no query can run, so stale results are dropped and the
                // clear icon is hidden even though the field has text.
                ivClearArrive.visibility = View.GONE
                llNoSearch.visibility = View.GONE
                mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
            }
        }
        else{
            // Empty text means the place was erased, so both the name and the address are reset
            // and the recent-places list comes back.
            placeToName = ""
            placeToAddress = ""
            ivClearArrive.visibility = View.GONE
            llNoSearch.visibility = View.GONE

            llLastArriveDeparts.visibility = View.VISIBLE
            mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
        }
        // Runs on every branch, because any edit can change whether all the fields required for
        // sending are filled.
        setButtonVisible()

    }

    // Mirrors onArriveToChange for the departure field, using placeFromName, placeFromAddress,
    // departClick, rvDepartFrom, llLastDeparts and the departure adapter.
    fun onDepartFromChange(string: String) {
        clickFromLastDepart = false
        if(string != ""){
            if(mGoogleApiClient!!.isConnected) {
                ivClearDepart.visibility = View.VISIBLE
                llLastDeparts.visibility = View.GONE
                // Trimmed comparison: retyping or programmatically setting the same name keeps the
                // stored address, while a different name clears it and also clears departClick.
                if (placeFromName?.toString()?.trim { it <= ' ' } != string.trim { it <= ' ' }) {
                    departClick = false
                    placeFromAddress = ""
                    tvAddressDepart.visibility = View.GONE
                    tvAddressDepart.text = ""
                }
                placeFromName = string

                if(!departClick) {
                    rvDepartFrom.visibility = View.VISIBLE
                    mAutoCompleteAdapterFrom!!.filter.filter(string, object: Filter.FilterListener{
                        override fun onFilterComplete(count: Int) {
                            if(count == 0){
                                llNoSearch.visibility = View.VISIBLE
                                mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
                            }
                            else{
                                llNoSearch.visibility = View.GONE
                                mAutoCompleteAdapterFrom!!.notifyDataSetChanged()

                            }
                        }

                    })
                    if(firstSearchDepart){
                        firstSearchDepart = false
                        firstSearchArrive = true
                    }
                }
            }
            else{
                ivClearDepart.visibility = View.GONE
                llNoSearch.visibility = View.GONE

                mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
            }
        }
        else{
            placeFromName = ""
            placeFromAddress = ""
            ivClearDepart.visibility = View.GONE

            llNoSearch.visibility = View.GONE
            llLastDeparts.visibility = View.VISIBLE

            mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
        }
        setButtonVisible()
    }


    // The LocationManager and GeoApiContext are created before initViews, because
    // setTransferFunctionality calls setLocation, which dereferences locationManager.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_transfer_main)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        contextMap = GeoApiContext.Builder().apiKey(getString(R.string.google_maps_api_key)).build()
        initViews()
    }

    // The client is built during onCreate, so it is non-null here. A connect is skipped while one
    // is in progress, and onConnected refreshes the adapters once the connection is up.
    override fun onResume() {
        super.onResume()
        if(!mGoogleApiClient!!.isConnected && !mGoogleApiClient!!.isConnecting)
            mGoogleApiClient!!.connect()
    }

    // The disconnect pairs with the connect in onResume.
    override fun onPause() {
        super.onPause()
        if (mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }

    // Each listener registered by setLocation is removed before the activity is destroyed, then
    // the list is emptied.
    override fun onDestroy() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        locationListeners.forEach { manager.removeUpdates(it) }
        locationListeners.clear()
        super.onDestroy()
    }

    private fun initViews() {
        setTransferFunctionality()
    }

    // Wires the whole form in a fixed order. The fields are reset first, and bounds is computed
    // before setDepartsList because the adapters receive it at construction. Location updates
    // start only when permission is already held, and the map is requested last.
    @SuppressLint("ClickableViewAccessibility")
    private fun setTransferFunctionality() {
        calendarTransfer = Calendar.getInstance()

        setFabTransferCLick()

        findViewById<LinearLayout>(R.id.llLastDeparts)!!.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLastArriveDeparts)!!.visibility = View.GONE

        findViewById<TextView>(R.id.tvTransferSend)!!.setOnClickListener {
            finishActivity()
        }

        findViewById<ImageView>(R.id.ivClearDepart)!!.setOnClickListener {
            onDepartFromClear()
        }

        findViewById<ImageView>(R.id.ivClearArrive)!!.setOnClickListener {
            onArriveToClear()
        }

        // Tapping a seat row when the other two seats are already taken only shows the limit
        // message. Otherwise it toggles the row's checkbox, whose listener updates the flag.
        findViewById<FrameLayout>(R.id.flTransferChild)!!.setOnClickListener {
            if (isChild2 && isBuster) {
                setChilds()
            } else {
                findViewById<CheckBox>(R.id.checkBoxChildSeat)!!.toggle()
            }
        }

        findViewById<FrameLayout>(R.id.flTransferChild2)!!.setOnClickListener {
            if (isChild1 && isBuster) {
                setChilds()
            } else {
                findViewById<CheckBox>(R.id.checkBoxChild2Seat)!!.toggle()
            }
        }

        findViewById<FrameLayout>(R.id.flTransferBooster)!!.setOnClickListener {
            if (isChild1 && isChild2) {
                setChilds()
            } else {
                findViewById<CheckBox>(R.id.checkBoxBusterSeat)!!.toggle()
            }
        }

        // If the other two seats are already chosen, the box is unchecked again and isChild1 is
        // left unchanged, which keeps the two-seat limit.
        findViewById<CheckBox>(R.id.checkBoxChildSeat)!!.setOnCheckedChangeListener { _, b ->
            if (isChild2 && isBuster) {
                setChilds()
                findViewById<CheckBox>(R.id.checkBoxChildSeat)!!.isChecked = false
            } else {
                isChild1 = b
            }
        }

        // Same rule for the second child seat: it is refused while the first seat and the booster
        // are both set.
        findViewById<CheckBox>(R.id.checkBoxChild2Seat)!!.setOnCheckedChangeListener { _, b ->
            if (isChild1 && isBuster) {
                setChilds()
                findViewById<CheckBox>(R.id.checkBoxChild2Seat)!!.isChecked = false
            } else {
                isChild2 = b
            }
        }

        // Same rule for the booster: it is refused while both child seats are set.
        findViewById<CheckBox>(R.id.checkBoxBusterSeat)!!.setOnCheckedChangeListener { _, b ->
            if (isChild1 && isChild2) {
                setChilds()
                findViewById<CheckBox>(R.id.checkBoxBusterSeat)!!.isChecked = false
            } else {
                isBuster = b
            }
        }

        findViewById<ImageView>(R.id.ivChangeDirection)!!.setOnClickListener(changeDirectionClickListener)

        // Keeps the scroll view from stealing touches while the map is dragged
        findViewById<ImageView>(R.id.transparentImageView)!!.setOnTouchListener { _, event ->
            when (event.action) {
                // Returning false on down and move lets the map below receive the gesture while
                // the scroll view is told not to intercept. On up the scroll view may intercept
                // again, and the event is consumed.
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE -> {
                        findViewById<ScrollView>(R.id.scrollView)!!.requestDisallowInterceptTouchEvent(true)
                        false
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ScrollView>(R.id.scrollView)!!.requestDisallowInterceptTouchEvent(false)
                    true
                }
                else -> true
            }
        }

        // The adult count never goes below one. For example, pressing minus at 1 keeps 1.
        findViewById<ImageView>(R.id.ivMinusAdult)!!.setOnClickListener {
            if (adultCount > 1) {
                adultCount--
            } else {
                adultCount = 1
            }
            findViewById<TextView>(R.id.tvAdultCount)!!.text = adultCount.toString()
        }

        // The adult count is capped at four; pressing plus at 4 leaves the label at 4.
        findViewById<ImageView>(R.id.ivPlusAdult)!!.setOnClickListener {
            if (adultCount < 4) {
                adultCount++
            }
            findViewById<TextView>(R.id.tvAdultCount)!!.text = adultCount.toString()
        }

        // The baggage count floors at zero.
        findViewById<ImageView>(R.id.ivMinusBaggage)!!.setOnClickListener {
            if (baggageCount > 0) {
                baggageCount--
            } else {
                baggageCount = 0
            }
            findViewById<TextView>(R.id.tvBaggageCount)!!.text = baggageCount.toString()
        }

        // The baggage count is capped at four, the same cap as adults.
        findViewById<ImageView>(R.id.ivPlusBaggage)!!.setOnClickListener {
            if (baggageCount < 4) {
                baggageCount++
            }
            findViewById<TextView>(R.id.tvBaggageCount)!!.text = baggageCount.toString()
        }

        // Must run before onResume, which dereferences mGoogleApiClient.
        buildGoogleApiClient()

        // locationCurrent is still null at this point, so bounds starts as the zero-size box at
        // 0,0 until a fix or onConnected replaces it.
        bounds = getCurrentLocation(locationCurrent)

        // Заполнение данными поля Откуда
        setLastDeparts()

        // Заполнение данными поля Куда
        setLastArriveDeparts()

        // Обработчики кликов по полям Откуда / Куда
        setDepartClickListener()
        setArriveClickListener()

        // Creates the adapters. It must come after bounds is set and before any text or connection
        // event reaches the change handlers.
        setDepartsList()
        setCurrentDate()
        setDepartDate()

        setRouteAvailable()

        // With permission already held, location updates start now. Otherwise permission is
        // requested under TAG_CODE_PERMISSION_LOCATION, and onRequestPermissionsResult calls
        // setLocation once it is granted. Below API 23 hasPermission is already true.
        if (canAccessLocation()) {
            setLocation()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        TAG_CODE_PERMISSION_LOCATION)
            }
        }
        // The map loads asynchronously, and until onMapReady assigns map, addMapItems does
        // nothing.
        setMap()
    }

    // Shows a short snackbar stating that at most two child seats can be chosen, restyled with the
    // futurabook typeface and white text.
    private fun setChilds() {
        val snackbar = Snackbar.make(
            findViewById<FrameLayout>(R.id.flTransferChild)!!,
            "Вы можете выбрать не более двух детских кресел",
            Snackbar.LENGTH_SHORT
        )

        val layout = snackbar.view
        val textView =
            layout.findViewById(com.privilix.privilix.R.id.snackbar_text) as TextView
        textView.typeface = Utils.getTypeface(this, "futurabook.ttf")
        textView.setTextColor(ContextCompat.getColor(this, R.color.color_white_ffffff))
        snackbar.show()
    }

    // Back returns from a place field's edit mode, recognised by a visible Ready button, to the
    // full form. Only from the full form does back close the screen, and it does so without a
    // result.
    private fun onBackListener() {
        if (findViewById<TextView>(R.id.llReadyFrom)!!.isVisible || findViewById<TextView>(R.id.llReadyTo)!!.isVisible) {
            setAdditionalInfo()
        } else {
            finishActivityWithAnimation()
        }
    }

    // Uses the framework fragment manager, so the map container must be a framework MapFragment;
    // onMapReady receives the map.
    private fun setMap() {
        val mapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment
        mapFragment.getMapAsync(this)
    }

    // Only the fine location permission is checked; setLocation itself accepts either fine or
    // coarse.
    private fun canAccessLocation(): Boolean {
        return hasPermission()
    }

    // Before API 23 permissions are granted at install time, so the check is true there without
    // asking.
    private fun hasPermission(): Boolean {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    // Starts location updates from a single provider. Network is preferred and GPS is the
    // fallback, with updates at most every 1000 ms and 500 m. Without fine or coarse permission
    // nothing is registered. Afterwards locationCurrent is seeded from the best cached fix.
    private fun setLocation() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            // Each fix refreshes bounds and locationCurrent. The adapters pick up the new bounds
            // only in onConnected or after the location permission result.
            locationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000,
                500f,
                object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        bounds = getCurrentLocation(location)
                        locationCurrent = location
                        // The camera follows the user only while no place has been geocoded, so it
                        // never moves away from chosen markers. The zoom is floored at 12 and
                        // rounded down: current zoom 14.6 gives 14, and 3 gives 12, animated over
                        // 300 ms.
                        if (latLngArrive == null && latLngDepart == null && map != null) {
                            map!!.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(LatLng(locationCurrent!!.latitude, locationCurrent!!.longitude),
                                    Math.floor(
                                        map!!.cameraPosition.zoom.toDouble().coerceAtLeast(12.0)
                                    ).toFloat()
                                ), 300, null)
                        }
                    }

                    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

                    }

                    override fun onProviderEnabled(provider: String) {

                    }

                    override fun onProviderDisabled(provider: String) {

                    }
                }.also { locationListeners.add(it) })
        } else if (locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
            // Same listener as the network branch, used only when the network provider is absent.
            locationManager!!.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                1000,
                500f,
                object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        bounds = getCurrentLocation(location)
                        locationCurrent = location
                        if (latLngArrive == null && latLngDepart == null && map != null) {
                            map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                LatLng(locationCurrent!!.latitude, locationCurrent!!.longitude),
                                Math.floor(
                                    map!!.cameraPosition.zoom.toDouble().coerceAtLeast(12.0)
                                ).toFloat()
                            ), 300, null)
                        }
                    }

                    override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

                    }

                    override fun onProviderEnabled(provider: String) {

                    }

                    override fun onProviderDisabled(provider: String) {

                    }
                }.also { locationListeners.add(it) })
        }
        // Seeds the location right away, because the registered listener only reports on the next
        // fix.
        locationCurrent = getLastKnownLocation()
    }

    // Returns the cached fix with the smallest accuracy radius among the enabled providers, or
    // null. For example, network at 40 m and GPS at 8 m gives the GPS fix. Without permission, the
    // best fix found so far is returned.
    private fun getLastKnownLocation(): Location? {
        locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE)
                as LocationManager
        val providers = locationManager!!.getProviders(true)
        var bestLocation: Location? = null

        if (providers == null) {
            return null
        }
        for (provider in providers) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return bestLocation
            }

            // Providers without a cached fix are skipped instead of ending the search.
            val l = locationManager!!.getLastKnownLocation(provider)
                ?: continue
            if (bestLocation == null) {
                bestLocation = l
            } else {
                if (l.accuracy < bestLocation.accuracy) {
                    // Найдено лучшее местоположение
                    bestLocation = l
                }
            }
        }
        return bestLocation
    }


    // Rebuilds the map overlays. The map is cleared of all markers and lines, and a new geocoding
    // task snapshots the current place strings. Without a map, no task runs and latLngDepart and
    // latLngArrive keep their values. A fresh drag listener replaces the previous one on every
    // call.
    private fun addMapItems() {
        map?.let { gMap ->
            gMap.clear()
            MyTaskOnClickMap().execute()
        }

        // A one-element array so the drag callbacks can share a mutable flag; it starts as true,
        // meaning the departure marker.
        val depMark = booleanArrayOf(true)

        map?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) {}

            // The dropped position is reverse-geocoded on the calling thread into a name and an
            // address. The field is set after the name is stored, so its text watcher sees an
            // unchanged name and keeps the new address.
            override fun onMarkerDragEnd(marker: Marker) {
                if (depMark[0]) {
                    latLngDepart = marker.position
                    getCompleteAddressString(latLngDepart!!.latitude, latLngDepart!!.longitude).apply {
                        placeFromName = first
                        placeFromAddress = second
                        setSearchTextFrom(placeFromName)
                        findViewById<TextView>(R.id.tvAddressDepart)!!.text = placeFromAddress
                        findViewById<TextView>(R.id.tvAddressDepart)!!.visibility = if(placeFromAddress.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                } else {
                    latLngArrive = marker.position
                    getCompleteAddressString(latLngArrive!!.latitude, latLngArrive!!.longitude).apply {
                        placeToName = first
                        placeToAddress = second
                        setSearchTextTo(placeToName)
                        findViewById<TextView>(R.id.tvAddressArrive)!!.text = placeToAddress
                        findViewById<TextView>(R.id.tvAddressArrive)!!.visibility = if(placeToAddress.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                }

                // Runs again so the geocoding task re-resolves the edited places, redraws both
                // markers and, when both exist, redraws the route.
                addMapItems()
            }

            override fun onMarkerDragStart(marker: Marker) {
                // The part of the snippet before ":" tells whether the departure marker is being moved
                depMark[0] = marker.snippet.substring(0,marker.snippet.indexOf(":")) == "from"
            }
        })
    }

    // Fits the camera to every route point with 100 px padding. If building or applying the bounds
    // throws, the error is printed and the camera stays where it is.
    private fun animateMap(allPoints: List<LatLng>) {
        try {
            val builder = LatLngBounds.Builder()

            for (item in allPoints) {
                builder.include(item)
            }
            val bounds = builder.build()
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, 100)
            map!!.animateCamera(cu)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    // The scroll is posted so it happens after the pending layout pass that the caller's
    // visibility changes trigger. The view's bottom edge becomes the scroll offset, and a null
    // view throws.
    private fun focusOnView(targetView: View?) {
        findViewById<ScrollView>(R.id.scrollView)!!.post { findViewById<ScrollView>(R.id.scrollView)!!.scrollTo(0, targetView!!.bottom) }
    }

    // Runs on the worker thread started by onPostExecute, because await blocks on the network.
    // Both latLngDepart and latLngArrive must be non-null. The points are passed as "lat,lng"
    // strings, and only the first route is drawn.
    private fun setRoute() {
        val allPoints = arrayListOf<LatLng>()
        val dirReq = DirectionsApi.getDirections(
            contextMap,
            latLngDepart!!.latitude.toString() + "," + latLngDepart!!.longitude,
            latLngArrive!!.latitude.toString() + "," + latLngArrive!!.longitude
        )
        try {
            val res: DirectionsResult = dirReq.await()
            if (res.routes != null && res.routes.isNotEmpty()) {
                val route = res.routes[0]

                // Each step with sub-steps contributes their decoded polylines; otherwise the
                // step's own polyline is used. This gives one ordered point list for the whole
                // route.
                route.legs?.forEach { it ->
                    it.steps?.forEach { it2 ->
                        if (it2.steps != null && it2.steps.isNotEmpty()) {
                            it2.steps.forEach { it3 ->
                                it3.polyline?.decodePath()?.forEach {
                                    allPoints.add(
                                        LatLng(
                                            it.lat,
                                            it.lng
                                        )
                                    )
                                }
                            }
                        } else {
                            it2.polyline?.decodePath()?.forEach {
                                allPoints.add(
                                    LatLng(
                                        it.lat,
                                        it.lng
                                    )
                                )
                            }
                        }
                    }

                }
            }

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        // A failed or empty response leaves the list empty, so nothing is drawn. The map itself is
        // only touched on the UI thread.
        if (allPoints.isNotEmpty()) {
            val opts = PolylineOptions()
                .addAll(allPoints)
                .color(ContextCompat.getColor(this, R.color.colorAccentRed))
                .width(10f)

            runOnUiThread {
                map!!.addPolyline(opts)

                animateMap(allPoints)
            }
        }
    }

    // Reverse-geocodes one result into a name and an address, for example ("Main St, 12",
    // "Springfield, Country"). The name joins street and feature, and a street containing "Unnamed
    // Road" is replaced by the sub-locality. The address joins locality, admin area and country,
    // skipping empty parts. An empty result makes the index throw; the exception is caught and
    // ("", "") is returned.
    private fun getCompleteAddressString(latitude: Double, longitude: Double): Pair<String, String> {
        var name = ""
        var addressString = ""
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            if (addresses != null) {
                var strReturnedAddressThoroughfare: String? = addresses[0].thoroughfare
                var strReturnedAddressFeature: String? = addresses[0].featureName

                if(strReturnedAddressThoroughfare != null && strReturnedAddressThoroughfare.contains("Unnamed Road")) strReturnedAddressThoroughfare = addresses[0].subLocality
                if(strReturnedAddressFeature != null && strReturnedAddressFeature.contains("Unnamed Road")) strReturnedAddressFeature = null

                if(strReturnedAddressThoroughfare != null && strReturnedAddressThoroughfare.isNotEmpty()){
                    if(strReturnedAddressFeature != null && strReturnedAddressFeature.isNotEmpty()) name = "$strReturnedAddressThoroughfare, $strReturnedAddressFeature"
                    else name = strReturnedAddressThoroughfare
                }else if(strReturnedAddressFeature != null && strReturnedAddressFeature.isNotEmpty()) name = strReturnedAddressFeature


                val strReturnedAddressLocality = addresses[0].locality
                val strReturnedAddressAdminArea = addresses[0].adminArea
                val strReturnedAddressCountryName = addresses[0].countryName
                try {
                    if(strReturnedAddressLocality != null && strReturnedAddressLocality.isNotEmpty()){
                        if(strReturnedAddressAdminArea != null && strReturnedAddressAdminArea.isNotEmpty()){
                            if(strReturnedAddressCountryName != null && strReturnedAddressCountryName.isNotEmpty()) addressString = "$strReturnedAddressLocality, $strReturnedAddressAdminArea, $strReturnedAddressCountryName"
                            else addressString = "$strReturnedAddressLocality, $strReturnedAddressAdminArea"
                        }else if(strReturnedAddressCountryName != null && strReturnedAddressCountryName.isNotEmpty()) addressString = "$strReturnedAddressLocality, $strReturnedAddressCountryName"
                        else addressString = strReturnedAddressLocality
                    }else if(strReturnedAddressAdminArea != null && strReturnedAddressAdminArea.isNotEmpty()){
                        if(strReturnedAddressCountryName != null && strReturnedAddressCountryName.isNotEmpty()) addressString = "$strReturnedAddressAdminArea, $strReturnedAddressCountryName"
                        else addressString = strReturnedAddressAdminArea
                    }
                    else if(strReturnedAddressCountryName != null && strReturnedAddressCountryName.isNotEmpty()) addressString = strReturnedAddressCountryName

                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return Pair(name ?: "", addressString)
    }

    // Tapping the field, its layout, or releasing a touch on it enters departure edit mode. Each
    // keystroke goes to onDepartFromChange, and Done or Next confirms.
    @SuppressLint("ClickableViewAccessibility")
    private fun setDepartClickListener(){
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.setOnClickListener {
            onDepartFromFocused()
        }

        findViewById<TextInputLayout>(R.id.tilTransferFrom)!!.setOnClickListener {
            onDepartFromFocused()
        }

        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                onDepartFromChange(s.toString())
            }
        })

        // The listener returns true for every action, so the keyboard never runs its default
        // action for this field.
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                onDepartFromConfirm()
            }
            true
        }

        // Returns false so the normal touch handling, such as cursor placement and focus, still
        // happens after the mode switch.
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                onDepartFromFocused()
            }
            false
        }

        // After confirming, the adapter gets a new autocomplete session token, so the next typing
        // starts a new session.
        findViewById<TextView>(R.id.llReadyFrom)!!.setOnClickListener {
            onDepartFromConfirm()
            mAutoCompleteAdapterFrom!!.setmToken(AutocompleteSessionToken.newInstance())
        }
    }

    // Same wiring as setDepartClickListener, but for the arrival field with onArriveToFocused,
    // onArriveToChange and onArriveToConfirm.
    @SuppressLint("ClickableViewAccessibility")
    private fun setArriveClickListener(){
        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.setOnClickListener {
            onArriveToFocused()
        }

        findViewById<TextInputLayout>(R.id.tilTransferTo)!!.setOnClickListener {
            onArriveToFocused()
        }

        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(s: CharSequence, p1: Int, p2: Int, p3: Int) {
                onArriveToChange(s.toString())
            }
        })

        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                onArriveToConfirm()
            }
            true
        }

        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                onArriveToFocused()
            }
            false
        }

        findViewById<TextView>(R.id.llReadyTo)!!.setOnClickListener {
            onArriveToConfirm()
            mAutoCompleteAdapterTo!!.setmToken(AutocompleteSessionToken.newInstance())
        }
    }

    // Fills the departure recent list with up to three saved places in the order DatabaseUtils
    // returns them. A row click fills the field that is in edit mode, which is the departure field
    // if its panel is visible and otherwise the arrival field.
    @SuppressLint("ClickableViewAccessibility")
    private fun setLastDeparts() {
        val lastTransfers = ArrayList(DatabaseUtils.getTransfersFromDB())
        val llLastDeparts = findViewById<LinearLayout>(R.id.llLastDeparts)
        llLastDeparts?.removeAllViews()
        // Show at most the three latest transfers
        for (i in 0 until (if (lastTransfers.size < 3) lastTransfers.size else 3)) {
            val item = lastTransfers[i]
            val view =
                LayoutInflater.from(this).inflate(R.layout.item_transfer_last_depart, null, false)
            val cl = view as ConstraintLayout

            // These ids resolve through com.privilix.roscongress.R, not the R imported in this
            // file.
            val name = cl.findViewById<TextView>(com.privilix.roscongress.R.id.tvName)
            name.text = item.name

            val address = cl.findViewById<TextView>(com.privilix.roscongress.R.id.tvAddress)
            address.text = item.address

            // showMap is set so the geocoding result returns the screen to the full form.
            cl.setOnClickListener {
                showMap = true
                val llDepartFrom = findViewById<LinearLayout>(R.id.llDepartFrom)
                if (llDepartFrom.visibility == View.VISIBLE) {
                    clickFromLastDepart = true
                    // The name and address are stored after setSearchTextFrom, because the text
                    // watcher it fires may clear placeFromAddress when the text differs from the
                    // previous name.
                    setSearchTextFrom(item.name)
                    placeFromName = item.name
                    placeFromAddress = item.address
                    onDepartFromConfirm()
                    addMapItems()
                } else {
                    val llArriveTo = findViewById<LinearLayout>(R.id.llArriveTo)
                    if (llArriveTo.visibility == View.VISIBLE) {
                        clickFromLastArrive = true
                        setSearchTextTo(item.name)
                        placeToName = item.name
                        placeToAddress = item.address
                        onArriveToConfirm()
                        addMapItems()
                    }
                }

                // A saved place flagged as an airport unlocks the route-number field at once,
                // removing the inactive overlay on API 23 and above.
                if (item.isAirport) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        val llSearchTickets =
                            findViewById<FrameLayout>(R.id.flTransferRoute)
                        llSearchTickets.foreground = null
                    }
                    setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), true)
                    setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), true)
                    setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), true)
                }
            }

            val llLastDeparts = findViewById<LinearLayout>(R.id.llLastDeparts)
            llLastDeparts.addView(cl)
        }
        // The scroll view touch listener hides the keyboard for the focused view and for both
        // place fields. setLastArriveDeparts runs later and replaces it, because a view keeps only
        // one touch listener.
        val svMain = findViewById<ScrollView>(R.id.scrollView)
        svMain?.setOnTouchListener { v, event ->
            KeyboardHelper.hideKeyboard(this.currentFocus, this)
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferFrom), this)
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferTo), this)
            false
        }
    }

    // Builds the arrival recent list from the same saved places as setLastDeparts. A row chooses
    // its target field by which edit panel is visible, not by which list it sits in.
    @SuppressLint("ClickableViewAccessibility")
    private fun setLastArriveDeparts() {
        val lastTransfers = ArrayList(DatabaseUtils.getTransfersFromDB())
        val llLastDeparts = findViewById<LinearLayout>(R.id.llLastArriveDeparts)
        llLastDeparts?.removeAllViews()
        // Show at most the three latest transfers
        for (i in 0 until (if (lastTransfers.size < 3) lastTransfers.size else 3)) {
            val item = lastTransfers[i]
            val view =
                LayoutInflater.from(this).inflate(R.layout.item_transfer_last_depart, null, false)
            val cl = view as ConstraintLayout

            val name = cl.findViewById<TextView>(com.privilix.roscongress.R.id.tvName)
            name.text = item.name

            val address = cl.findViewById<TextView>(com.privilix.roscongress.R.id.tvAddress)
            address.text = item.address

            cl.setOnClickListener {
                showMap = true
                val llDepartFrom = findViewById<LinearLayout>(R.id.llDepartFrom)
                if (llDepartFrom.visibility == View.VISIBLE) {
                    clickFromLastDepart = true
                    setSearchTextFrom(item.name)
                    placeFromName = item.name
                    placeFromAddress = item.address
                    onDepartFromConfirm()
                    addMapItems()
                } else {
                    val llArriveTo = findViewById<LinearLayout>(R.id.llArriveTo)
                    if (llArriveTo.visibility == View.VISIBLE) {
                        clickFromLastArrive = true
                        setSearchTextTo(item.name)
                        placeToName = item.name
                        placeToAddress = item.address
                        onArriveToConfirm()
                        addMapItems()
                    }
                }

                if (item.isAirport) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        val llSearchTickets =
                            findViewById<FrameLayout>(R.id.flTransferRoute)
                        llSearchTickets.foreground = null
                    }
                    setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), true)
                    setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), true)
                    setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), true)
                }
            }

            val llLastDeparts = findViewById<LinearLayout>(R.id.llLastArriveDeparts)
            llLastDeparts.addView(cl)
        }
        val svMain = findViewById<ScrollView>(R.id.scrollView)
        // This listener replaces the one set in setLastDeparts and hides the keyboard only for the
        // focused view.
        svMain?.setOnTouchListener { v, event ->
            KeyboardHelper.hideKeyboard(this.currentFocus, this)
            false
        }
    }

    // Seeds the picker strings from the present moment without zero padding, and with the month
    // still zero-based. For example, 9:05 becomes "9:5".
    private fun setCurrentDate() {
        val cal = Calendar.getInstance()
        val month = cal.get(Calendar.MONTH)
        currentDate =
            cal.get(Calendar.YEAR).toString() + "-" + month + "-" + cal.get(Calendar.DAY_OF_MONTH)
        currentTime = (cal.get(Calendar.HOUR_OF_DAY).toString() + ":" + cal.get(Calendar.MINUTE))
    }

    // The activity receives the connection callbacks. The client carries the location API and the
    // geo data Places API, and it is only built here; onResume connects it.
    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .build()
    }

    // Returns a zero-size box at the given fix. Without fine or coarse permission, or without a
    // fix, the box sits at 0,0.
    private fun getCurrentLocation(mLastLocation: Location?): RectangularBounds {
        return if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            RectangularBounds.newInstance(
                LatLng(0.0, 0.0),
                LatLng(0.0, 0.0)
            )
        } else if (mLastLocation != null) {
            RectangularBounds.newInstance(
                LatLng(mLastLocation.latitude, mLastLocation.longitude),
                LatLng(mLastLocation.latitude, mLastLocation.longitude)
            )
        } else {
            RectangularBounds.newInstance(
                LatLng(0.0, 0.0),
                LatLng(0.0, 0.0)
            )
        }
    }

    // Both listeners hide the recent lists before opening a dialog whose result goes to onDateSet
    // or onTimeSet on this activity.
    private fun setDepartDate() {
        val onClickListener = View.OnClickListener {
            val llLastDeparts = findViewById<LinearLayout>(R.id.llLastDeparts)
            llLastDeparts.visibility = View.GONE
            val llLastArriveDeparts =
                findViewById<LinearLayout>(R.id.llLastArriveDeparts)
            llLastArriveDeparts.visibility = View.GONE
            val now = Calendar.getInstance()
            now.time = Date(System.currentTimeMillis())
            // The date dialog opens on today and then jumps to the last chosen date if currentDate
            // parses. Dates before now are blocked, and the upper limit is three calendar months
            // ahead.
            val dpd = DatePickerDialog(
                this@TransferMainActivity, R.style.DialogTheme, this,
                now[Calendar.YEAR],
                now[Calendar.MONTH],
                now[Calendar.DAY_OF_MONTH]
            )
            if (currentDate.isNotEmpty()) {
                val parsedDate = DateHelper.convertFlightDate(currentDate)
                if (parsedDate != null) {
                    val current = Calendar.getInstance()
                    current.time = parsedDate
                    dpd.datePicker.updateDate(
                        current[Calendar.YEAR],
                        current[Calendar.MONTH],
                        current[Calendar.DAY_OF_MONTH]
                    )
                }
            }

            try {
                dpd.datePicker.minDate = now.timeInMillis
            } catch (e: Exception) {
                e.printStackTrace()
                // If setting the minimum throws, the fallback is one second before the present
                // moment.
                dpd.datePicker.minDate = System.currentTimeMillis() - 1000
            }
            val maxCal = Calendar.getInstance()
            maxCal.add(Calendar.MONTH, 3)
            try {
                dpd.datePicker.maxDate = maxCal.timeInMillis
            } catch (e: Exception) {
                e.printStackTrace()
                // Fall back to 90 days from now
                dpd.datePicker.maxDate = System.currentTimeMillis() + 7776000000
            }
            dpd.show()
        }
        findViewById<TextInputLayout>(R.id.tilDate).setOnClickListener(onClickListener)
        findViewById<EditText>(R.id.tietDate).setOnClickListener(onClickListener)

        val onClickTime = View.OnClickListener {
            val llLastDeparts = findViewById<LinearLayout>(R.id.llLastDeparts)
            llLastDeparts.visibility = View.GONE
            val llLastArriveDeparts =
                findViewById<LinearLayout>(R.id.llLastArriveDeparts)
            llLastArriveDeparts.visibility = View.GONE
            val now = Calendar.getInstance()
            now.time = Date(System.currentTimeMillis())
            // The time dialog is in 24-hour mode. It opens on the current time, or on the last
            // chosen time when currentTime parses.
            val tpd = TimePickerDialog(
                this@TransferMainActivity,
                R.style.DialogTheme, this,
                now[Calendar.HOUR_OF_DAY],
                now[Calendar.MINUTE],
                true
            )
            if (currentTime.isNotEmpty()) {
                val parsedTime = DateHelper.convertTransferTime(currentTime)
                if (parsedTime != null) {
                    val current = Calendar.getInstance()
                    current.time = parsedTime
                    tpd.updateTime(
                        current[Calendar.HOUR_OF_DAY],
                        current[Calendar.MINUTE]
                    )
                }
            }
            tpd.show()
        }
        findViewById<TextInputLayout>(R.id.tilTime).setOnClickListener(onClickTime)
        findViewById<EditText>(R.id.tietTime).setOnClickListener(onClickTime)
    }

    // setText fires the text watcher, so this also runs onDepartFromChange. The cursor is placed
    // at the end, and null or empty input clears the field and hides its clear icon.
    fun setSearchTextFrom(s: String?) {
        if (s != null && s.isNotEmpty()) {
            findViewById<EditText>(R.id.tietTransferFrom).setText(s)
            findViewById<EditText>(R.id.tietTransferFrom).setSelection(s.length)
            findViewById<ImageView>(R.id.ivClearDepart).visibility = View.VISIBLE
        } else {
            findViewById<EditText>(R.id.tietTransferFrom).setText("")
            findViewById<ImageView>(R.id.ivClearDepart).visibility = View.GONE
        }
    }


    // Arrival counterpart of setSearchTextFrom; it also fires onArriveToChange through the text
    // watcher.
    fun setSearchTextTo(text: String?) {
        if (text != null && text.isNotEmpty()) {
            findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.setText(text)
            findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.setSelection(text.length)
            findViewById<ImageView>(R.id.ivClearArrive)!!.visibility = View.VISIBLE
        } else {
            findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.setText("")
            findViewById<ImageView>(R.id.ivClearArrive)!!.visibility = View.GONE
        }
    }

    // Each adapter gets its own session token and the current bounds. Scrolling or tapping a list
    // hides the keyboard, and picking a row stores that place.
    private fun setDepartsList() {
        mAutoCompleteAdapterFrom = PlacesAutoCompleteAdapter(bounds, this, AutocompleteSessionToken.newInstance())
        mAutoCompleteAdapterTo = PlacesAutoCompleteAdapter(bounds, this, AutocompleteSessionToken.newInstance())


        val layoutManagerDepartFrom = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        layoutManagerDepartFrom.isSmoothScrollbarEnabled = true
        val listParamsFrom = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        findViewById<RecyclerView>(R.id.rvDepartFrom)!!.layoutParams = listParamsFrom
        findViewById<RecyclerView>(R.id.rvDepartFrom)!!.layoutManager = layoutManagerDepartFrom
        findViewById<RecyclerView>(R.id.rvDepartFrom)!!.itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvDepartFrom)!!.adapter = mAutoCompleteAdapterFrom
        findViewById<RecyclerView>(R.id.rvDepartFrom)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy < 0 || dy > 0) {
                    KeyboardHelper.hideKeyboard(currentFocus, this@TransferMainActivity)
                }
            }
        })
        findViewById<RecyclerView>(R.id.rvDepartFrom)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                KeyboardHelper.hideKeyboard(currentFocus, this@TransferMainActivity)
            }
        })
        findViewById<RecyclerView>(R.id.rvDepartFrom)!!.addOnItemTouchListener(
            RecyclerItemClickListener(
                this,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // A negative position falls back to the first item.
                        val item = mAutoCompleteAdapterFrom!!.getItem(if (position > 0) position else 0)
                        if (item != null) {
                            // Stores the picked place and its types. departClick is set before the
                            // field text is written, so the text watcher does not restart the
                            // search. showMap is false so that the geocoding result does not close
                            // the edit panel.
                            placeFromName = item.name.toString()
                            placeFromAddress = item.address.toString()
                            typesDepart = item.types
                            customDepart = false
                            departClick = true
                            showMap = false
                            // departIsAirport is reset here and set to true only when the picked
                            // place is an airport.
                            departIsAirport = false
                            if (typesDepart != null && typesDepart!!.isNotEmpty()) {
                                if (typesDepart!!.contains(Place.Type.AIRPORT)) {
                                    departIsAirport = true
                                }
                            }
                            addMapItems()
                            mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
                            // The name is written with a trailing space; the trimmed comparison in
                            // onDepartFromChange treats it as the same name.
                            setSearchTextFrom("$placeFromName ")
                            if (placeFromAddress.isNotEmpty()) {
                                val address = "$placeFromAddress "
                                findViewById<TextView>(R.id.tvAddressDepart)!!.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tvAddressDepart)!!.text = address
                            }
                        }
                    }
                })
        )

        // Empties and hides the suggestions, then opens the place picker. Its result comes back in
        // onActivityResult. If Play services throw, the error is printed and nothing opens.
        findViewById<LinearLayout>(R.id.llDepartMap)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
                findViewById<RecyclerView>(R.id.rvDepartFrom)!!.visibility = View.GONE
                val builder = PlacePicker.IntentBuilder()
                try {
                    // REQUEST_PLACE_PICKER_FROM marks the departure picker and REQUEST_PLACE_PICKER_TO
                    // the arrival one. They must stay distinct so each result can be told apart.
                    startActivityForResult(builder.build(this@TransferMainActivity), REQUEST_PLACE_PICKER_FROM)
                } catch (e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                }
            }
        })

        val layoutManagerTo = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        layoutManagerTo.isSmoothScrollbarEnabled = true
        findViewById<RecyclerView>(R.id.rvDepartTo)!!.layoutManager = layoutManagerTo
        findViewById<RecyclerView>(R.id.rvDepartTo)!!.itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvDepartTo)!!.adapter = mAutoCompleteAdapterTo
        findViewById<RecyclerView>(R.id.rvDepartTo)!!.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy < 0 || dy > 0) {
                    KeyboardHelper.hideKeyboard(currentFocus, this@TransferMainActivity)
                }
            }
        })
        findViewById<RecyclerView>(R.id.rvDepartTo)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                KeyboardHelper.hideKeyboard(currentFocus, this@TransferMainActivity)
            }
        })
        findViewById<RecyclerView>(R.id.rvDepartTo)!!.addOnItemTouchListener(
            RecyclerItemClickListener(
                this,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // Arrival counterpart of the departure pick. It also hides the suggestion
                        // list, because the text watcher set it visible while the name was typed.
                        val item = mAutoCompleteAdapterTo!!.getItem(if (position > 0) position else 0)
                        if (item != null) {
                            placeToName = item.name.toString()
                            placeToAddress = item.address.toString()
                            typesArrive = item.types
                            customArrive = false
                            arriveClick = true
                            showMap = false
                            // Reset here and set to true only when the picked place is an airport.
                            arriveIsAirport = false
                            if (typesArrive != null && typesArrive!!.isNotEmpty()) {
                                if (typesArrive!!.contains(Place.Type.AIRPORT)) {
                                    arriveIsAirport = true
                                }
                            }
                            addMapItems()
                            mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
                            findViewById<RecyclerView>(R.id.rvDepartTo)!!.visibility = View.GONE
                            setSearchTextTo("$placeToName ")
                            if (placeToAddress.isNotEmpty()) {
                                val address = "$placeToAddress "
                                findViewById<TextView>(R.id.tvAddressArrive)!!.visibility = View.VISIBLE
                                findViewById<TextView>(R.id.tvAddressArrive)!!.text = address
                            }
                        }
                    }
                })
        )

        // Opens the place picker for the arrival side under REQUEST_PLACE_PICKER_TO.
        findViewById<LinearLayout>(R.id.llArriveMap)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
                findViewById<RecyclerView>(R.id.rvDepartTo)!!.visibility = View.GONE
                val builder = PlacePicker.IntentBuilder()
                try {
                    startActivityForResult(builder.build(this@TransferMainActivity), REQUEST_PLACE_PICKER_TO)
                } catch (e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                }

            }
        })

        mAutoCompleteAdapterTo!!.notifyDataSetChanged()
        mAutoCompleteAdapterFrom!!.notifyDataSetChanged()

    }

    // Resets the form on start. The seat boxes are cleared before their listeners are attached, so
    // the seat flags keep their defaults.
    private fun setFabTransferCLick() {
        placeFromName = ""
        placeFromAddress = ""
        placeToName = ""
        placeToAddress = ""
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.text?.clear()
        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.text?.clear()
        findViewById<AppCompatEditText>(R.id.tietDate)!!.text?.clear()
        findViewById<AppCompatEditText>(R.id.tietTime)!!.text?.clear()
        findViewById<AppCompatEditText>(R.id.tietTransferComment)!!.text?.clear()
        findViewById<CheckBox>(R.id.checkBoxBusterSeat)!!.isChecked = false
        findViewById<CheckBox>(R.id.checkBoxChildSeat)!!.isChecked = false
        findViewById<CheckBox>(R.id.checkBoxChild2Seat)!!.isChecked = false
        initSearchButtonTransfer()
    }

    // Forward-geocodes a place with up to three queries, each asking for at most five matches:
    // name plus address inside bounds, then the same text unrestricted, then the name alone. The
    // first match wins. A null response or any exception returns null, and an empty final list
    // throws into the catch. MyTaskOnClickMap calls it on a worker thread.
    fun getLocationFromAddress(strAddress: String?, airportAddress: String?): LatLng? {
        val coder = Geocoder(this)
        var addressResponse: List<Address>? = null
        try {
            addressResponse = coder.getFromLocationName(
                strAddress + " " + airportAddress, 5,
                bounds!!.southwest.latitude, bounds!!.southwest.longitude,
                bounds!!.northeast.latitude, bounds!!.northeast.longitude
            )
            if (addressResponse == null || addressResponse.isEmpty()) {
                addressResponse =
                    coder.getFromLocationName("$strAddress $airportAddress", 5)
            }
            if (addressResponse == null || addressResponse.isEmpty()) {
                addressResponse =
                    coder.getFromLocationName(strAddress, 5)
            }
            if (addressResponse == null) {
                return null
            }
            val location = addressResponse[0]
            location.getLatitude()
            location.getLongitude()
            return LatLng(location.getLatitude(), location.getLongitude())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }

    // Shows every option panel and enables every input the form uses, then checks whether the send
    // button can appear.
    private fun initSearchButtonTransfer() {
        setButtonVisible()
        (findViewById<LinearLayout>(R.id.llTransferComment) as LinearLayout).visibility = View.VISIBLE
        (findViewById<FrameLayout>(R.id.flTransferChild) as FrameLayout).visibility = View.VISIBLE
        (findViewById<FrameLayout>(R.id.flTransferChild2) as FrameLayout).visibility = View.VISIBLE
        (findViewById<FrameLayout>(R.id.flTransferBooster) as FrameLayout).visibility = View.VISIBLE
        (findViewById<FrameLayout>(R.id.flTransferPassenger) as FrameLayout).visibility = View.VISIBLE
        (findViewById<FrameLayout>(R.id.flTransferRoute) as FrameLayout).visibility = View.VISIBLE
        (findViewById<FrameLayout>(R.id.flTransferBaggage) as FrameLayout).visibility = View.VISIBLE

        setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferFrom), true)
        setClickableView(findViewById<TextInputLayout>(R.id.tilTransferFrom), true)
        setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferTo), true)
        setClickableView(findViewById<TextInputLayout>(R.id.tilTransferTo), true)
        setClickableView(findViewById<AppCompatEditText>(R.id.tietTime), true)
        setClickableView(findViewById<TextInputLayout>(R.id.tilTime), true)
        setClickableView(findViewById<AppCompatEditText>(R.id.tietDate), true)
        setClickableView(findViewById<TextInputLayout>(R.id.tilDate), true)
        setClickableView(findViewById<FrameLayout>(R.id.llTransferFrom), true)
        setClickableView(findViewById<FrameLayout>(R.id.llTransferTo), true)
        setClickableView(findViewById<FrameLayout>(R.id.llTransferDates), true)
        setClickableView(findViewById<FrameLayout>(R.id.flTransferChild), true)
        setClickableView(findViewById<FrameLayout>(R.id.flTransferChild2), true)
        setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), true)
        setClickableView(findViewById<FrameLayout>(R.id.flTransferPassenger), true)
        setClickableView(findViewById<FrameLayout>(R.id.flTransferBaggage), true)
        setClickableView(findViewById<FrameLayout>(R.id.flTransferBooster), true)
        setClickableView(findViewById<CheckBox>(R.id.checkBoxChildSeat), true)
        setClickableView(findViewById<CheckBox>(R.id.checkBoxChild2Seat), true)
        setClickableView(findViewById<CheckBox>(R.id.checkBoxBusterSeat), true)
        setClickableView((findViewById<ImageView>(R.id.ivChangeDirection)), true)
    }

    // Enabled and clickable are set together so a disabled view also ignores clicks. The view must
    // be non-null.
    private fun setClickableView(view: View?, clickable: Boolean) {
        view!!.isEnabled = clickable
        view.isClickable = clickable
    }

    // The send button appears only in the full form, with no Ready button visible, and only when
    // departure, arrival, date and time texts are all non-empty; otherwise it is hidden.
    private fun setButtonVisible() {
        if (findViewById<TextView>(R.id.llReadyTo).visibility != View.VISIBLE
                && findViewById<TextView>(R.id.llReadyFrom).visibility != View.VISIBLE
                && findViewById<AppCompatEditText>(R.id.tietTransferFrom).text != null
                && "" != findViewById<AppCompatEditText>(R.id.tietTransferFrom).text.toString()
                && findViewById<AppCompatEditText>(R.id.tietTransferTo).text != null
                && "" != findViewById<AppCompatEditText>(R.id.tietTransferTo).text.toString()
                && findViewById<AppCompatEditText>(R.id.tietDate).text != null
                && "" != findViewById<AppCompatEditText>(R.id.tietDate).text.toString()
                && findViewById<AppCompatEditText>(R.id.tietTime).text != null
                && "" != findViewById<AppCompatEditText>(R.id.tietTime).text.toString()) {
            (findViewById<TextView>(R.id.tvTransferSend)).visibility = View.VISIBLE
        } else {
            (findViewById<TextView>(R.id.tvTransferSend)).visibility = View.GONE
        }
    }

    // Closes the screen with a fade transition; callers set any result before calling it.
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Saves both places to the recent list and returns the request. A picker-cancelled side loses
    // its address. Each name is joined to its address by a newline, for example "Central
    // Station\nMain St". The route number is sent only while its field is enabled. The result code
    // is 1.
    private fun finishActivity() {

        if (customDepart) {
            placeFromAddress = ""
        }
        if (customArrive) {
            placeToAddress = ""
        }

        DatabaseUtils.saveTransfer(placeFromName, placeFromAddress, departIsAirport)
        DatabaseUtils.saveTransfer(placeToName, placeToAddress, arriveIsAirport)

        val data = Intent()
        data.putExtra("depart_from_name", if (placeFromAddress.isEmpty()) placeFromName else placeFromName + "\n" + placeFromAddress)
        data.putExtra("depart_to_name", if (placeToAddress.isEmpty()) placeToName else placeToName + "\n" + placeToAddress)
        data.putExtra("depart_date", transferDate)
        data.putExtra("route_number", if (findViewById<AppCompatEditText>(R.id.tietTransferRoute).isEnabled && findViewById<AppCompatEditText>(R.id.tietTransferRoute).text != null) findViewById<AppCompatEditText>(R.id.tietTransferRoute).text.toString() else "")
        data.putExtra("passenger_count", adultCount)
        data.putExtra("baggage_count", baggageCount)
        data.putExtra("child_seat", (findViewById<CheckBox>(R.id.checkBoxChildSeat)).isChecked)
        data.putExtra("child2_seat", (findViewById<CheckBox>(R.id.checkBoxChild2Seat)).isChecked)
        data.putExtra("buster_seat", (findViewById<CheckBox>(R.id.checkBoxBusterSeat)).isChecked)
        data.putExtra("comment", if (findViewById<AppCompatEditText>(R.id.tietTransferComment).text != null) findViewById<AppCompatEditText>(R.id.tietTransferComment).text.toString() else "")
        setResult(1, data)
        finishActivityWithAnimation()
    }

    // CURRENT_LOCATION refreshes the adapters' bounds and searches. TAG_CODE_PERMISSION_LOCATION
    // starts location updates once permission is held. TAG_CODE_PERMISSION_CURRENT_LOCATION turns
    // on the my-location layer and button when the map exists.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            CURRENT_LOCATION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    bounds = getCurrentLocation(locationCurrent)
                    mAutoCompleteAdapterFrom!!.setmBounds(bounds)
                    mAutoCompleteAdapterFrom!!.filter.filter(placeFromName)
                    mAutoCompleteAdapterFrom!!.notifyDataSetChanged()
                    mAutoCompleteAdapterTo!!.setmBounds(bounds)
                    mAutoCompleteAdapterTo!!.filter.filter(placeToName)
                    mAutoCompleteAdapterTo!!.notifyDataSetChanged()
                }
            }
            // This code is the one requested in setTransferFunctionality, so granting there starts
            // updates here.
            TAG_CODE_PERMISSION_LOCATION -> if (canAccessLocation()) {
                setLocation()
            }
            TAG_CODE_PERMISSION_CURRENT_LOCATION -> {
                if (!canAccessLocation() || map == null) {
                    return
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                map!!.isMyLocationEnabled = true
                map!!.uiSettings.isMyLocationButtonEnabled = true
            }
        }
    }

    // A cancel from any other request closes the screen. An OK from either picker stores the
    // place, shows its address, confirms the field and geocodes it. A cancelled picker puts the
    // stored name back into the field.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled place picker keeps the screen open, so the text restore further down runs.
        if (resultCode == RESULT_CANCELED && requestCode != REQUEST_PLACE_PICKER_FROM && requestCode != REQUEST_PLACE_PICKER_TO) {
            finishActivityWithAnimation()
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PLACE_PICKER_FROM && data != null) {
                val place = PlacePicker.getPlace(this, data)
                // A missing place or name becomes an empty string. Confirming then leaves the
                // departure field as it is.
                placeFromName = if (place != null && place.name != null) place.name!!.toString() else ""
                placeFromAddress = if (place != null && place.address != null) place.address!!.toString() else ""
                customDepart = false
                showMap = true
                setSearchTextFrom(placeFromName)
                var fullAddress = "${placeFromAddress} "
                (findViewById<TextView>(R.id.tvAddressDepart)).visibility = View.VISIBLE
                (findViewById<TextView>(R.id.tvAddressDepart)).text = fullAddress
                onDepartFromConfirm()
                addMapItems()
                // The arrival text is written again so it still shows after the departure confirm
                // has run.
                if (placeToName.isNotEmpty()) {
                    setSearchTextTo(placeToName)
                }
            }
            if (requestCode == REQUEST_PLACE_PICKER_TO && data != null) {
                val place = PlacePicker.getPlace(this, data)
                placeToName = if (place != null && place.name != null) place.name!!.toString() else ""
                placeToAddress = if (place != null && place.address != null) place.address!!.toString() else ""
                customArrive = false
                showMap = true
                setSearchTextTo(placeToName)
                var fullAddress = "${placeToAddress} "
                (findViewById<TextView>(R.id.tvAddressArrive)).visibility = View.VISIBLE
                (findViewById<TextView>(R.id.tvAddressArrive)).text = fullAddress
                onArriveToConfirm()
                addMapItems()
            }
        }

        if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_PLACE_PICKER_FROM && placeFromName.isNotEmpty()) {
                findViewById<AppCompatEditText>(R.id.tietTransferFrom).setText(placeFromName)
                // A name restored after a cancel counts as custom unless it came from the recent
                // list, so finishActivity drops its address.
                customDepart = !clickFromLastDepart
            }
            if (requestCode == REQUEST_PLACE_PICKER_TO && placeToName.isNotEmpty()) {
                findViewById<AppCompatEditText>(R.id.tietTransferTo).setText(placeToName)
                customArrive = !clickFromLastArrive
            }
        }

        KeyboardHelper.hideKeyboard(currentFocus, this)
    }

    // The close icon finishes without setting a result, while the back arrow goes through
    // onBackListener like the system back key.
    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.title_transfer)
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, View.OnClickListener {
            finishActivityWithAnimation()
        })
        actionBar.setActionThirdListener(0, null)
        actionBar.setHomeListener(R.drawable.arrow_back, View.OnClickListener { onBackListener() })
        showActionBar(true)
    }
    // super is not called, so the system back key goes through onBackListener.
    override fun onBackPressed() {
        onBackListener()
    }

    /**
     * This is interface called when the Google API is connected
     */
    override fun onConnected(bundle: Bundle?) {

        // Once connected, the search for the field in edit mode is replayed. Then bounds is
        // recomputed from the latest fix and both adapters are refiltered with their current
        // names.
        val llNoSearch = findViewById<LinearLayout>(R.id.llNoSearch)
        llNoSearch.visibility = View.GONE

        // reload last search result

        if (departFrom) {
            if (!placeFromName.isNullOrEmpty()) {
                onDepartFromChange(placeFromName!!)
            }
        }
        if (arriveTo) {
            if (!placeToName.isNullOrEmpty()) {
                onArriveToChange(placeToName!!)
            }
        }

        bounds = getCurrentLocation(locationCurrent)
        mAutoCompleteAdapterFrom!!.setmBounds(bounds)
        mAutoCompleteAdapterFrom!!.filter.filter(placeFromName)
        mAutoCompleteAdapterFrom!!.notifyDataSetChanged()

        mAutoCompleteAdapterTo!!.setmBounds(bounds)
        mAutoCompleteAdapterTo!!.filter.filter(placeToName)
        mAutoCompleteAdapterTo!!.notifyDataSetChanged()

    }


    // Enters departure edit mode. The map and all option panels are hidden, and the departure
    // field, its recent list and the Ready button are shown, with send hidden. Existing text is
    // searched again.
    private fun onDepartFromFocused() {
        departFrom = true
        arriveTo = false
        firstSearchDepart = true

        findViewById<AppCompatEditText>(R.id.tietTransferFrom).requestFocus()
        findViewById<FrameLayout>(R.id.flMap).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferBooster).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferChild).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferChild2).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferRoute).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferPassenger).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferBaggage).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llTransferComment).visibility = View.GONE
        findViewById<FrameLayout>(R.id.llTransferTo).visibility = View.GONE
        findViewById<FrameLayout>(R.id.llTransferFrom).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.llTransferDates).visibility = View.GONE
        findViewById<ImageView>(R.id.ivChangeDirection).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llLastArriveDeparts).visibility = View.GONE
        findViewById<FrameLayout>(R.id.rlDeparts).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llDepartFrom).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llArriveTo).visibility = View.GONE
        findViewById<TextView>(R.id.llReadyFrom).visibility = View.VISIBLE
        findViewById<TextView>(R.id.llReadyTo).visibility = View.GONE
        findViewById<TextView>(R.id.tvTransferSend).visibility = View.GONE

        if (!placeFromName.isNullOrEmpty()) {
            onDepartFromChange(placeFromName!!)
        }
    }


    // Leaves departure edit mode. showMap makes the geocoding result keep the full form. Both
    // field texts are rewritten, and departClick is set when an address is known. The arrival
    // field is enabled, and the cursor goes to the start so a long name shows its beginning.
    private fun onDepartFromConfirm() {

        showMap = true

        if (!placeFromName.isNullOrEmpty()) {
            setSearchTextFrom(placeFromName)
        }

        if (!placeToName.isNullOrEmpty()) {
            setSearchTextTo(placeToName)
        }

        if (!placeFromAddress.isNullOrEmpty()) {
            departClick = true
        }

        findViewById<AppCompatEditText>(R.id.tietTransferTo).isEnabled = true
        findViewById<AppCompatEditText>(R.id.tietTransferTo).isClickable = true
        findViewById<AppCompatEditText>(R.id.tietTransferFrom).setSelection(0)

        addMapItems()
        setAdditionalInfo()

        // Route availability is re-evaluated unless the place came from the recent list, whose row
        // click handles airports itself.
        if (!clickFromLastDepart) {
            setRouteAvailable()
        }
    }

    // Erases the departure place and its point, then rebuilds the markers. The map is hidden when
    // neither point is left, and the view scrolls back to the departure field.
    private fun onDepartFromClear() {
        placeFromName = ""
        placeFromAddress = ""

        findViewById<ImageView>(R.id.ivClearDepart).visibility = View.GONE
        findViewById<TextView>(R.id.tvAddressDepart).visibility = View.GONE
        findViewById<AppCompatEditText>(R.id.tietTransferFrom).setText("")
        findViewById<TextView>(R.id.tvAddressDepart).text = ""
        mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())

        latLngDepart = null
        showMap = false
        clickFromLastDepart = false

        addMapItems()
        setRouteAvailable()

        focusOnView(findViewById<AppCompatEditText>(R.id.tietTransferFrom))

        if (latLngArrive == null && latLngDepart == null) {
            findViewById<FrameLayout>(R.id.flMap).visibility = View.GONE
        }
    }


    // Arrival counterpart of onDepartFromFocused. It also gives the arrival field a 15.7 dp top
    // margin, which setAdditionalInfo sets back to zero.
    private fun onArriveToFocused() {
        departFrom = false
        arriveTo = true
        firstSearchArrive = true

        findViewById<AppCompatEditText>(R.id.tietTransferTo).requestFocus()
        findViewById<FrameLayout>(R.id.flMap).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferBooster).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferChild).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferChild2).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferRoute).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferPassenger).visibility = View.GONE
        findViewById<FrameLayout>(R.id.flTransferBaggage).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llTransferComment).visibility = View.GONE
        findViewById<FrameLayout>(R.id.llTransferDates).visibility = View.GONE
        findViewById<ImageView>(R.id.ivChangeDirection).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLastArriveDeparts).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.rlDeparts).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llDepartFrom).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llArriveTo).visibility = View.VISIBLE
        findViewById<TextView>(R.id.llReadyFrom).visibility = View.GONE
        findViewById<TextView>(R.id.llReadyTo).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.llTransferTo).visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.llTransferFrom).visibility = View.GONE
        findViewById<TextView>(R.id.tvTransferSend).visibility = View.GONE

        val improvedParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        improvedParams.topMargin = ConverterHelper.getPxFromDp(this, 15.7f)
        findViewById<FrameLayout>(R.id.llTransferTo).layoutParams = improvedParams

        if (!placeToName.isNullOrEmpty()) {
            onArriveToChange(placeToName!!)
        }
    }


    // Arrival counterpart of onDepartFromConfirm, which ends by scrolling to the date and time
    // row.
    private fun onArriveToConfirm() {
        showMap = true

        if (!placeToName.isNullOrEmpty()) {
            setSearchTextTo(placeToName)
        }

        // This gate reads placeToAddress.
        if (!placeToAddress.isNullOrEmpty()) {
            arriveClick = true
        }

        findViewById<AppCompatEditText>(R.id.tietTransferTo).setSelection(0)

        addMapItems()
        setAdditionalInfo()

        if (!clickFromLastArrive) {
            setRouteAvailable()
        }

        focusOnView(findViewById<FrameLayout>(R.id.llTransferDates))
    }

    // Arrival counterpart of onDepartFromClear.
    private fun onArriveToClear() {
        placeToName = ""
        placeToAddress = ""

        findViewById<ImageView>(R.id.ivClearArrive).visibility = View.GONE
        findViewById<TextView>(R.id.tvAddressArrive).visibility = View.GONE
        findViewById<AppCompatEditText>(R.id.tietTransferTo).setText("")
        findViewById<TextView>(R.id.tvAddressArrive).text = ""
        mAutoCompleteAdapterTo!!.setmResultList(ArrayList())

        latLngArrive = null
        showMap = false
        clickFromLastArrive = false

        addMapItems()
        setRouteAvailable()

        focusOnView(findViewById<AppCompatEditText>(R.id.tietTransferTo))

        if (latLngArrive == null && latLngDepart == null) {
            findViewById<FrameLayout>(R.id.flMap).visibility = View.GONE
        }
    }



    // Returns to the full form: option panels and both place fields are visible, edit panels are
    // hidden, focus is cleared and the keyboard is hidden. The map shows only when at least one
    // point exists.
    private fun setAdditionalInfo() {
        findViewById<FrameLayout>(R.id.flTransferChild)!!.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flTransferChild2)!!.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flTransferRoute)!!.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flTransferPassenger)!!.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flTransferBaggage)!!.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.flTransferBooster)!!.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llTransferComment)!!.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llDepartFrom)!!.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llArriveTo)!!.visibility = View.GONE
        findViewById<TextView>(R.id.llReadyFrom)!!.visibility = View.GONE
        findViewById<TextView>(R.id.llReadyTo)!!.visibility = View.GONE
        findViewById<FrameLayout>(R.id.llTransferDates)!!.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.llTransferFrom)!!.visibility = View.VISIBLE
        findViewById<FrameLayout>(R.id.llTransferTo)!!.visibility = View.VISIBLE
        findViewById<ImageView>(R.id.ivChangeDirection)!!.visibility = View.VISIBLE
        if (latLngDepart != null || latLngArrive != null) {
            findViewById<FrameLayout>(R.id.flMap)!!.visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.llLastDeparts)!!.visibility = View.GONE
        findViewById<LinearLayout>(R.id.llLastArriveDeparts)!!.visibility = View.GONE
        findViewById<FrameLayout>(R.id.rlDeparts)!!.visibility = View.GONE
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.clearFocus()
        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.clearFocus()
        val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        params.topMargin = ConverterHelper.getPxFromDp(this, 0)
        findViewById<FrameLayout>(R.id.llTransferTo)!!.layoutParams = params
        KeyboardHelper.hideKeyboard(currentFocus, this)
        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferFrom), this)
        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferTo), this)
        // Runs last because it reads the Ready buttons' visibility, which is set to GONE just
        // above.
        setButtonVisible()
    }

    // The route field is enabled only when one of the places is an airport
    @SuppressLint("DefaultLocale")
    private fun setRouteAvailable() {
        // With either name empty the route field is disabled. If either name contains "аэропорт"
        // or "airport", ignoring case, it is enabled. Otherwise the picked types decide: no types
        // enables it, and any AIRPORT type enables it. For example, [ESTABLISHMENT, AIRPORT] first
        // disables, then re-enables and returns. Types without AIRPORT leave it disabled with the
        // inactive overlay.
        if (placeFromName.isNotEmpty() && placeToName.isNotEmpty()) {
            if (!placeFromName.toLowerCase().contains("аэропорт") && !placeFromName.toLowerCase().contains("airport")
                    && !placeToName.toLowerCase().contains("аэропорт") && !placeToName.toLowerCase().contains("airport")) {
                var fullTypes: MutableList<Place.Type> = mutableListOf()
                fullTypes.addAll(typesDepart)
                fullTypes.addAll(typesArrive)
                if (fullTypes.isNotEmpty()) {
                    fullTypes.forEach {
                        if (it == Place.Type.AIRPORT) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                findViewById<FrameLayout>(R.id.flTransferRoute)!!.foreground = null
                            }

                            setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), true)
                            setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), true)
                            setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), true)
                            return
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            findViewById<FrameLayout>(R.id.flTransferRoute)!!.foreground =
                                    ContextCompat.getDrawable(this, R.drawable.rest_booking_inactive)
                        }

                        setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), false)
                        setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), false)
                        setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), false)
                    }
                    return
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        findViewById<FrameLayout>(R.id.flTransferRoute)!!.foreground = null
                    }

                    setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), true)
                    setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), true)
                    setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), true)
                    return
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    findViewById<FrameLayout>(R.id.flTransferRoute)!!.foreground = null
                }

                setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), true)
                setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), true)
                setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), true)
                return
            }
        }
        setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), false)
        setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), false)
        setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), false)

    }

    // Stores a zero-padded date with a one-based month. For example, month index 2 and day 5 give
    // "<year>-03-05". The calendar's time fields are kept. The method then returns to the full
    // form and scrolls to the route row.
    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        currentDate = year.toString() + "-" + (if (month + 1 < 10) "0" + (month + 1) else (month + 1).toString()) + "-" + (if (dayOfMonth < 10) "0" + dayOfMonth else dayOfMonth.toString())
        findViewById<AppCompatEditText>(R.id.tietDate)!!.setText(DateHelper.convertDateToRestBooking(currentDate))
        calendarTransfer!!.set(Calendar.YEAR, year)
        calendarTransfer!!.set(Calendar.MONTH, month)
        calendarTransfer!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        transferDate = calendarTransfer!!.timeInMillis
        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.clearFocus()
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.clearFocus()
        KeyboardHelper.hideKeyboard(currentFocus, this)
        setAdditionalInfo()
        focusOnView(findViewById<FrameLayout>(R.id.flTransferRoute))
    }

    // Pads both parts, so 7 and 5 give "07:05". Hour and minute go into calendarTransfer, while
    // its date and seconds stay as they were.
    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        currentTime = (if (hourOfDay < 10) "0" + hourOfDay else hourOfDay.toString()) + ":" + (if (minute < 10) "0" + minute else minute.toString())
        findViewById<AppCompatEditText>(R.id.tietTime)!!.setText(currentTime + "")
        calendarTransfer!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendarTransfer!!.set(Calendar.MINUTE, minute)
        transferDate = calendarTransfer!!.timeInMillis
        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.clearFocus()
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.clearFocus()
        KeyboardHelper.hideKeyboard(currentFocus, this)
        setAdditionalInfo()
        focusOnView(findViewById<FrameLayout>(R.id.flTransferRoute))
    }

    // Stores the map and sets up clustering. KassaEventRender is created after map and
    // mClusterManager are assigned, because its constructor reads both. The grid algorithm is
    // wrapped in a pre-caching decorator, and camera idle re-clusters.
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map!!.setInfoWindowAdapter(MapInfoAdapter(layoutInflater))
        mClusterManager = ClusterManager(this, map)
        mClusterManager!!.renderer = KassaEventRender()
        var algorithm: GridBasedAlgorithm<AtmItemMap> = GridBasedAlgorithm<AtmItemMap>()
        mClusterManager!!.algorithm = PreCachingAlgorithmDecorator(algorithm)
        map!!.setOnCameraIdleListener(mClusterManager)
        map!!.setOnInfoWindowClickListener(mClusterManager)
        // Marker clicks come to this activity instead of the cluster manager, and onMarkerClick
        // returns false.
        map!!.setOnMarkerClickListener(this)
        mClusterManager!!.setOnClusterClickListener(this)
        mClusterManager!!.setOnClusterInfoWindowClickListener(this)
        mClusterManager!!.setOnClusterItemClickListener(this)
        mClusterManager!!.setOnClusterItemInfoWindowClickListener(this)
    }

    // Returning false lets the map run its default handling for the tap.
    override fun onClusterClick(cluster: Cluster<AtmItemMap>): Boolean {
        return false
    }

    override fun onClusterInfoWindowClick(cluster: Cluster<AtmItemMap>) {

    }

    override fun onClusterItemClick(item: AtmItemMap?): Boolean {
        return false
    }

    override fun onClusterItemInfoWindowClick(item: AtmItemMap?) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {

    }

    override fun onConnectionSuspended(cause: Int) {

    }

    override fun onDataManagerError(code: Int, data: Bundle?) {

    }

    override fun onDataManagerSuccess(code: Int, data: Bundle?) {

    }

    // Returning false keeps the default behaviour: the info window opens and the camera centres on
    // the marker.
    override fun onMarkerClick(marker: Marker): Boolean {
        return false
    }

    // Resolves the departure and arrival places in the background, then places their markers on the map.
    @SuppressLint("StaticFieldLeak")
    inner class MyTaskOnClickMap : AsyncTask<Void, Void, ArrayList<Pair<String, String>>>() {

        // Read on the UI thread when the task is created, so the worker only uses these copies.
        private val fromName = this@TransferMainActivity.placeFromName
        private val fromAddress = this@TransferMainActivity.placeFromAddress
        private val toName = this@TransferMainActivity.placeToName
        private val toAddress = this@TransferMainActivity.placeToAddress
        private val hasMap = this@TransferMainActivity.map != null
        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes the worker's writes
         * visible on the UI thread.
         */
        private var depart: LatLng? = null
        private var arrive: LatLng? = null

        /**
         * Geocodes both place snapshots, then reverse-geocodes each point that resolved, for
         * marker titles. Departure is added first, so if only the arrival resolves it sits at
         * index 0.
         */
        override fun doInBackground(vararg params: Void?): ArrayList<Pair<String, String>> {
            val listAddress = ArrayList<Pair<String, String>>()

            depart =
                this@TransferMainActivity.getLocationFromAddress(
                    fromName,
                    fromAddress
                )

            arrive = this@TransferMainActivity.getLocationFromAddress(
                toName,
                toAddress
            )

            if (depart != null && hasMap) {
                depart.let {
                    listAddress.add(
                        this@TransferMainActivity.getCompleteAddressString(
                            it!!.latitude,
                            it!!.longitude
                        )
                    )
                }
            }

            if (arrive != null && hasMap) {
                arrive.let {
                    listAddress.add(
                        this@TransferMainActivity.getCompleteAddressString(
                            it!!.latitude,
                            it!!.longitude
                        )
                    )
                }
            }

            return listAddress
        }

        /**
         * Publishes the points, then adds an A marker with a "from:" snippet and a B marker with a
         * "to:" snippet; the drag listener in addMapItems parses that prefix. Labels prefer the
         * stored address and fall back to the reverse-geocoded one. A single point gets zoom 10.
         */
        override fun onPostExecute(result: ArrayList<Pair<String, String>>) {
            super.onPostExecute(result)
            this@TransferMainActivity.latLngDepart = depart
            this@TransferMainActivity.latLngArrive = arrive

            if (this@TransferMainActivity.latLngDepart != null && hasMap) {
                val address = result[0]
                val marker = MarkerOptions()
                marker.snippet("from:" + address.second)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.a_point))
                    .position(this@TransferMainActivity.latLngDepart!!)
                    .title(address.first)
                    .draggable(true)
                this@TransferMainActivity.map!!.addMarker(marker)
                if (this@TransferMainActivity.placeFromAddress.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.text = this@TransferMainActivity.placeFromAddress
                } else if (address.second.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressDepart)!!.text = address.second
                }

                if (this@TransferMainActivity.latLngArrive == null) {
                    this@TransferMainActivity.map!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            this@TransferMainActivity.latLngDepart,
                            10f
                        )
                    )
                }
            }

            if (this@TransferMainActivity.latLngArrive != null && hasMap) {
                // The arrival entry is at index 1 when a departure was found and at index 0
                // otherwise, matching the order doInBackground used.
                var addr = if (this@TransferMainActivity.latLngDepart != null) {
                    result[1]
                } else {
                    result[0]
                }
                val address = addr
                val marker = MarkerOptions()
                marker.snippet("to:" + address.second)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.b_point))
                    .position(this@TransferMainActivity.latLngArrive!!)
                    .title(address.first)
                    .draggable(true)
                this@TransferMainActivity.map!!.addMarker(marker)
                if (this@TransferMainActivity.placeToAddress.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.text = this@TransferMainActivity.placeToAddress
                } else if (address.second.length > 0) {
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.visibility = View.VISIBLE
                    this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.text = address.second
                }

                if (this@TransferMainActivity.latLngDepart == null) {
                    this@TransferMainActivity.map!!.animateCamera(
                        CameraUpdateFactory.newLatLngZoom(
                            this@TransferMainActivity.latLngArrive,
                            10f
                        )
                    )
                }
            }

            // Collapses the edit panel only for confirms, recent-list clicks and picker results.
            // List picks clear showMap first.
            if (this@TransferMainActivity.showMap) {
                this@TransferMainActivity.setAdditionalInfo()
            }

            // setRoute blocks on the network, so it runs on its own thread and posts the drawing
            // back to the UI thread.
            if (depart != null && arrive != null) {
                Thread { this@TransferMainActivity.setRoute() }.start()
            }
        }
    }

    // Draws cluster items as bank icons and clusters as a view showing the item count. It is built
    // in onMapReady, after map and mClusterManager exist.
    private inner class KassaEventRender(
    ) : DefaultClusterRenderer<AtmItemMap>(
        this@TransferMainActivity.applicationContext,
        this@TransferMainActivity.map,
        this@TransferMainActivity.mClusterManager
    ) {

        private val mIconGenerator = IconGenerator(this@TransferMainActivity.applicationContext)
        private val mClusterIconGenerator =
            IconGenerator(this@TransferMainActivity.applicationContext)
        private val mImageView: ImageView
        private val mDimension: Int

        init {
            // The cluster view is built from the activity's context through an on-screen text
            // view, with a minimum size of 80 by 75 dp.
            val mapClusterItem = MapViews.getMapClusterItem(this@TransferMainActivity.findViewById<TextView>(R.id.tvAddressArrive)!!.context)

            mapClusterItem.minimumHeight = ConverterHelper.getPxFromDp(this@TransferMainActivity, 75)
            mapClusterItem.minimumWidth = ConverterHelper.getPxFromDp(this@TransferMainActivity, 80)

            mClusterIconGenerator.setContentView(mapClusterItem)
            mClusterIconGenerator.setBackground(null)

            // One padded image view of fixed dimension serves as the content of every single-item
            // icon.
            mImageView = ImageView(this@TransferMainActivity.applicationContext)
            mDimension =
                this@TransferMainActivity.resources.getDimension(R.dimen.custom_profile_image)
                    .toInt()
            mImageView.layoutParams = ViewGroup.LayoutParams(mDimension, mDimension)
            val padding =
                this@TransferMainActivity.resources.getDimension(R.dimen.custom_profile_padding)
                    .toInt()
            mImageView.setPadding(padding, padding, padding, padding)
            mIconGenerator.setContentView(mImageView)
            mIconGenerator.setBackground(null)
        }

        @SuppressLint("WrongViewCast")
        override fun onBeforeClusterItemRendered(
            person: AtmItemMap,
            markerOptions: MarkerOptions
        ) {

            try {

                // The shared view is updated before makeIcon, so the bitmap captures the current
                // image.
                mImageView.setImageResource(R.drawable.bank)

                markerOptions

                    .icon(BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon()))
                    .title(person.name)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        override fun onBeforeClusterRendered(
            cluster: Cluster<AtmItemMap>,
            markerOptions: MarkerOptions
        ) {
            try {

                // The cluster icon shows the number of items in the cluster.
                markerOptions.icon(
                    BitmapDescriptorFactory.fromBitmap(
                        mClusterIconGenerator.makeIcon(
                            cluster.size.toString()
                        )
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }


        override fun shouldRenderAsCluster(cluster: Cluster<AtmItemMap>?): Boolean {
            // Only groups of more than four items become clusters. For example, 5 items render as
            // one cluster, while 4 render as separate markers.
            return cluster!!.size > 4
        }

    }
}
