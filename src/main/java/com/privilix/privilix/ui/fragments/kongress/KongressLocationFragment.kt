/*
 * Shows a booking form for one congress, with a date range, rooms, guests, a star rating and a
 * comment, and reports it to the hosting activity. The title, the congress name and the navigation
 * listener arrive through the argument bundle built by newInstance and are read in
 * onActivityCreated before any view wiring. The date field swaps the form for a range calendar,
 * and dateClickCount tracks the taps until two of them fill the field. tvReady is shown only while
 * the date and rooms fields both hold text. Pressing it sends every value through
 * OnLocationListener and then asks the navigation listener to go back under TAG.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RatingBar

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.calendarView.CalendarPickerView
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.KeyboardWatcher

import kotlinx.android.synthetic.main.fragment_kongress_location.view.*

import java.util.Calendar
import java.util.Date

class KongressLocationFragment : BaseFragment(), ActionBar.OnSearchChange,
        OnKeyboardListener {

    private var activity: MainActivity? = null
    /**
     * The layout is inflated into this wrapper with attachToRoot true, so rootView is the view
     * this fragment returns.
     */
    private var rootView: LinearLayout? = null
    private var actionBar: ActionBar? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var onLocationListener: OnLocationListener? = null
    private var title: String? = null
    private var kongressName: String? = null
    private var keyboardWatcher: KeyboardWatcher? = null

    /**
     * Counts calendar taps within the current selection: 1 after the first tap, 2 once the range
     * is complete. It is reset to 1 on the third.
     */
    private var dateClickCount = 0

    private var dateFrom = ""
    private var dateTo = ""
    /**
     * Guest count, kept between 1 and 10 by the minus and plus buttons.
     */
    private var person = 1
    private var stars = 0


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_kongress_location, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews() {
        actionBar = ActionBar(rootView!!.findViewById(R.id.ll_action_bar))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must run before setupViews, which makes this activity the location listener and
        // dereferences it in the scroll touch handler.
        activity = getActivity() as MainActivity?
        if (arguments != null) {
            onFragmentChangeListener = arguments!!.get(LISTENER) as OnFragmentChangeListener?
            title = arguments!!.get(TITLE) as String?
            kongressName = arguments!!.get(KONGRESS_NAME) as String?
        }
        setupViews()
        initActionBar()
    }


    private fun setupViews() {
        // This assignment compiles only because MainActivity is a subtype of OnLocationListener.
        onLocationListener = activity
        setCurrentYear(requireView().calendarView)
        setupButtonVisible()
        requireView().etDateLocation.setOnClickListener {
            requireView().llFields.visibility = View.GONE
            requireView().calendarView.visibility = View.VISIBLE
        }

        requireView().calendarView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateUnselected(date: Date) {
            }

            // Trace for taps on the 5th and then the 9th: the first sets dateFrom to the 5th, the
            // second rebuilds both ends and closes the calendar. A later tap resets the range
            // below.
            override fun onDateSelected(date: Date) {
                dateClickCount++
                if (dateClickCount > 0) {
                    dateFrom = DateHelper.convertDateToRestaurantFormat(date)
                    dateTo = ""
                }

                if (dateClickCount == 2) {
                    // On the second tap both ends are read from the calendar's selection list
                    // rather than from the tap order, so its first and last entries define the
                    // range.
                    dateFrom = DateHelper
                            .convertDateToRestaurantFormat(requireView().calendarView.selectedDates[0])
                    dateTo = DateHelper
                            .convertDateToRestaurantFormat(requireView().calendarView.selectedDates[requireView().calendarView.selectedDates.size - 1])
                    val range = DateHelper.convertDateToRestBooking(dateFrom) + " - " + DateHelper.convertDateToRestBooking(dateTo)
                    requireView().etDateLocation.setText(range)
                    requireView().llFields.visibility = View.VISIBLE
                    requireView().calendarView.visibility = View.GONE
                    // The date field has just been filled, so the ready button appears once rooms
                    // also has text.
                    setupButtonVisible()
                }

                // A third tap resets the range and starts a new selection
                if (dateClickCount >= 3) {
                    // The count goes back to 1, so this tap is counted as the first of a new
                    // range and its date stays as the start (and the only day selected).
                    dateClickCount = 1
                    dateTo = ""
                    requireView().etDateLocation.setText("")
                    setupButtonVisible()
                    requireView().calendarView.clearHighlightedDates()
                    requireView().calendarView.clearSelectedDates()
                    requireView().calendarView.selectDate(date)
                }
            }
        })

        requireView().ratingBar.onRatingBarChangeListener = RatingBar.OnRatingBarChangeListener { _, rating, _ ->
            stars = rating.toInt()
            setupButtonVisible()
        }

        requireView().etRoomsLocation.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Re-checked on every edit, so clearing the rooms field hides the ready button
                // again.
                setupButtonVisible()
            }
        })

        requireView().scrollLocation.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // Returning false lets the scroll view still handle the touch after the keyboard
                // is hidden.
                KeyboardHelper.hideKeyboard(activity!!.currentFocus, requireView().llFields.context)
                return false
            }
        })

        requireView().ivPersonMinus.setOnClickListener {
            // At 1 the count stays at 1, so the guest count cannot drop below one.
            if (person > 1) {
                person--
            } else {
                person = 1
            }
            requireView().tvPersonCount.text = person.toString()
            setPersonCount()
        }

        requireView().ivPersonPlus.setOnClickListener {
            // At 10 the count stays at 10, so tapping plus again changes nothing.
            if (person < 10) {
                person++
            }
            requireView().tvPersonCount.text = person.toString()
            setPersonCount()
        }


        requireView().tvReady.setOnClickListener {

            // The button is only visible when this field is non-empty.
            val rooms = requireView().etRoomsLocation.text.toString().toInt()

            if (onLocationListener != null) {
                onLocationListener!!.onLocationSend(dateFrom, dateTo, rooms, person, stars, requireView().etCommentLocation.text.toString(), kongressName)
            }

            if (onFragmentChangeListener != null) {
                // The location is sent first, and only then is this fragment closed under its own
                // TAG.
                onFragmentChangeListener!!.onBackPressedFragment(TAG)
            }

        }
    }

    private fun setPersonCount() {
        // For 3 guests this gives "3 " followed by the plural form the resources choose for 3.
        val quantityString = person.toString() + " " +
                resources.getQuantityString(
                        R.plurals.restaurant_guest_count,
                        person)
        requireView().etPersonLocationCount.setText(quantityString)
    }

    private fun setupButtonVisible() {
        if (!TextUtils.isEmpty(requireView().etDateLocation.text.toString())
                && !TextUtils.isEmpty(requireView().etRoomsLocation.text.toString())) {
            requireView().tvReady.visibility = View.VISIBLE
        } else {
            requireView().tvReady.visibility = View.GONE
        }
    }


    private fun initActionBar() {
        if (actionBar != null) {
            actionBar!!.setTitle(title)
            actionBar!!.setSearchActionBarOff()
            actionBar!!.hideBottomView()
            actionBar!!.setActionFirstListener(0, null)
            actionBar!!.setActionSecondListener(0, null)
            actionBar!!.setActionThirdListener(0, null)
            actionBar!!.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // While the calendar is open, back closes it and returns to the form instead
                    // of leaving the fragment.
                    if (requireView().calendarView.visibility == View.VISIBLE) {
                        requireView().llFields.visibility = View.VISIBLE
                        requireView().calendarView.visibility = View.GONE
                        setupButtonVisible()
                    } else {
                        if (onFragmentChangeListener != null) {
                            onFragmentChangeListener!!.onBackPressedFragment(TAG)
                        }
                    }
                }
            })

            actionBar!!.hideStatus()

            actionBar!!.hideBottomView()


        }
    }

    override fun onChange(newText: String) {

    }

    override fun onLeft() {

    }

    override fun onRight() {

    }

    private fun setCurrentYear(calendarView: CalendarPickerView) {

        val weekdays = arrayOf("", "ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")

        val nextYear = Calendar.getInstance()

        nextYear.add(Calendar.YEAR, 1)

        val lastYearCal = Calendar.getInstance()
        // Setting YEAR to the current year leaves this calendar at the present moment. The
        // selectable range therefore runs from now to the same moment one year later.
        lastYearCal[Calendar.YEAR] = Calendar.getInstance()[Calendar.YEAR]
        val lastYear: Date = lastYearCal.time

        calendarView
                .init(lastYear, nextYear.time)
                .setShortWeekdays(weekdays)
                .inMode(CalendarPickerView.SelectionMode.RANGE)
    }

    override fun onResume() {
        super.onResume()
        // The watcher is created lazily on the first resume and reused afterwards. It is
        // subscribed on every resume and unsubscribed on every pause.
        if (keyboardWatcher != null) {
            keyboardWatcher?.subscribe()
        } else {
            keyboardWatcher = KeyboardWatcher(activity, this)
            keyboardWatcher?.subscribe()
        }
    }

    override fun onPause() {
        super.onPause()
        keyboardWatcher?.unsubscribe()
    }

    override fun onKeyboardShow() {
        // Hides the activity's tab layout while the keyboard is up, and onKeyboardHide shows it
        // again.
        activity!!.isShowTabLayout(false)
    }

    override fun onKeyboardHide() {
        activity!!.isShowTabLayout(true)
    }

    fun notifyVisibleRange() {

    }


    interface OnLocationListener {
        fun onLocationSend(startDate: String, endDate: String, room: Int, person: Int, stars: Int, comment: String, kongressName: String?)
    }

    companion object {
        const val TAG = "kongress_location_fragment"
        private const val LISTENER = "listener"
        const val TITLE = "kongress_location_title"
        const val KONGRESS_NAME = "kongress_name"


        fun newInstance(listener: OnFragmentChangeListener?, title: String?, kongressName : String?): KongressLocationFragment {
            val kongressLocationFragment = KongressLocationFragment()
            val bundle = Bundle()
            // Stored with putSerializable, so the listener passed in must be Serializable.
            bundle.putSerializable(LISTENER, listener)
            bundle.putString(TITLE, title)
            bundle.putString(KONGRESS_NAME, kongressName)
            kongressLocationFragment.arguments = bundle
            return kongressLocationFragment
        }
    }
}
