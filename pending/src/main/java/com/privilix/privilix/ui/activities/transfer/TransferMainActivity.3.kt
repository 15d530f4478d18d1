package com.privilix.privilix.ui.activities.transfer

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.location.Geocoder
import android.text.Editable
import android.text.TextWatcher
import android.util.Pair
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.material.textfield.TextInputLayout
import com.google.maps.DirectionsApi
import com.google.maps.GeoApiContext
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.model.DirectionsResult
import com.privilix.privilix.R
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.PlacesAutoCompleteAdapter

import java.util.Locale

class TransferMainActivity : BaseActivity(),
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, OnMapReadyCallback,
    ClusterManager.OnClusterClickListener<AtmItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>,
    GoogleMap.OnMarkerClickListener,
    OnDataManagerListener {

    private var map: GoogleMap? = null
    private var contextMap: GeoApiContext? = null
    private var latLngDepart: LatLng? = null
    private var latLngArrive: LatLng? = null
    private var mAutoCompleteAdapterFrom: PlacesAutoCompleteAdapter? = null
    private var mAutoCompleteAdapterTo: PlacesAutoCompleteAdapter? = null

    private var placeFromName = ""
    private var placeFromAddress = ""
    private var placeToName = ""
    private var placeToAddress = ""


    private fun addMapItems() {
        map?.let { gMap ->
            gMap.clear()
            MyTaskOnClickMap().execute()
        }

        // A one-element array acts as a mutable flag shared by the drag callbacks. Drag start sets
        // it, and drag end reads it to decide which endpoint moved.
        val depMark = booleanArrayOf(true)

        map?.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDrag(marker: Marker) {}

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

                // Redrawing clears the whole map, including any route polyline drawn before, and
                // registers this drag listener again.
                addMapItems()
            }

            // The snippet must contain ":", or indexOf returns -1 and substring throws. A "from"
            // prefix marks the departure marker; any other prefix is treated as the arrival
            // marker.
            override fun onMarkerDragStart(marker: Marker) {
                // The part of the snippet before ":" tells whether the departure marker is being moved
                depMark[0] = marker.snippet.substring(0,marker.snippet.indexOf(":")) == "from"
            }
        })
    }

    private fun animateMap(allPoints: List<LatLng>) {
        try {
            val builder = LatLngBounds.Builder()

            for (item in allPoints) {
                builder.include(item)
            }
            // build() throws when allPoints is empty, and newLatLngBounds can fail before the map
            // has been laid out. Both cases are caught, and the camera stays put.
            val bounds = builder.build()
            // The 100 is padding in pixels around the route bounds.
            val cu = CameraUpdateFactory.newLatLngBounds(bounds, 100)
            map!!.animateCamera(cu)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun focusOnView(targetView: View?) {
        // Posting defers the scroll until the pending layout pass has run. targetView must be
        // non-null by then.
        findViewById<ScrollView>(R.id.scrollView)!!.post { findViewById<ScrollView>(R.id.scrollView)!!.scrollTo(0, targetView!!.bottom) }
    }

    private fun setRoute() {
        val allPoints = arrayListOf<LatLng>()
        val dirReq = DirectionsApi.getDirections(
            contextMap,
            latLngDepart!!.latitude.toString() + "," + latLngDepart!!.longitude,
            latLngArrive!!.latitude.toString() + "," + latLngArrive!!.longitude
        )
        try {
            // await() blocks until the Directions response arrives. For this reason the polyline
            // is added through runOnUiThread below, not here.
            val res: DirectionsResult = dirReq.await()
            if (res.routes != null && res.routes.isNotEmpty()) {
                val route = res.routes[0]

                // Only the first route is drawn. A step that has sub-steps contributes their
                // polylines instead of its own, so its points are not added twice.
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

        // On a failed request or an empty route, nothing is drawn and the camera is left as it is.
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

    private fun getCompleteAddressString(latitude: Double, longitude: Double): Pair<String, String> {
        var name = ""
        var addressString = ""
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            // getFromLocation may return an empty list. In that case addresses[0] throws, the
            // outer catch handles it, and the result is ("", "").
            val addresses = geocoder.getFromLocation(latitude, longitude, 1)
            if (addresses != null) {
                var strReturnedAddressThoroughfare: String? = addresses[0].thoroughfare
                var strReturnedAddressFeature: String? = addresses[0].featureName

                // An "Unnamed Road" thoroughfare falls back to the sub-locality, while an "Unnamed
                // Road" feature name is dropped.
                if(strReturnedAddressThoroughfare != null && strReturnedAddressThoroughfare.contains("Unnamed Road")) strReturnedAddressThoroughfare = addresses[0].subLocality
                if(strReturnedAddressFeature != null && strReturnedAddressFeature.contains("Unnamed Road")) strReturnedAddressFeature = null

                // The name joins the thoroughfare and feature name and skips any that are null or
                // empty. For example, "Main St" and "12" give "Main St, 12", and a missing
                // thoroughfare gives just "12".
                if(strReturnedAddressThoroughfare != null && strReturnedAddressThoroughfare.isNotEmpty()){
                    if(strReturnedAddressFeature != null && strReturnedAddressFeature.isNotEmpty()) name = "$strReturnedAddressThoroughfare, $strReturnedAddressFeature"
                    else name = strReturnedAddressThoroughfare
                }else if(strReturnedAddressFeature != null && strReturnedAddressFeature.isNotEmpty()) name = strReturnedAddressFeature


                val strReturnedAddressLocality = addresses[0].locality
                val strReturnedAddressAdminArea = addresses[0].adminArea
                val strReturnedAddressCountryName = addresses[0].countryName
                try {
                    // The address line joins locality, admin area and country with ", ", leaving
                    // out null or empty parts. For example, locality "Springfield", no admin area
                    // and country "Freedonia" give "Springfield, Freedonia".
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
                // Every keystroke, including programmatic text set by setSearchTextFrom, is
                // forwarded as a change.
                onDepartFromChange(s.toString())
            }
        })

        // This always returns true, so every editor action is consumed, but only DONE and NEXT
        // confirm the departure.
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                onDepartFromConfirm()
            }
            true
        }

        // Returning false lets the field keep its normal touch handling, such as focus and cursor
        // placement. Reacting only on ACTION_UP fires once per tap.
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.setOnTouchListener { _, motionEvent ->
            if (motionEvent.action == MotionEvent.ACTION_UP) {
                onDepartFromFocused()
            }
            false
        }

        findViewById<TextView>(R.id.llReadyFrom)!!.setOnClickListener {
            onDepartFromConfirm()
            // A fresh session token makes the next departure queries start a new autocomplete
            // session after a confirmation.
            mAutoCompleteAdapterFrom!!.setmToken(AutocompleteSessionToken.newInstance())
        }
    }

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
            // A fresh session token makes the next arrival queries start a new autocomplete
            // session after a confirmation.
            mAutoCompleteAdapterTo!!.setmToken(AutocompleteSessionToken.newInstance())
        }
    }
}
