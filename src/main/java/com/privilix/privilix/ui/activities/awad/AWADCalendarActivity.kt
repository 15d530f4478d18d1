/*
 * Lets the user pick a one-way or round-trip date range on a CalendarPickerView and returns the
 * chosen dates, formatted by DateHelper, to the calling activity. onCreate reads the cities and
 * any preset dates from the intent extras. initViews then builds the weekday headers and a
 * range-mode calendar spanning one year ahead, and preselects the preset dates before the
 * selection listener is attached. dateClickCount is shared by the preset helpers and the selection
 * listener, and it decides whether the header shows one date, a range, or is reset. The done
 * button copies the calendar's selection into dateFrom and dateTo, and finishActivity sends them
 * back with RESULT_OK.
 */
package com.privilix.privilix.ui.activities.awad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.activities.BaseActivity
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AWADCalendarActivity : BaseActivity() {

    /**
     * Intent extra keys used both for the incoming cities and dates and for the dates put in the
     * returned result.
     */
    companion object {
        const val DEPART_FROM = "depart_from"
        const val ARRIVE_TO = "arrive_to"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val TITLE = "title"

    }

    private var cityFrom: String? = null
    private var cityTo: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null

    /**
     * Number of date taps since the last reset, including one for each preset date applied in
     * initViews; the selection listener sets it back to 0 when it reaches 3.
     */
    private var dateClickCount: Int = 0

    private var selectedDates: List<Date>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_awad_calendar)

        // Each extra is copied only when it differs from the empty string, so an empty extra
        // leaves its field null, just as a missing one does.
        if (intent != null) {
            if ("" != intent.getStringExtra(DEPART_FROM)) {
                cityFrom = intent.getStringExtra(DEPART_FROM)
            }
            if ("" != intent.getStringExtra(ARRIVE_TO)) {
                cityTo = intent.getStringExtra(ARRIVE_TO)
            }
            if ("" != intent.getStringExtra(DATE_FROM)) {
                dateFrom = intent.getStringExtra(DATE_FROM)
            }
            if ("" != intent.getStringExtra(DATE_TO)) {
                dateTo = intent.getStringExtra(DATE_TO)
            }
        }

        initViews()
        // Redraws the header from the intent values; while dateTo is null or empty the return row
        // stays hidden.
        setTitleTicket(cityFrom, cityTo, dateFrom, cityTo, cityFrom, dateTo)
    }

    private fun initViews() {

        selectedDates = ArrayList<Date>()

        // The done button stays hidden until a date is selected, either by a preset or by a tap.
        findViewById<FrameLayout>(R.id.tvDatesDone).visibility = View.GONE

        // set dates
        setDaysName()
        // The calendar's date range and selection mode are set here, before any preset date is
        // selected on it.
        setCurrentYear(findViewById<CalendarPickerView>(R.id.calendar))


        // A preset date is applied only when it parses in DateHelper's ddMMMyyyy format. With
        // valid from and to presets, dateClickCount ends at 2, so the user's next tap makes it 3
        // and clears the calendar.
        if (dateFrom != null && DateHelper.convertStringToDate_ddMMMyyyy(dateFrom) != null) {
            setDefaultTitleForOneDate()
        }

        if (dateTo != null && DateHelper.convertStringToDate_ddMMMyyyy(dateTo) != null) {
            setDefaultTitleForTwoDate()
        }

        // date listeners
        findViewById<CalendarPickerView>(R.id.calendar).setOnDateSelectedListener(dateSelectedListener)

        // button listener
        findViewById<FrameLayout>(R.id.tvDatesDone).setOnClickListener(doneClickListener)

    }

    /**
     * Counts the preset departure date as one tap, selects it on the calendar and shows the done
     * button.
     */
    private fun setDefaultTitleForOneDate() {
        dateClickCount++
        findViewById<CalendarPickerView>(R.id.calendar).selectDate(DateHelper.convertStringToDate_ddMMMyyyy(dateFrom))
        setTitleTicket(cityFrom, cityTo, dateFrom, cityTo, cityFrom, dateTo)
        findViewById<FrameLayout>(R.id.tvDatesDone).visibility = View.VISIBLE
    }

    /**
     * Counts the preset return date as a second tap, so the listener treats the user's next tap as
     * the third.
     */
    private fun setDefaultTitleForTwoDate() {
        dateClickCount++
        findViewById<CalendarPickerView>(R.id.calendar).selectDate(DateHelper.convertStringToDate_ddMMMyyyy(dateTo))
        setTitleTicket(cityFrom, cityTo, dateFrom, cityTo, cityFrom, dateTo)
        findViewById<FrameLayout>(R.id.tvDatesDone).visibility = View.VISIBLE
    }

    /**
     * Builds the result from the fields, not from the calendar, so leaving by back or home returns
     * the intent values unless the done handler has already overwritten them.
     */
    private fun finishActivity() {
        val returnIntent = Intent()
        returnIntent.putExtra(DATE_FROM, dateFrom)
        // DATE_TO is left out only when it is null; an empty string set by the done handler is
        // still put.
        if (dateTo != null) {
            returnIntent.putExtra(DATE_TO, dateTo)
        }
        setResult(Activity.RESULT_OK, returnIntent)
        finishActivityWithAnimation()
    }

    private val dateSelectedListener = object : CalendarPickerView.OnDateSelectedListener {
        override fun onDateUnselected(date: Date) {

        }

        override fun onDateSelected(date: Date) {
            // Each tap advances the counter, then the three checks below run in order, so one tap
            // can pass several. Tap 1 shows the single date as departure. Tap 2 shows the range
            // from the first to the last selected date. Tap 3 passes the first two checks, then
            // resets the count, hides done and clears the title dates and the calendar.
            dateClickCount++
            if (dateClickCount > 0) {
                findViewById<FrameLayout>(R.id.tvDatesDone).visibility = View.VISIBLE
                setTitleTicket(cityFrom, cityTo, DateHelper.convertDateToString_ddMMMyyyy(date), null, null, null)
            }

            if (dateClickCount > 1) {

                // range from the first to the last selected date
                findViewById<FrameLayout>(R.id.tvDatesDone).visibility = View.VISIBLE
                // These locals shadow the dateFrom and dateTo fields, so they change only the
                // header and not the returned result.
                var dateFrom = findViewById<CalendarPickerView>(R.id.calendar).selectedDates[0].let { DateHelper.convertDateToString_ddMMMyyyy(it) }
                var dateTo = findViewById<CalendarPickerView>(R.id.calendar).selectedDates[findViewById<CalendarPickerView>(R.id.calendar).selectedDates.size - 1].let { DateHelper.convertDateToString_ddMMMyyyy(it) }

                setTitleTicket(cityFrom, cityTo, dateFrom, cityTo, cityFrom, dateTo)
            }

            if (dateClickCount >= 3) {
                dateClickCount = 0
                findViewById<FrameLayout>(R.id.tvDatesDone).visibility = View.GONE
                setTitleTicket(cityFrom, cityTo, null, null, null, null)
                findViewById<CalendarPickerView>(R.id.calendar).clearHighlightedDates()
                findViewById<CalendarPickerView>(R.id.calendar).clearSelectedDates()
            }
        }
    }

    private val doneClickListener = object : View.OnClickListener {
        override fun onClick(view: View?) {
            // Reads the selection from the calendar when done is clicked; if nothing is selected,
            // the fields keep their intent values.
            selectedDates = findViewById<CalendarPickerView>(R.id.calendar).selectedDates
            if (selectedDates != null && !selectedDates!!.isEmpty()) {
                // A single selected date counts as both departure and return only when
                // dateClickCount is 2, such as after two taps that left one date selected.
                // Otherwise dateTo becomes the empty string.
                if (selectedDates!!.size == 1) {
                    dateFrom = findViewById<CalendarPickerView>(R.id.calendar).selectedDate.let { DateHelper.convertDateToString_ddMMMyyyy(it) }
                    dateTo = if (dateClickCount == 2) findViewById<CalendarPickerView>(R.id.calendar).selectedDate.let { DateHelper.convertDateToString_ddMMMyyyy(it) } else ""
                } else {
                    // With several selected dates, the first and last entries of the calendar's
                    // list become departure and return.
                    dateFrom = selectedDates!![0].let { DateHelper.convertDateToString_ddMMMyyyy(it) }
                    dateTo = selectedDates!![selectedDates!!.size - 1].let { DateHelper.convertDateToString_ddMMMyyyy(it) }
                }
            }


            finishActivity()
        }
    }

    /**
     * Limits the calendar to the span from now to one year ahead and switches it to range
     * selection.
     */
    private fun setCurrentYear(calendarPickerView: CalendarPickerView) {
        // Index 0 is empty because Calendar's DAY_OF_WEEK values run from 1 to 7, so entry n
        // labels day n.
        val shortWeekdaysLocale = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")

        val nextYear = Calendar.getInstance()
        nextYear.add(Calendar.YEAR, 1)

        val lastYear = Calendar.getInstance()
        // Setting the year to the current year leaves the instant unchanged, so the range starts
        // at the current moment.
        lastYear.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))

        calendarPickerView.init(lastYear.time, nextYear.time)
                .setShortWeekdays(shortWeekdaysLocale)
                .inMode(CalendarPickerView.SelectionMode.RANGE)
    }

    /**
     * Fills the seven header TextViews with short day names in the locale, in order from the
     * locale's first day of the week, and reversed for right-to-left locales.
     */
    private fun setDaysName() {
        val c = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val weekDay = c.get(Calendar.DAY_OF_WEEK)
        val firstDay = c.firstDayOfWeek
        val linearLayout = findViewById<LinearLayout>(R.id.headers_day)
        val locale = Locale.getDefault()
        val rtl = isRtl(locale)
        for (i in 0..6) {
            // firstDay plus i can exceed 7; for example, 2 + 6 = 8. A lenient Calendar, which is
            // the default, rolls this over to Sunday, so every header still gets a valid name.
            c[Calendar.DAY_OF_WEEK] = getDayOfWeek(firstDay, i, rtl)
            val textView = linearLayout.getChildAt(i) as TextView
            textView.text = SimpleDateFormat("E", Locale.getDefault())
                    .format(c.time)
        }
        c[Calendar.DAY_OF_WEEK] = weekDay
    }


    /**
     * Treats the locale as right-to-left when the first character of its display name, written in
     * its own language, has a right-to-left Unicode direction.
     */
    private fun isRtl(locale: Locale): Boolean {
        val directionality = Character.getDirectionality(locale.getDisplayName(locale)[0])
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
    }

    private fun getDayOfWeek(firstDay: Int, i: Int, rtl: Boolean): Int {
        // Right-to-left order runs backwards; for example, with firstDay 1, i = 0 gives 7 and i =
        // 6 gives 1.
        return if (!rtl) firstDay + i else firstDay + 6 - i
    }


    /**
     * Writes the outbound title and date, and shows the return row, titled backFrom - backTo with
     * dateTo, only when dateTo is non-empty. Callers pass the cities swapped as backFrom and
     * backTo.
     */
    private fun setTitleTicket(cityFrom: String?, cityTo: String?, dateFrom: String?, backFrom: String?, backTo: String?, dateTo: String?) {
        val title = "$cityFrom - $cityTo"
        findViewById<TextView>(R.id.tvTitleDepart).text = title

        // A null or empty departure date blanks the date view rather than leaving the previous
        // value in place.
        if (dateFrom != null && dateFrom!!.length > 0) {
            findViewById<TextView>(R.id.tvDateDepart).text = dateFrom
        } else {
            findViewById<TextView>(R.id.tvDateDepart).text = ""
        }

        if (dateTo != null && dateTo!!.length > 0) {
            findViewById<LinearLayout>(R.id.llBackDate).visibility = View.VISIBLE
            val backTitle = "$backFrom - $backTo"
            findViewById<TextView>(R.id.tvTitleArrive).text = backTitle
            findViewById<TextView>(R.id.tvDateArrive).text = dateTo
        } else {
            findViewById<LinearLayout>(R.id.llBackDate).visibility = View.GONE
        }
    }

    private fun finishActivityWithAnimation() {
        finish()
        // Calling overridePendingTransition right after finish sets the fade animation used when
        // this screen closes.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.awad_title_date)
        // Home behaves like back: it returns RESULT_OK with the current field values.
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(view: View?) {
                finishActivity()
            }
        })
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Close cancels with an empty intent, so the caller receives no dates.
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    override fun onBackPressed() {
        finishActivity()
    }
}
