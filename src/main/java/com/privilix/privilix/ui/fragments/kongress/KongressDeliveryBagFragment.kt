/*
 * Collects a baggage delivery request for a congress: a pickup address chosen from place
 * autocomplete suggestions, a date, a time, a contact person and an optional comment, then hands
 * them to the host activity. Autocomplete suggestions come from PlacesAutoCompleteAdapter, which
 * is biased by a bounds box. The box is rebuilt whenever GoogleApiClient connects or location
 * permission is granted. Text watchers and picker callbacks write into shared string fields, and
 * each write calls setupButtonVisible, which decides whether the submit view is shown. Setup in
 * onActivityCreated must run before onResume, because onResume and the address watcher dereference
 * the client built there.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.Manifest
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.DatePicker
import android.widget.Filter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.places.Places
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompleteSessionToken
import com.google.android.libraries.places.api.model.RectangularBounds
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.interfaces.RecyclerItemClickListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.PlacesAutoCompleteAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.KeyboardWatcher
import com.privilix.privilix.utils.OwnUtils
import kotlinx.android.synthetic.main.fragment_kongress_delivery_bag.*
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * The host activity must be a MainActivity that also implements OnDeliveryBagListener, since both
 * casts are made on the same activity.
 */
class KongressDeliveryBagFragment : BaseFragment(), ActionBar.OnSearchChange, OnKeyboardListener,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {

    private var actionBar: ActionBar? = null
    /**
     * Wrapper the layout is inflated into; findViews and every synthetic view lookup depend on it
     * existing.
     */
    private var rootView: LinearLayout? = null
    private var title: String? = null
    private var kongressName: String? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var keyboardWatcher: KeyboardWatcher? = null
    /**
     * Holds the suggestions for etAddressBag; created in setAddresses and later given new bounds
     * by onConnected and onRequestPermissionsResult.
     */
    private var mAutoCompleteAdapterFrom: PlacesAutoCompleteAdapter? = null
    /**
     * Name and address of the last picked suggestion; both stay null until a row is tapped and are
     * cleared again when the address text becomes empty.
     */
    private var placeFromName: String? = null
    private var placeFromAddress: String? = null
    private var locationManager: LocationManager? = null

    /**
     * Picked date as "yyyy-MM-dd", set by onDateSet and parsed back in showDateDialog to reopen
     * the picker on that day.
     */
    private var currentDate: String = ""
    /**
     * Picked time as "HH:mm", set by onTimeSet and parsed back in showTimeAlert.
     */
    private var currentTime: String = ""
    /**
     * The combined date and time in the server format, recomputed from calendar after every date
     * or time pick; this is what is sent.
     */
    private var dateS: String? = null
    /**
     * Built in onDepartFromChange from the picked place, not from the raw typed text.
     */
    private var address: String = ""
    private var person: String = ""
    private var comment: String = ""

    private var onDeliveryBagListener: OnDeliveryBagListener? = null


    private var locationCurrent: Location? = null
    private var mainActivity: MainActivity? = null
    /**
     * Shared by onDateSet and onTimeSet so that each pick keeps the other part; it starts at the
     * moment the activity was created.
     */
    private var calendar: Calendar? = null
    private var bounds: RectangularBounds? = null

