package com.privilix.privilix.ui.activities.transfer

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.places.ui.PlacePicker
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.material.textfield.TextInputLayout
import com.google.maps.android.clustering.ClusterManager
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.PlacesAutoCompleteAdapter
import com.privilix.privilix.utils.DatabaseUtils

// This file shows part 6 of 9 of the TransferMainActivity class. This part covers the
// setup that enables the search controls, the visibility of the send button, the
// handling of the activity results from the place pickers and the action bar setup.
// Members used here but declared in other parts:
//   private fun onBackListener()
//   private fun canAccessLocation(): Boolean
//   private fun setLocation()
//   private fun addMapItems()
//   private fun getCurrentLocation(location: Location?): RectangularBounds
//   fun setSearchTextFrom(s: String)
//   fun setSearchTextTo(s: String)
//   private fun onDepartFromConfirm()
//   private fun onArriveToConfirm()
class TransferMainActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<AtmItemMap>, ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>, ClusterManager.OnClusterItemClickListener<AtmItemMap>, ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>, GoogleMap.OnMarkerClickListener, OnDataManagerListener {

    private var bounds: RectangularBounds? = null

    private var adultCount = 1
    private var baggageCount = 0

    private var transferDate = -1L

    private var placeFromName = ""
    private var placeFromAddress = ""
    private var placeToName = ""
    private var placeToAddress = ""

    private var departIsAirport: Boolean = false
    private var arriveIsAirport: Boolean = false

    private var customDepart = false
    private var customArrive = false

    private var clickFromLastDepart = false
    private var clickFromLastArrive = false

    private var mAutoCompleteAdapterFrom: PlacesAutoCompleteAdapter? = null
    private var mAutoCompleteAdapterTo: PlacesAutoCompleteAdapter? = null

    private var showMap = false

    private var map: GoogleMap? = null

    private var locationCurrent: Location? = null

