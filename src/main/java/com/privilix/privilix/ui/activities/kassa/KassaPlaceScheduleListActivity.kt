/*
 * Shows the sessions of one event as date-and-place rows, filtered by a period and by selected
 * formats, and hands the filters back to the caller when it closes. Loading starts with
 * getKassaPlaceSessionFormats. The request-code-150 success handler reads the formats list and
 * calls getKassaPlaceSessions, and the 151 handler fills objectsPlace from the sessions it gets.
 * Period buttons, the calendar and a connectivity receiver rewrite dateFrom and dateTo and restart
 * from the formats step, while scrolling and format taps repeat only the sessions step. pageID and
 * mayLoad are shared by these paths, and setVisibleContent swaps three panels that back navigation
 * walks in reverse.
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
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.kassa.KassaPlaceSession
import com.privilix.privilix.entities.kassa.KassaShows
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.activities.hotels.RoomBookingActivity
import com.privilix.privilix.ui.adapters.kassa.KassaEventScheduleFormatsListAdapter
import com.privilix.privilix.ui.adapters.kassa.KassaPlaceScheduleInfoListAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog

import kotlinx.android.synthetic.main.activity_kassa_place_schedule.*

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.Objects

/**
 * Acts as its own listener for DataManager callbacks, format-chip taps and place or event taps
 * from the schedule adapter, so every result comes back through the overrides below.
 */
class KassaPlaceScheduleListActivity : BaseActivity(), OnDataManagerListener, KassaEventScheduleFormatsListAdapter.OnEventFormatListener, KassaPlaceScheduleInfoListAdapter.OnPlaceSessionListener {

    /**
     * Created in onCreate with this activity as both context and listener; every later call uses
     * !! and so relies on onCreate having run first.
     */
    private var dataManager: DataManager? = null

    /**
     * Rows of the schedule list: each pair is a display date string and a place that has a show on
     * that date. The 151 handler clears it on page 1, and setPlaceSessionList appends to it.
     */
    private val objectsPlace = ArrayList<Pair<String, KassaPlaceSession>>()

    private var actionBar: ActionBar? = null

    private var spinnerDialog: SpinnerDialog? = null
    /**
     * Time in milliseconds when the spinner was last shown; hideSpinner measures the minimum
     * display time from it.
     */
    private var startLoading: Long = 0

    /**
     * Filter state is read from the launching intent and rewritten by the period buttons, the
     * calendar and KassaEventInfoActivity results. setBackAction and the child intents pass it on;
     * dateFrom and dateTo hold server-format strings built by DateHelper.
     */
    private var eventName: String? = null
    /**
     * Defaults to -1 when the intent carries no event id.
     */
    private var eventID: Int = 0
    private var cityID: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var cityName: String? = null
    private var timeName: String? = null

    /**
     * formats holds every format the server returned for the current range. formatsSelected holds
     * the ones the user ticked, is sent with each sessions request and is never cleared when the
     * period changes.
     */
    private val formats = ArrayList<String>()
    private val formatsSelected = ArrayList<String>()
    /**
     * Created and registered in each onResume and unregistered in onPause, so one registration is
     * live while the activity is resumed.
     */
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Layout manager of the horizontal formats list; the schedule list builds its own local one
     * instead.
     */
    private var linearLayoutManager: LinearLayoutManager? = null

    /**
     * Gate for scroll paging: it is false while a next-page request is pending.
     */
    private var mayLoad:Boolean = true
    /**
     * Page number sent with the sessions request; a value of 1 makes the 151 handler replace
     * objectsPlace instead of appending.
     */
    private var pageID = 1

