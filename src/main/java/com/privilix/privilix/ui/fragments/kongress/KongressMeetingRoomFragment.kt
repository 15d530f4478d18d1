/*
 * Books a meeting room for a congress: the user picks a day from a four-column grid of dates
 * between two bounds, sets a person count from 1 to 20 and may add a comment. Arguments from
 * newInstance are read in onActivityCreated before setupViews and initActionBar run, because the
 * date grid needs both bounds. Picking or clearing a date in the adapter sets or empties
 * currentDate and dateS, which decide whether the ready button shows. Pressing it passes person,
 * dateS, comment and kongressName to the activity and goes back, while a keyboard watcher toggles
 * the activity's tab layout.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.kongress.MeetingRoomDateListAdapter
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.KeyboardWatcher
import java.util.Calendar

class KongressMeetingRoomFragment : BaseFragment(), ActionBar.OnSearchChange,
    OnKeyboardListener, MeetingRoomDateListAdapter.OnMeetingDateListener {

    private var rootView: LinearLayout? = null
    private var actionBar: ActionBar? = null
    private var activity: MainActivity? = null
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var title: String? = null
    private var kongressName: String? = null
    /**
     * Set only in onActivityCreated from the arguments; reading them before then, or with no
     * arguments bundle, throws because they are lateinit.
     */
    private lateinit var dateFrom: String
    private lateinit var dateTo: String
    private var onMeetingRoomListener: OnMeetingRoomListener? = null
    private var comment = ""
    /**
     * Kept between 1 and 20 by the minus and plus handlers.
     */
    private var person = 1
    private var currentDate = ""
    /**
     * Formatted date that is sent with the booking; stays empty until a date is picked and returns
     * to empty on clear.
     */
    private var dateS = ""
    private var keyboardWatcher: KeyboardWatcher? = null
    /**
     * Created once in onActivityCreated; onDateClick overwrites only year, month and day, so the
     * other fields keep the values from creation.
     */
    private var calendar: Calendar? = null

    companion object {
        const val TAG = "kongress_meeting_room_fragment"
        const val TITLE = "kongress_meeting_room_title"
        const val DATE_FROM = "kongress_meeting_room_date_from"
        const val DATE_TO = "kongress_meeting_room_date_to"
        const val KONGRESS_NAME = "kongress_name"

        fun newInstance(
            onFragmentChangeListener: OnFragmentChangeListener?,
            title: String?,
            date1: String,
            date2: String,
            kongressName: String?
        ): KongressMeetingRoomFragment {
            val fragment = KongressMeetingRoomFragment()
            val bundle = Bundle()
            // putSerializable only accepts a Serializable, so the listener type must be one for
            // this call to compile.
            bundle.putSerializable("listener", onFragmentChangeListener)
            bundle.putString(TITLE, title)
            bundle.putString(DATE_FROM, date1)
            bundle.putString(DATE_TO, date2)
            bundle.putString(KONGRESS_NAME, kongressName)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = LinearLayout(getActivity())
        // attachToRoot is true, so the inflated layout becomes a child of the LinearLayout
        // wrapper, which is what the fragment returns.
        inflater.inflate(R.layout.fragment_kongress_meeting_room, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews() {
        rootView!!.apply {
            actionBar = ActionBar(findViewById<FrameLayout>(R.id.ll_action_bar))
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity = getActivity() as MainActivity?
        calendar = Calendar.getInstance()
        arguments?.let {
            onFragmentChangeListener =
                it["listener"] as OnFragmentChangeListener?
            title = it[TITLE] as String?
            dateFrom = it[DATE_FROM] as String
            dateTo = it[DATE_TO] as String
            kongressName = it[KONGRESS_NAME] as String?
        }
        setupViews()
        initActionBar()
    }

    private fun setupViews() {
        // The activity must implement OnMeetingRoomListener, or this cast throws.
        onMeetingRoomListener = getActivity() as OnMeetingRoomListener?
        requireView().findViewById<TextView>(R.id.tvReady).setOnClickListener {
            if (onMeetingRoomListener != null)
                // The listener gets person, dateS and comment as they are at the moment of the
                // click, then the fragment asks to be popped by its TAG.
                onMeetingRoomListener!!.onMeetingRoomSend(person, dateS, comment, kongressName)
            if (onFragmentChangeListener != null)
                onFragmentChangeListener!!.onBackPressedFragment(TAG)
        }

        requireView().findViewById<EditText>(R.id.etCommentMeeting).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Reads the field itself rather than s, so comment always mirrors the whole
                // current text after each keystroke.
                comment = requireView().findViewById<EditText>(R.id.etCommentMeeting).text.toString()
                setupButtonVisible()
            }

            override fun afterTextChanged(s: Editable) {}

        })

        requireView().findViewById<ImageView>(R.id.ivPersonMinus).setOnClickListener {
            // Never goes below 1; at 1 a press leaves it at 1 but still refreshes both count
            // views.
            if (person > 1) {
                person -= 1
            } else {
                person = 1
            }
            requireView().findViewById<TextView>(R.id.tvPersonCount).text = person.toString()
            setPersonCount()
        }

        requireView().findViewById<ImageView>(R.id.ivPersonPlus).setOnClickListener {
            // Caps at 20: pressing plus at 20 leaves 20 and only rewrites the same text.
            if (person < 20) {
                person += 1
            }
            requireView().findViewById<TextView>(R.id.tvPersonCount).text = person.toString()
            setPersonCount()
        }

        setupButtonVisible()
        setDateList()
    }

    private fun setPersonCount() {
        // The plural form is chosen by person, so with person 3 the field shows "3 " followed by
        // the plural word for that quantity.
        val count = resources.getQuantityString(
            R.plurals.restaurant_guest_count,
            person
        )
        requireView().findViewById<AppCompatEditText>(R.id.etPersonCount).setText("$person $count")
    }

    private fun setDateList() {
        val layoutManager: LinearLayoutManager =
            GridLayoutManager(requireView().findViewById<RecyclerView>(R.id.rvMeetingDates).context, 4)
        layoutManager.isSmoothScrollbarEnabled = true
        val adapter =
            MeetingRoomDateListAdapter(
                DateHelper.getMeetingRoomDates(dateFrom, dateTo, "dd MMM yyyy"),
                this
            )
        requireView().findViewById<RecyclerView>(R.id.rvMeetingDates).apply {
            this.layoutManager = layoutManager
            itemAnimator = DefaultItemAnimator()
            isVerticalScrollBarEnabled = true
            this.adapter = adapter
        }
    }

    private fun setupButtonVisible() {
        // currentDate and dateS are set together in onDateClick and emptied together in
        // onDateClear, so the button shows only while a date is picked; the comment text has no
        // effect on it.
        if (!TextUtils.isEmpty(currentDate) && !TextUtils.isEmpty(dateS)) {
            requireView().findViewById<TextView>(R.id.tvReady).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvReady).visibility = View.GONE
        }
    }

    private fun initActionBar() {
        actionBar?.apply {
            setTitle(this@KongressMeetingRoomFragment.title)
            setSearchActionBarOff()
            hideBottomView()
            setActionFirstListener(0, null)
            setActionSecondListener(0, null)
            setActionThirdListener(0, null)
            // The back arrow pops the fragment by TAG the same way the ready button does.
            setHomeListener(R.drawable.arrow_back, View.OnClickListener {
                if (onFragmentChangeListener != null) {
                    onFragmentChangeListener!!.onBackPressedFragment(TAG)
                }
            })
            hideStatus()
            hideBottomView()
        }
    }

    override fun onResume() {
        super.onResume()
        // The watcher is created on the first resume and kept afterward, so later resumes only
        // subscribe again.
        if (keyboardWatcher != null) {
            keyboardWatcher!!.subscribe()
        } else {
            keyboardWatcher = KeyboardWatcher(activity, this)
            keyboardWatcher!!.subscribe()
        }
    }

    override fun onPause() {
        super.onPause()
        if (keyboardWatcher != null) {
            keyboardWatcher!!.unsubscribe()
        }
    }

    fun notifyVisibleRange() {

    }

    override fun onChange(string: String) {

    }

    override fun onKeyboardShow() {
        // activity is assigned in onActivityCreated, so keyboard callbacks that arrive earlier
        // would throw.
        activity!!.isShowTabLayout(false)
    }

    override fun onKeyboardHide() {
        activity!!.isShowTabLayout(true)
    }

    override fun onLeft() {
    }

    override fun onRight() {
    }

    override fun onDateClick(year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // currentDate is kept as yyyy-MM-dd with zero-padded month and day
        var monthS = (monthOfYear + 1).toString()
        monthS = if (monthOfYear + 1 < 10) {
            "0$monthS"
        } else monthS
        var dayS = dayOfMonth.toString()
        dayS = if (dayOfMonth < 10) {
            "0$dayS"
        } else dayOfMonth.toString()
        currentDate = "$year-$monthS-$dayS"
        calendar!![Calendar.YEAR] = year
        // Calendar.MONTH is zero-based too, so monthOfYear is stored unchanged here.
        calendar!![Calendar.MONTH] = monthOfYear
        calendar!![Calendar.DAY_OF_MONTH] = dayOfMonth
        // This formatted value, not currentDate, is what onMeetingRoomSend receives.
        dateS = DateHelper.convertDateToRestaurantFormat(calendar!!.time)
        setupButtonVisible()
    }

    override fun onDateClear() {
        // Emptying both strings hides the ready button through setupButtonVisible.
        currentDate = ""
        dateS = ""
        setupButtonVisible()
    }

    /**
     * Implemented by the hosting activity, which receives the booking when the ready button is
     * pressed.
     */
    interface OnMeetingRoomListener {
        fun onMeetingRoomSend(
            person: Int,
            date: String,
            comment: String,
            kongressName: String?
        )
    }
}