    private fun initSearchButtonTransfer() {
        // Visibility of the send button is worked out first, from the current field values.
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

    /**
     * The view must be non-null. A missing id makes the !! throw instead of being skipped.
     */
    private fun setClickableView(view: View?, clickable: Boolean) {
        view!!.isEnabled = clickable
        view.isClickable = clickable
    }

    private fun setButtonVisible() {
        // The send button shows only when both ready panels are hidden and from, to, date and time
        // are all non-empty. GONE, rather than INVISIBLE, also frees its space.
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

    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun finishActivity() {

        // A custom place keeps only its name. Clearing the address here affects both the saved
        // entry and the extra below.
        if (customDepart) {
            placeFromAddress = ""
        }
        if (customArrive) {
            placeToAddress = ""
        }

        DatabaseUtils.saveTransfer(placeFromName, placeFromAddress, departIsAirport)
        DatabaseUtils.saveTransfer(placeToName, placeToAddress, arriveIsAirport)

        val data = Intent()
        // With name "A" and address "B" the extra is "A\nB". With an empty address it is just "A".
        data.putExtra("depart_from_name", if (placeFromAddress.isEmpty()) placeFromName else placeFromName + "\n" + placeFromAddress)
        data.putExtra("depart_to_name", if (placeToAddress.isEmpty()) placeToName else placeToName + "\n" + placeToAddress)
        data.putExtra("depart_date", transferDate)
        // The route number is sent only while its field is enabled. Otherwise it is an empty
        // string.
        data.putExtra("route_number", if (findViewById<AppCompatEditText>(R.id.tietTransferRoute).isEnabled && findViewById<AppCompatEditText>(R.id.tietTransferRoute).text != null) findViewById<AppCompatEditText>(R.id.tietTransferRoute).text.toString() else "")
        data.putExtra("passenger_count", adultCount)
        data.putExtra("baggage_count", baggageCount)
        data.putExtra("child_seat", (findViewById<CheckBox>(R.id.checkBoxChildSeat)).isChecked)
        data.putExtra("child2_seat", (findViewById<CheckBox>(R.id.checkBoxChild2Seat)).isChecked)
        data.putExtra("buster_seat", (findViewById<CheckBox>(R.id.checkBoxBusterSeat)).isChecked)
        data.putExtra("comment", if (findViewById<AppCompatEditText>(R.id.tietTransferComment).text != null) findViewById<AppCompatEditText>(R.id.tietTransferComment).text.toString() else "")
        // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK (-1). The caller must
        // test for 1.
        setResult(1, data)
        finishActivityWithAnimation()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            262 -> {
                // Only the first grant result is checked. An empty array, as after an interrupted
                // request, counts as denied.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    bounds = getCurrentLocation(locationCurrent)
                    // Both adapters must already exist here, or the !! throws. Each is re-filtered
                    // with its current name so the suggestions are fetched again inside the new
                    // bounds.
                    mAutoCompleteAdapterFrom!!.setmBounds(bounds)
                    mAutoCompleteAdapterFrom!!.filter.filter(placeFromName)
                    mAutoCompleteAdapterFrom!!.notifyDataSetChanged()
                    mAutoCompleteAdapterTo!!.setmBounds(bounds)
                    mAutoCompleteAdapterTo!!.filter.filter(placeToName)
                    mAutoCompleteAdapterTo!!.notifyDataSetChanged()
                }
            }
            265 -> if (canAccessLocation()) {
                setLocation()
            }
            272 -> {
                if (!canAccessLocation() || map == null) {
                    return
                }
                // isMyLocationEnabled throws SecurityException unless fine or coarse location is
                // granted, so the grant is checked explicitly right before the call.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return
                }
                map!!.isMyLocationEnabled = true
                map!!.uiSettings.isMyLocationButtonEnabled = true
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // finish() does not return, so the rest of this method still runs after a cancel,
        // including the text restore further down.
        if (resultCode == RESULT_CANCELED) {
            finishActivityWithAnimation()
        }
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_PLACE_PICKER_FROM && data != null) {
                val place = PlacePicker.getPlace(this, data)
                // PlacePicker.getPlace may give null, and so may the place's name or address. Each
                // one falls back to an empty string, so the saved fields are never null.
                placeFromName = if (place != null && place.name != null) place.name!!.toString() else ""
                placeFromAddress = if (place != null && place.address != null) place.address!!.toString() else ""
                // A place that came from the picker clears the custom flag, so finishActivity
                // keeps its address.
                customDepart = false
                showMap = true
                setSearchTextFrom(placeFromName)
                var fullAddress = "${placeFromAddress} "
                (findViewById<TextView>(R.id.tvAddressDepart)).visibility = View.VISIBLE
                (findViewById<TextView>(R.id.tvAddressDepart)).text = fullAddress
                onDepartFromConfirm()
                addMapItems()
                // The destination text is reapplied only when a destination name is already set.
                // An empty name is never written back into the field.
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

        // On a cancelled picker, the previously chosen name is put back into the field. It stays
        // marked custom unless clickFromLastDepart or clickFromLastArrive is set.
        if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_PLACE_PICKER_FROM && placeFromName.isNotEmpty()) {
                findViewById<AppCompatEditText>(R.id.tietTransferFrom).setText(placeFromName)
                customDepart = !clickFromLastDepart
            }
            if (requestCode == REQUEST_PLACE_PICKER_TO && placeToName.isNotEmpty()) {
                findViewById<AppCompatEditText>(R.id.tietTransferTo).setText(placeToName)
                customArrive = !clickFromLastArrive
            }
        }

        KeyboardHelper.hideKeyboard(currentFocus, this)
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.title_transfer)
        actionBar.setActionFirstListener(0, null)
        // Closing finishes without calling setResult, so the caller receives RESULT_CANCELED.
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, View.OnClickListener {
            finishActivityWithAnimation()
        })
        actionBar.setActionThirdListener(0, null)
        actionBar.setHomeListener(R.drawable.arrow_back, View.OnClickListener { onBackListener() })
        showActionBar(true)
    }
    /**
     * super is not called, so back never finishes here by default. onBackListener decides what
     * happens.
     */
    override fun onBackPressed() {
        onBackListener()
    }

    companion object {
        /**
         * The two picker codes must differ, or a FROM result would also be handled by the TO
         * branch.
         */
        private val REQUEST_PLACE_PICKER_FROM = 260
        private val REQUEST_PLACE_PICKER_TO = 261
    }
}
