package com.privilix.privilix.ui.activities.transfer

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapFragment
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.material.snackbar.Snackbar
import com.google.maps.android.clustering.ClusterManager
import com.privilix.privilix.R
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import java.util.Calendar

class TransferMainActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<AtmItemMap>, ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap>, ClusterManager.OnClusterItemClickListener<AtmItemMap>, ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap>, GoogleMap.OnMarkerClickListener, OnDataManagerListener {
    private var calendarTransfer: Calendar? = null
    private var adultCount = 1
    private var baggageCount = 0
    private var isChild1 = false
    private var isChild2 = false
    private var isBuster = false

    private var mGoogleApiClient: GoogleApiClient? = null
    private var locationCurrent: Location? = null
    private var locationManager: LocationManager? = null
    private var latLngDepart: LatLng? = null
    private var latLngArrive: LatLng? = null
    private var bounds: RectangularBounds? = null
    private var map: GoogleMap? = null

    override fun onPause() {
        super.onPause()
        if (mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }

    private fun initViews() {
        setTransferFunctionality()
    }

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

        findViewById<FrameLayout>(R.id.flTransferChild)!!.setOnClickListener {
            // At most two of the three seats can be chosen. If the other two are already set, the
            // snackbar is shown and this checkbox is left unchanged.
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

        // Setting isChecked back to false runs this listener again with b false. isChild1 is never
        // set to true while the other two seats are set, so the two-seat limit holds.
        findViewById<CheckBox>(R.id.checkBoxChildSeat)!!.setOnCheckedChangeListener { _, b ->
            if (isChild2 && isBuster) {
                setChilds()
                findViewById<CheckBox>(R.id.checkBoxChildSeat)!!.isChecked = false
            } else {
                isChild1 = b
            }
        }

        findViewById<CheckBox>(R.id.checkBoxChild2Seat)!!.setOnCheckedChangeListener { _, b ->
            if (isChild1 && isBuster) {
                setChilds()
                findViewById<CheckBox>(R.id.checkBoxChild2Seat)!!.isChecked = false
            } else {
                isChild2 = b
            }
        }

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

        findViewById<ImageView>(R.id.ivMinusAdult)!!.setOnClickListener {
            // Adults stay between 1 and 4. The else branch only re-asserts the lower bound.
            if (adultCount > 1) {
                adultCount--
            } else {
                adultCount = 1
            }
            findViewById<TextView>(R.id.tvAdultCount)!!.text = adultCount.toString()
        }

        findViewById<ImageView>(R.id.ivPlusAdult)!!.setOnClickListener {
            if (adultCount < 4) {
                adultCount++
            }
            findViewById<TextView>(R.id.tvAdultCount)!!.text = adultCount.toString()
        }

        findViewById<ImageView>(R.id.ivMinusBaggage)!!.setOnClickListener {
            // Baggage stays between 0 and 4.
            if (baggageCount > 0) {
                baggageCount--
            } else {
                baggageCount = 0
            }
            findViewById<TextView>(R.id.tvBaggageCount)!!.text = baggageCount.toString()
        }

        findViewById<ImageView>(R.id.ivPlusBaggage)!!.setOnClickListener {
            if (baggageCount < 4) {
                baggageCount++
            }
            findViewById<TextView>(R.id.tvBaggageCount)!!.text = baggageCount.toString()
        }

        buildGoogleApiClient()

        // This runs before setLocation, so locationCurrent may still be unset here. Bounds are
        // computed again on every location update.
        bounds = getCurrentLocation(locationCurrent)

        // Заполнение данными поля Откуда
        setLastDeparts()

        // Заполнение данными поля Куда
        setLastArriveDeparts()

        // Обработчики кликов по полям Откуда / Куда
        setDepartClickListener()
        setArriveClickListener()

        setDepartsList()
        setCurrentDate()
        setDepartDate()

        setRouteAvailable()

        // Before Android M the permission is granted at install time, so hasPermission() is true
        // there and only M and later can reach the request.
        if (canAccessLocation()) {
            setLocation()
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        265)
            }
        }
        // The map loads asynchronously. Location updates can arrive before it is ready, which is
        // why the listeners check map for null.
        setMap()
    }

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

    private fun onBackListener() {
        // While either ready panel is showing, back returns to the additional info instead of
        // closing the screen.
        if (findViewById<TextView>(R.id.llReadyFrom)!!.isVisible || findViewById<TextView>(R.id.llReadyTo)!!.isVisible) {
            setAdditionalInfo()
        } else {
            finishActivityWithAnimation()
        }
    }

    private fun setMap() {
        val mapFragment = fragmentManager.findFragmentById(R.id.map) as MapFragment
        mapFragment.getMapAsync(this)
    }

    private fun canAccessLocation(): Boolean {
        return hasPermission()
    }

    private fun hasPermission(): Boolean {
        // Runtime permission checks exist only from Android M on. Older versions count as granted.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
    }

    private fun setLocation() {
        // Coarse permission alone is enough to go on. Without fine or coarse, no updates are
        // requested and the last known location is not read.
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

        // Only one provider is registered. The network provider is preferred, and GPS is used only
        // when no network provider exists.
        if (locationManager!!.allProviders.contains(LocationManager.NETWORK_PROVIDER)) {
            locationManager!!.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER,
                1000,
                500f,
                object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        bounds = getCurrentLocation(location)
                        locationCurrent = location
                        // The camera follows the user only until a depart or arrive point is
                        // chosen, so a selected route is not panned away from.
                        if (latLngArrive == null && latLngDepart == null && map != null) {
                            map!!.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(LatLng(locationCurrent!!.latitude, locationCurrent!!.longitude),
                                    Math.floor(
                                        map!!.cameraPosition.zoom.toDouble().plus(10)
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
                })
        } else if (locationManager!!.allProviders.contains(LocationManager.GPS_PROVIDER)) {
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
                                    map!!.cameraPosition.zoom.toDouble().plus(10)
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
                })
        }
        // This seeds locationCurrent right away with a cached fix, without waiting for the first
        // update.
        locationCurrent = getLastKnownLocation()
    }

    /**
     * Returns the cached fix with the smallest accuracy radius among the enabled providers.
     * Returns null when no provider has a fix.
     */
    private fun getLastKnownLocation(): Location? {
        // This assigns locationManager, so it must run before any code that dereferences it with
        // !!.
        locationManager = applicationContext.getSystemService(Context.LOCATION_SERVICE)
                as LocationManager
        val providers = locationManager!!.getProviders(true)
        var bestLocation: Location? = null

        if (providers == null) {
            return null
        }
        for (provider in providers) {
            // If permission is missing, this returns whatever was found so far, which is null on
            // the first pass.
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

            val l = locationManager!!.getLastKnownLocation(provider)
                ?: continue
            if (bestLocation == null) {
                bestLocation = l
            } else {
                // Location accuracy is a radius in metres, so a smaller value means a more precise
                // fix.
                if (l.accuracy < bestLocation.accuracy) {
                    // Найдено лучшее местоположение
                    bestLocation = l
                }
            }
        }
        return bestLocation
    }

}
