package com.privilix.privilix.ui.activities.transfer

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.Filter
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.maps.GeoApiContext
import com.google.maps.android.clustering.ClusterManager
import com.privilix.privilix.R
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.PlacesAutoCompleteAdapter
import kotlinx.android.synthetic.main.activity_transfer_main.*
import java.util.Calendar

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

    companion object {
        const val BAGGAGE_COUNT = "baggage_count"
        const val BUSTER_SEAT = "buster_seat"
        const val CHILD2_SEAT = "child2_seat"
        const val CHILD_SEAT = "child_seat"
        const val COMMENT = "comment"
        /**
         * Request codes must stay distinct (260, 261, 262, 265, 272) so results and permission
         * replies can be told apart.
         */
        private const val CURRENT_LOCATION = 262
        const val DEPART_DATE = "depart_date"
        const val DEPART_FROM_NAME = "depart_from_name"
        const val DEPART_TO_NAME = "depart_to_name"
        const val PASSENGER_COUNT = "passenger_count"
        const val ROUTE_NUMBER = "route_number"
        const val SEND_LOCATION_FROM = 260
        const val SEND_LOCATION_TO = 261
        private const val TAG_CODE_PERMISSION_CURRENT_LOCATION = 272
        private const val TAG_CODE_PERMISSION_LOCATION = 265
    }

    private var locationManager: LocationManager? = null
    private var contextMap: GeoApiContext? = null
    private var mClusterManager: ClusterManager<AtmItemMap>? = null
    private var arriveTo = false
    private var departFrom = false
    private var map: GoogleMap? = null
    private var locationCurrent: Location? = null
    private var placeToName = ""
    private var placeToAddress = ""
    private var placeFromName = ""
    private var placeFromAddress = ""

    private var isChild1 = false
    private var isChild2 = false
    private var isBuster = false
    /**
     * At least one adult is assumed; baggage starts at zero.
     */
    private var adultCount: Int = 1
    private var baggageCount: Int = 0

    private var departIsAirport = false
    private var arriveIsAirport = false

    private var currentDate = ""
    private var currentTime = ""

    private var typesDepart = mutableListOf<Place.Type>()
    private var typesArrive = mutableListOf<Place.Type>()
    private var customDepart = false
    private var customArrive = false

    private var mAutoCompleteAdapterTo: PlacesAutoCompleteAdapter? = null
    private var mAutoCompleteAdapterFrom: PlacesAutoCompleteAdapter? = null
    private var firstSearchDepart = true
    private var firstSearchArrive = true

    private var departClick = false
    private var arriveClick = false

    private var bounds: RectangularBounds? = null

    private var clickFromLastArrive = false
    private var clickFromLastDepart = false

    // Swaps the departure and arrival places
    private val changeDirectionClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            // The stored names and addresses are swapped before the fields are refilled. If
            // refilling fires the change callbacks, they then see matching names and keep the
            // swapped addresses.
            val fromNameTmp = placeFromName
            val fromAddressTmp = placeFromAddress
            val toNAmeTmp = placeToName
            val toAddressTmp = placeToAddress

            placeFromName = toNAmeTmp
            placeFromAddress = toAddressTmp
            placeToName = fromNameTmp
            placeToAddress = fromAddressTmp

            setSearchTextFrom(placeFromName)
            tvAddressDepart.text = placeFromAddress
            // An empty address hides its line rather than leaving a blank row.
            tvAddressDepart.visibility = if(placeFromAddress.isEmpty()) View.GONE else View.VISIBLE

            setSearchTextTo(placeToName)
            tvAddressArrive.text = placeToAddress
            tvAddressArrive.visibility = if(placeToAddress.isEmpty()) View.GONE else View.VISIBLE

            // The markers are redrawn so the map matches the swapped route.
            addMapItems()
        }
    }

    private var latLngDepart: LatLng? = null

    private var latLngArrive: LatLng? = null
    private var calendarTransfer: Calendar? = null
    private var transferDate: Long = -1

    private var mGoogleApiClient: GoogleApiClient? = null

    private var showMap = false

    fun onArriveToChange(string: String) {
        clickFromLastArrive = false
        if(string != ""){
            // While the client is disconnected, no query is run and placeToName keeps its old
            // value.
            if(mGoogleApiClient!!.isConnected) {
                ivClearArrive.visibility = View.VISIBLE
                llLastArriveDeparts.visibility = View.GONE
                // Trimming every char <= ' ' also drops control characters. A differing name means
                // the user edited the text, so the picked address and the click flag are cleared
                // and suggestions run again. A matching name keeps the address.
                if (placeToName?.toString()?.trim { it <= ' ' } != string.trim { it <= ' ' }) {
                    arriveClick = false
                    placeToAddress = ""
                    tvAddressArrive.visibility = View.GONE
                    tvAddressArrive.text = ""
                }
                placeToName = string

                if(!arriveClick) {
                    rvDepartTo.visibility = View.VISIBLE
                    // Filtering is asynchronous. Zero results show the no-search view and empty
                    // the list instead of leaving stale rows.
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

                    // Only one side counts as the first search at a time. Starting one re-arms the
                    // other.
                    if(firstSearchArrive){
                        firstSearchArrive = false
                        firstSearchDepart = true
                    }
                }
            }
            else{
                ivClearArrive.visibility = View.GONE
                llNoSearch.visibility = View.GONE
                mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
            }
        }
        else{
            placeToName = ""
            placeToAddress = ""
            ivClearArrive.visibility = View.GONE
            llNoSearch.visibility = View.GONE

            llLastArriveDeparts.visibility = View.VISIBLE
            mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
        }
        // Runs on every branch, so the button state follows each edit, including a clear.
        setButtonVisible()

    }

    fun onDepartFromChange(string: String) {
        clickFromLastDepart = false
        if(string != ""){
            if(mGoogleApiClient!!.isConnected) {
                ivClearDepart.visibility = View.VISIBLE
                llLastDeparts.visibility = View.GONE
                // Same rule as the arrival field: an edit that changes the trimmed name drops the
                // chosen address and departClick, so suggestions show again.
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


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_transfer_main)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        contextMap = GeoApiContext.Builder().apiKey(getString(R.string.google_maps_api_key)).build()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // mGoogleApiClient must be non-null by the first onResume, or the !! throws. Calling
        // connect only when it is neither connected nor connecting avoids a second connection
        // attempt on each resume.
        if(!mGoogleApiClient!!.isConnected && !mGoogleApiClient!!.isConnecting)
            mGoogleApiClient!!.connect()
    }
}
