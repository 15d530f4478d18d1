/*
 * Shows the schedule of one event's sessions in one city for a chosen period, with a horizontal
 * strip of format filters above a vertical, paged list of sessions grouped by date. Loading runs
 * as a chain of DataManager callbacks: a connectivity broadcast requests cities (response 137),
 * whose success requests formats for the period (152), whose success requests a page of sessions
 * (153). Period buttons and the calendar enter the chain at the formats step, while format clicks
 * and scrolling request sessions directly. pageID and mayLoad together control paging, and every
 * period change resets pageID through setCheckedTime. Back steps out of the calendar, then the
 * period panel, and finally returns the chosen period, dates and city as an OK result.
 */
package com.privilix.privilix.ui.activities.kassa

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.util.Pair
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.kassa.KassaCity
import com.privilix.privilix.entities.kassa.KassaEventSession
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.activities.hotels.RoomBookingActivity
import com.privilix.privilix.ui.adapters.kassa.KassaEventScheduleFormatsListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaEventScheduleInfoListAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Locale

/**
 * Acts as the DataManager listener and as the click listener for both adapters, so every network
 * result and list click lands in this one instance and works on its shared fields.
 */
class KassaEventScheduleListActivity : BaseActivity(), OnDataManagerListener, KassaEventScheduleInfoListAdapter.OnEventSessionListener,KassaEventScheduleFormatsListAdapter.OnEventFormatListener {

    /**
     * Created in initViews; showSpinner and hideSpinner both do nothing while it is null.
     */
    var spinnerDialog: SpinnerDialog? = null
    private var actionBar: ActionBar? = null
    /**
     * One-based page number for the sessions request: scrolling increments it, setCheckedTime and
     * onFormatClick reset it to 1, and onDataManagerError steps it back after a failed later page.
     */
    private var pageID = 1
    /**
     * Time in milliseconds when the spinner was last shown; hideSpinner uses it to keep the
     * spinner up for a minimum time and to ignore stale delayed dismissals.
     */
    var startLoading: Long = 0
    /**
     * Prevents overlapping page requests: scrolling clears it before asking for the next page, and
     * any success (while not finishing) or any error sets it back.
     */
    private var mayLoad = true
    private var eventName: String? = null
    /**
     * Read from EVENT_ID, with -1 when the extra is absent.
     */
    private var eventID: Int = 0 
    /**
     * Kept as a string, converted with toInt on every request, and compared with city ids in the
     * 137 response.
     */
    private var cityID: String? = null
    /**
     * Period label: either one of the fixed labels written by the set...Time methods or a
     * formatted date from setCustomTime; setRestaurantsFunctional matches it to choose the checked
     * option.
     */
    private var timeName: String? = null
    /**
     * Period bounds in the form produced by DateHelper.convertDateToKassaServerFormat; they are
     * sent with format and session requests and returned in the OK result.
     */
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var cityName: String? = null
    private var dataManager: DataManager? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    /**
     * Rows for the schedule list, each a date string paired with a session; the list adapter is
     * built over this list, and each update to it ends with notifyDataSetChanged.
     */
    private val objectsEvent = ArrayList<Pair<String, KassaEventSession>>()
    /**
     * Formats available for the period; each non-empty 152 response replaces the contents in
     * place.
     */
    private val formats = ArrayList<String>()
    /**
     * Formats the user has ticked, sent as the filter of every sessions request; onFormatClick
     * adds a name on select and removes one matching entry on deselect.
     */
    private val formatsSelected = ArrayList<String>()
    /**
     * Set by onEventClick before the reservation request and read when the 149 response opens the
     * booking screen, so it holds the link of the most recently clicked session.
     */
    private var url = ""