    private var mGoogleApiClient: GoogleApiClient? = null
    /**
     * Keeps getCurrentLocation from asking for permission more than once per fragment instance.
     */
    private var locationPermissionRequested = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout is attached to this LinearLayout (attachToRoot true), and the wrapper is what
        // the fragment returns.
        rootView = LinearLayout(activity)
        inflater.inflate(R.layout.fragment_kongress_delivery_bag, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews() {
        val llActionBar = rootView!!.findViewById<FrameLayout>(R.id.ll_action_bar)
        actionBar = ActionBar(llActionBar)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Views exist by now, so the setup below can use the synthetic view references.
        mainActivity = activity as MainActivity?
        calendar = Calendar.getInstance()
        locationManager = mainActivity!!.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val bundle = arguments
        if (bundle != null) {
            // Keys match those written by newInstance; the listener is stored under the literal
            // key "listener".
            onFragmentChangeListener =  bundle.get("listener") as OnFragmentChangeListener?
            title = bundle.get(TITLE) as String?
            kongressName = bundle.get(KONGRESS_NAME) as String?
        }


        // setupViews must run first: it builds the client and the adapter that initActionBar's
        // siblings and onResume rely on.
        setupViews()
        initActionBar()
    }

    private fun setupViews() {
        // A cast of an activity that does not implement the interface throws here; a null activity
        // gives null.
        onDeliveryBagListener = activity as OnDeliveryBagListener?
        bounds = getCurrentLocation(locationCurrent)
        tilDateBag
            .setOnClickListener {
                showDateDialog()
            }
        etDateBag.setOnClickListener { showDateDialog() }
        tilTimeBag
            .setOnClickListener {
                showTimeAlert()
            }
        etTimeBag.setOnClickListener { showTimeAlert() }
        // Only visible once date, time, address and person are all filled, so dateS has been set
        // by then; after sending, the fragment asks to be popped.
        tvReady.setOnClickListener {
            if (onDeliveryBagListener != null) {
                onDeliveryBagListener?.onDeliveryBagSend(address, dateS.toString(), person, comment, kongressName)
            }
            if (onFragmentChangeListener != null) {
                onFragmentChangeListener?.onBackPressedFragment(TAG)
            }
        }

        // The comment is optional; it is only stored, and the visibility check is rerun.
        etCommentBag.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                comment = etCommentBag.text.toString()
                setupButtonVisible()
            }
        })

        etPersonBag.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Shows the clear icon only while there is text, and keeps person in sync for the
            // submit check.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                person = etPersonBag.text.toString()
                if(person.isEmpty()){
                    ivPersonBagClear.visibility = View.GONE
                }else{
                    ivPersonBagClear.visibility = View.VISIBLE
                }
                setupButtonVisible()
            }
        })

        // Accepting the typed address closes the suggestions; the view hides itself even when no
        // place was picked.
        tvReadyAddress.setOnClickListener {
            onDepartFromConfirm()
            tvReadyAddress.visibility = View.GONE
        }

        // Returning true consumes the touch so the row only reopens the address search.
        llAddress.setOnTouchListener{v, e ->
            onDepartFromFocused()
            true
        }

        // The client must be built before setAddresses, because setText calls there fire
        // onDepartFromChange, which dereferences mGoogleApiClient.
        setupButtonVisible()
        buildGoogleApiClient()
        setAddresses()
    }


    /**
     * Opens a date picker on today, or on the stored currentDate if it parses, limited to today
     * through three months ahead.
     */
    private fun showDateDialog() {
        val flightDate = Calendar.getInstance()
        val dateNow = Date(System.currentTimeMillis())

        flightDate.time = dateNow

        val dialog = DatePickerDialog(
            etDateBag.context, R.style.DialogTheme,
            this,
            flightDate.get(Calendar.YEAR),
            flightDate.get(Calendar.MONTH),
            flightDate.get(Calendar.DAY_OF_MONTH)
        )
        dialog.setOnShowListener { OwnUtils.setPickerDialogInterface(dialog) }
        if (currentDate.isNotEmpty()) {
            val savedDate = DateHelper.convertFlightDate(currentDate)
            if (savedDate != null) {
                val calendarSavedDate = Calendar.getInstance()
                calendarSavedDate.time = savedDate
                dialog.datePicker.updateDate(
                    calendarSavedDate.get(Calendar.YEAR),
                    calendarSavedDate.get(Calendar.MONTH),
                    calendarSavedDate.get(Calendar.DAY_OF_MONTH)
                )
            }
        }

        // If setting the lower bound throws, the fallback is one second before now, so today stays
        // selectable.
        try {
            dialog.datePicker.minDate = flightDate.timeInMillis
        } catch (e: Exception) {
            e.printStackTrace()
            dialog.datePicker.minDate = System.currentTimeMillis() - 1000
        }

        val endDate = Calendar.getInstance()
        endDate.add(Calendar.MONTH, 3)
        try {
            dialog.datePicker.maxDate = endDate.timeInMillis
        } catch (e: Exception) {
            e.printStackTrace()
            // Fallback upper bound of 90 days: 3600 * 24 * 30 * 3 * 1000 = 7,776,000,000 ms, which
            // only fits because 3600L makes the product a Long.
            dialog.datePicker.maxDate = System.currentTimeMillis() + 3600L * 24 * 30 * 3 * 1000
        }
        dialog.show()
    }

    /**
     * Opens a 24-hour time picker on the current time, or on currentTime if it parses; no range is
     * enforced.
     */
    private fun showTimeAlert() {

        val calendarNow = Calendar.getInstance()
        val dateNow = Date(System.currentTimeMillis())
        calendarNow.time = dateNow

        val dialog = TimePickerDialog(
            etTimeBag.context, R.style.DialogTheme,
            this,
            calendarNow.get(Calendar.HOUR_OF_DAY),
            calendarNow.get(Calendar.MINUTE),
            true
        )
        dialog.setOnShowListener { OwnUtils.setPickerDialogInterface(dialog) }
        if (currentTime.isNotEmpty()) {
            val savedDate = DateHelper.convertTransferTime(currentTime)
            if (savedDate != null) {
                val calendarSavedDate = Calendar.getInstance()
                calendarSavedDate.time = savedDate
                dialog.updateTime(
                    calendarSavedDate.get(Calendar.HOUR_OF_DAY),
                    calendarSavedDate.get(Calendar.MINUTE)
                )
            }
        }
        dialog.show()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setAddresses() {
        // One session token is shared by all autocomplete requests of this screen.
        val token = AutocompleteSessionToken.newInstance()


        mAutoCompleteAdapterFrom = PlacesAutoCompleteAdapter(bounds, rvBagAddress.context, token)

        val llm = LinearLayoutManager(rvBagAddress.context, LinearLayoutManager.VERTICAL, false)
        llm.isSmoothScrollbarEnabled = true

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        rvBagAddress.layoutParams = params

        rvBagAddress.layoutManager = llm
        rvBagAddress.itemAnimator = DefaultItemAnimator()
        rvBagAddress.adapter = mAutoCompleteAdapterFrom

        rvBagAddress.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(
                recyclerView: RecyclerView,
                dx: Int,
                dy: Int
            ) {
                super.onScrolled(recyclerView, dx, dy)
                // Any vertical scroll of the suggestion list hides the keyboard so more results
                // are visible.
                if (dy < 0 || dy > 0) {
                    val v = mainActivity!!.currentFocus
                    KeyboardHelper.hideKeyboard(v, rvBagAddress.context)
                }
            }
        })
        rvBagAddress.setOnClickListener {
                val v = mainActivity!!.currentFocus
                KeyboardHelper.hideKeyboard(v, rvBagAddress.context)
            }
        rvBagAddress
            .addOnItemTouchListener(RecyclerItemClickListener(rvBagAddress.context, object :
                RecyclerItemClickListener.OnItemClickListener {
                // Picking a row stores the place, puts its name in the field and empties the list.
                override fun onItemClick(view: View?, position: Int) {

                    var pos = position

                    // Negative positions fall back to the first row, e.g. -1 becomes 0.
                    if (pos <= 0) {
                        pos = 0
                    }

                    val item = mAutoCompleteAdapterFrom!!.getItem(pos)

                    if (item != null) {
                        placeFromName = item.name.toString()
                        placeFromAddress = item.address.toString()
                        var newText = placeFromName.toString()
                        etAddressBag.setText(newText)
                        mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
                        // The trailing space is added before setSearchTextFrom, which writes the
                        // text again and puts the cursor at the end; each setText also fires the
                        // watcher below.
                        newText += " "
                        setSearchTextFrom(newText)
                    }
                }
            }))

        etAddressBag.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // Every edit, typed or set by code, goes through onDepartFromChange.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                onDepartFromChange(s.toString())
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        etAddressBag.setOnEditorActionListener(object : TextView.OnEditorActionListener{
            override fun onEditorAction(
                v: TextView?,
                actionId: Int,
                event: KeyEvent?
            ): Boolean {
                // NEXT and DONE both confirm; true is returned for any action, so the default IME
                // handling never runs.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE) {
                    onDepartFromConfirm()
                }

                return true
            }
        })
        etAddressBag.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(
                v: View?,
                event: MotionEvent
            ): Boolean {

                when {
                    // Returning false afterwards lets the EditText still place the cursor and show
                    // the keyboard.
                    event.action == MotionEvent.ACTION_UP ->
                        onDepartFromFocused()
                }
                return false
            }
        })

        etAddressBag.imeOptions = EditorInfo.IME_ACTION_DONE
        etAddressBag.setRawInputType(InputType.TYPE_CLASS_TEXT)

        // Hides the keyboard on any touch but returns false so the scroll view still scrolls.
        scrollBag
            .setOnTouchListener { v, e ->
                val vi = mainActivity!!.currentFocus
                KeyboardHelper.hideKeyboard(vi, rvBagAddress.context)
                false
            }

        // Clearing the text fires onDepartFromChange(""), which also nulls the picked place and
        // empties address.
        ivAddressBagClear.setOnClickListener {
            etAddressBag.setText("")
            setSearchTextFrom("")
            setupButtonVisible()
        }

        ivPersonBagClear.setOnClickListener { etPersonBag.setText("") }
    }

    /**
     * Drives the suggestion list from the address text and then rebuilds address from the picked
     * place.
     */
    fun onDepartFromChange(s:String) {

        if (s != "") {

            // Suggestions are only shown while the client is connected; otherwise the list and its
            // controls are hidden and emptied.
            if (mGoogleApiClient!!.isConnected) {
                ivAddressBagClear.visibility = View.VISIBLE
                rvBagAddress.visibility = View.VISIBLE
                tvReadyAddress.visibility = View.VISIBLE
                // The filter result arrives asynchronously; with zero matches the list is replaced
                // by an empty one, otherwise the adapter is refreshed.
                mAutoCompleteAdapterFrom!!.filter.filter(s, Filter.FilterListener { count ->
                    if (count == 0) {
                        mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
                    } else {
                        mAutoCompleteAdapterFrom!!.notifyDataSetChanged()
                    }
                })
            }
            else{
                ivAddressBagClear.visibility = View.GONE
                rvBagAddress.visibility = View.GONE
                tvReadyAddress.visibility = View.GONE
                mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
            }
        }
        else{
            ivAddressBagClear.visibility = View.GONE
            rvBagAddress.visibility = View.GONE
            tvReadyAddress.visibility = View.GONE
            mAutoCompleteAdapterFrom!!.setmResultList(ArrayList())
            placeFromName = null
            placeFromAddress = null
        }


        // With a picked name "A" and address "B" the result is "A, B"; with no name it is the
        // address alone, or "" if none was picked.
        address = if (placeFromName != null && placeFromName!!.isNotEmpty())
            placeFromName.toString() + ", " + placeFromAddress.toString()
        else
            placeFromAddress ?: ""

        setupButtonVisible()

    }

    /**
     * Reopens search mode: hides the extra fields and reruns the filter with the picked name so
     * the earlier suggestions return.
     */
    private fun onDepartFromFocused() {
        llAdditionalFields.visibility = View.GONE
        rvBagAddress.visibility = View.VISIBLE
        if(placeFromName != null && placeFromName!!.isNotEmpty()) {
            onDepartFromChange(placeFromName.toString())
        }
    }

    /**
     * Does nothing until a suggestion has been picked; then it closes the list, shows the other
     * fields and hides the keyboard.
     */
    private fun onDepartFromConfirm() {
        if(placeFromName != null && placeFromName!!.isNotEmpty()) {
            llAdditionalFields.visibility = View.VISIBLE
            rvBagAddress.visibility = View.GONE
            val v = mainActivity!!.currentFocus
            KeyboardHelper.hideKeyboard(v, rvBagAddress.context)
            tvReadyAddress.visibility = View.GONE
            setupButtonVisible()
        }
    }

    /**
     * Null or empty text clears the field and hides the clear icon; other text is set with the
     * cursor at its end.
     */
    private fun setSearchTextFrom(text: String?) {
        if (text != null && text.isNotEmpty()) {
            etAddressBag.setText(text)
            etAddressBag.setSelection(text.length)
            ivAddressBagClear.visibility = View.VISIBLE
        } else {
            etAddressBag.setText("")
            ivAddressBagClear.visibility = View.GONE
        }
    }

    /**
     * If neither fine nor coarse location is granted, this requests both (only once) and returns a zero-size
     * box at 0,0. When permission is held, the box is a single point at the location, or 0,0 when
     * no location is given. The result is reported in onRequestPermissionsResult under
     * CURRENT_LOCATION.
     */
    private fun getCurrentLocation(location: Location?): RectangularBounds {
        if (ContextCompat.checkSelfPermission(rvBagAddress.context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(rvBagAddress.context,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(mainActivity != null && !locationPermissionRequested){
                locationPermissionRequested = true
                ActivityCompat.requestPermissions(mainActivity!!,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), CURRENT_LOCATION)
            }

            return RectangularBounds.newInstance(
                LatLng(0.0, 0.0),
                LatLng(0.0, 0.0))
        }

        // With permission held, the box has zero size: both corners are the same point.
        return if (location != null) {
            RectangularBounds.newInstance(
                LatLng(location.latitude, location.longitude),
                LatLng(location.latitude, location.longitude))
        } else RectangularBounds.newInstance(
            LatLng(0.0, 0.0),
            LatLng(0.0, 0.0))
    }

    /**
     * tvReady is shown only when date, time, address and person are all non-empty and the
     * suggestion list is hidden.
     */
    private fun setupButtonVisible() {
        if (TextUtils.isEmpty(currentDate) ||
            TextUtils.isEmpty(currentTime) ||
            TextUtils.isEmpty(address)  ||
            TextUtils.isEmpty(person)
        ) {
            tvReady.visibility = View.GONE
        }
        else{
            if(rvBagAddress.visibility == View.VISIBLE)
            tvReady.visibility = View.GONE
            else{
                tvReady.visibility = View.VISIBLE
            }
        }
    }

    fun notifyVisibleRange() {

    }

    /**
     * Shows the title and a back arrow, and turns off the search mode, the bottom view, the status
     * and the three action slots (icon 0, no listener).
     */
    private fun initActionBar() {
        if (actionBar != null) {
            actionBar!!.setTitle(title)
            actionBar!!.setSearchActionBarOff()
            actionBar!!.hideBottomView()
            actionBar!!.setActionFirstListener(0, null)
            actionBar!!.setActionSecondListener(0, null)
            actionBar!!.setActionThirdListener(0, null)
            actionBar!!.setHomeListener(
                R.drawable.arrow_back,
                View.OnClickListener {
                    // The back arrow pops this fragment by TAG, the same as after sending.
                    if (onFragmentChangeListener != null) {
                        onFragmentChangeListener!!.onBackPressedFragment(TAG)
                    }
                })
            actionBar!!.hideStatus()
            actionBar!!.hideBottomView()
        }
    }

    /**
     * Only builds the client with the location and places APIs; connecting happens in onResume.
     */
    @Synchronized
    private fun buildGoogleApiClient() {
        mGoogleApiClient = GoogleApiClient.Builder(rvBagAddress.context)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(LocationServices.API)
            .addApi(Places.GEO_DATA_API)
            .build()
    }

    override fun onChange(text: String) {

    }

    /**
     * The keyboard watcher is created on the first resume and resubscribed on later ones.
     */
    override fun onResume() {
        super.onResume()

        if (keyboardWatcher != null) {
            keyboardWatcher!!.subscribe()
        } else {
            keyboardWatcher = KeyboardWatcher(mainActivity, this)
            keyboardWatcher!!.subscribe()
        }

        // Connects only if neither connected nor connecting, so repeated resumes do not start a
        // second connection.
        if (!mGoogleApiClient!!.isConnected) {
            if (!mGoogleApiClient!!.isConnecting) {
                mGoogleApiClient!!.connect()
            }
        }
    }

    /**
     * Undoes onResume: stops keyboard callbacks and disconnects the client.
     */
    override fun onPause() {
        super.onPause()
        if(keyboardWatcher != null) {
            keyboardWatcher!!.unsubscribe()
        }
        if (mGoogleApiClient!!.isConnected) {
            mGoogleApiClient!!.disconnect()
        }
    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only the first result, the fine location grant, decides; a coarse-only grant is not
        // acted on here.
        if (requestCode == CURRENT_LOCATION) {
            if (grantResults.isNotEmpty()) {
                val permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                if (permissionGranted) {
                    // locationCurrent may still be null here, which yields the 0,0 box; the
                    // current text is then filtered again with the new bounds.
                    bounds = getCurrentLocation(locationCurrent)
                    mAutoCompleteAdapterFrom!!.setmBounds(bounds)
                    mAutoCompleteAdapterFrom!!.filter.filter(etAddressBag.text)
                    mAutoCompleteAdapterFrom!!.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onLeft() {

    }

    override fun onRight() {

    }

    /**
     * The tab bar is hidden while the keyboard is up and shown again when it closes.
     */
    override fun onKeyboardShow() {
        mainActivity!!.isShowTabLayout(false)
    }

    override fun onKeyboardHide() {
        mainActivity!!.isShowTabLayout(true)
    }

    /**
     * month is zero-based, so month 2 and day 5 become "03" and "05" in currentDate.
     */
    override fun onDateSet(
        view: DatePicker,
        year: Int,
        month: Int,
        dayOfMonth: Int
    ) {
        val monthStr = if (month + 1 < 10) "0" + (month + 1) else (month + 1).toString()
        val dayStr = if (dayOfMonth  < 10) "0$dayOfMonth" else dayOfMonth.toString()
        currentDate = "$year-$monthStr-$dayStr"
        // The field shows a localized form, while currentDate keeps the ISO-like form for
        // reparsing.
        val localizedDate = DateHelper.convertDateTo_dd_MMM_yyyy(currentDate)
        etDateBag.setText(localizedDate)

        // Only the date fields of calendar change, so a time picked earlier stays in dateS.
        calendar!!.set(Calendar.YEAR, year)
        calendar!!.set(Calendar.MONTH, month)
        calendar!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        dateS = DateHelper.convertDateToCongressServerFormat(calendar!!.time)
        setupButtonVisible()
    }

    override fun onTimeSet(
        view: TimePicker,
        hourOfDay: Int,
        minute: Int
    ) {
        // Pads to two digits, e.g. hour 9 and minute 7 give "09:07".
        val hourStr = if (hourOfDay < 10) "0$hourOfDay" else hourOfDay.toString()
        val minuteStr = if (minute < 10) "0$minute" else minute.toString()
        currentTime = "$hourStr:$minuteStr"
        etTimeBag.setText(currentTime)


        // Only hour and minute change, so a date picked earlier stays in dateS.
        calendar!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar!!.set(Calendar.MINUTE, minute)


        dateS = DateHelper.convertDateToCongressServerFormat(calendar!!.time)
        setupButtonVisible()
    }

    /**
     * Reads the last known location when either permission is held, then rebuilds the bounds and
     * refilters the current address text with them.
     */
    override fun onConnected(bundle: Bundle?) {
        if (ContextCompat.checkSelfPermission(rvBagAddress.context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(rvBagAddress.context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationCurrent = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient)
        }
        bounds = getCurrentLocation(locationCurrent)
        mAutoCompleteAdapterFrom!!.setmBounds(bounds)
        mAutoCompleteAdapterFrom!!.filter.filter(etAddressBag.text)
        mAutoCompleteAdapterFrom!!.notifyDataSetChanged()

    }

    override fun onConnectionSuspended(paramInt: Int) {

    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
    }


    /**
     * Implemented by the host activity; receives the composed address, the server-format date, the
     * person, the comment and the congress name.
     */
    interface OnDeliveryBagListener{
        fun onDeliveryBagSend(from: String?, date: String?, person: String?, comment: String?, kongressName: String?)
    }

    companion object {
        const val TAG = "kongress_delivery_bag_fragment"
        const val TITLE = "kongress_delivery_bag_title"
        const val KONGRESS_NAME = "kongress_name"
        /**
         * Request code used for the permission request and matched in onRequestPermissionsResult.
         */
        const val CURRENT_LOCATION = 262

        /**
         * Builds the fragment with the arguments that onActivityCreated reads back; the listener
         * is stored with putSerializable.
         */
        fun newInstance(
            listener: OnFragmentChangeListener?,
            title: String?,
            kongressName: String?
        ): KongressDeliveryBagFragment {
            val fragment = KongressDeliveryBagFragment()
            val args = Bundle()
            args.putSerializable("listener", listener)
            args.putString(TITLE, title)
            args.putString(KONGRESS_NAME, kongressName)
            fragment.arguments = args
            return fragment
        }
    }

}
