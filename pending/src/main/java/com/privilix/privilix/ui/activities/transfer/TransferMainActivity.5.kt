package com.privilix.privilix.ui.activities.transfer

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.location.Address
import android.location.Geocoder
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.maps.android.clustering.ClusterManager
import com.privilix.privilix.R
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.RecyclerItemClickListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.PlacesAutoCompleteAdapter

// This file shows part 5 of 9 of the TransferMainActivity class. This part handles the
// search text fields for the departure and arrival places, their result lists, the
// map pickers, the reset of the transfer form and the geocoding of an address.
// Members used here, declared in other parts:
//   private fun addMapItems()
//   fun setSearchTextFrom(text: String?)
//   private fun initSearchButtonTransfer()
class TransferMainActivity : BaseActivity(),
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<AtmItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>,
    GoogleMap.OnMarkerClickListener, OnDataManagerListener {

    private var bounds: RectangularBounds? = null
    private var showMap = false
    private var customDepart = false
    private var customArrive = false
    private var arriveIsAirport = false
    private var departIsAirport = false
    private var departClick = false
    private var arriveClick = false
    private var mAutoCompleteAdapterFrom: PlacesAutoCompleteAdapter? = null
    private var mAutoCompleteAdapterTo: PlacesAutoCompleteAdapter? = null
    private var placeFromName = ""
    private var placeFromAddress = ""
    private var placeToName = ""
    private var placeToAddress = ""
    private var typesDepart: MutableList<Place.Type>? = ArrayList()
    private var typesArrive: MutableList<Place.Type>? = ArrayList()

    /**
     * A null or empty text clears the field and hides the clear icon. Any other text is shown with
     * the cursor placed after its last character.
     */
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

    private fun setDepartsList() {
        // Each list gets its own adapter and autocomplete session token. Both adapters are limited
        // to the current bounds, so bounds must be set before this runs.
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
                // Any vertical scroll, up or down, hides the keyboard. Scrolls that are only
                // horizontal leave it open.
                if (dy < 0 || dy > 0) {
                    KeyboardHelper.hideKeyboard(currentFocus, this@TransferMainActivity)
                }
            }
        })
        // This fires only for taps on the list itself. Taps on items go through the touch listener
        // below.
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
                        // A negative position is mapped to 0, so the first suggestion is read
                        // instead of indexing out of range.
                        val item = mAutoCompleteAdapterFrom!!.getItem(if (position > 0) position else 0)
                        if (item != null) {
                            placeFromName = item.name.toString()
                            placeFromAddress = item.address.toString()
                            typesDepart = item.types
                            customDepart = false
                            departClick = true
                            showMap = false
                            // departIsAirport is only ever set to true here, so picking a place
                            // that is not an airport leaves the earlier value.
                            if (typesDepart != null && typesDepart!!.isNotEmpty()) {
                                if (typesDepart!!.contains(Place.Type.AIRPORT)) {
                                    departIsAirport = true
                                }
                            }
                            // The place fields above are set before addMapItems runs, so it sees
                            // the new departure.
                            addMapItems()
                            // Emptying the result list closes the suggestions once a place is
                            // chosen.
                            mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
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

        findViewById<LinearLayout>(R.id.llDepartMap)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The suggestions are cleared and hidden before the map picker opens.
                mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
                findViewById<RecyclerView>(R.id.rvDepartFrom)!!.visibility = View.GONE
                val builder = PlacePicker.IntentBuilder()
                try {
                    // Request code 260 marks the departure picker and 261 the arrival one. They
                    // must stay distinct so each result can be told apart.
                    startActivityForResult(builder.build(this@TransferMainActivity), 260)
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
                        // A negative position is mapped to 0, as in the departure list.
                        val item = mAutoCompleteAdapterTo!!.getItem(if (position > 0) position else 0)
                        if (item != null) {
                            placeToName = item.name.toString()
                            placeToAddress = item.address.toString()
                            typesArrive = item.types
                            customArrive = false
                            arriveClick = true
                            showMap = false
                            // As with departures, arriveIsAirport is only set to true here and is
                            // never cleared.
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

        findViewById<LinearLayout>(R.id.llArriveMap)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The arrival suggestions are cleared and hidden before its picker opens.
                mAutoCompleteAdapterTo!!.setmResultList(ArrayList())
                findViewById<RecyclerView>(R.id.rvDepartTo)!!.visibility = View.GONE
                val builder = PlacePicker.IntentBuilder()
                try {
                    startActivityForResult(builder.build(this@TransferMainActivity), 261)
                } catch (e: GooglePlayServicesRepairableException) {
                    e.printStackTrace()
                } catch (e: GooglePlayServicesNotAvailableException) {
                    e.printStackTrace()
                }

            }
        })

        // The new adapters start empty, and this draws them in that state.
        mAutoCompleteAdapterTo!!.notifyDataSetChanged()
        mAutoCompleteAdapterFrom!!.notifyDataSetChanged()

    }

    /**
     * Resets the transfer form by clearing both places, the date, time and comment, and unticking
     * all three seat boxes. initSearchButtonTransfer runs last so it sees the cleared fields.
     */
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

    /**
     * Geocodes an address with up to three queries, widening the search each time. It returns the
     * first match, or null when no query yields an address or any step throws.
     */
    fun getLocationFromAddress(strAddress: String?, airportAddress: String?): LatLng? {
        val coder = Geocoder(this)
        var addressResponse: List<Address>? = null
        try {
            // The first query joins both arguments and is limited to the bounds rectangle, given
            // as its south-west and north-east corners. If bounds is null, the !! throws here
            // before any query runs and the method returns null. A null argument ends up in the
            // query as the text "null".
            addressResponse = coder.getFromLocationName(
                strAddress + " " + airportAddress, 5,
                bounds!!.southwest.latitude, bounds!!.southwest.longitude,
                bounds!!.northeast.latitude, bounds!!.northeast.longitude
            )
            // The second query drops the bounds but keeps the joined text.
            if (addressResponse == null || addressResponse.isEmpty()) {
                addressResponse =
                    coder.getFromLocationName("$strAddress $airportAddress", 5)
            }
            // The last query uses strAddress on its own.
            if (addressResponse == null || addressResponse.isEmpty()) {
                addressResponse =
                    coder.getFromLocationName(strAddress, 5)
            }
            // Only a null result returns here. An empty list reaches the index below and throws,
            // and the catch turns that into a null return.
            if (addressResponse == null) {
                return null
            }
            // At most five matches are requested, but only the first is used.
            val location = addressResponse[0]
            location.getLatitude()
            location.getLongitude()
            return LatLng(location.getLatitude(), location.getLongitude())
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

        return null
    }
}