    companion object {

        /**
         * Extra keys used both to read the starting values in onCreate and to return the chosen
         * values in the OK result of setBackAction.
         */
        const val EVENT_NAME = "event_name"
        const val EVENT_ID = "event_id"
        const val CITY_ID = "city_id"
        const val PERIOD = "period"
        const val CITY_NAME = "city_name"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        /**
         * Request code for the booking screen; onActivityResult reacts only to the result code and
         * does not check this value.
         */
        private const val REQUEST_BOOKING_RESTAURANT = 262

        /**
         * Parses a dd.MM.yyyy string with Locale.US into a Date at local midnight; a string that
         * fails to parse yields null, which setEventSessionList keeps in its date list.
         */
        private fun convertDateToFlightDateCalendar(date: String): Date? {
            val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.US)
            try {
                return sdf.parse(date)
            } catch (ex: ParseException) {
                ex.printStackTrace()
                return null
            }

        }
    }

    /**
     * Reads the starting values, creates the DataManager with this activity as its listener, and
     * builds the views. No data request is made here; the first load starts from the connectivity
     * receiver registered in onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_kassa_event_schedule)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        if (intent != null) {
            // A missing extra gives null, which differs from the empty string, so null is
            // assigned; an explicit empty string skips the assignment. Either way the field ends
            // up null.
            if (("" != intent.getStringExtra(EVENT_NAME))) {
                eventName = intent.getStringExtra(EVENT_NAME)
            }
            eventID = intent.getIntExtra(EVENT_ID, -1)
            if (("" != intent.getStringExtra(CITY_ID))) {
                cityID = intent.getStringExtra(CITY_ID)
            }
            if (("" != intent.getStringExtra(DATE_FROM))) {
                dateFrom = intent.getStringExtra(DATE_FROM)
            }
            if (("" != intent.getStringExtra(DATE_TO))) {
                dateTo = intent.getStringExtra(DATE_TO)
            }
            if (("" != intent.getStringExtra(CITY_NAME))) {
                cityName = intent.getStringExtra(CITY_NAME)
            }
            if (("" != intent.getStringExtra(PERIOD))) {
                timeName = intent.getStringExtra(PERIOD)
            }
        }

        dataManager = DataManager(this, this)

        initViews()

    }

    /**
     * A new receiver is created and registered on every resume and unregistered on every pause, so
     * one is active only while the screen is in the foreground.
     */
    override fun onResume() {
        super.onResume()

        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()

        broadcastReceiver?.let {
            unregisterReceiver(it)
        }
    }

    /**
     * Action bar for list mode: the second action is a close icon that ends the screen with
     * RESULT_CANCELED and an empty intent. Back, by contrast, returns RESULT_OK with the chosen
     * values.
     */
    private fun setupActionBar() {
        actionBar?.apply {

            setTitle(eventName)
            setActionSecondListener(R.drawable.activity_close_icon, View.OnClickListener {
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finishActivityWithAnimation()
            })
        }
    }

    /**
     * Action bar for the period panel: same title, but the second action is cleared, so the panel
     * shows no close icon.
     */
    private fun setupActionBarDate() {
        actionBar?.apply {

            setTitle(eventName)
            setActionSecondListener(0, null)
        }
    }

    /**
     * Rebuilds the strip under the action bar from scratch on each call, removing the previous
     * view first so repeated city or period changes never stack views. The listener passed in
     * switches to the period panel and clears the close action.
     */
    private fun setupAction(cityName: String?, timeName: String?) {
        findViewById<LinearLayout>(R.id.llActionEvent).apply {
            removeAllViews()
        }
        val view = ActionBarViews.getLLActionsKassa(findViewById<LinearLayout>(R.id.llActionEvent).context, cityName, timeName, null, View.OnClickListener {
            setupActionBarDate()
            setVisibleContent(false, true, false)
        })

        findViewById<LinearLayout>(R.id.llActionEvent).apply {

            addView(view)
        }
    }

    /**
     * The spinner must exist before showSpinner runs, or showSpinner silently does nothing; it
     * then stays up until the first sessions response or an error hides it.
     */
    private fun initViews() {
        spinnerDialog = SpinnerDialog(this)
        showSpinner()

        setRestaurantsFunctional()

        setCurrentYear(findViewById(R.id.calendarPickerView))
    }

    /**
     * Any connectivity broadcast whose extras hold networkInfo, while Utils reports the network
     * available, shows the loading state and starts the chain at the cities request. The cities
     * response then requests formats, and the formats response requests sessions.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null) {
                    val extras = intent.extras
                    if (extras!!.get("networkInfo") != null) {
                        if (Utils.isNetworkAvailable(this@KassaEventScheduleListActivity)) {
                            showSpinner()
                            findViewById<FrameLayout>(R.id.flProgress).visibility = View.VISIBLE

                            dataManager?.getKassaCities("")
                        }
                    }
                }
            }
        }
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * Wires the screen in list mode: action bar and strip, the checked period, paging on scroll,
     * the period buttons and the calendar, and finally both adapters over the shared lists.
     */
    private fun setRestaurantsFunctional() {

        setupActionBar()
        setupAction(cityName, timeName)
        findViewById<FrameLayout>(R.id.flProgress).visibility = View.VISIBLE

        // Each label equals the one its set...Time method stores, so a caller that passes back a
        // known label gets that option checked. A formatted custom date, null or any other value
        // checks the date option.
        when (timeName) {
            "Сегодня" -> setCheckedTime(true, false, false, false, false, false)
            "Завтра" -> setCheckedTime(false, true, false, false, false, false)
            "Выходные" -> setCheckedTime(false, false, true, false, false, false)
            "Неделя" -> setCheckedTime(false, false, false, true, false, false)
            "Месяц" -> setCheckedTime(false, false, false, false, true, false)
            else -> setCheckedTime(false, false, false, false, false, true)
        }

        findViewById<RecyclerView>(R.id.rvScheduleList).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls count. Example: with 20 items loaded, first visible
                // position 14 and 6 children visible, 14 + 6 = 20 reaches the total, so page
                // pageID+1 is requested once; further scrolls wait until a response restores
                // mayLoad.
                if (dy > 0) {
                    val listLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val visibleItemCount = listLayoutManager.childCount
                    val totalItemCount = listLayoutManager.itemCount
                    val firstVisibleItemPosition = listLayoutManager.findFirstVisibleItemPosition()

                    if (mayLoad && visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                        mayLoad = false
                        pageID++
                        dataManager!!.getKassaEventSessions(eventID, formatsSelected, dateFrom, dateTo, cityID!!.toInt(),  pageID)
                    }                
                }
            }
        })

        findViewById<LinearLayout>(R.id.llToday).setOnClickListener {
            setTodayTime()
        }

        findViewById<LinearLayout>(R.id.llTomorrow).setOnClickListener {
            setTomorrowTime()
        }

        findViewById<LinearLayout>(R.id.llWeekend).setOnClickListener {
            setWeekendTime()
        }

        findViewById<LinearLayout>(R.id.llWeek).setOnClickListener {
            setWeekTime()
        }

        findViewById<LinearLayout>(R.id.llMonth).setOnClickListener {
            setMonthTime()
        }

        // Shows the calendar in place of the period panel; a date picked there goes through
        // setCustomTime.
        findViewById<LinearLayout>(R.id.llDate).setOnClickListener {
            setVisibleContent(false, false, true)
        }

        findViewById<CalendarPickerView>(R.id.calendarPickerView).setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {

            override fun onDateSelected(date: Date) {
                setCustomTime(date)
            }

            override fun onDateUnselected(date: Date) {
            }
        })

        // Adapters are attached last, over the formats and objectsEvent lists that the response
        // handlers later clear and refill.
        setEventSchedule(formats)
        setEventScheduleList()
    }

    /**
     * Limits the calendar picker to dates from now up to two months ahead, with single-date
     * selection and the given weekday labels.
     */
    private fun setCurrentYear(calendar: CalendarPickerView) {
        val weekDays = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")

        val calendarNow = Calendar.getInstance()
        calendarNow.add(Calendar.MONTH, 2)

        val calendarFrom = Calendar.getInstance()
        calendarFrom.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
        val dateFrom = calendarFrom.time

        calendar.init(dateFrom, calendarNow.time)
                .setShortWeekdays(weekDays)
                .inMode(CalendarPickerView.SelectionMode.SINGLE)

    }

    /**
     * The vertical list's layout manager is a local variable; the scroll listener reads it back
     * from the RecyclerView when it checks for the end of the list.
     */
    private fun setEventScheduleList() {
        val linearLayoutManager = LinearLayoutManager(this,
                RecyclerView.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true

        val adapter = KassaEventScheduleInfoListAdapter(objectsEvent, this)
        findViewById<RecyclerView>(R.id.rvScheduleList).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvScheduleList).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvScheduleList).isVerticalScrollBarEnabled  = true
        findViewById<RecyclerView>(R.id.rvScheduleList).adapter = adapter
    }

    /**
     * Horizontal format strip; its layout manager is stored in the linearLayoutManager field.
     */
    private fun setEventSchedule(list: ArrayList<String>) {
        linearLayoutManager = LinearLayoutManager(this,
                RecyclerView.HORIZONTAL, false)
        linearLayoutManager!!.isSmoothScrollbarEnabled = true

        val adapter = KassaEventScheduleFormatsListAdapter(list, this)
        findViewById<RecyclerView>(R.id.rvFormats).layoutManager = linearLayoutManager
        findViewById<RecyclerView>(R.id.rvFormats).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvFormats).isVerticalScrollBarEnabled  = true
        findViewById<RecyclerView>(R.id.rvFormats).adapter = adapter
    }

    /**
     * Turns a picked date into a whole-day window, dateFrom at 00:00:00 and dateTo at 23:59:59 of
     * that day, and sets timeName to the date as formatted by DateHelper instead of a fixed label.
     * It then returns to list mode and requests formats, and the formats response requests
     * sessions.
     */
    private fun setCustomTime(date: Date) {
        val calendarCustom = Calendar.getInstance()
        calendarCustom.time = date
        calendarCustom.set(Calendar.HOUR_OF_DAY, 0)
        calendarCustom.set(Calendar.MINUTE, 0)
        calendarCustom.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarCustom.time)

        calendarCustom.set(Calendar.HOUR_OF_DAY, 23)
        calendarCustom.set(Calendar.MINUTE, 59)
        calendarCustom.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarCustom.time)

        timeName = DateHelper.getDateInNormalFormat(calendarCustom.time)

        setupAction(cityName, timeName)
        setupActionBar()
        // setCheckedTime also resets pageID to 1, so the sessions request that follows the formats
        // response asks for the first page and replaces the list.
        setCheckedTime(false, false, false, false, false, true)
        setVisibleContent(true, false, false)

        showSpinner()
        dataManager!!.getKassaEventSessionFormats(eventID, dateFrom, dateTo, cityID!!.toInt())
    }

    /**
     * The window runs from today 00:00:00 to the same day of next month at 23:59:59. Calendar
     * clamps the day when next month is shorter, so a start on the 31st before a 30-day month ends
     * on the 30th.
     */
    private fun setMonthTime() {
        val calendarNow = Calendar.getInstance()
        calendarNow.set(Calendar.HOUR_OF_DAY, 0)
        calendarNow.set(Calendar.MINUTE, 0)
        calendarNow.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        calendarNow.add(Calendar.MONTH, 1)
        calendarNow.set(Calendar.HOUR_OF_DAY, 23)
        calendarNow.set(Calendar.MINUTE, 59)
        calendarNow.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        timeName = "Месяц"

        setupAction(cityName, timeName)
        setupActionBar()
        setCheckedTime(false, false, false, false, true, false)
        setVisibleContent(true, false, false)

        showSpinner()
        dataManager!!.getKassaEventSessionFormats(eventID, dateFrom, dateTo, cityID!!.toInt())
    }

    /**
     * The window covers eight calendar days: today from 00:00:00 through the day seven days ahead
     * at 23:59:59.
     */
    private fun setWeekTime() {
        val calendarNow = Calendar.getInstance()
        calendarNow.set(Calendar.HOUR_OF_DAY, 0)
        calendarNow.set(Calendar.MINUTE, 0)
        calendarNow.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        calendarNow.add(Calendar.DAY_OF_YEAR, 7)
        calendarNow.set(Calendar.HOUR_OF_DAY, 23)
        calendarNow.set(Calendar.MINUTE, 59)
        calendarNow.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        timeName = "Неделя"

        setupAction(cityName, timeName)
        setupActionBar()
        setCheckedTime(false, false, false, true, false, false)
        setVisibleContent(true, false, false)


        showSpinner()
        dataManager!!.getKassaEventSessionFormats(eventID, dateFrom, dateTo, cityID!!.toInt())
    }

    /**
     * The window runs from the current week's Saturday at 00:00:00 to 23:59:59 on the next day.
     * The same steps as the other period buttons follow: label, strip, checked option, list mode
     * and a formats request.
     */
    private fun setWeekendTime() {
        val calendarNow = Calendar.getInstance()
        // In java.util.Calendar, 7 is SATURDAY and 1 is SUNDAY. Setting DAY_OF_WEEK stays in the
        // current week, whose start follows the default locale's first day of week. Sunday is the
        // day after that Saturday.
        calendarNow.set(Calendar.DAY_OF_WEEK, 7)
        calendarNow.set(Calendar.HOUR_OF_DAY, 0)
        calendarNow.set(Calendar.MINUTE, 0)
        calendarNow.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        calendarNow.add(Calendar.DAY_OF_YEAR, 1)
        calendarNow.set(Calendar.HOUR_OF_DAY, 23)
        calendarNow.set(Calendar.MINUTE, 59)
        calendarNow.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        timeName = "Выходные"

        setupAction(cityName, timeName)
        setupActionBar()
        setCheckedTime(false, false, true, false, false, false)
        setVisibleContent(true, false, false)


        showSpinner()
        dataManager!!.getKassaEventSessionFormats(eventID, dateFrom, dateTo, cityID!!.toInt())
    }


    /**
     * Moves to the next date first, then spans that whole day from 00:00:00 to 23:59:59.
     */
    private fun setTomorrowTime() {
        val calendarNow = Calendar.getInstance()
        calendarNow.add(Calendar.DATE, 1)
        calendarNow.set(Calendar.HOUR_OF_DAY, 0)
        calendarNow.set(Calendar.MINUTE, 0)
        calendarNow.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        calendarNow.set(Calendar.HOUR_OF_DAY, 23)
        calendarNow.set(Calendar.MINUTE, 59)
        calendarNow.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarNow.time)

        timeName = "Завтра"

        setupAction(cityName, timeName)
        setupActionBar()
        setCheckedTime(false, true, false, false, false, false)
        setVisibleContent(true, false, false)


        showSpinner()
        dataManager!!.getKassaEventSessionFormats(eventID, dateFrom, dateTo, cityID!!.toInt())
    }

    /**
     * Spans today from 00:00:00 to 23:59:59, then updates the strip and action bar, checks the
     * option, shows the list and requests formats.
     */
    private fun setTodayTime() {
        val calendarCustom = Calendar.getInstance()
        calendarCustom.set(Calendar.HOUR_OF_DAY, 0)
        calendarCustom.set(Calendar.MINUTE, 0)
        calendarCustom.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarCustom.time)

        calendarCustom.set(Calendar.HOUR_OF_DAY, 23)
        calendarCustom.set(Calendar.MINUTE, 59)
        calendarCustom.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarCustom.time)

        timeName = "Сегодня"

        setupAction(cityName, timeName)
        setupActionBar()
        setCheckedTime(true, false, false, false, false, false)
        setVisibleContent(true, false, false)

        showSpinner()
        dataManager!!.getKassaEventSessionFormats(eventID, dateFrom, dateTo, cityID!!.toInt())
    }

    /**
     * Every call in this class passes exactly one true flag. Besides colouring each label black or
     * grey and ticking its checkbox, it resets pageID to 1, which makes each period change start
     * the session list from the first page.
     */
    private fun setCheckedTime(selectedToday: Boolean, selectedTomorrow: Boolean, selectedWeekend: Boolean, selectedWeek: Boolean, selectedMonth: Boolean, selectedDate: Boolean) {
        pageID = 1

        findViewById<TextView>(R.id.tvToday).apply {

            val colorAccentGreyText = ContextCompat.getColor(context, R.color.colorAccentGreyText)
            val colorAccentBlack = ContextCompat.getColor(context, R.color.colorAccentBlack)
            val tvColor = if (selectedToday) colorAccentBlack else colorAccentGreyText
            this.setTextColor(tvColor)
        }
        findViewById<CheckBox>(R.id.cbToday).isChecked = selectedToday

        findViewById<TextView>(R.id.tvTomorrow).apply {

            val colorAccentGreyText = ContextCompat.getColor(context, R.color.colorAccentGreyText)
            val colorAccentBlack = ContextCompat.getColor(context, R.color.colorAccentBlack)
            val tvColor = if (selectedTomorrow) colorAccentBlack else colorAccentGreyText
            this.setTextColor(tvColor)
        }
        findViewById<CheckBox>(R.id.cbTomorrow).isChecked = selectedTomorrow

        findViewById<TextView>(R.id.tvWeekend).apply {

            val colorAccentGreyText = ContextCompat.getColor(context, R.color.colorAccentGreyText)
            val colorAccentBlack = ContextCompat.getColor(context, R.color.colorAccentBlack)
            val tvColor = if (selectedWeekend) colorAccentBlack else colorAccentGreyText
            this.setTextColor(tvColor)
        }
        findViewById<CheckBox>(R.id.cbWeekend).isChecked = selectedWeekend

        findViewById<TextView>(R.id.tvWeek).apply {

            val colorAccentGreyText = ContextCompat.getColor(context, R.color.colorAccentGreyText)
            val colorAccentBlack = ContextCompat.getColor(context, R.color.colorAccentBlack)
            val tvColor = if (selectedWeek) colorAccentBlack else colorAccentGreyText
            this.setTextColor(tvColor)
        }
        findViewById<CheckBox>(R.id.cbWeek).isChecked = selectedWeek

        findViewById<TextView>(R.id.tvMonth).apply {

            val colorAccentGreyText = ContextCompat.getColor(context, R.color.colorAccentGreyText)
            val colorAccentBlack = ContextCompat.getColor(context, R.color.colorAccentBlack)
            val tvColor = if (selectedMonth) colorAccentBlack else colorAccentGreyText
            this.setTextColor(tvColor)
        }
        findViewById<CheckBox>(R.id.cbMonth).isChecked = selectedMonth

        findViewById<TextView>(R.id.tvDate).apply {

            val colorAccentGreyText = ContextCompat.getColor(context, R.color.colorAccentGreyText)
            val colorAccentBlack = ContextCompat.getColor(context, R.color.colorAccentBlack)
            val tvColor = if (selectedDate) colorAccentBlack else colorAccentGreyText
            this.setTextColor(tvColor)
        }
        findViewById<CheckBox>(R.id.cbDate).isChecked = selectedDate
    }

    /**
     * Three modes are used: list, period panel and calendar. The list flag shows or hides the
     * schedule, the format strip and the actions row together.
     */
    private fun setVisibleContent(showList: Boolean, showSelectDates: Boolean, showCalendar: Boolean) {

        findViewById<CalendarPickerView>(R.id.calendarPickerView).apply {
            visibility = if (showCalendar) View.VISIBLE else View.GONE
        }

        findViewById<LinearLayout>(R.id.llSelectDates).apply {
            visibility = if (showSelectDates) View.VISIBLE else View.GONE
        }

        findViewById<RecyclerView>(R.id.rvScheduleList).apply {
            visibility = if (showList) View.VISIBLE else View.GONE
        }

        findViewById<RecyclerView>(R.id.rvFormats).apply {
            visibility = if (showList) View.VISIBLE else View.GONE
        }

        findViewById<LinearLayout>(R.id.llActions).apply {
            visibility = if (showList) View.VISIBLE else View.GONE
        }
    }

    /**
     * Back steps out one level at a time: from the calendar to the period panel, from the panel to
     * the list, and from the list it finishes with RESULT_OK, carrying period, dates and city so
     * the caller can keep the selection.
     */
    private fun setBackAction() {

        if (findViewById<CalendarPickerView>(R.id.calendarPickerView).visibility == View.VISIBLE) {
            setupActionBarDate()
            setVisibleContent(false, true, false)
        } else if (findViewById<LinearLayout>(R.id.llSelectDates).visibility == View.VISIBLE) {
            setupActionBar()
            setVisibleContent(true, false, false)
        } else {
            val returnIntent = Intent()

            returnIntent.putExtra(PERIOD, timeName)
            returnIntent.putExtra(DATE_FROM, dateFrom)
            returnIntent.putExtra(DATE_TO, dateTo)
            returnIntent.putExtra(CITY_NAME, cityName)
            returnIntent.putExtra(CITY_ID, cityID)
            setResult(Activity.RESULT_OK, returnIntent)
            finishActivityWithAnimation()
        }
    }


    /**
     * Posted to the UI thread so DataManager callbacks can call it. It does nothing while the
     * dialog is already showing, so startLoading keeps the time of the first show.
     */
    private fun showSpinner() {

        runOnUiThread {

            if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
                startLoading = System.currentTimeMillis()
                spinnerDialog!!.show()

                spinnerDialog!!.startAnimation()
            }
        }
    }

    private fun hideSpinner() {
        runOnUiThread {

            if (spinnerDialog != null && spinnerDialog!!.isShowing && !isFinishing) {

                // Keep the spinner visible for at least 1.5 seconds
                if (System.currentTimeMillis() - startLoading < 1500) {
                    // Example: shown at 0 ms and hidden at 400 ms, the dismissal is posted 1100 ms
                    // later. The captured start time lets the delayed task skip the dismissal if
                    // the spinner was dismissed and shown again in the meantime, because that
                    // records a new startLoading.
                    val shownAt = startLoading
                    Handler().postDelayed({
                        if (startLoading == shownAt && !isFinishing && !isDestroyed && spinnerDialog!!.isShowing) {
                            spinnerDialog!!.dismiss()
                        }
                    }, 1500 - (System.currentTimeMillis() - startLoading))
                } else {
                    spinnerDialog!!.dismiss()
                }
            }
        }
    }

    /**
     * The fade transition is applied right after finish on every exit path of this screen.
     */
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        setBackAction()
    }

    /**
     * A RESULT_CANCELED from any started screen, whatever its request code, also closes this one
     * with RESULT_CANCELED; other results leave it open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {

            setResult(Activity.RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }
    }

    /**
     * Stores the action bar given through this override; setupActionBar and setupActionBarDate
     * change this reference and do nothing while it is null. Home runs the same stepwise back as
     * the system back button.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar

        actionBar.setTitle("")

        actionBar.setHomeListener(R.drawable.arrow_back, View.OnClickListener {
            setBackAction()
        })

        actionBar.setActionFirstListener(0, null)

        actionBar.setActionSecondListener(0, null)

        actionBar.setActionThirdListener(0, null)

        showActionBar(true)
    }

    /**
     * Dispatches each response of the chain by code. Nothing runs once the activity is finishing;
     * otherwise mayLoad is restored after any code, including unknown ones and a null bundle.
     */
    override fun onDataManagerSuccess(codeResponse: Int, data: Bundle?) {

        if (!isFinishing) {

            if (data != null) {
                if (codeResponse == 137) {

                    val cities = data.getSerializable("kassa_cities") as ArrayList<KassaCity>?
                    if (cities != null && cities.isNotEmpty()) {

                        // Takes the name of the city whose id equals cityID; with no match,
                        // cityName becomes null and the strip shows that.
                        cityName = cities.find { it.id == cityID }?.name

                        setupAction(cityName, timeName)
                    }
                    // Formats are requested whether or not the cities list was empty.
                    dataManager!!.getKassaEventSessionFormats(eventID, dateFrom, dateTo, cityID!!.toInt())
                }
                if (codeResponse == 152) {

                    val formatsList = data.getSerializable("kassa_event_session_formats") as ArrayList<String>?

                    if (formatsList != null && formatsList.isNotEmpty()) {
                        // A non-empty list replaces the strip's contents; an empty one clears them
                        // only when pageID is 1. Either way, a sessions request with the current
                        // pageID and selected formats follows.
                        formats.clear()
                        formats.addAll(formatsList)
                        findViewById<RecyclerView>(R.id.rvFormats).adapter?.notifyDataSetChanged()

                    }else{
                        if (pageID == 1)
                            formats.clear()
                        findViewById<RecyclerView>(R.id.rvFormats).adapter?.notifyDataSetChanged()
                    }

                    dataManager!!.getKassaEventSessions(eventID, formatsSelected, dateFrom, dateTo, cityID!!.toInt(),  pageID)
                }

                if (codeResponse == 153) {

                    val itemsEvents = data.getSerializable("kassa_event_sessions") as ArrayList<KassaEventSession>?

                    if (itemsEvents != null && itemsEvents.isNotEmpty()) {
                        // Page 1 replaces the list and later pages append to it; an empty later
                        // page leaves the earlier pages in place.
                        if (pageID == 1) {
                            objectsEvent.clear()
                        }


                        setEventSessionList(itemsEvents)

                        findViewById<RecyclerView>(R.id.rvScheduleList).adapter?.notifyDataSetChanged()

                    }else{
                        if (pageID == 1)
                            objectsEvent.clear()
                        findViewById<RecyclerView>(R.id.rvScheduleList).adapter?.notifyDataSetChanged()
                    }
                    // The loading overlay is removed only here and in onDataManagerError, so it
                    // stays up through the cities and formats steps.
                    findViewById<FrameLayout>(R.id.flProgress).visibility = View.GONE
                    hideSpinner()
                }

                if (codeResponse == 149) {
                    // Opens the booking screen with the link saved by onEventClick; a cancel from
                    // that screen also closes this one through onActivityResult.
                    val activityIntent = Intent(this@KassaEventScheduleListActivity, RoomBookingActivity::class.java)
                    activityIntent.putExtra("url", url)
                    activityIntent.putExtra("title", "Забронировать")
                    startActivityForResult(activityIntent, REQUEST_BOOKING_RESTAURANT)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }
            mayLoad = true
        }
    }

    // Groups sessions by show date, with dates sorted ascending
    private fun setEventSessionList(itemsFlights: ArrayList<KassaEventSession>) {
        // Works on a copy of the page. It first collects the date of every show, parsed to a Date
        // so that duplicates collapse and dates sort by time rather than as text.
        val flights = ArrayList(itemsFlights)

        val dateList = ArrayList<Date?>()
        for (item in flights) {
            for (show in item.shows) {
                val timeFlightDate = DateHelper.convertDateFromKassaServerToSessionDateInfo(show.datetime)
                dateList.add(convertDateToFlightDateCalendar(timeFlightDate))
            }
        }

        // The HashSet drops duplicate dates, including repeated nulls from unparseable strings;
        // this loses the order, which the sort then restores.
        val hashSetDateList = HashSet(dateList)
        dateList.clear()
        dateList.addAll(hashSetDateList)

        // Null on either side compares as equal, so nulls have no fixed place in the order.
        dateList.sortWith(Comparator { date1: Date?, date2: Date? -> date1?.compareTo(date2 ?: return@Comparator 0) ?: 0 })

        val setDatesString = ArrayList<String>()
        for (dateItem in dateList) {
            setDatesString.add(DateHelper.convertDateToFlightResultFormat(dateItem))
        }

        // For each date in ascending order, every session with a show on that date is paired with
        // it. A session with shows on two dates appears under both, and one with two shows on the
        // same date appears once, because a pair already in objectsEvent (by Pair equality, across
        // pages too) is skipped. A match needs convertDateToFlightResultFormat to produce the same
        // string as convertDateFromKassaServerToSessionDateInfo.
        for (dateString in setDatesString) {
            for (flight in flights) {
                for (show in flight.shows) {
                    val timeFlightDate = DateHelper.convertDateFromKassaServerToSessionDateInfo(show.datetime)
                    if (timeFlightDate != null) {
                        if (timeFlightDate == dateString) {
                            val objectsDate = Pair(dateString, flight)

                            if (!objectsEvent.contains(objectsDate)) {
                                objectsEvent.add(objectsDate)
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDataManagerError(codeResponse: Int, errorID: Bundle?) {

        // Releases paging so scrolling can request again after a failure, retrying the same page.
        if (codeResponse == 153 && !mayLoad && pageID > 1) {
            // Example: scrolling raised pageID to 3 and that page failed, so pageID drops back to
            // 2 and the next scroll to the end asks for page 3 again.
            pageID--
        }
        mayLoad = true
        if (findViewById<FrameLayout>(R.id.flProgress) != null) {
            findViewById<FrameLayout>(R.id.flProgress).visibility = View.GONE
        }
        hideSpinner()
    }

    /**
     * Requests a reservation with the stored profile token, or with an empty token when there is
     * no profile or no token; the 149 success then opens the booking screen with this url.
     */
    override fun onEventClick(url: String) {
        this.url = url

        val profile = AppStorage(this).profile

        if (profile == null || profile.token == null || profile.token.isEmpty()){
            dataManager!!.createEventReservation(eventID, "", cityID!!.toInt())
        }else{
            dataManager!!.createEventReservation(eventID, profile.token, cityID!!.toInt())
        }

    }

    /**
     * Toggling a format restarts paging at page 1 and requests sessions directly with the updated
     * filter, skipping the formats request; the 153 response then replaces the list.
     */
    override fun onFormatClick(name: String, selected: Boolean) {

        pageID = 1

        if (selected)
            formatsSelected.add(name)
        else
            formatsSelected.remove(name)

        dataManager!!.getKassaEventSessions(eventID, formatsSelected, dateFrom, dateTo, cityID!!.toInt(),  pageID)
    }
}
