/*
 * Lets the user pick one date from a calendar and one of four transport classes, then hands both,
 * with the congress name, to the hosting activity and asks the change listener to close this
 * screen. onCreateView builds the layout and action bar first, so onActivityCreated can read the
 * arguments and wire the views through requireView. The calendar and the field block take turns on
 * screen: tapping the date field brings up the calendar, and a first date tap or the home arrow
 * brings the fields back. setupButtonVisible runs after every change, so the Ready button shows
 * only once both a date and a class are set.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.ui.fragments.BaseFragment
import java.util.Calendar
import java.util.Date

class KongressTransportFragment : BaseFragment(), ActionBar.OnSearchChange {
    private var actionBar: ActionBar? = null
    private var rootView: LinearLayout? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var onTransportListener: OnTransportListener? = null
    private var title: String? = null
    private var kongressName: String? = null
    /**
     * Counts date taps since the last reset. The first tap sets it to 1 and fills in the date; the
     * next tap sets it to 2, which clears everything and puts it back to 0.
     */
    private var dateClickCount = 0
    /**
     * Holds the date in the format from DateHelper.convertDateToRestaurantFormat. Ready sends this
     * value, not the formatted text shown in etDate.
     */
    private var dateFrom: String = ""
    /**
     * Holds the string resource for the checked radio button, or is empty when no known button is
     * checked.
     */
    private var classTransport: String = ""

    companion object {
        const val TAG = "kongress_transport_fragment"
        const val TITLE = "kongress_transport_title"
        const val KONGRESS_NAME = "kongress_name"

        fun newInstance(
            listener: OnFragmentChangeListener?,
            title: String?,
            kongressName: String?
        ) : KongressTransportFragment {
            val fragment = KongressTransportFragment()
            val bundle = Bundle()
            // putSerializable requires the listener type to be Serializable. onActivityCreated
            // reads it back under the same "listener" key.
            bundle.putSerializable("listener", listener)
            bundle.putString(TITLE, title)
            bundle.putString(KONGRESS_NAME, kongressName)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        // The layout is inflated into a new LinearLayout, so rootView is set before findViews
        // looks up the action bar container inside it.
        rootView = LinearLayout(activity)
        inflater.inflate(
            R.layout.fragment_kongress_transport,
            rootView,
            true
        )
        findViews()
        return rootView
    }

    private fun findViews() {
        val llActionBar = rootView!!.findViewById<FrameLayout>(R.id.ll_action_bar)
        actionBar = ActionBar(llActionBar)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (arguments != null) {
            // The cast is to a nullable type, so a missing entry gives null and later calls
            // through ?. are skipped.
            onFragmentChangeListener = requireArguments()["listener"] as OnFragmentChangeListener?
            title = requireArguments()[TITLE] as String?
            kongressName = requireArguments()[KONGRESS_NAME] as String?
        }
        // Both calls use requireView, which works here because onCreateView has already returned
        // the view.
        setupViews()
        initActionBar()
    }

    private fun setupViews() {
        // This cast throws if the host activity does not implement OnTransportListener. Ready
        // relies on it to deliver the result.
        onTransportListener = activity as OnTransportListener?

        requireView().findViewById<EditText>(R.id.etDate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<LinearLayout>(R.id.llFieldsTransport).visibility = View.GONE
                requireView().findViewById<CalendarPickerView>(R.id.calendarView).visibility = View.VISIBLE
            }
        })
        setCurrentYear(requireView().findViewById<CalendarPickerView>(R.id.calendarView))
        setupButtonVisible()

        requireView().findViewById<CalendarPickerView>(R.id.calendarView).setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date) {
                // The calendar is in RANGE mode but is hidden after the first tap, so a second tap
                // only comes after the user reopens it from the date field.
                dateClickCount++
                if (dateClickCount > 0) dateFrom = DateHelper.convertDateToRestaurantFormat(date)
                if (dateClickCount == 1) {
                    // Example: a first tap leaves the count at 1, sets dateFrom from the first
                    // selected date, puts the formatted date in etDate and shows the fields again.
                    dateFrom = DateHelper.convertDateToRestaurantFormat(requireView().findViewById<CalendarPickerView>(R.id.calendarView).selectedDates[0])
                    val dateFormatted = DateHelper.convertDateToRestBooking(dateFrom)
                    requireView().findViewById<EditText>(R.id.etDate).setText(dateFormatted)
                    requireView().findViewById<LinearLayout>(R.id.llFieldsTransport).visibility = View.VISIBLE
                    requireView().findViewById<CalendarPickerView>(R.id.calendarView).visibility = View.GONE
                    setupButtonVisible()
                }
                // After this reset dateFrom and etDate are both empty, so Ready is hidden.
                if (dateClickCount >= 2) {
                    dateClickCount = 0
                    dateFrom = ""
                    requireView().findViewById<EditText>(R.id.etDate).setText("")
                    setupButtonVisible()
                    // Clearing both highlight and selection makes the next tap start again with a
                    // count of 1.
                    requireView().findViewById<CalendarPickerView>(R.id.calendarView).clearHighlightedDates()
                    requireView().findViewById<CalendarPickerView>(R.id.calendarView).clearSelectedDates()
                }
            }

            override fun onDateUnselected(date: Date) {

            }

        })

        requireView().findViewById<RadioGroup>(R.id.rgClass).setOnCheckedChangeListener(object : RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
                // Any other id, such as the -1 that RadioGroup reports when checks are cleared,
                // gives an empty class and hides Ready.
                classTransport = when(checkedId) {
                    R.id.radioButton1 -> getString(R.string.transport_class_pred)
                    R.id.radioButton2 -> getString(R.string.transport_class_business)
                    R.id.radioButton3 -> getString(R.string.transport_class_miniven)
                    R.id.radioButton4 -> getString(R.string.transport_class_bus)
                    else -> ""
                }
                setupButtonVisible()
            }

        })

        requireView().findViewById<TextView>(R.id.tvReady).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sends dateFrom, not the text in etDate, and then asks the listener to remove
                // this fragment by TAG.
                onTransportListener?.onTransportSend(dateFrom, classTransport, kongressName)
                onFragmentChangeListener?.onBackPressedFragment(TAG)
            }

        })
    }

    private fun setupButtonVisible() {
        // Checks etDate's text rather than dateFrom. onDateSelected sets and clears the two
        // together.
        if (!TextUtils.isEmpty(requireView().findViewById<EditText>(R.id.etDate).text.toString()) && !TextUtils.isEmpty(classTransport)) {
            requireView().findViewById<TextView>(R.id.tvReady).visibility = View.VISIBLE
        } else requireView().findViewById<TextView>(R.id.tvReady).visibility = View.GONE
    }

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
                object : View.OnClickListener {
                    override fun onClick(v: View) {
                        // Back first closes an open calendar and returns to the fields; only when
                        // the fields are already showing does it leave the fragment.
                        if (requireView().findViewById<CalendarPickerView>(R.id.calendarView).visibility == View.VISIBLE) {
                            requireView().findViewById<LinearLayout>(R.id.llFieldsTransport).visibility = View.VISIBLE
                            requireView().findViewById<CalendarPickerView>(R.id.calendarView).visibility = View.GONE
                            setupButtonVisible()
                        } else onFragmentChangeListener?.onBackPressedFragment(TAG)
                    }
                })
            actionBar!!.hideStatus()
            actionBar!!.hideBottomView()
        }
    }

    private fun setCurrentYear(calendarPickerView: CalendarPickerView) {
        // Index 0 is left empty, and the seven day labels fill indexes 1 to 7.
        val days = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
        val minDate = Calendar.getInstance()
        // Despite its name, this is one year from now and serves as the calendar's upper bound.
        // The lower bound is the current moment.
        minDate.add(Calendar.YEAR, 1)

        val current = Calendar.getInstance()
        current[Calendar.YEAR] = Calendar.getInstance()[Calendar.YEAR]

        val start = current.time

        // In RANGE mode the picker takes two taps as start and end, and onDateSelected counts them
        // with dateClickCount.
        calendarPickerView.init(start, minDate.time).setShortWeekdays(days)
            .inMode(CalendarPickerView.SelectionMode.RANGE)
    }

    /**
     * Search callback from ActionBar.OnSearchChange; this fragment ignores the text.
     */
    override fun onChange(value: String) {

    }

    /**
     * Implemented by the host activity, which setupViews casts to this type.
     */
    interface OnTransportListener {
        fun onTransportSend(dateFrom: String?, classTransport: String?, kongressName: String?)
    }

    /**
     * Callback from ActionBar.OnSearchChange; it has no action here.
     */
    override fun onRight() {

    }

    override fun onLeft() {

    }

    fun notifyVisibleRange() {
    }
}