    /**
     * Booking link stored by onPlaceClick and opened when the request-code-148 success arrives.
     */
    private var url: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent(R.layout.activity_kassa_place_schedule)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Each string extra is copied only when it is not an empty string, so an empty extra
        // leaves its field null.
        if (intent != null) {
            if ("" != intent.getStringExtra(EVENT_NAME)) {
                eventName = intent.getStringExtra(EVENT_NAME)
            }

            eventID = intent.getIntExtra(EVENT_ID, -1)

            if ("" != intent.getStringExtra(CITY_ID)) {
                cityID = intent.getStringExtra(CITY_ID)
            }

            if ("" != intent.getStringExtra(DATE_FROM)) {
                dateFrom = intent.getStringExtra(DATE_FROM)
            }

            if ("" != intent.getStringExtra(DATE_TO)) {
                dateTo = intent.getStringExtra(DATE_TO)
            }

            if ("" != intent.getStringExtra(CITY_NAME)) {
                cityName = intent.getStringExtra(CITY_NAME)
            }

            if ("" != intent.getStringExtra(PERIOD)) {
                timeName = intent.getStringExtra(PERIOD)
            }
        }

        // The formats request goes out before initViews attaches the adapters, which is why the
        // 150 and 151 handlers check rvFormats.adapter and rvScheduleList.adapter for null before
        // notifying them.
        dataManager = DataManager(this, this)
        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)

        initViews()
    }

    override fun onResume() {
        super.onResume()
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        // Copied to a local because a mutable property cannot be smart-cast after a null check.
        val receiver = broadcastReceiver
        if (receiver != null) {
            unregisterReceiver(receiver)
        }
    }

    /**
     * Normal title bar: its second action ends the whole flow with RESULT_CANCELED, unlike back,
     * which returns the filters with RESULT_OK.
     */
    private fun setupActionBar() {
        if (actionBar != null) {
            actionBar?.setTitle(eventName)
            actionBar?.setActionSecondListener(R.drawable.activity_close_icon, View.OnClickListener {
                val intent = Intent()
                setResult(Activity.RESULT_CANCELED, intent)
                finishActivityWithAnimation()
            })
        }
    }

    /**
     * Used while dates are being chosen: it removes the close action, so only the home arrow,
     * through setBackAction, leaves the panel.
     */
    private fun setupActionBarDate() {
        if (actionBar != null) {
            actionBar?.setTitle(eventName)
            actionBar?.setActionSecondListener(0, null)
        }
    }

    /**
     * Rebuilds the strip that shows the city and the period; tapping it opens the date-choice
     * panel. The old views are removed first so that repeated calls do not stack strips.
     */
    private fun setupAction(city: String?, period: String?) {

        val llActions = llActionEvent
        llActions.removeAllViews()

        val ll = ActionBarViews.getLLActionsKassa(llActionEvent.context, city, period, null,
                View.OnClickListener {
                    setupActionBarDate()
                    setVisibleContent(false, true, false)
                }
        )

        llActionEvent.addView(ll)
    }

    /**
     * Order matters: the dialog must exist before showSpinner can show it, and setAfishaFunctional
     * attaches the adapters that the data callbacks later notify.
     */
    private fun initViews() {
        spinnerDialog = SpinnerDialog(this)
        showSpinner()

        setAfishaFunctional()

        setCurrentYear(calendarPickerView)
    }

    private fun registerConnectedReceiver() {
        // Reloads from the formats step when a connectivity broadcast carries network info and
        // Utils reports a network. pageID is not reset here, so the chained sessions request
        // reuses the current page, and the 151 handler appends when that page is above 1.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null) {
                    val ni = intent.extras!!.get(ConnectivityManager.EXTRA_NETWORK_INFO)
                    if (ni != null && Utils.isNetworkAvailable(this@KassaPlaceScheduleListActivity)) {
                        showSpinner()
                        flProgress.visibility = View.VISIBLE
                        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
                    }
                }
            }
        }
        // CONNECTIVITY_CHANGE is a sticky broadcast, so registering can deliver the current state
        // at once and start a reload on each resume.
        registerReceiver(this.broadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * Restores the period highlight from timeName, wires scroll paging, the period buttons and the
     * calendar, and then attaches both adapters.
     */
    private fun setAfishaFunctional() {
        setupActionBar()
        setupAction(cityName, timeName)

        flProgress.visibility = View.VISIBLE

        // timeName is matched against the labels that the set...Time methods store. Any other
        // value, such as the date text from setCustomTime, highlights the date option.
        if (timeName != null) {
            when (timeName) {
                "Сегодня" -> setCheckedTime(true, false, false, false, false, false)
                "Завтра" -> setCheckedTime(false, true, false, false, false, false)
                "Месяц" -> setCheckedTime(false, false, false, false, true, false)
                "Неделя" -> setCheckedTime(false, false, false, true, false, false)
                "Выходные" -> setCheckedTime(false, false, true, false, false, false)
                else -> setCheckedTime(false, false, false, false, false, true)
            }
        } else {
            setCheckedTime(false, false, false, false, false, true)
        }

        // Fetches the next page when scrolling down reaches the end. mayLoad stays false until
        // onDataManagerSuccess or onDataManagerError resets it, so only one page request is
        // pending at a time. pageID is raised before the request and lowered again on its failure.
        rvScheduleList.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    val scheduleLayoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val visibleItemCount = scheduleLayoutManager.childCount
                    val totalItemCount = scheduleLayoutManager.itemCount
                    val pastVisibleItems = scheduleLayoutManager.findFirstVisibleItemPosition()
                    if (mayLoad) {
                        // Example: 5 rows visible starting at position 15 of 20 items gives 5 + 15
                        // = 20 >= 20, so the next page is requested; with 30 items nothing
                        // happens.
                        if ( (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            mayLoad = false
                            pageID++
                            dataManager!!.getKassaPlaceSessions(eventID, formatsSelected, dateFrom, dateTo, pageID)
                        }
                    }
                }
            }
        })

        // Each period button recomputes the range, resets paging and restarts loading from the
        // formats step.
        llToday.setOnClickListener { setTodayTime() }

        llTomorrow.setOnClickListener { setTomorrowTime() }

        llWeekend.setOnClickListener { setWeekendTime() }

        llWeek.setOnClickListener { setWeekTime() }

        llMonth.setOnClickListener { setMonthTime() }

        // The date option only opens the calendar; the range changes once a day is picked.
        llDate.setOnClickListener { setVisibleContent(showSchedule = false, showSelectDates = false, showCalendar = true) }

        // Picking a day applies it at once through setCustomTime, and unselecting a day does
        // nothing.
        calendarPickerView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                setCustomTime(date)
            }

            override fun onDateUnselected(date: Date) {

            }
        })

        // Both adapters get the activity's own lists, which the data callbacks later refill before
        // calling notifyDataSetChanged.
        setEventSchedule(formats)
        setEventScheduleList()
    }

    /**
     * Limits the calendar to the span from the current moment to two months ahead, so a start on
     * the 14th ends on the 14th two months later. It also sets custom weekday labels and
     * single-day selection.
     */
    private fun setCurrentYear(calendarView: CalendarPickerView) {
        val days = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
        val nextMonth = Calendar.getInstance()
        nextMonth.add(Calendar.MONTH, 2)

        val year = Calendar.getInstance()
        year.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
        val curDate = year.time

        calendarView
                .init(curDate, nextMonth.time)
                .setShortWeekdays(days)
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
    }

    private fun setEventScheduleList() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        linearLayoutManager.isSmoothScrollbarEnabled = true

        val adapter = KassaPlaceScheduleInfoListAdapter(objectsPlace, this)

        rvScheduleList.layoutManager = linearLayoutManager
        rvScheduleList.itemAnimator = DefaultItemAnimator()
        rvScheduleList.isVerticalScrollBarEnabled = true
        rvScheduleList.adapter = adapter
    }

    private fun setEventSchedule(objects: ArrayList<String>) {
        linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        linearLayoutManager!!.isSmoothScrollbarEnabled = true

        val adapter = KassaEventScheduleFormatsListAdapter(objects, this)

        rvFormats.layoutManager = linearLayoutManager
        rvFormats.itemAnimator = DefaultItemAnimator()
        rvFormats.isVerticalScrollBarEnabled = true
        rvFormats.adapter = adapter
    }

    /**
     * Turns one picked day into a whole-day range: any time on that day becomes 00:00:00 to
     * 23:59:59 of the same day. It then returns to the schedule panel and reloads from the formats
     * step, and setCheckedTime resets pageID to 1 so the result replaces the list.
     */
    private fun setCustomTime(date: Date?) {
        val calendarCurrent = Calendar.getInstance()

        calendarCurrent.time = date

        calendarCurrent.set(Calendar.HOUR_OF_DAY, 0)
        calendarCurrent.set(Calendar.MINUTE, 0)
        calendarCurrent.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarCurrent.time)

        calendarCurrent.set(Calendar.HOUR_OF_DAY, 23)
        calendarCurrent.set(Calendar.MINUTE, 59)
        calendarCurrent.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarCurrent.time)

        // timeName now holds date text rather than a fixed label, so the when blocks fall through
        // to the date option for it.
        timeName = DateHelper.getDateInNormalFormat(calendarCurrent.time)
        setupAction(cityName, timeName)

        setupActionBar()
        setCheckedTime(false, false, false, false, false, true)
        setVisibleContent(true, false, false)
        showSpinner()
        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
    }

    /**
     * Covers the start of today to the end of the same day next month: 10:30 on the 14th gives
     * 00:00:00 on the 14th to 23:59:59 on the 14th of next month. Calendar.add clamps the day, so
     * the 31st before a 30-day month ends on the 30th.
     */
    private fun setMonthTime() {
        val calendarMonth = Calendar.getInstance()
        calendarMonth.set(Calendar.HOUR_OF_DAY, 0)
        calendarMonth.set(Calendar.MINUTE, 0)
        calendarMonth.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarMonth.time)

        calendarMonth.add(Calendar.MONTH, 1)

        calendarMonth.set(Calendar.HOUR_OF_DAY, 23)
        calendarMonth.set(Calendar.MINUTE, 59)
        calendarMonth.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarMonth.time)

        timeName = "Месяц"

        setupAction(cityName, "Месяц")

        setupActionBar()
        setCheckedTime(false, false, false, false, true, false)
        setVisibleContent(true, false, false)
        showSpinner()
        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
    }

    /**
     * Covers the start of today to the end of the day seven days later: the 14th gives 00:00:00 on
     * the 14th to 23:59:59 on the 21st, eight calendar days inclusive.
     */
    private fun setWeekTime() {
        val calendarWeek = Calendar.getInstance()
        calendarWeek.set(Calendar.HOUR_OF_DAY, 0)
        calendarWeek.set(Calendar.MINUTE, 0)
        calendarWeek.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarWeek.time)

        calendarWeek.add(Calendar.DAY_OF_YEAR, 7)

        calendarWeek.set(Calendar.HOUR_OF_DAY, 23)
        calendarWeek.set(Calendar.MINUTE, 59)
        calendarWeek.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarWeek.time)

        timeName = "Неделя"

        setupAction(cityName, "Неделя")

        setupActionBar()
        setCheckedTime(false, false, false, true, false, false)
        setVisibleContent(true, false, false)
        showSpinner()
        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
    }

    /**
     * Calendar.SATURDAY is 7 and Calendar.SUNDAY is 1. Setting DAY_OF_WEEK moves within the
     * current week as defined by the locale's first day of week; the range ends on the day after
     * that Saturday.
     */
    private fun setWeekendTime() {
        val calendarWeekEnd = Calendar.getInstance()
        calendarWeekEnd.set(Calendar.DAY_OF_WEEK, 7)
        calendarWeekEnd.set(Calendar.HOUR_OF_DAY, 0)
        calendarWeekEnd.set(Calendar.MINUTE, 0)
        calendarWeekEnd.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarWeekEnd.time)

        // With weeks starting on Monday, a Wednesday gives Saturday 00:00:00 to Sunday 23:59:59 of
        // that week, and on a Sunday the range is the Saturday before it plus that Sunday.
        calendarWeekEnd.add(Calendar.DAY_OF_YEAR, 1)

        calendarWeekEnd.set(Calendar.HOUR_OF_DAY, 23)
        calendarWeekEnd.set(Calendar.MINUTE, 59)
        calendarWeekEnd.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarWeekEnd.time)

        timeName = "Выходные"

        setupAction(cityName, "Выходные")

        setupActionBar()
        setCheckedTime(false, false, true, false, false, false)
        setVisibleContent(true, false, false)
        showSpinner()
        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
    }

    /**
     * One day is added before the time is zeroed, so the range is all of tomorrow; DAY_OF_YEAR
     * rolls over into the next month or year when needed.
     */
    private fun setTomorrowTime() {
        val calendarTomorrow = Calendar.getInstance()
        calendarTomorrow.add(Calendar.DAY_OF_YEAR, 1)
        calendarTomorrow.set(Calendar.HOUR_OF_DAY, 0)
        calendarTomorrow.set(Calendar.MINUTE, 0)
        calendarTomorrow.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarTomorrow.time)

        calendarTomorrow.set(Calendar.HOUR_OF_DAY, 23)
        calendarTomorrow.set(Calendar.MINUTE, 59)
        calendarTomorrow.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarTomorrow.time)

        timeName = "Завтра"

        setupAction(cityName, "Завтра")

        setupActionBar()
        setCheckedTime(false, true, false, false, false, false)
        setVisibleContent(true, false, false)
        showSpinner()
        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
    }

    /**
     * Covers the same day from 00:00:00 to 23:59:59. Like the other period setters, it resets
     * paging through setCheckedTime, shows the schedule panel and reloads from the formats step.
     */
    private fun setTodayTime() {
        val calendarToday = Calendar.getInstance()
        calendarToday.set(Calendar.HOUR_OF_DAY, 0)
        calendarToday.set(Calendar.MINUTE, 0)
        calendarToday.set(Calendar.SECOND, 0)
        dateFrom = DateHelper.convertDateToKassaServerFormat(calendarToday.time)

        calendarToday.set(Calendar.HOUR_OF_DAY, 23)
        calendarToday.set(Calendar.MINUTE, 59)
        calendarToday.set(Calendar.SECOND, 59)
        dateTo = DateHelper.convertDateToKassaServerFormat(calendarToday.time)

        timeName = "Сегодня"

        setupAction(cityName, "Сегодня")

        setupActionBar()
        setCheckedTime(true, false, false, false, false, false)
        setVisibleContent(true, false, false)
        showSpinner()
        dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
    }

    /**
     * Highlights and ticks each option whose flag is true; every caller passes a single true. It
     * also sets pageID back to 1, which makes each period change rebuild the list from its first
     * page.
     */
    private fun setCheckedTime(today: Boolean, tomorrow: Boolean, weekend: Boolean, week: Boolean, month: Boolean,
                               date: Boolean) {
        pageID = 1
        tvToday.setTextColor(if (today)
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentBlack)
        else
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentGreyText))
        cbToday.isChecked = today

        tvTomorrow.setTextColor(if (tomorrow)
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentBlack)
        else
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentGreyText))
        cbTomorrow.isChecked = tomorrow

        tvWeekend.setTextColor(if (weekend)
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentBlack)
        else
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentGreyText))
        cbWeekend.isChecked = weekend

        tvWeek.setTextColor(if (week)
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentBlack)
        else
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentGreyText))
        cbWeek.isChecked = week

        tvMonth.setTextColor(if (month)
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentBlack)
        else
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentGreyText))
        cbMonth.isChecked = month

        tvDate.setTextColor(if (date)
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentBlack)
        else
            ContextCompat.getColor(tvWeek.context, R.color.colorAccentGreyText))
        cbDate.isChecked = date
    }

    /**
     * The three panels have separate flags, and the callers turn on only one of them; the actions
     * strip is shown only together with the schedule list.
     */
    private fun setVisibleContent(showSchedule: Boolean, showSelectDates: Boolean, showCalendar: Boolean) {
        calendarPickerView.visibility = if (showCalendar) View.VISIBLE else View.GONE
        llSelectDates.visibility = if (showSelectDates) View.VISIBLE else View.GONE
        rvScheduleList.visibility = if (showSchedule) View.VISIBLE else View.GONE
        llActions.visibility = if (showSchedule) View.VISIBLE else View.GONE
    }

    /**
     * Back steps out one level at a time: from the calendar to the date choices, then from the
     * date choices to the schedule. Only from the schedule does it finish, with RESULT_OK and the
     * current filters so the caller can keep them.
     */
    private fun setBackAction() {
        if (calendarPickerView.visibility == View.VISIBLE) {
            setupActionBarDate()
            setVisibleContent(false, true, false)
        } else {
            if (llSelectDates.visibility == View.VISIBLE) {
                setupActionBar()
                setVisibleContent(true, false, false)
            } else {
                val intent = Intent()
                intent.putExtra(PERIOD, timeName)
                intent.putExtra(DATE_FROM, dateFrom)
                intent.putExtra(DATE_TO, dateTo)
                intent.putExtra(CITY_NAME, cityName)
                intent.putExtra(CITY_ID, cityID)
                setResult(Activity.RESULT_OK, intent)
                finishActivityWithAnimation()
            }
        }
    }

    /**
     * Runs on the UI thread. A dialog that is already showing is left alone and keeps its original
     * startLoading, so overlapping loads share one minimum display time.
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

                // keep the spinner on screen for at least 1.5 s
                if (System.currentTimeMillis() - startLoading < 1500) {

                    // Example: shown 400 ms ago, the dismissal is posted 1100 ms later; shown 2 s
                    // ago, it closes at once. The delayed path checks isDestroyed and isShowing
                    // again because either may change before it runs.
                    Handler().postDelayed(
                            {
                                if (!isDestroyed && spinnerDialog!!.isShowing) spinnerDialog!!.dismiss()

                            }, 1500 - (System.currentTimeMillis() - startLoading))
                } else {
                    spinnerDialog!!.dismiss()
                }
            }
        }
    }

    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Turns one page of places into (date, place) rows and appends them to objectsPlace in date
     * order. Show times become day strings, are parsed to Dates, de-duplicated through a HashSet,
     * sorted and formatted again. Then, for each date, every place with a show whose day string
     * equals it is added.
     */
    private fun setPlaceSessionList(placeList: ArrayList<KassaPlaceSession>) {
        val sessions = ArrayList(placeList)

        val flightDates = ArrayList<Date?>()
        for (place: KassaPlaceSession in sessions) {

            for (show: KassaShows in place.shows) {
                val date = DateHelper.convertDateFromKassaServerToSessionDateInfo(show.datetime)
                flightDates.add(convertDateToFlightDateCalendar(date))
            }
        }

        val noDupes = HashSet(flightDates)
        flightDates.clear()
        flightDates.addAll(noDupes)
        // A null date compares as equal to anything, so nulls get no defined position in the
        // order.
        flightDates.sortWith(Comparator { lhs, rhs -> if (lhs != null && rhs != null) lhs.compareTo(rhs) else 0 })

        val dateList = ArrayList<String>()
        for (date: Date? in flightDates) {
            dateList.add(DateHelper.convertDateToFlightResultFormat(date))
        }



        // Example: place A with shows on days 1 and 2, and place B with a show on day 2, give (day
        // 1, A), (day 2, A), (day 2, B) when the two DateHelper formats produce matching strings.
        // The order holds within one page; a later page's rows follow the earlier ones.
        for (date: String? in dateList) {
            for (place: KassaPlaceSession in sessions) {
                for (show: KassaShows in place.shows) {
                    val datePost = DateHelper.convertDateFromKassaServerToSessionDateInfo(show.datetime)

                    if (datePost != null && Objects.equals(datePost, date)) {
                        // android.util.Pair compares both members with equals, so the same place
                        // with several shows on one day is listed once for that day.
                        if (!objectsPlace.contains(Pair(date, place)))
                            objectsPlace.add(Pair(date!!, place))
                    }
                }
            }
        }
    }

    override fun onBackPressed() {
        setBackAction()
    }

    /**
     * A child that ends with RESULT_CANCELED closes this screen too and passes the cancel upward,
     * whichever request it answers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }
        if (resultCode == Activity.RESULT_OK) {

            // Only the OK result of KassaEventInfoActivity is handled. It adopts the child's
            // filters, then opens KassaListActivity when a non-empty genre came back, or else
            // reloads from the formats step with the new range.
            if (requestCode == OPEN_EVENT_INFO) {
                timeName = data!!.getStringExtra(PERIOD)
                dateFrom = data.getStringExtra(DATE_FROM)
                dateTo = data.getStringExtra(DATE_TO)
                cityID = data.getStringExtra(CITY_ID)
                cityName = data.getStringExtra(CITY_NAME)

                val genre = data.getStringExtra("genre")
                val tagName = data.getStringExtra("tag_name")

                setupAction(cityName, timeName)

                if (timeName != null) {
                    when (timeName) {
                        "Сегодня" -> setCheckedTime(true, false, false, false, false, false)
                        "Завтра" -> setCheckedTime(false, true, false, false, false, false)
                        "Месяц" -> setCheckedTime(false, false, false, false, true, false)
                        "Неделя" -> setCheckedTime(false, false, false, true, false, false)
                        "Выходные" -> setCheckedTime(false, false, true, false, false, false)
                        else -> setCheckedTime(false, false, false, false, false, true)
                    }
                } else {
                    setCheckedTime(false, false, false, false, false, true)
                }

                if (genre!= null && genre.isNotEmpty()) {
                    val intent = Intent(this, KassaListActivity::class.java)
                    intent.putExtra("tag_name", tagName)
                    intent.putExtra(CITY_ID, cityID)
                    intent.putExtra(DATE_FROM, dateFrom)
                    intent.putExtra(DATE_TO, dateTo)
                    intent.putExtra("from_places", false)
                    intent.putExtra(CITY_NAME, cityName)
                    intent.putExtra(PERIOD, timeName)
                    intent.putExtra("genre", genre)
                    startActivityForResult(intent, OPEN_NEXT_ACTIVITY)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                } else {
                    dataManager!!.getKassaPlaceSessionFormats(eventID, dateFrom, dateTo)
                }
            }
        }
    }

    /**
     * The home arrow shares setBackAction with the system back button. The three action slots
     * start empty, and setupActionBar later fills the second one.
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
     * Handlers run only while the activity is not finishing. Code 150 replaces the formats and
     * always chains the sessions request; code 151 clears the rows on page 1 and appends on later
     * pages, then hides the progress views.
     */
    override fun onDataManagerSuccess(requestCode: Int, resultBundle: Bundle?) {
        if (!isFinishing) {
            if (resultBundle != null) {
                if (requestCode == 150) {
                    val list = resultBundle.getSerializable("kassa_place_session_formats") as ArrayList<String>?
                    if(list==null||list.isEmpty()) {
                        // An empty formats answer clears the chips only when pageID is 1;
                        // otherwise the previous chips stay.
                        if(pageID==1)
                            formats.clear()
                        if (rvFormats.adapter != null)
                            rvFormats.adapter!!.notifyDataSetChanged()
                    }
                    else{
                        formats.clear()
                        formats.addAll(list)
                        if (rvFormats.adapter != null)
                            rvFormats.adapter!!.notifyDataSetChanged()
                    }
                    dataManager!!.getKassaPlaceSessions(eventID, formatsSelected, dateFrom, dateTo, pageID)
                }
                if (requestCode == 151) {
                    val list = resultBundle.getSerializable("kassa_place_sessions") as ArrayList<KassaPlaceSession>?
                    if(list==null||list.isEmpty()){
                        if(pageID==1)
                            objectsPlace.clear()
                        if (rvScheduleList.adapter != null)
                            rvScheduleList.adapter!!.notifyDataSetChanged()
                    }else {
                        if(pageID==1)
                            objectsPlace.clear()
                        setPlaceSessionList(list)
                        if (rvScheduleList.adapter != null)
                            rvScheduleList.adapter!!.notifyDataSetChanged()
                    }
                    flProgress.visibility = View.GONE
                    hideSpinner()
                }
            }
            // Checked outside the bundle null test, so a 148 success opens the booking screen with
            // the stored url even without a bundle.
            if(requestCode == 148) {
                val intent = Intent(this, RoomBookingActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("title", "Забронировать")
                startActivityForResult(intent, OPEN_PLACE_FOR_BOOKING)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
            // Reopens scroll paging after every success, including codes 150 and 148, not only
            // after a sessions page.
            mayLoad = true
        }
    }

    override fun onDataManagerError(requestCode: Int, resultBundle: Bundle?) {
        // Undoes the page increment only for a failed sessions request that the scroll listener
        // started, which shows as mayLoad false and pageID above 1, so the next scroll asks for
        // the same page again.
        if (requestCode == 151 && !mayLoad && pageID > 1) pageID--
        mayLoad = true
        // The view lookup confirms the progress frame exists in the current layout before the
        // synthetic flProgress is touched.
        if (findViewById<FrameLayout>(R.id.flProgress) != null) {
            flProgress.visibility = View.GONE
        }
        hideSpinner()
    }

    /**
     * Updates the selection and reloads sessions from page 1 without a new formats request and
     * without the spinner. Unticking a format that is not in the list leaves it unchanged, because
     * ArrayList.remove then returns false.
     */
    override fun onFormatClick(format: String, checked: Boolean) {
        pageID = 1
        if(checked){
            formatsSelected.add(format)
        } else {
            formatsSelected.remove(format)
        }
        dataManager!!.getKassaPlaceSessions(eventID, formatsSelected, dateFrom, dateTo, pageID)
    }

    /**
     * The reservation request carries the stored profile token, or an empty token when there is no
     * profile or its token is null or empty. The booking screen itself opens from the 148 success
     * handler with the url stored here.
     */
    override fun onPlaceClick(url: String) {
        this.url = url
        val appStorage = AppStorage(this)
        val profile = appStorage.getProfile()
        if(profile == null || profile.token == null || profile.token!!.isEmpty())
            dataManager!!.createPlaceReservation(eventID, "")
        else
            dataManager!!.createPlaceReservation(eventID, profile.token)
    }

    /**
     * eventId is parsed with toInt, which throws NumberFormatException for non-numeric text. The
     * current filters go along so the child can send them back in its OK result.
     */
    override fun onEventClick(eventId: String, eventNameClick: String) {
        val intent = Intent(this, KassaEventInfoActivity::class.java)
        intent.putExtra(EVENT_NAME, eventNameClick)
        intent.putExtra(EVENT_ID, eventId.toInt())
        intent.putExtra(CITY_ID, cityID)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        intent.putExtra(PERIOD, timeName)
        intent.putExtra(CITY_NAME, cityName)
        startActivityForResult(intent, OPEN_EVENT_INFO)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * These extra keys are shared by the incoming intent, the result intent and the child intents,
     * so values pass both ways under the same names.
     */
    companion object {
        const val EVENT_NAME = "event_name"
        const val EVENT_ID = "event_id"
        const val CITY_ID = "city_id"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val CITY_NAME = "city_name"
        const val PERIOD = "period"

        /**
         * Request codes for child screens. onActivityResult acts on an OK result only for
         * OPEN_EVENT_INFO, while a cancel from any child closes this screen.
         */
        private const val OPEN_PLACE_FOR_BOOKING = 0x106
        private const val OPEN_EVENT_INFO = 0x107
        private const val OPEN_NEXT_ACTIVITY = 0x108

        /**
         * Parses a day written as dd.MM.yyyy to midnight of that day in the default time zone, or
         * prints the stack trace and returns null when the text does not match.
         */
        private fun convertDateToFlightDateCalendar(flightDate: String?): Date? {
            val simpleDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
            try {
                return simpleDateFormat.parse(flightDate)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            return null
        }
    }
}
