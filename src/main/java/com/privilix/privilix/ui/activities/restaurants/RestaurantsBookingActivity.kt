/*
 * Runs a restaurant table-booking screen: the caller passes a restaurant name, address and id as
 * intent extras, and the user picks a date, a guest count and a time slot, then enters a name and
 * a phone number. Each change of date or guest count clears the chosen time and asks DataManager
 * for new slots. The answer arrives in onDataManagerSuccess and fills a five-column grid adapter.
 * When date, time, name and phone are all non-empty, the continue button becomes clickable;
 * tapping it locks the form and sends a reservation request with the stored profile token or an
 * empty one. Depending on the reservation type in the answer, the screen either shows the thanks
 * text or asks for a five-character code, which is sent for confirmation once complete. Failed or
 * empty answers reveal the llSend panel, which returns the booking details to the caller instead.
 */
package com.privilix.privilix.ui.activities.restaurants

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.DatePicker
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.restaurants.RestaurantReservation
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnKeyboardListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.restaurants.RestaurantsTimeListAdapter
import com.privilix.privilix.utils.KeyboardWatcher
import com.privilix.privilix.utils.OwnUtils

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Acts as its own listener for DataManager results, the date dialog, time-slot taps, the code
 * field's text changes and keyboard visibility, so all those callbacks share the fields below and
 * work on the same view hierarchy.
 */
