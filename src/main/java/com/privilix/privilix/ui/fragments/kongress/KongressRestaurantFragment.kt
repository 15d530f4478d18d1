/*
 * Collects a restaurant booking request: a cuisine chosen from a popup list, a date and a time
 * from picker dialogs, a guest count and a free-text comment. onCreateView inflates the layout,
 * and onActivityCreated then reads the arguments, wires every control and sets up the action bar.
 * Each pick updates a display string (currentDate or currentTime) and also the shared calendar,
 * from which dateS is rebuilt. The Ready button appears only once date, time and cuisine are all
 * set; tapping it passes the values to the host activity and navigates back. A keyboard watcher,
 * subscribed in onResume and unsubscribed in onPause, toggles the activity's tab layout.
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.DatePicker
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.ListPopupWindow

import com.google.android.material.textfield.TextInputLayout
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

class KongressRestaurantFragment : BaseFragment(), OnKeyboardListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    companion object {
        const val CURRENT_LOCATION = 262
        const val TAG = "kongress_beauty_fragment"
        const val TITLE = "kongress_bauty_title"
        const val KONGRESS_NAME = "kongress_name"

        /**
         * The listener goes through putSerializable, so it travels in the arguments bundle as a
         * Serializable value. onActivityCreated reads all three entries back under the same keys.
         */
        fun newInstance(listener: OnFragmentChangeListener?, title: String?, kongressName: String?): KongressRestaurantFragment {
            val fragment = KongressRestaurantFragment()
            val bundle = Bundle()
            bundle.putSerializable("listener", listener)
            bundle.putString(TITLE, title)
            bundle.putString(KONGRESS_NAME, kongressName)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var onFragmentChangeListener: OnFragmentChangeListener? = null
    private var onRCRestaurantListener: OnRCRestaurantListener? = null
    private var title: String? = null
    private var kongressName: String? = null
    /**
     * Assigned in onCreateView, before findViews or any requireView lookup runs.
     */
    private lateinit var rootView: LinearLayout
    private var actionBar: ActionBar? = null
    private var mainActivity: MainActivity? = null
    private var keyboardWatcher: KeyboardWatcher? = null
    /**
     * Holds "yyyy-MM-dd" text built in onDateSet. The empty string means no date has been picked;
     * this gates the Ready button and whether the picker reopens on an earlier choice.
     */
    private var currentDate = ""
    /**
     * Holds zero-padded "HH:mm" text from onTimeSet, with the same empty-means-unset rule as
     * currentDate.
     */
    private var currentTime = ""
    /**
     * Stays null until a date or time is picked. The Ready button needs both to be picked, so by
     * the time it can be tapped dateS has been rebuilt at least once.
     */
    private var dateS: String? = null
    /**
     * Created in onActivityCreated with the current moment. Only date, hour and minute are
     * overwritten later, so the seconds keep their creation-time values.
     */
    private lateinit var calendar: Calendar
    private var kitchen = ""
    /**
     * Kept within 1..20 by the minus and plus handlers.
     */
    private var person = 1
    private var comment = ""

    private var mListPopupWindow: ListPopupWindow? = null
    private var kitchens = arrayOf("Грузинские рестораны", "Итальянские рестораны", "Русская кухня",
            "Японские рестораны", "Стейки", "Рыба и морепродукты", "Винные рестораны и бары",
            "Ночные клубы", "Другое")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout is inflated with attachToRoot true, so it becomes a child of this
        // LinearLayout, and the wrapper is what the fragment returns as its view.
        rootView = LinearLayout(activity)
        inflater.inflate(R.layout.fragment_kongress_restaurant, rootView, true)
        findViews()
        return rootView
    }

    private fun findViews() {
        // Must run before initActionBar, which only acts when actionBar is non-null.
        actionBar = ActionBar(rootView.findViewById(R.id.ll_action_bar) as FrameLayout)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        mainActivity = activity as MainActivity?
        calendar = Calendar.getInstance()

        val bundle = arguments
        if (bundle != null) {
            // These keys must match the ones written in newInstance.
            onFragmentChangeListener = bundle.get("listener") as OnFragmentChangeListener?
            title = bundle.get(TITLE) as String?
            kongressName = bundle.get(KONGRESS_NAME) as String?
        }

        // This runs after onCreateView, so requireView inside setupViews finds the inflated
        // layout.
        setupViews()
        initActionBar()
    }

    private fun setupViews() {
        // The cast throws if a non-null host activity does not implement OnRCRestaurantListener,
        // so the host must implement it.
        onRCRestaurantListener = activity as OnRCRestaurantListener?

        requireView().findViewById<EditText>(R.id.etDateBag).setOnClickListener {
            showDateDialog()
        }

        requireView().findViewById<TextInputLayout>(R.id.tilDateBag).setOnClickListener {
            showDateDialog()
        }

        requireView().findViewById<EditText>(R.id.etTimeBag).setOnClickListener {
            showTimeDialog()
        }

        requireView().findViewById<TextInputLayout>(R.id.tilTimeBag).setOnClickListener {
            showTimeDialog()
        }

        requireView().findViewById<TextView>(R.id.tvReady).setOnClickListener {
            // dateS carries the combined date and time. The literal tag passed to
            // onBackPressedFragment equals TAG.
            onRCRestaurantListener?.onRCRestaurantSend(kitchen, dateS.toString(), person, comment, kongressName)
            onFragmentChangeListener?.onBackPressedFragment("kongress_beauty_fragment")
        }

        requireView().findViewById<EditText>(R.id.etCommentBag).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable) {

                }

                override fun beforeTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // The comment is re-read in full on every edit. setupButtonVisible is re-run,
                    // even though the comment does not affect it.
                    comment = requireView().findViewById<EditText>(R.id.etCommentBag).text.toString()
                    setupButtonVisible()
                }
            })
        }

        requireView().findViewById<ImageView>(R.id.ivPersonMinus).setOnClickListener {
            // With person at 1, it stays 1, so the count never drops below one guest.
            person = if (person > 1) person - 1 else 1
            requireView().findViewById<TextView>(R.id.tvPersonCount).text = person.toString()
            setPersonCount()
        }

        requireView().findViewById<ImageView>(R.id.ivPersonPlus).setOnClickListener {
            // With person at 20, it stays 20.
            person = if (person < 20) person + 1 else person
            requireView().findViewById<TextView>(R.id.tvPersonCount).text = person.toString()
            setPersonCount()
        }

        requireView().findViewById<AppCompatEditText>(R.id.etKitchen).apply {
            setOnClickListener {
                // The popup is built by setupList at the end of setupViews, so it is null until
                // then, hence the safe call.
                mListPopupWindow?.show()
            }
        }

        // At this point date, time and cuisine are all empty, so Ready starts hidden.
        setupButtonVisible()
        setupList()
    }

    private fun showDateDialog() {
        val currentDateCalendar = Calendar.getInstance()
        val currentDate = System.currentTimeMillis()
        currentDateCalendar.time = Date(currentDate)

        var dateDialog = DatePickerDialog(requireView().findViewById<EditText>(R.id.etDateBag).context,
                R.style.DialogTheme,
                this,
                currentDateCalendar.get(Calendar.YEAR),
                currentDateCalendar.get(Calendar.MONTH),
                currentDateCalendar.get(Calendar.DAY_OF_MONTH))

        dateDialog.setOnShowListener {
            OwnUtils.setPickerDialogInterface(dateDialog)
        }
        // this.currentDate refers to the String field; the local currentDate above is a Long
        // timestamp that shadows it.
        if (this.currentDate.isNotEmpty()) {
            // reopen the picker on the previously chosen date
            val dateAfter = DateHelper.convertFlightDate(this.currentDate)
            if (dateAfter != null) {
                val calendar = Calendar.getInstance()
                calendar.time = dateAfter
                dateDialog.datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
            }
        }
        try {
            // Setting minDate to now blocks past days. The fallback sets it one second earlier
            // instead.
            dateDialog.datePicker.minDate = currentDateCalendar.timeInMillis
        } catch (e: Exception) {
            e.printStackTrace()
            dateDialog.datePicker.minDate = System.currentTimeMillis() - 1000
        }
        val calendarMax = Calendar.getInstance()
        // The upper bound is three calendar months ahead. The fallback approximates this as
        // 3*30*24*60*60*1000 = 7,776,000,000 ms, and the Long literals keep it from overflowing
        // Int, whose maximum is 2,147,483,647.
        calendarMax.add(Calendar.MONTH, 3)
        try {
            dateDialog.datePicker.maxDate = calendarMax.timeInMillis // 3 месяца
        } catch (e: Exception) {
            e.printStackTrace()
            dateDialog.datePicker.maxDate = System.currentTimeMillis() + 3L * 30L * 24L * 60L * 60L * 1000L
        }
        dateDialog.show()
    }

    private fun showTimeDialog() {
        val currentDateCalendar = Calendar.getInstance()
        val currentDate = System.currentTimeMillis()
        currentDateCalendar.time = Date(currentDate)

        var dateDialog = TimePickerDialog(requireView().findViewById<EditText>(R.id.etTimeBag).context,
                R.style.DialogTheme,
                this,
                currentDateCalendar.get(Calendar.HOUR_OF_DAY),
                currentDateCalendar.get(Calendar.MINUTE),
                true)
        dateDialog.setOnShowListener {
            OwnUtils.setPickerDialogInterface(dateDialog)
        }
        if (currentTime.isNotEmpty()) {
            // reopen the picker on the previously chosen time
            val dateAfter = DateHelper.convertTransferTime(this.currentTime)
            if (dateAfter != null) {
                val calendar = Calendar.getInstance()
                calendar.time = dateAfter
                dateDialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
            }
        }
        dateDialog.show()
    }

    private fun setupList() {
        mListPopupWindow = ListPopupWindow(requireContext()).apply {
            anchorView = requireView().findViewById<LinearLayout>(R.id.llKitchen)
            setAdapter(ArrayAdapter(requireContext(), R.layout.listpopupwindow_item, kitchens))
            isModal = true
            // position indexes kitchens directly. A selection fills the field, stores the cuisine,
            // re-checks Ready and closes the modal popup.
            setOnItemClickListener(AdapterView.OnItemClickListener { parent, view, position, id ->
                requireView().findViewById<AppCompatEditText>(R.id.etKitchen).setText(kitchens[position])
                kitchen = kitchens[position]
                setupButtonVisible()
                mListPopupWindow?.dismiss()
            })
        }
    }

    fun notifyVisibleRange() {

    }

    private fun setPersonCount() {
        // getQuantityString picks the plural form for the count; for example, person 3 yields "3 "
        // followed by the form for three.
        val personGender = requireView().resources.getQuantityString(R.plurals.restaurant_guest_count, person)
        val count = "$person $personGender"

        with(requireView()) {
            findViewById<AppCompatEditText>(R.id.etPersonCount).setText(count)
        }
    }

    private fun setupButtonVisible() {
        // Only date, time and cuisine decide visibility; the guest count always has a value, and
        // the comment is optional.
        if (TextUtils.isEmpty(currentDate) || TextUtils.isEmpty(currentTime) || TextUtils.isEmpty(kitchen)) {
            requireView().findViewById<TextView>(R.id.tvReady).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.tvReady).visibility = View.VISIBLE
        }
    }

    private fun initActionBar() {
        actionBar?.apply {
            setTitle(this@KongressRestaurantFragment.title)
            setSearchActionBarOff()
            hideBottomView()
            setActionFirstListener(0, null)
            setActionSecondListener(0, null)
            setActionThirdListener(0, null)
            setHomeListener(R.drawable.arrow_back, View.OnClickListener {
                onFragmentChangeListener?.onBackPressedFragment("kongress_beauty_fragment")
            })
            hideStatus()
            hideBottomView()
        }
    }

    override fun onResume() {
        super.onResume()
        // One watcher is created lazily and reused across later resumes, each paired with the
        // unsubscribe in onPause.
        if (keyboardWatcher != null) {
            keyboardWatcher?.subscribe()
        } else {
            keyboardWatcher = KeyboardWatcher(mainActivity, this)
            keyboardWatcher?.subscribe()
        }
    }

    override fun onPause() {
        super.onPause()
        keyboardWatcher?.unsubscribe()
    }

    override fun onKeyboardShow() {
        // Hides the tab layout while the soft keyboard is open; onKeyboardHide shows it again.
        mainActivity!!.isShowTabLayout(false)
    }

    override fun onKeyboardHide() {
        mainActivity!!.isShowTabLayout(true)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        // DatePicker months are zero-based. Month 2 with day 5 becomes mM 3, giving "-03-05" after
        // the year.
        val mM = month + 1
        currentDate = "$year-${if (mM < 10) "0$mM" else mM}-${if (dayOfMonth < 10) "0$dayOfMonth" else dayOfMonth}"
        val formattedDate = DateHelper.convertDateTo_dd_MMM_yyyy(currentDate)
        requireView().findViewById<EditText>(R.id.etDateBag).apply {
            setText(formattedDate)
        }
        // The calendar keeps any hour and minute set earlier, so dateS combines date and time
        // whichever is picked first.
        calendar.set(Calendar.YEAR, year)
        calendar.set(Calendar.MONTH, month)
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        dateS = DateHelper.convertDateToCongressServerFormat(calendar.time)
        setupButtonVisible()
    }

    override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
        // For example, hour 9 and minute 5 produce "09:05".
        currentTime = "${if (hourOfDay < 10) "0$hourOfDay" else hourOfDay}:${if (minute < 10) "0$minute" else minute}"
        requireView().findViewById<EditText>(R.id.etTimeBag).apply {
            setText(currentTime)
        }
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        // dateS is rebuilt here too, so a later time change still updates the value that is sent.
        dateS = DateHelper.convertDateToCongressServerFormat(calendar.time)
        setupButtonVisible()
    }

    /**
     * Implemented by the host activity, which setupViews casts to obtain it. It receives the
     * booking values when Ready is tapped.
     */
    interface OnRCRestaurantListener {
        fun onRCRestaurantSend(kitchen: String?, dateS: String?, person: Int, comment: String?, kongressName: String?)
    }

}
