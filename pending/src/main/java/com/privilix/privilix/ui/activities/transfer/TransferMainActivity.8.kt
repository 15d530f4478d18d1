package com.privilix.privilix.ui.activities.transfer

import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.libraries.places.api.model.Place
import com.google.android.material.textfield.TextInputLayout
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator
import com.privilix.privilix.R
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.transfer.TransferMapInfoAdapter
import java.util.Calendar

class TransferMainActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<AtmItemMap>,
    ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemClickListener<AtmItemMap>,
    ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>,
    GoogleMap.OnMarkerClickListener, OnDataManagerListener {

    private var calendarTransfer: Calendar? = null
    private var mClusterManager: ClusterManager<AtmItemMap>? = null
    private var map: GoogleMap? = null
    /**
     * An empty name means that end of the route has not been chosen yet. setRouteAvailable depends
     * on this.
     */
    private var placeFromName: String = ""
    private var placeToName: String = ""
    private var currentDate: String = ""
    private var currentTime: String = ""
    private var latLngArrive: LatLng? = null
    private var latLngDepart: LatLng? = null
    /**
     * -1L means no date or time has been picked yet.
     */
    private var transferDate: Long = -1L
    private var typesDepart: MutableList<Place.Type> = mutableListOf()
    private var typesArrive: MutableList<Place.Type> = mutableListOf()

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
        // The map is only ever shown here, never hidden. It appears once at least one end has
        // coordinates.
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
        // Replacing the whole LayoutParams drops any other layout settings on llTransferTo, not
        // just the top margin.
        params.topMargin = ConverterHelper.getPxFromDp(this, 0)
        findViewById<FrameLayout>(R.id.llTransferTo)!!.layoutParams = params
        // The focused view may be neither text field, so the keyboard is hidden for all three
        // candidates.
        KeyboardHelper.hideKeyboard(currentFocus, this)
        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferFrom), this)
        KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferTo), this)
        setButtonVisible()
    }

    // The route field is enabled only when one of the places is an airport
    @SuppressLint("DefaultLocale")
    private fun setRouteAvailable() {
        if (placeFromName.isNotEmpty() && placeToName.isNotEmpty()) {
            // Lower-cased with the default locale (hence the lint suppression). Either spelling in
            // either name enables the route field without looking at place types.
            if (!placeFromName.toLowerCase().contains("аэропорт") && !placeFromName.toLowerCase().contains("airport")
                    && !placeToName.toLowerCase().contains("аэропорт") && !placeToName.toLowerCase().contains("airport")) {
                var fullTypes: MutableList<Place.Type> = mutableListOf()
                fullTypes.addAll(typesDepart)
                fullTypes.addAll(typesArrive)
                // With no place types recorded for either end, the route field is enabled rather
                // than disabled.
                if (fullTypes.isNotEmpty()) {
                    // A later AIRPORT entry still enables the field and returns, even after
                    // earlier non-airport types disabled it. So the outcome is enabled if any type
                    // is AIRPORT, otherwise disabled.
                    fullTypes.forEach {
                        if (it == Place.Type.AIRPORT) {
                            // The inactive foreground overlay needs API 23. On older devices only
                            // clickability changes, so the field looks the same whether enabled or
                            // not.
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
        // Reached only when either place name is still empty. The route field stays disabled until
        // both ends are chosen.
        setClickableView(findViewById<FrameLayout>(R.id.flTransferRoute), false)
        setClickableView(findViewById<TextInputLayout>(R.id.tilTransferRoute), false)
        setClickableView(findViewById<AppCompatEditText>(R.id.tietTransferRoute), false)

    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // month is zero-based, so 1 is added before padding. For example, month 0 and day 5 become
        // "-01-05" in a yyyy-MM-dd string.
        currentDate = year.toString() + "-" + (if (month + 1 < 10) "0" + (month + 1) else (month + 1).toString()) + "-" + (if (dayOfMonth < 10) "0" + dayOfMonth else dayOfMonth.toString())
        findViewById<AppCompatEditText>(R.id.tietDate)!!.setText(DateHelper.convertDateToRestBooking(currentDate))
        // calendarTransfer must be initialised before the picker reports back, or this throws.
        // Hour and minute already set by onTimeSet are kept.
        calendarTransfer!!.set(Calendar.YEAR, year)
        calendarTransfer!!.set(Calendar.MONTH, month)
        calendarTransfer!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        // transferDate stays at the -1L sentinel until a date or a time has been picked.
        transferDate = calendarTransfer!!.timeInMillis
        findViewById<AppCompatEditText>(R.id.tietTransferTo)!!.clearFocus()
        findViewById<AppCompatEditText>(R.id.tietTransferFrom)!!.clearFocus()
        KeyboardHelper.hideKeyboard(currentFocus, this)
        setAdditionalInfo()
        focusOnView(findViewById<FrameLayout>(R.id.flTransferRoute))
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Both parts are zero-padded, so hour 9 and minute 5 give "09:05". Seconds in
        // calendarTransfer are left untouched.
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

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        map!!.setInfoWindowAdapter(TransferMapInfoAdapter(layoutInflater))
        mClusterManager = ClusterManager(this, map)
        mClusterManager!!.renderer = KassaEventRender()
        var algorithm: GridBasedAlgorithm<AtmItemMap> = GridBasedAlgorithm<AtmItemMap>()
        // The decorator caches clusters for nearby zoom levels on top of the grid algorithm.
        mClusterManager!!.algorithm = PreCachingAlgorithmDecorator(algorithm)
        // Re-clustering happens when the camera stops moving, so the cluster manager must be the
        // idle listener.
        map!!.setOnCameraIdleListener(mClusterManager)
        map!!.setOnInfoWindowClickListener(mClusterManager)
        // The activity, not the cluster manager, receives marker clicks from the map.
        map!!.setOnMarkerClickListener(this)
        mClusterManager!!.setOnClusterClickListener(this)
        mClusterManager!!.setOnClusterInfoWindowClickListener(this)
        mClusterManager!!.setOnClusterItemClickListener(this)
        mClusterManager!!.setOnClusterItemInfoWindowClickListener(this)
    }

    override fun onClusterClick(cluster: Cluster<AtmItemMap>): Boolean {
        // Returning false lets the cluster manager's default click handling proceed.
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

    override fun onDataManagerError(code: Int, data: Bundle) {

    }

    override fun onDataManagerSuccess(code: Int, data: Bundle) {

    }

    override fun onMarkerClick(marker: Marker): Boolean {
        // Returning false keeps the map's default marker behaviour: the camera centres on the
        // marker and its info window opens.
        return false
    }
}
