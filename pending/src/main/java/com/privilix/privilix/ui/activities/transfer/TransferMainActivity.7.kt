package com.privilix.privilix.ui.activities.transfer

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.maps.android.clustering.ClusterManager
import com.privilix.privilix.R
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.PlacesAutoCompleteAdapter
import java.util.ArrayList

class TransferMainActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, OnMapReadyCallback,
    OnDataManagerListener,
    ClusterManager.OnClusterClickListener<AtmItemMap>, ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemClickListener<AtmItemMap>, ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>,
    GoogleMap.OnMarkerClickListener {

    // Autocompleter adapters
    private var mAutoCompleteAdapterFrom: PlacesAutoCompleteAdapter? = null
    private var mAutoCompleteAdapterTo: PlacesAutoCompleteAdapter? = null

    // Define current location for adapters bounds
    private var locationCurrent: Location? = null
    private var bounds: RectangularBounds? = null

    private var firstSearchDepart = true
    private var firstSearchArrive = true
    private var departFrom = false
    private var arriveTo = false
    private var departClick = false
    private var arriveClick = false
    private var showMap = false
    private var clickFromLastDepart = false
    private var clickFromLastArrive = false

    // Define places global data
    private var placeFromName: String? = ""
    private var placeToName: String? = ""
    private var placeFromAddress: String? = ""
    private var placeToAddress: String? = ""

    // Define items that sets in map
    private var latLngDepart: LatLng? = null
    private var latLngArrive: LatLng? = null


    /**
     * This is interface called when the Google API is connected
     */
    override fun onConnected(bundle: Bundle?) {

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

        // Bounds come from the last known location and are pushed to both adapters so suggestions
        // stay biased to it. Both adapters must be created before the API connects, or the !! here
        // throws.
        bounds = getCurrentLocation(locationCurrent)
        mAutoCompleteAdapterFrom!!.setmBounds(bounds)
        // Re-running the filter with the stored text refreshes suggestions under the new bounds.
        // An empty name still runs the filter.
        mAutoCompleteAdapterFrom!!.filter.filter(placeFromName)
        mAutoCompleteAdapterFrom!!.notifyDataSetChanged()

        mAutoCompleteAdapterTo!!.setmBounds(bounds)
        mAutoCompleteAdapterTo!!.filter.filter(placeToName)
        mAutoCompleteAdapterTo!!.notifyDataSetChanged()

    }


    private fun onDepartFromFocused() {
        departFrom = true
        arriveTo = false
        // Resetting firstSearchDepart makes the next search after refocus count as a first search
        // again.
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

        // Re-runs the search for text already entered, so suggestions show at once. The !! relies
        // on the check above, with no other write in between.
        if (!placeFromName.isNullOrEmpty()) {
            onDepartFromChange(placeFromName!!)
        }
    }


    private fun onDepartFromConfirm() {

        showMap = true

        if (!placeFromName.isNullOrEmpty()) {
            setSearchTextFrom(placeFromName)
        }

        // Both fields are rewritten, so the arrival text is restored too after the departure is
        // confirmed.
        if (!placeToName.isNullOrEmpty()) {
            setSearchTextTo(placeToName)
        }

        if (!placeFromAddress.isNullOrEmpty()) {
            departClick = true
        }

        // The arrival field stays disabled until a departure has been confirmed.
        findViewById<AppCompatEditText>(R.id.tietTransferTo).isEnabled = true
        findViewById<AppCompatEditText>(R.id.tietTransferTo).isClickable = true
        // Selection 0 scrolls a long place name back to its start.
        findViewById<AppCompatEditText>(R.id.tietTransferFrom).setSelection(0)

        addMapItems()
        setAdditionalInfo()

        // When the departure was picked from the recent list, the route check is skipped here.
        // Clearing the field resets clickFromLastDepart, so the next manual confirm runs it again.
        if (!clickFromLastDepart) {
            setRouteAvailable()
        }
    }

    private fun onDepartFromClear() {
        placeFromName = ""
        placeFromAddress = ""

        findViewById<ImageView>(R.id.ivClearDepart).visibility = View.GONE
        findViewById<TextView>(R.id.tvAddressDepart).visibility = View.GONE
        findViewById<AppCompatEditText>(R.id.tietTransferFrom).setText("")
        findViewById<TextView>(R.id.tvAddressDepart).text = ""
        // An empty list is passed so suggestions for the old text disappear along with it.
        mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())

        latLngDepart = null
        showMap = false
        // Reset so a later manual confirm runs setRouteAvailable again.
        clickFromLastDepart = false

        addMapItems()
        setRouteAvailable()

        focusOnView(findViewById<AppCompatEditText>(R.id.tietTransferFrom))

        // latLngDepart was nulled just above, so the map is hidden only when no arrival point is
        // set either.
        if (latLngArrive == null && latLngDepart == null) {
            findViewById<FrameLayout>(R.id.flMap).visibility = View.GONE
        }
    }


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

        // Unlike the departure handler, this one also resets llTransferTo's layout params.
        val improvedParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // A fresh LayoutParams replaces the old one, so any other margins set on llTransferTo are
        // dropped. Only the top margin is reapplied, converted from dp to pixels.
        improvedParams.topMargin = ConverterHelper.getPxFromDp(this, 15.7f)
        findViewById<FrameLayout>(R.id.llTransferTo).layoutParams = improvedParams

        if (!placeToName.isNullOrEmpty()) {
            onArriveToChange(placeToName!!)
        }
    }


    private fun onArriveToConfirm() {
        showMap = true

        if (!placeToName.isNullOrEmpty()) {
            setSearchTextTo(placeToName)
        }

        // This gate reads placeFromAddress, not placeToAddress.
        if (!placeFromAddress.isNullOrEmpty()) {
            arriveClick = true
        }

        findViewById<AppCompatEditText>(R.id.tietTransferTo).setSelection(0)

        addMapItems()
        setAdditionalInfo()

        // Same rule as departure: a pick from the recent arrivals list skips the route check until
        // the field is cleared.
        if (!clickFromLastArrive) {
            setRouteAvailable()
        }

        // After the arrival is confirmed, the view scrolls on to the date section.
        focusOnView(findViewById<FrameLayout>(R.id.llTransferDates))
    }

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


}