class RestaurantsBookingActivity : BaseActivity(), OnDataManagerListener,
    DatePickerDialog.OnDateSetListener,
    RestaurantsTimeListAdapter.OnRestaurantTimeListener, TextWatcher, OnKeyboardListener {
    /**
     * Stored by initActionBar; setupActionBar skips the title while this is still null.
     */
    private var actionBar: ActionBar? = null
    private var dataManager: DataManager? = null
    private var restaurantsTimeListAdapter: RestaurantsTimeListAdapter? = null
    /**
     * Created on the first onResume and reused afterwards; subscribed while the screen is resumed
     * and unsubscribed in onPause.
     */
    private var keyboardWatcher: KeyboardWatcher? = null

    private var restaurantName = ""
    private var restaurantAddress = ""
    /**
     * Read from the RESTAURANT_ID int extra and stays -1 when the extra is absent; it is sent as a
     * string in the slot request and in the result intent.
     */
    private var restaurantID = -1
    /**
     * Booking date as yyyy-MM-dd with a two-digit month and day, written by setCurrentDate and
     * onDateSet and sent to DataManager.
     */
    private var currentDate = ""
    /**
     * Empty until a slot is tapped in onTimeClick; every date or guest change clears it, which
     * keeps the continue button hidden until a new slot is chosen.
     */
    private var currentTime = ""
    /**
     * Guest count, starting at 2 and kept between 1 and 9 by the minus and plus handlers.
     */
    private var adultCount = 2
    /**
     * Two-digit month and day parts of currentDate, kept so the date dialog can reopen on the
     * chosen day.
     */
    private var monthS = ""
    private var dayS = ""
    private var userName = ""
    private var userPhone = ""
    /**
     * Set from the first reservation in the creation answer and sent with the typed code for
     * confirmation.
     */
    private var reservationID = ""
    /**
     * Reloaded from AppStorage on every getBookingTime call; its token is reused by the
     * reservation and confirmation requests.
     */
    private var profile: Profile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_restaurants_booking)
        // Keeps the soft keyboard closed when the screen opens, even though tietHint requests
        // focus later.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        if (intent != null) {
            // Name and address are copied only when their extras differ from the empty string;
            // otherwise the empty defaults stay.
            if ("" != intent.getStringExtra(RESTAURANT_NAME)) {
                restaurantName = intent.getStringExtra(RESTAURANT_NAME)!!
            }
            if ("" != intent.getStringExtra(RESTAURANT_ADDRESS)) {
                restaurantAddress = intent.getStringExtra(RESTAURANT_ADDRESS)!!
            }
            restaurantID = intent.getIntExtra(RESTAURANT_ID, -1)
        }
        // DataManager must exist before getBookingTime, which uses it at once. The order
        // setCurrentDate, getBookingTime, initViews makes the first slot request use today's date
        // and the default two guests.
        dataManager = DataManager(this, this)
        setCurrentDate()
        getBookingTime()
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // The watcher is built once and then only resubscribed, so its subscription follows the
        // resume and pause cycle.
        if (keyboardWatcher != null) {
            keyboardWatcher!!.subscribe()
        } else {
            keyboardWatcher = KeyboardWatcher(this, this)
            keyboardWatcher!!.subscribe()
        }
    }

    override fun onPause() {
        super.onPause()
        if (null != keyboardWatcher) {
            keyboardWatcher!!.unsubscribe()
        }
    }

    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        // The back arrow ends with RESULT_OK and the close icon with RESULT_CANCELED, both with an
        // empty intent, so the caller can tell them apart.
        this.actionBar!!.setHomeListener(R.drawable.arrow_back, View.OnClickListener {
            val intent = Intent()
            setResult(RESULT_OK, intent)
            finishActivityWithAnimation()
        })
        this.actionBar!!.setActionFirstListener(0, null)
        this.actionBar!!.setActionSecondListener(R.drawable.activity_close_icon,
            View.OnClickListener {
                val intent = Intent()
                setResult(RESULT_CANCELED, intent)
                finishActivityWithAnimation()
            })
        this.actionBar!!.setActionThirdListener(0, null)
        showActionBar(true)
    }

    private fun setupActionBar() {
        // Runs from initViews; the title is applied only if initActionBar has already stored the
        // bar.
        if (this.actionBar == null) return
        if (this.actionBar != null) {
            this.actionBar!!.setTitle(restaurantName)
        }
    }

    private fun initViews() {
        setRestaurantsFunctional()
    }

    private fun setRestaurantsFunctional() {
        setupActionBar()
        // The date field starts on today's date, converted by DateHelper from the yyyy-MM-dd form.
        val tietDate = findViewById<AppCompatEditText>(R.id.tietDate)
        tietDate.setText(
            DateHelper.convertDateToRestBooking(currentDate))
        val tietHint = findViewById<AppCompatEditText>(R.id.tietHint)
        tietHint.requestFocus()
        // Minus lowers the count but never below 1. Through clearTime it also resets the date to
        // today and clears the picked slot. It then closes the slot list, reopens the comments,
        // hides llSend and requests new slots for the new count and date.
        findViewById<ImageView>(R.id.ivMinusAdult).setOnClickListener(View.OnClickListener {
            clearTime()
            if (adultCount > 1) {
                adultCount--
            } else adultCount = 1
            val tvAdultCount = findViewById<TextView>(R.id.tvAdultCount)
            tvAdultCount.text = adultCount.toString()
            setGuestCount()
            val llTimes = findViewById<LinearLayout>(R.id.llTimes)
            llTimes.visibility = View.GONE
            val llComments = findViewById<LinearLayout>(R.id.llComments)
            llComments.visibility = View.VISIBLE
            val tietTime = findViewById<AppCompatEditText>(R.id.tietTime)
            tietTime.setText("")
            val llSend = findViewById<LinearLayout>(R.id.llSend)
            llSend.visibility = View.GONE
            getBookingTime()
            setButtonBooking()
        })
        // Plus raises the count up to 9; a tap at 9 keeps 9 but still clears the slot and requests
        // slots again. Unlike minus, it keeps the chosen date.
        findViewById<ImageView>(R.id.ivPlusAdult).setOnClickListener(View.OnClickListener {
            if (adultCount < 9) adultCount++
            currentTime = ""
            restaurantsTimeListAdapter!!.clearPositionClicked()
            val tvAdultCount = findViewById<TextView>(R.id.tvAdultCount)
            tvAdultCount.text = adultCount.toString()
            setGuestCount()
            val llTimes = findViewById<LinearLayout>(R.id.llTimes)
            llTimes.visibility = View.GONE
            val llComments = findViewById<LinearLayout>(R.id.llComments)
            llComments.visibility = View.VISIBLE
            val tietTime = findViewById<AppCompatEditText>(R.id.tietTime)
            tietTime.setText("")
            val llSend = findViewById<LinearLayout>(R.id.llSend)
            llSend.visibility = View.GONE
            getBookingTime()
            setButtonBooking()
        })
        // Opens the slot list in place of the comments block; when the adapter holds no slots,
        // tvError and the llSend panel are shown instead of a choice.
        val onTimeListListener = View.OnClickListener {
            val llComments = findViewById<LinearLayout>(R.id.llComments)
            llComments.visibility = View.GONE
            val llTimes = findViewById<LinearLayout>(R.id.llTimes)
            llTimes.visibility = View.VISIBLE
            if (restaurantsTimeListAdapter!!.getItemCount() > 0) {
                val llSend = findViewById<LinearLayout>(R.id.llSend)
                llSend.visibility = View.GONE
                val tvError = findViewById<TextView>(R.id.tvError)
                tvError.visibility = View.GONE
            } else {
                val tvError = findViewById<TextView>(R.id.tvError)
                tvError.visibility = View.VISIBLE
                val llSend = findViewById<LinearLayout>(R.id.llSend)
                llSend.visibility = View.VISIBLE
            }
        }

        // Closes the slot list and opens a date dialog whose result comes back through onDateSet.
        val onDateListListener = View.OnClickListener {
            val llTimes = findViewById<LinearLayout>(R.id.llTimes)
            llTimes.visibility = View.GONE
            val llComments = findViewById<LinearLayout>(R.id.llComments)
            llComments.visibility = View.VISIBLE
            val llSend = findViewById<LinearLayout>(R.id.llSend)
            llSend.visibility = View.GONE
            val now = Calendar.getInstance()
            now.time = Date(System.currentTimeMillis())
            val datePickerDialog = DatePickerDialog(
                this@RestaurantsBookingActivity,
                R.style.DialogTheme,
                this@RestaurantsBookingActivity,
                now[Calendar.YEAR],
                now[Calendar.MONTH],
                now[Calendar.DAY_OF_MONTH]
            )
            datePickerDialog.setOnShowListener(DialogInterface.OnShowListener {
                OwnUtils.setPickerDialogInterface(
                    datePickerDialog)
            })
            // Reopens on the chosen date. The year is the first four characters of currentDate,
            // and the month is lowered by one because DatePicker months start at zero, so monthS
            // "03" becomes 2.
            if (currentDate.isNotEmpty()) datePickerDialog.updateDate(
                currentDate.substring(0, 4).toInt(), monthS.toInt() - 1, dayS.toInt())
            // The earliest selectable day is the current moment; if setting it throws, a value one
            // second earlier is used.
            try {
                datePickerDialog.datePicker.minDate = now.timeInMillis
            } catch (e: Exception) {
                e.printStackTrace()
                datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000
            }

            // Bookings are allowed up to three months ahead
            val nowSix = Calendar.getInstance()
            nowSix.add(Calendar.MONTH, 3)
            try {
                datePickerDialog.datePicker.maxDate = nowSix.timeInMillis
            } catch (e: Exception) {
                e.printStackTrace()
                // Fallback of 90 days ahead: 90 * 24 * 3600 is 7,776,000, which fits in an Int,
                // and the final 1000L turns the product into a Long of 7,776,000,000 ms.
                datePickerDialog.datePicker.maxDate = System.currentTimeMillis() + 90 * 24 * 3600 * 1000L
            }

            datePickerDialog.show()
        }
        // Both the layout and its inner field open the dialog, so a tap anywhere on the date or
        // time row works.
        var tilDate= findViewById<TextInputLayout>(R.id.tilDate)
        tilDate.setOnClickListener(onDateListListener)
        tietDate.setOnClickListener(onDateListListener)
        val tilTime = findViewById<TextInputLayout>(R.id.tilTime)
        tilTime.setOnClickListener(onTimeListListener)
        val tietTime = findViewById<AppCompatEditText>(R.id.tietTime)
        tietTime.setOnClickListener(onTimeListListener)

        val tietName = findViewById<AppCompatEditText>(R.id.tietName)
        // Each edit stores the whole name and checks again whether all four booking fields are
        // filled.
        tietName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                userName = s.toString()
                setButtonBooking()
            }
        })
        tietName.setOnKeyListener(View.OnKeyListener { v, keyCode, event ->
            if (keyCode == EditorInfo.IME_ACTION_DONE) {
                val tietPhone = findViewById<AppCompatEditText>(R.id.tietPhone)
                tietPhone.requestFocus()
            }
            false
        })
        // The keyboard's done action moves focus to the phone field; returning false leaves the
        // default editor handling in place.
        tietName.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val tietPhone = findViewById<AppCompatEditText>(R.id.tietPhone)
                tietPhone.requestFocus()
            }
            false
        }
        val tietPhone = findViewById<AppCompatEditText>(R.id.tietPhone)
        tietPhone.addTextChangedListener(object :
            PhoneNumberFormattingTextWatcher() {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                val temp = s.toString()
                // Keep only digits and dots
                val code = "[^\\d.]"
                // Everything except digits and dots is stripped. For example "+7 (912) 345-67-89"
                // becomes "79123456789", and the booking button is re-evaluated when that
                // matches Patterns.PHONE or when the name or phone is empty.
                userPhone = temp.replace(code.toRegex(), "")
                if (userName.isNotEmpty()
                    && userPhone.isNotEmpty()
                ) {
                    if (Patterns.PHONE.matcher(userPhone).matches()) {
                        setButtonBooking()
                    }
                } else setButtonBooking()
            }
        })
        val etCode = findViewById<AppCompatEditText>(R.id.etCode)
        // The activity itself watches the hidden code field; its afterTextChanged spreads the
        // characters over the five boxes.
        etCode.addTextChangedListener(this)
        val ivCode = findViewById<ImageView>(R.id.ivCode)
        // Tapping the code icon focuses the hidden field and asks the input method to show the
        // keyboard for it; onKeyboardShow also triggers this click.
        ivCode.setOnClickListener(View.OnClickListener {
            etCode.requestFocus()
            val imm =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager?
                    ?: throw NullPointerException("null cannot be cast to non-null type android.view.inputmethod.InputMethodManager")
            imm.showSoftInput(etCode, 0)
        })
        val llSend = findViewById<LinearLayout>(R.id.llSend)
        // Returns the booking details to the caller with result code 1, which equals
        // Activity.RESULT_FIRST_USER. The id is sent as a string, and the date is reformatted by
        // DateHelper.convertDateToChatHotel.
        llSend.setOnClickListener(View.OnClickListener {
            val intent = Intent()
            intent.putExtra(RESTAURANT_NAME, restaurantName)
            intent.putExtra(RESTAURANT_ADDRESS, restaurantAddress)
            intent.putExtra(RESTAURANT_ID, restaurantID.toString())
            intent.putExtra(RESTAURANT_DATE, DateHelper.convertDateToChatHotel(currentDate))
            intent.putExtra(RESTAURANT_TIME, currentTime)
            intent.putExtra(RESTAURANT_GUEST, adultCount.toString())
            setResult(1, intent)
            finishActivityWithAnimation()
        })
        // The button starts inactive because currentTime, name and phone are still empty. The slot
        // adapter is created here, after onCreate has already issued the first slot request.
        setButtonBooking()
        setRestaurantsList()
        setGuestCount()
    }

    private fun setCurrentDate() {
        val now = Calendar.getInstance()
        // Calendar months start at zero, so one is added. Month and day are padded to two digits:
        // month index 2 and day 5 give "03" and "05", which are joined to the year with dashes.
        monthS = if (now[Calendar.MONTH] + 1 < 10) "0" + (now[Calendar.MONTH] + 1) else (now[Calendar.MONTH] + 1).toString()
        dayS = if (now[Calendar.DAY_OF_MONTH] < 10) "0" + now[Calendar.DAY_OF_MONTH] else now[Calendar.DAY_OF_MONTH].toString()
        currentDate = now[Calendar.YEAR].toString() + "-" + monthS + "-" + dayS
    }

    private fun setGuestCount() {
        // Combines the number with the plural form the system picks for that count; 3 gives "3 "
        // followed by the rest_count quantity string for 3.
        val guestCount = adultCount.toString() + " " + resources
            .getQuantityString(R.plurals.rest_count, adultCount)
        val tietAdults = findViewById<AppCompatEditText>(R.id.tietAdults)
        tietAdults.setText(guestCount)
    }

    private fun setButtonBooking() {
        // The continue button is shown and clickable only when date, time, name and phone are all
        // non-empty; otherwise it is hidden and its click listener removed.
        if (currentDate.length > 0 && currentTime.length > 0 && userName.length > 0 && userPhone.length > 0) {
            setButtonActive()
            val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
            tvContinue.visibility = View.VISIBLE
        } else {
            setButtonInactive()
            val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
            tvContinue.visibility = View.GONE
        }
    }

    private fun setButtonInactive() {
        val inactive = findViewById<FrameLayout>(R.id.tvContinue)
        // Removing the listener keeps a hidden or already-pressed button from sending another
        // request.
        inactive.setOnClickListener(null)
        inactive.setBackgroundResource(R.drawable.ballon_bg_button_filled_inactive)
    }


    private fun setRestaurantsList() {
        // Slots are laid out five per row; the adapter starts empty and is filled by the slot
        // answer in onDataManagerSuccess.
        val layoutManager: LinearLayoutManager = GridLayoutManager(this, 5)
        layoutManager.isSmoothScrollbarEnabled = true
        restaurantsTimeListAdapter = RestaurantsTimeListAdapter(ArrayList(), this)
        val rvTimes = findViewById<RecyclerView>(R.id.rvTimes)
        rvTimes.layoutManager = layoutManager
        rvTimes.itemAnimator = DefaultItemAnimator()
        rvTimes.isVerticalScrollBarEnabled = true
        rvTimes.adapter = restaurantsTimeListAdapter
    }

    /**
     * Resets the date to today and drops the selected slot, both in the field and in the adapter's
     * highlighted position, which hides the continue button.
     */
    private fun clearTime() {
        setCurrentDate()
        currentTime = ""
        val tietDate = findViewById<AppCompatEditText>(R.id.tietDate)
        tietDate.setText( DateHelper
            .convertDateToRestBooking(currentDate))
        val tietTime = findViewById<AppCompatEditText>(R.id.tietTime)
        tietTime.setText(currentTime)
        restaurantsTimeListAdapter!!.clearPositionClicked()
        setButtonBooking()
    }

    /**
     * Paints the button active and attaches the click that submits the booking.
     */
    private fun setButtonActive() {
        val active = findViewById<FrameLayout>(R.id.tvContinue)
        active.setBackgroundResource(R.drawable.ballon_bg_button_filled)
        active.setOnClickListener(View.OnClickListener {
            // Clearing the listener first means a second tap cannot send a second reservation
            // while the first is pending.
            setButtonInactive()
            // View.setForeground on views other than FrameLayout exists only from API 23, so older
            // devices skip the greyed-out overlay and rely on the disabled fields alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val llComments = findViewById<LinearLayout>(R.id.llComments)
                llComments.foreground = ContextCompat
                    .getDrawable(this@RestaurantsBookingActivity, R.drawable.rest_booking_inactive)
                val llDate = findViewById<LinearLayout>(R.id.llDate)
                llDate.foreground = ContextCompat
                    .getDrawable(this@RestaurantsBookingActivity, R.drawable.rest_booking_inactive)
                val llAdult = findViewById<LinearLayout>(R.id.llAdult)
                llAdult.foreground = ContextCompat
                    .getDrawable(this@RestaurantsBookingActivity, R.drawable.rest_booking_inactive)
            }
            val tietDate = findViewById<AppCompatEditText>(R.id.tietDate)
            tietDate.isEnabled=false
            val tietAdults = findViewById<AppCompatEditText>(R.id.tietAdults)
            tietAdults.isEnabled = false
            val tietComment = findViewById<AppCompatEditText>(R.id.tietComment)
            tietComment.isEnabled = false
            val tietTime = findViewById<AppCompatEditText>(R.id.tietTime)
            tietTime.isEnabled = false
            val tietName = findViewById<AppCompatEditText>(R.id.tietName)
            tietName.isEnabled = false
            val tietPhone = findViewById<AppCompatEditText>(R.id.tietPhone)
            tietPhone.isEnabled = false
            val tilComment = findViewById<TextInputLayout>(R.id.tilComment)
            tilComment.visibility = View.GONE
            var comment = ""
            // A null editable leaves the comment empty.
            if (tietComment.getText() != null) comment = tietComment.getText()
                .toString()
            // Date and time are sent as one string: currentDate, a space and the slot text.
            // Without a stored non-empty token, an empty token is sent.
            if (profile != null
                && profile!!.token != null
                && profile!!.token!!.isNotEmpty()) {
                dataManager!!.createRestaurantReservation(profile!!.token,
                    userPhone, userName, adultCount, currentDate + " " + currentTime,
                    restaurantID, comment)
            } else dataManager!!.createRestaurantReservation("", userPhone, userName, adultCount,
                currentDate + " " + currentTime, restaurantID, comment)
        })
    }

    /**
     * Requests slots for the current restaurant, guest count and date. It also refreshes profile,
     * so later requests use the latest stored token.
     */
    private fun getBookingTime() {
        val appStorage = AppStorage(this)
        profile = appStorage.getProfile()
        if (profile != null
            && profile!!.token != null
            && profile!!.token!!.isNotEmpty()) {
            dataManager!!.getRestaurantTime(
                restaurantID.toString(),
                adultCount,
                currentDate,
                profile!!.token
            )
        } else dataManager!!.getRestaurantTime(restaurantID.toString(), adultCount, currentDate, "")
    }

    private fun finishActivityWithAnimation() {
        finish()
        // The fade transition is applied right after finish so that it replaces the default exit
        // animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Back behaves like the home arrow and reports RESULT_OK.
     */
    public override fun onBackPressed() {
        val intent = Intent()
        setResult(RESULT_OK, intent)
        finishActivityWithAnimation()
    }

    override fun onDataManagerSuccess(taskCode: Int, args: Bundle?) {
        // Answers that arrive after the screen has started finishing, or without a bundle, are
        // ignored.
        if (isFinishing || args == null) return
        // The 134 branch loads the serialized restaurant_time list into the grid; when no slots
        // come back, an empty list replaces any earlier slots.
        if (taskCode == 134) {
            val times: ArrayList<String>? = args
                .getSerializable("restaurant_time") as ArrayList<String>?
            if (times != null && times.size > 0) {
                restaurantsTimeListAdapter!!.setRubrics(times)
            } else {
                restaurantsTimeListAdapter!!.setRubrics(ArrayList())
            }
        }
        // The 135 branch handles the reservation answer. A non-empty list hides both submit panels
        // and stores the first reservation's id; an empty one reveals llSend.
        if (taskCode == 135) {
            val reservations: ArrayList<RestaurantReservation?>? =
                args.getSerializable("restaurant_create_reservation")
                        as ArrayList<RestaurantReservation?>?
            if (reservations != null && reservations.size > 0) {
                val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
                tvContinue.visibility = View.GONE
                val llSend = findViewById<LinearLayout>(R.id.llSend)
                llSend.visibility = View.GONE
                reservationID = reservations[0]!!.reservationID
                // For reservationType "afisha", the code block is shown and the keyboard closed,
                // so the user taps the icon to enter the code; any other type ends with the thanks
                // text.
                if (reservations[0]!!.reservationType == "afisha") {
                    val llCode = findViewById<LinearLayout>(R.id.llCode)
                    llCode.visibility = View.VISIBLE
                    val tvCode: TextView = findViewById<TextView>(R.id.tvCode)
                    tvCode.visibility = View.VISIBLE
                    KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etCode), this)
                } else {
                    val tvThanks: TextView = findViewById<TextView>(R.id.tvThanks)
                    tvThanks.visibility = View.VISIBLE
                }
            } else {
                val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
                tvContinue.visibility = View.GONE
                val llSend = findViewById<LinearLayout>(R.id.llSend)
                llSend.visibility = View.VISIBLE
            }
        }
        // The 136 branch handles code confirmation; a non-empty list closes the code block and
        // shows the thanks text.
        if (taskCode == 136) {
            val reservations: ArrayList<RestaurantReservation?>? =
                args.getSerializable("restaurant_confirm_reservation")
                        as ArrayList<RestaurantReservation?>?
            if (reservations != null && reservations.size > 0) {
                KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etCode), this)
                val llCode = findViewById<LinearLayout>(R.id.llCode)
                llCode.visibility = View.GONE
                val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
                tvContinue.visibility = View.GONE
                val llSend = findViewById<LinearLayout>(R.id.llSend)
                llSend.visibility = View.GONE
                val tvThanks = findViewById<TextView>(R.id.tvThanks)
                tvThanks.visibility = View.VISIBLE
            } else {
                // Without a confirmation list, a non-empty error string is shown in tvCode in the
                // error colour, while the code block and llSend stay visible. llShowCode appears
                // only when the error contains the substring checked below.
                val error: String? = args.getString("restaurant_confirm_reservation_error")
                if (error != null && error.length > 0) {
                    val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
                    tvContinue.visibility = View.GONE
                    val llSend = findViewById<LinearLayout>(R.id.llSend)
                    llSend.visibility = View.VISIBLE
                    val llCode = findViewById<LinearLayout>(R.id.llCode)
                    llCode.visibility = View.VISIBLE
                    if (error.contains("код")) {
                        val llShowCode: FrameLayout = findViewById<FrameLayout>(R.id.llShowCode)
                        llShowCode.visibility = View.VISIBLE
                    } else {
                        val llShowCode: FrameLayout = findViewById<FrameLayout>(R.id.llShowCode)
                        llShowCode.visibility = View.GONE
                    }

                    val tvCode: TextView = findViewById<TextView>(R.id.tvCode)
                    tvCode.text = error
                    tvCode.setTextColor(
                        ContextCompat.getColor(
                            this@RestaurantsBookingActivity,
                            R.color.color_eb2f31
                        )
                    )
                } else {
                    // With neither a list nor an error text, the code block closes and only llSend
                    // remains.
                    KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etCode), this)
                    val llCode = findViewById<LinearLayout>(R.id.llCode)
                    llCode.visibility = View.GONE
                    val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
                    tvContinue.visibility = View.GONE
                    val llSend = findViewById<LinearLayout>(R.id.llSend)
                    llSend.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Any failed task hides continue and shows llSend. For task codes 135 and 136, a fixed message
     * replaces the thanks text. The slot list is emptied whenever the adapter exists.
     */
    override fun onDataManagerError(taskCode: Int, args: Bundle?) {
        val tvContinue = findViewById<FrameLayout>(R.id.tvContinue)
        tvContinue.visibility = View.GONE
        val llSend = findViewById<LinearLayout>(R.id.llSend)
        llSend.visibility = View.VISIBLE
        val llShowCode = findViewById<FrameLayout>(R.id.llShowCode)
        llShowCode.visibility = View.GONE
        if (taskCode == 135
            || taskCode == 136
        ) {
            val tvThanks = findViewById<TextView>(R.id.tvThanks)
            tvThanks.visibility = View.VISIBLE
            tvThanks.text = "Внутренняя ошибка сервиса"
            tvThanks.setTextColor(
                ContextCompat.getColor(
                    this@RestaurantsBookingActivity,
                    R.color.color_000105
                )
            )
        }
        if (restaurantsTimeListAdapter != null) restaurantsTimeListAdapter!!.setRubrics(
            java.util.ArrayList()
        )
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        // DatePicker months are zero-based, so month 0 becomes "01"; the result is stored in the
        // same yyyy-MM-dd form as setCurrentDate.
        monthS = if (month + 1 < 10) "0" + (month + 1) else (month + 1).toString()
        dayS = if (day < 10) "0$day" else day.toString()
        currentDate = year.toString() + "-" + monthS + "-" + dayS
        // A new date invalidates the chosen slot, so it is cleared before new slots are requested
        // for that day.
        currentTime = ""
        val tietDate = findViewById<AppCompatEditText>(R.id.tietDate)
        tietDate.setText( DateHelper
            .convertDateToRestBooking(currentDate))
        val tietTime = findViewById<AppCompatEditText>(R.id.tietTime)
        tietTime.setText(currentTime)
        val llSend = findViewById<LinearLayout>(R.id.llSend)
        llSend.visibility = View.GONE
        getBookingTime()
        setButtonBooking()
    }

    /**
     * Called by the adapter when a slot is tapped: it stores the slot, closes the list and checks
     * the continue button again.
     */
    override fun onTimeClick(time: String) {
        currentTime = time
        val tietTime = findViewById<AppCompatEditText>(R.id.tietTime)
        tietTime.setText(currentTime)
        val llTimes = findViewById<LinearLayout>(R.id.llTimes)
        llTimes.visibility = View.GONE
        val llComments = findViewById<LinearLayout>(R.id.llComments)
        llComments.visibility = View.VISIBLE
        val llSend = findViewById<LinearLayout>(R.id.llSend)
        llSend.visibility = View.GONE
        setButtonBooking()
    }

    /**
     * Extra keys shared by the incoming intent and by the result intent built from llSend.
     */
    companion object {
        const val RESTAURANT_NAME = "restaurant_name"
        const val RESTAURANT_ADDRESS = "restaurant_address"
        const val RESTAURANT_ID = "restaurant_id"
        const val RESTAURANT_DATE = "restaurant_date"
        const val RESTAURANT_TIME = "restaurant_time"
        const val RESTAURANT_GUEST = "restaurant_guest"
    }

    // Spreads the typed confirmation code over the five digit boxes and sends it once complete
    override fun afterTextChanged(s: Editable) {
        // Each case writes only the box for the newest character and clears the boxes after it, so
        // earlier boxes keep what previous calls wrote; typing 1, 2, 3 one at a time fills the
        // first three boxes. Texts longer than five characters match no case and change nothing.
        val text = s.toString()
        when (text.length) {
            0 -> {
                val etFirst = findViewById<AppCompatEditText>(R.id.etFirst)
                etFirst.setText("")
                val etSecond = findViewById<AppCompatEditText>(R.id.etSecond)
                etSecond.setText("")
                val etThird = findViewById<AppCompatEditText>(R.id.etThird)
                etThird.setText("")
                val etFourth = findViewById<AppCompatEditText>(R.id.etFourth)
                etFourth.setText("")
                val etFifth = findViewById<AppCompatEditText>(R.id.etFifth)
                etFifth.setText("")
            }
            1 -> {
                val etFirst = findViewById<AppCompatEditText>(R.id.etFirst)
                etFirst.setText(text.substring(0, 1))
                val etSecond = findViewById<AppCompatEditText>(R.id.etSecond)
                etSecond.setText("")
                val etThird = findViewById<AppCompatEditText>(R.id.etThird)
                etThird.setText("")
                val etFourth = findViewById<AppCompatEditText>(R.id.etFourth)
                etFourth.setText("")
                val etFifth = findViewById<AppCompatEditText>(R.id.etFifth)
                etFifth.setText("")
            }
            2 -> {
                val etSecond = findViewById<AppCompatEditText>(R.id.etSecond)
                etSecond.setText(text.substring(1, 2))
                val etThird = findViewById<AppCompatEditText>(R.id.etThird)
                etThird.setText("")
                val etFourth = findViewById<AppCompatEditText>(R.id.etFourth)
                etFourth.setText("")
                val etFifth = findViewById<AppCompatEditText>(R.id.etFifth)
                etFifth.setText("")
            }
            3 -> {
                val etThird = findViewById<AppCompatEditText>(R.id.etThird)
                etThird.setText(text.substring(2, 3))
                val etFourth = findViewById<AppCompatEditText>(R.id.etFourth)
                etFourth.setText("")
                val etFifth = findViewById<AppCompatEditText>(R.id.etFifth)
                etFifth.setText("")
            }
            4 -> {
                val etFourth = findViewById<AppCompatEditText>(R.id.etFourth)
                etFourth.setText(text.substring(3, 4))
                val etFifth = findViewById<AppCompatEditText>(R.id.etFifth)
                etFifth.setText("")
            }
            5 -> {
                val etFifth = findViewById<AppCompatEditText>(R.id.etFifth)
                etFifth.setText(text.substring(4, 5))
            }
        }
        // On the fifth character, the code is sent with the stored token or an empty one and the
        // reservationID from the creation answer; then llCode is disabled and llRestCode is shown.
        if (text.length == 5) {
            dataManager!!.confirmRestaurantReservation(profile?.token ?: "", text, reservationID)
            val llCode = findViewById<LinearLayout>(R.id.llCode)
            llCode.isEnabled = false
            val llRestCode = findViewById<LinearLayout>(R.id.llRestCode)
            llRestCode.visibility = View.VISIBLE
        }
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
    /**
     * When the keyboard opens while the code block is visible, the scroll view jumps to its bottom
     * and the code icon's click focuses the hidden field.
     */
    override fun onKeyboardShow() {
        val llCode = findViewById<LinearLayout>(R.id.llCode)
        if (llCode.visibility == View.VISIBLE) {
            val scrollView = findViewById<ScrollView>(R.id.scrollView)
            scrollView.fullScroll(View.FOCUS_DOWN)
            val ivCode = findViewById<ImageView>(R.id.ivCode)
            ivCode.performClick()
        }
    }

    override fun onKeyboardHide() {}
}
