/*
 * Lets the user pick a hotel stay as a date range on a calendar and returns it to the caller as
 * ddMMyyyy strings. onCreate reads optional DATE_FROM and DATE_TO extras, and initViews preselects
 * them and wires the listeners. dateClickCount tracks taps so the two header labels and the done
 * button follow the range state. The done button, the back key and the home arrow all finish
 * through finishActivity with RESULT_OK, while the close action returns RESULT_CANCELED with no
 * dates.
 */
package com.privilix.privilix.ui.activities.hotels

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.activities.BaseActivity
import kotlinx.android.synthetic.main.activity_hotels_calendar.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class HotelsCalendarActivity : BaseActivity() {
    /**
     * dateFrom and dateTo hold dates as ddMMyyyy strings; they stay null when the extra is missing
     * or empty.
     */
    private var dateFrom: String? = null
    private var dateTo: String? = null
    /**
     * Counts taps since the last reset and is seeded by preselected dates: 1 means only a start is
     * chosen, 2 means a full range, and 3 triggers a reset.
     */
    private var dateClickCount: Int = 0
    private var selectedDates: List<Date>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_hotels_calendar)
        if (intent != null) {
            // An empty extra is skipped, so the field stays null rather than becoming an empty
            // string.
            if ("" != intent.getStringExtra(DATE_FROM)) {
                dateFrom = intent.getStringExtra(DATE_FROM)
            }

            if ("" != intent.getStringExtra(DATE_TO)) {
                dateTo = intent.getStringExtra(DATE_TO)
            }
        }
        initViews()
    }


    private fun initViews() {
        selectedDates = ArrayList<Date>()
        tvDatesDone.visibility = View.GONE
        tvDateDepart.text = "Выберите дату"
        tvDateArrive.text = "Выберите дату"

        setDaysName()

        setCurrentYear(calendar)

        // A passed date is preselected only if it parses, and each one bumps the counter. With
        // both dates passed the count is 2, so the user's next tap makes it 3 and clears the
        // calendar.
        if (dateFrom != null) {
            if (DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dateFrom) != null) {
                dateClickCount++
                calendar.selectDate(DateHelper.convertDateFrom_ddMMyyyy(dateFrom))
                // dateTo may still be null here, and setTitleTicket then shows the placeholder for
                // the second label.
                setTitleTicket(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dateFrom), DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dateTo))
                tvDatesDone.visibility = View.VISIBLE
            }
        }

        if (dateTo != null) {
            if (DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dateTo) != null) {
                dateClickCount++
                calendar.selectDate(DateHelper.convertDateFrom_ddMMyyyy(dateTo))
                setTitleTicket(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dateFrom), DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dateTo))
                tvDatesDone.visibility = View.VISIBLE
            }
        }

        calendar.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                dateClickCount++


                if (dateClickCount > 0) {
                    tvDatesDone.visibility = View.GONE
                    setTitleTicket(DateHelper.convertDateToString_ddMMMyyyy(date), null)
                }

                // The labels take the first and last entries of the calendar's selectedDates, so
                // they show the two ends of the selection.
                if (dateClickCount > 1) {
                    tvDatesDone.visibility = View.VISIBLE
                    setTitleTicket(DateHelper.convertDateToString_ddMMMyyyy(calendar.selectedDates[0]),
                            DateHelper.convertDateToString_ddMMMyyyy(calendar.selectedDates[calendar.selectedDates.size - 1]))
                }

                // A third tap resets the range selection
                if (dateClickCount >= 3) {
                    dateClickCount = 0
                    tvDatesDone.visibility = View.GONE
                    setTitleTicket(null, null)
                    calendar.clearHighlightedDates()
                    calendar.clearSelectedDates()
                }
            }

            override fun onDateUnselected(date: Date) {

            }
        })


        tvDatesDone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The dates are read from the calendar when done is tapped, not from the values
                // kept by the listener.
                selectedDates = calendar.selectedDates

                // With nothing selected, the earlier dateFrom and dateTo are returned unchanged.
                if (selectedDates != null && !(selectedDates!!.isEmpty())) {
                    // A single selected date with a count of 2 means the same day was tapped
                    // twice, so start and end are equal. Otherwise dateTo becomes an empty string,
                    // which finishActivity still sends.
                    if (selectedDates!!.size == 1) {
                        dateFrom = DateHelper.convertDateTo_ddMMyyyy(calendar.selectedDate)
                        dateTo = if (dateClickCount == 2)
                            DateHelper.convertDateTo_ddMMyyyy(calendar.selectedDate)
                        else
                            ""
                    } else {
                        dateFrom = DateHelper.convertDateTo_ddMMyyyy(selectedDates!![0])
                        dateTo = DateHelper.convertDateTo_ddMMyyyy(selectedDates!![selectedDates!!.size - 1])
                    }
                }

                finishActivity()
            }

        })

    }


    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun finishActivity() {
        val intent = Intent()
        intent.putExtra(DATE_FROM, dateFrom)

        if (dateTo != null)
            intent.putExtra(DATE_TO, dateTo)

        setResult(Activity.RESULT_OK, intent)
        finishActivityWithAnimation()
    }


    /**
     * The range runs from the current moment to one year later. The array's blank first slot puts
     * the labels at indexes 1 to 7, matching Calendar's day-of-week constants, which start at 1.
     */
    private fun setCurrentYear(calendar: CalendarPickerView?) {
        val days = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")

        val nextYear = Calendar.getInstance()
        nextYear.add(Calendar.YEAR, 1)

        val calendarFirst = Calendar.getInstance()
        calendarFirst.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))

        calendar!!.init(calendarFirst.time, nextYear.time)
                .setShortWeekdays(days)
                .inMode(CalendarPickerView.SelectionMode.RANGE)
    }

    /**
     * Fills the seven header cells with the locale's short weekday names, starting from the
     * locale's first day of the week. The order is reversed for right-to-left locales.
     */
    private fun setDaysName() {

        val cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
        val dow = cal.get(Calendar.DAY_OF_WEEK)
        val firstDayOfWeek = cal.firstDayOfWeek
        val headers = findViewById(R.id.headers_day) as LinearLayout
        for (offset in 0..6) {
            cal.set(Calendar.DAY_OF_WEEK, getDayOfWeek(firstDayOfWeek, offset, isRtl(Locale.getDefault())))
            val textView = headers.getChildAt(offset) as TextView
            textView.text = SimpleDateFormat("E", Locale.getDefault()).format(cal.time)
        }
        cal.set(Calendar.DAY_OF_WEEK, dow)
    }


    /**
     * Judges text direction from the first character of the locale's name as written in that
     * locale.
     */
    private fun isRtl(locale: Locale): Boolean {
        val directionality = Character.getDirectionality(locale.getDisplayName(locale)[0])
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT.toByte() || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC.toByte()
    }

    /**
     * For example, with firstDay 2 and offset 0 this gives 2 left-to-right and 8 right-to-left;
     * with offset 6 it gives 8 and 2.
     */
    private fun getDayOfWeek(firstDay: Int, offset: Int, rtl: Boolean): Int {
        val day = firstDay + offset
        return if (rtl) {
            firstDay + 6 - offset
        } else {
            day
        }
    }

    /**
     * A null or empty argument shows the placeholder text in that label instead of a date.
     */
    private fun setTitleTicket(mTitleTicketDate: String?, mTitleTicketDate2: String?) {

        if (mTitleTicketDate != null && mTitleTicketDate.length > 0) {
            tvDateDepart.text = mTitleTicketDate
        } else {
            tvDateDepart.text = "Выберите дату"
        }

        if (mTitleTicketDate2 != null && mTitleTicketDate2.length > 0) {
            tvDateArrive.text = mTitleTicketDate2
        } else {
            tvDateArrive.text = "Выберите дату"
        }

    }

    /**
     * The home arrow returns the current dates as a result, like done, while the second action
     * cancels. The first and third action slots are given 0 and null.
     */
    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.title_date)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View?) {
                finishActivity()
            }
        })
        actionBar.setActionFirstListener(0, null)

        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent()
                setResult(Activity.RESULT_CANCELED, intent)
                finishActivityWithAnimation()
            }
        })

        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    /**
     * Back returns RESULT_OK with whatever dates are held, not a cancel.
     */
    override fun onBackPressed() {
        finishActivity()
    }

    companion object {
        /**
         * These are the intent extra keys; this class reads and writes only DATE_FROM and DATE_TO.
         */
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val TITLE = "title"
        const val DEPART_FROM = "depart_from"
        const val DEPART_FROM_NAME = "depart_from_name"
        const val DEPART_FROM_HOTEL_NAME ="depart_from_hotel_name"

    }

}
