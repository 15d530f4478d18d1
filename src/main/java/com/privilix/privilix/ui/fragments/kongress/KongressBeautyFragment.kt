/*
 * Shows a form where the user picks a beauty service type from a popup list, a date and a time
 * from picker dialogs, and may type a comment, then sends these values to the hosting activity.
 * onCreateView builds the view first. onActivityCreated then reads the arguments that newInstance
 * stored, and only after that are the listeners and the action bar wired. The chosen date and time
 * go into one shared calendar, and dateS is rebuilt from it after either pick. The ready button
 * stays hidden until type, date and time are all filled, and pressing it passes the values on and
 * leaves the fragment.
 */
package com.privilix.privilix.ui.fragments.kongress

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.ListPopupWindow

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnFragmentChangeListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.fragments.BaseFragment
import com.privilix.privilix.utils.KeyboardWatcher
import com.privilix.privilix.utils.OwnUtils

import java.util.Calendar
import java.util.Date

/**
 * Serves as its own date and time set listener, so both picker dialogs report back to onDateSet
 * and onTimeSet. It is also the keyboard listener handed to KeyboardWatcher.
 */
class KongressBeautyFragment() : BaseFragment(), OnKeyboardListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * The service type chosen from the popup. It stays empty until a pick, which keeps the ready
     * button hidden.
     */
    private var type = ""
    private var comment = ""
    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    /**
     * Created in onActivityCreated and shared by onDateSet and onTimeSet, so the date part and the
     * time part build up in one instance. Both callbacks dereference it with !!, so they rely on
     * onActivityCreated having run.
     */
    private var calendar: Calendar? = null
    private var activity: MainActivity? = null

    private var actionBar: ActionBar? = null
    private var rootView: LinearLayout? = null
    private var keyboardWatcher: KeyboardWatcher? = null

    private var onBeautyListener: OnRCBeautyListener? = null
    /**
     * currentDate holds year-month-day text and currentTime holds hour:minute text. Both gate the
     * ready button and preset the pickers when the pickers are reopened.
     */
    private var currentDate = ""
    private var currentTime = ""
    /**
     * Formatted from calendar after each date or time pick, and null before the first pick.
     */
    private var dateS: String? = null
    private var title: String? = null
    private var kongressName: String? = null

    private var mListPopupWindow: ListPopupWindow? = null

    private var types: kotlin.Array<String> = arrayOf("Парикмахерские услуги", "Визаж", "Маникюр и педикюр", "Массаж", "Другое")

    companion object {
        const val TAG = "kongress_beauty_fragment"
        const val TITLE = "kongress_bauty_title"
        const val CURRENT_LOCATION = 262
        const val KONGRESS_NAME = "kongress_name"

        // Stores the listener and both strings in the arguments bundle. They are read back only in
        // onActivityCreated.
        fun newInstance(listener: OnFragmentChangeListener?, title: String?, kongressName: String?): KongressBeautyFragment {
            val kongressBeautyFragment = KongressBeautyFragment()

            val args = Bundle()
            args.putSerializable("listener", listener)
            args.putString(TITLE, title)
            args.putString(KONGRESS_NAME, kongressName)

            kongressBeautyFragment.arguments = args
            return kongressBeautyFragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The layout is inflated into, and attached to, a LinearLayout built here, so rootView is
        // the view that is returned.
        rootView = LinearLayout(getActivity())
        inflater.inflate(R.layout.fragment_kongress_beauty, rootView, true)

        findViews()

        return rootView
    }

    private fun findViews() {
        actionBar = ActionBar(rootView!!.findViewById<FrameLayout>(R.id.ll_action_bar))
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A host that is neither null nor a MainActivity makes this cast throw.
        this.activity = getActivity() as MainActivity?
        calendar = Calendar.getInstance()

        if (arguments != null) {
            onFragmentChangeListener = arguments!!.get("listener") as OnFragmentChangeListener?
            title = arguments!!.get(TITLE) as String?
            kongressName = arguments!!.get(KONGRESS_NAME) as String?
        }

        setupViews()
        initActionBar()
    }

    private fun setupViews() {
        // The host must also implement OnRCBeautyListener, or this cast throws ClassCastException.
        onBeautyListener = activity as OnRCBeautyListener?

        requireView().findViewById<AppCompatEditText>(R.id.etDateBag).setOnClickListener {
            // The dialog opens on today, and a date parsed from currentDate replaces it further
            // down when one was chosen earlier.
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = Date(System.currentTimeMillis())
            val datePickerDialog = DatePickerDialog(requireView().findViewById<AppCompatEditText>(R.id.etDateBag).context, R.style.DialogTheme, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            datePickerDialog.setOnShowListener {
                OwnUtils.setPickerDialogInterface(datePickerDialog)
            }
            if (currentDate.isNotEmpty()) {
                val date: Date? = DateHelper.convertFlightDate(currentDate)
                if (date != null) {
                    val cal: Calendar = Calendar.getInstance()
                    cal.time = date
                    datePickerDialog.datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
                }
            }
            // Selectable dates run from today up to three months ahead
            try {
                // minDate comes from this local calendar, which holds the moment of the tap, not
                // from the shared calendar field.
                datePickerDialog.datePicker.minDate = calendar.timeInMillis
            } catch (e: Exception) {
                e.printStackTrace()
                datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
            }
            val maxDate: Calendar = Calendar.getInstance()
            maxDate.add(Calendar.MONTH, 3)
            try {
                datePickerDialog.datePicker.maxDate = maxDate.timeInMillis
            } catch (e: Exception) {
                e.printStackTrace()
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis() + 7776000000L
            }
            datePickerDialog.show()
        }

        requireView().findViewById<AppCompatEditText>(R.id.etTimeBag).setOnClickListener {
            val calendar: Calendar = Calendar.getInstance()
            calendar.time = Date(System.currentTimeMillis())
            // The final true opens the picker in 24-hour mode. It starts at the current time
            // unless currentTime can be parsed.
            val timePickerDialog = TimePickerDialog(requireView().findViewById<AppCompatEditText>(R.id.etTimeBag).context, R.style.DialogTheme, this, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true)
            timePickerDialog.setOnShowListener {
                OwnUtils.setPickerDialogInterface(timePickerDialog)
            }
            if (currentTime.isNotEmpty()) {
                val date: Date? = DateHelper.convertTransferTime(currentTime)
                if (date != null) {
                    val cal: Calendar = Calendar.getInstance()
                    cal.time = date
                    timePickerDialog.updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE))
                }
            }
            timePickerDialog.show()
        }

        requireView().findViewById<TextView>(R.id.tvReady).setOnClickListener {
            // A null dateS would become text here, but the button only becomes visible once a date
            // and a time are set, and setting either one fills dateS.
            onBeautyListener?.onRCBeautySend(type, dateS.toString(), comment, kongressName)
            onFragmentChangeListener?.onBackPressedFragment(TAG)
        }

        val etComment = requireView().findViewById<EditText>(R.id.etCommentBag)
        etComment.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            // The whole field text is copied on every change. The comment is optional, so
            // rerunning the check does not change visibility by itself.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                comment = etComment.text.toString()
                setupButtonVisible()
            }
        })

        requireView().findViewById<AppCompatEditText>(R.id.etKitchen).setOnClickListener {
            // Null until setupList runs at the end of setupViews.
            mListPopupWindow?.show()
        }

        // Sets the initial hidden state, since all three gating values start empty.
        setupButtonVisible()
        setupList()
    }

    private fun setupList() {
        mListPopupWindow = ListPopupWindow(context!!)
        mListPopupWindow?.setAnchorView(requireView().findViewById<View>(R.id.llKitchen))
        mListPopupWindow?.setAdapter(ArrayAdapter(context!!, R.layout.listpopupwindow_item, types))
        mListPopupWindow?.setModal(true)

        // Index i reads from types, the same array the adapter was built from, so the shown row
        // and the stored type match.
        mListPopupWindow?.setOnItemClickListener { adapterView, view, i, l ->
            requireView().findViewById<AppCompatEditText>(R.id.etKitchen).setText(types[i])
            type = types[i]
            setupButtonVisible()
            mListPopupWindow?.dismiss()
        }
    }

    private fun setupButtonVisible() {
        // For example, with a date and a time picked but no type, the button stays GONE. The
        // comment is never checked.
        if (!TextUtils.isEmpty(currentDate) && !TextUtils.isEmpty(currentTime) && !TextUtils.isEmpty(type)) {
            requireView().findViewById<TextView>(R.id.tvReady).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvReady).visibility = View.GONE
        }
    }

    private fun initActionBar() {
        actionBar?.let {
            actionBar!!.setTitle(title)
            actionBar!!.setSearchActionBarOff()
            actionBar!!.hideBottomView()

            // Passing 0 and null to every action slot leaves only the home arrow, which pops this
            // fragment by TAG.
            actionBar!!.setActionFirstListener(0, null)
            actionBar!!.setActionSecondListener(0, null)
            actionBar!!.setActionThirdListener(0, null)

            actionBar!!.setHomeListener(R.drawable.arrow_back, View.OnClickListener {
                onFragmentChangeListener?.onBackPressedFragment(TAG)
            })

            actionBar!!.hideStatus()
            actionBar!!.hideBottomView()
        }
    }

    fun notifyVisibleRange() {

    }

    override fun onResume() {
        super.onResume()
        // The watcher is created on the first resume and reused afterwards. onPause unsubscribes
        // it, so keyboard events reach this fragment only while it is resumed.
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

    /**
     * Hides the activity's tab layout while the keyboard is open, and onKeyboardHide restores it.
     */
    override fun onKeyboardShow() {
        activity!!.isShowTabLayout(false)
    }

    override fun onKeyboardHide() {
        activity!!.isShowTabLayout(true)
    }

    override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based, hence the +1. For example, monthOfYear 2 and day 7
        // give month 3 and the suffix -03-07, with each part zero-padded when below 10.
        val month = monthOfYear + 1
        currentDate = "$year-${if (month < 10) "0$month" else "$month"}-${if (dayOfMonth < 10) "0$dayOfMonth" else "$dayOfMonth"}"
        val strDate = DateHelper.convertDateTo_dd_MMM_yyyy(currentDate)
        requireView().findViewById<AppCompatEditText>(R.id.etDateBag).setText(strDate)
        // The zero-based month goes into the calendar unchanged because Calendar.MONTH is
        // zero-based too. Any hour and minute set earlier by onTimeSet are kept.
        calendar!!.set(Calendar.YEAR, year)
        calendar!!.set(Calendar.MONTH, monthOfYear)
        calendar!!.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        dateS = DateHelper.convertDateToCongressServerFormat(calendar!!.time)
        setupButtonVisible()
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // Zero-pads both parts, so hour 9 and minute 5 give 09:05.
        currentTime = "${if (hourOfDay < 10) "0$hourOfDay" else "$hourOfDay"}:${if (minute < 10) "0$minute" else "$minute"}"
        requireView().findViewById<AppCompatEditText>(R.id.etTimeBag).setText(currentTime)
        // Only hour and minute change, so a date picked earlier is kept. If no date was picked,
        // dateS uses the calendar's date from onActivityCreated.
        calendar!!.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar!!.set(Calendar.MINUTE, minute)
        dateS = DateHelper.convertDateToCongressServerFormat(calendar!!.time)
        setupButtonVisible()
    }

    /**
     * Implemented by the hosting activity, which receives the type, dateS, comment and
     * kongressName when the ready button is pressed.
     */
    interface OnRCBeautyListener {
        fun onRCBeautySend(type: String?, dataS: String?, comment: String?, kongressName: String?)
    }
}
