package com.privilix.privilix.ui.activities.transfer

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.RectangularBounds
import com.google.android.material.textfield.TextInputLayout
import com.google.maps.android.clustering.ClusterManager
import com.privilix.privilix.R
import com.privilix.privilix.entities.TransferItem
import com.privilix.privilix.entities.atm.AtmItemMap
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.utils.DatabaseUtils

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

class TransferMainActivity : BaseActivity(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener, DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener, OnMapReadyCallback, ClusterManager.OnClusterClickListener<AtmItemMap?>,
    ClusterManager.OnClusterInfoWindowClickListener<AtmItemMap?>,
    ClusterManager.OnClusterItemClickListener<AtmItemMap?>,
    ClusterManager.OnClusterItemInfoWindowClickListener<AtmItemMap?>, GoogleMap.OnMarkerClickListener,
    OnDataManagerListener {
    private var placeFromName: String = ""

    private var placeFromAddress: String = ""

    private var placeToName: String = ""

    private var placeToAddress: String = ""

    /**
     * These stay empty until set, and the pickers preset a value only when they are non-empty.
     */
    private var currentDate: String = ""

    private var currentTime: String = ""

    private var mGoogleApiClient: GoogleApiClient? = null

    private var showMap: Boolean = false

    private var clickFromLastDepart: Boolean = false

    private var clickFromLastArrive: Boolean = false

    /**
     * Fills llLastDeparts with at most three stored transfers, in the order DatabaseUtils returns
     * them. Clearing the container first keeps repeated calls from stacking duplicate rows.
     */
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

            // The depart panel takes precedence. The arrive panel is filled only when the depart
            // panel is hidden. If neither is visible, only showMap and the airport handling take
            // effect.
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

                // This runs whichever panel took the click. It unlocks the route field only for
                // airport entries and never locks it again here.
                if (item.isAirport) {
                    // View.setForeground needs API 23, so older devices keep the foreground and
                    // only get the clickable state.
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
        val svMain = findViewById<ScrollView>(R.id.scrollView)
        // Returning false leaves the touch unconsumed, so the scroll view still scrolls while the
        // keyboard is hidden.
        svMain?.setOnTouchListener { v, event ->
            KeyboardHelper.hideKeyboard(this.currentFocus, this)
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferFrom), this)
            KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.tietTransferTo), this)
            false
        }
    }

    /**
     * Same rows and click handling as setLastDeparts, but filled into llLastArriveDeparts. Its
     * touch listener hides the keyboard only for the focused view.
     */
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
        svMain?.setOnTouchListener { v, event ->
            KeyboardHelper.hideKeyboard(this.currentFocus, this)
            false
        }
    }

    /**
     * Calendar.MONTH is zero-based, so March is written as 2, and no field is zero-padded, so 9:05
     * is stored as "9:5". The pickers read these strings back through DateHelper, so any change to
     * this format must match its parsing.
     */
    private fun setCurrentDate() {
        val cal = Calendar.getInstance()
        val month = cal.get(Calendar.MONTH)
        currentDate =
            cal.get(Calendar.YEAR).toString() + "-" + month + "-" + cal.get(Calendar.DAY_OF_MONTH)
        currentTime = (cal.get(Calendar.HOUR_OF_DAY).toString() + ":" + cal.get(Calendar.MINUTE))
    }

    /**
     * Locks on the activity instance. build() alone does not connect, so the callbacks registered
     * here fire only after a later connect.
     */
    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .build()
    }

    /**
     * Without fine and coarse location permission, or with a null location, both corners are 0,0.
     * With a location, both corners are that same point, so the bounds never cover more than one
     * point.
     */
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

    /**
     * The input layout and its edit text share one listener, so a tap on either opens the same
     * dialog. Opening a picker hides both recent-transfer lists.
     */
    private fun setDepartDate() {
        val onClickListener = View.OnClickListener {
            val llLastDeparts = findViewById<LinearLayout>(R.id.llLastDeparts)
            llLastDeparts.visibility = View.GONE
            val llLastArriveDeparts =
                findViewById<LinearLayout>(R.id.llLastArriveDeparts)
            llLastArriveDeparts.visibility = View.GONE
            val now = Calendar.getInstance()
            now.time = Date(System.currentTimeMillis())
            val dpd = DatePickerDialog(
                this@TransferMainActivity, R.style.DialogTheme, this,
                now[Calendar.YEAR],
                now[Calendar.MONTH],
                now[Calendar.DAY_OF_MONTH]
            )
            // A previously chosen date is restored only when DateHelper parses it. On an empty or
            // unparsable value the picker stays on today.
            if (currentDate.isNotEmpty()) {
                val currentDate1 = DateHelper.convertFlightDate(currentDate)
                if (currentDate1 != null) {
                    val current = Calendar.getInstance()
                    current.time = currentDate1
                    dpd.datePicker.updateDate(
                        current[Calendar.YEAR],
                        current[Calendar.MONTH],
                        current[Calendar.DAY_OF_MONTH]
                    )
                }
            }

            // minDate is the moment the dialog opens, so past days cannot be picked. If setting it
            // throws, the retry uses a bound one second (1000 ms) earlier.
            try {
                dpd.datePicker.minDate = now.timeInMillis
            } catch (e: Exception) {
                e.printStackTrace()
                dpd.datePicker.minDate = System.currentTimeMillis() - 1000
            }
            // Three calendar months ahead is the upper bound. If setting it throws, the fallback
            // is a fixed 7,776,000,000 ms, which is 90 × 86,400,000 ms, or 90 days.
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
            val tpd = TimePickerDialog(
                this@TransferMainActivity,
                R.style.DialogTheme, this,
                now[Calendar.HOUR_OF_DAY],
                now[Calendar.MINUTE],
                true
            )
            // A stored time is applied only when DateHelper parses it. Otherwise the dialog opens
            // at the current hour and minute in 24-hour mode.
            if (currentTime.isNotEmpty()) {
                val currentTime1 = DateHelper.convertTransferTime(currentTime)
                if (currentTime1 != null) {
                    val current = Calendar.getInstance()
                    current.time = currentTime1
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

    /**
     * A null or empty value clears the field and hides the clear icon. Otherwise the cursor is
     * placed after the inserted text.
     */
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

}
