/*
 * Shows one hotel found either in storage or by a fresh search, and leads on to its rooms. On
 * creation the intent extras fill the stay fields (dates, guests, currency, hotel id and name). A
 * hotel from the list is read from storage at once. Otherwise a search runs through DataManager's
 * callbacks in a fixed order: session (119), then page status (120), then one page (121), and each
 * step starts the next. Every path ends in showHotel, which also hides the spinner. The rooms
 * screen's result is passed back to this screen's caller or closes this screen.
 */
package com.privilix.privilix.ui.activities.hotels

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.ImagePagerAdapter
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.StringFormat

/**
 * One hotel: its photos, stars, address, rating and lowest price for the stay, and the way on to
 * its rooms (HotelRoomsActivity). Opened from the hotels list (FROM_LIST true: the hotel was saved
 * as the viewed hotel) or for a hotel picked by name on the search screen (FROM_LIST false:
 * REGION_ID holds the hotel's id and the hotel is searched alone for the dates and guests). A
 * question about a room (RESULT_FIRST_USER) and a closed flow (RESULT_CANCELED) go back to the
 * caller as they come.
 */
class HotelsBookingActivity : BaseActivity(), OnDataManagerListener, ImagePagerAdapter.OnImageClickListener {

    /**
     * Reports back through onDataManagerSuccess and onDataManagerError, keyed by request code.
     */
    private lateinit var dataManager: DataManager
    /**
     * Set by initActionBar, which setContent calls, so it is filled before the extras are read.
     */
    private var actionBar: ActionBar? = null
    private var spinnerDialog: SpinnerDialog? = null
    private var hotelId: String? = null
    private var hotelName: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var checkin: String? = null
    private var checkout: String? = null
    /**
     * Both counts default to 2; any guests beyond the adults become children in childrenAges.
     */
    private var guestCount = 2
    private var adultsCount = 2
    /**
     * Replaced only by a non-empty CURRENCY extra.
     */
    private var currencySymbol = "₽"
    /**
     * Set only by showHotel when a hotel is present; openRooms does nothing while it is null.
     */
    private var hotelItem: HotelItemBooking? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_hotels_booking)
        // Answers come to this screen's onDataManagerSuccess and onDataManagerError.
        dataManager = DataManager(this, this)
        spinnerDialog = SpinnerDialog(this)

        // REGION_ID carries the hotel's id here, not a region's.
        hotelId = intent.getStringExtra(REGION_ID)
        // DEPART_FROM carries the hotel's name, which may be absent until the search result gives
        // one.
        hotelName = intent.getStringExtra(DEPART_FROM)
        dateFrom = intent.getStringExtra(DATE_FROM)
        dateTo = intent.getStringExtra(DATE_TO)
        checkin = intent.getStringExtra(CHECKIN)
        checkout = intent.getStringExtra(CHECKOUT)
        guestCount = intent.getIntExtra(GUEST_COUNT, 2)
        adultsCount = intent.getIntExtra(ADULTS_COUNT, 2)
        // A missing or empty CURRENCY extra keeps the ruble sign.
        if (!intent.getStringExtra(CURRENCY).isNullOrEmpty()) currencySymbol = intent.getStringExtra(CURRENCY)!!

        // initActionBar ran inside setContent, before hotelName was read, so the title is set
        // again now.
        actionBar?.setTitle(hotelName)
        setupAction()
        // A tap before a hotel is shown is ignored by openRooms.
        findViewById<FrameLayout>(R.id.flRooms).setOnClickListener { openRooms() }

        if (intent.getBooleanExtra(FROM_LIST, false)) {
            showHotel(AppStorage.getViewedHotelItem(this))
        } else {
            searchHotel()
        }
    }

    /**
     * The home arrow returns RESULT_OK, like back. The close icon returns RESULT_CANCELED, which
     * the hotel screens before this one can use to close the whole flow. The first and third
     * actions are cleared.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        actionBar.setTitle(hotelName)
        actionBar.setHomeListener(R.drawable.arrow_back) {
            setResult(Activity.RESULT_OK, Intent())
            finishActivityWithAnimation()
        }
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    private fun setupAction() {
        val llActionEvent = findViewById<LinearLayout>(R.id.llActionEvent)
        llActionEvent.removeAllViews()
        // Gives, for example, "3 " and the plural form for three from guest_count.
        val guests = "$guestCount " + resources.getQuantityString(R.plurals.guest_count, guestCount)
        // The stay is shown as the two display dates joined by a dash, e.g. "12.05-15.05".
        llActionEvent.addView(ActionBarViews.getLLActionsHotel(llActionEvent.context, "$dateFrom-$dateTo", guests,
            null, false, 0, null, false))
    }

    /**
     * The hotel alone is searched like a city: a session (119), its status (120), then its first
     * page (121), whose booking for this hotel is shown and saved as the viewed hotel.
     */
    private fun searchHotel() {
        showSpinner()
        val children = childrenAges()
        // A missing profile or token is sent as an empty token.
        val profile = AppStorage(this).profile
        val token = if (profile?.token != null) profile.token else ""
        // The search is keyed by the hotel id in place of a region, with the adults, the
        // children's ages and the app's hotel currency.
        dataManager.getHotelsSessionId(hotelId, token, checkin, checkout, adultsCount, children,
            StringFormat.getStringHotelCurrency(this))
    }

    /** Every guest beyond the adults goes as a child aged 10, e.g. 4 guests and 2 adults: "10,10". */
    private fun childrenAges() = (0 until guestCount - adultsCount).joinToString(",") { "10" }

    private fun showHotel(booking: HotelItemBooking?) {
        // The spinner is hidden on every outcome, including the empty one.
        hideSpinner()
        val hotel = booking?.hotel
        // With no booking or no hotel in it, only the no-hotel notice stays, and the rooms button
        // is hidden.
        if (hotel == null) {
            findViewById<TextView>(R.id.tvNoHotel).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.flRooms).visibility = View.GONE
            return
        }
        hotelItem = booking
        // Only a hotel opened without a name takes its title from the result.
        if (hotelName.isNullOrEmpty()) {
            hotelName = hotel.name
            actionBar?.setTitle(hotelName)
        }
        findViewById<TextView>(R.id.tvNoHotel).visibility = View.GONE
        findViewById<TextView>(R.id.tvName).text = hotel.name
        // star_rating is in tenths of a star: 45 shows four stars.
        findViewById<TextView>(R.id.tvStars).text = "★".repeat(hotel.star_rating / 10)
        findViewById<TextView>(R.id.tvAddress).text = hotel.clean_address
        // An absent rating leaves the line empty.
        findViewById<TextView>(R.id.tvRating).text = if (hotel.rating != null) "Рейтинг ${hotel.rating.total}" else ""

        val images = ArrayList<String>()
        // The URLs go to the pager as they are; only the gallery fills in their size.
        hotel.images?.forEach { images.add(it.url) }
        findViewById<ViewPager>(R.id.vpImages).adapter = ImagePagerAdapter(images, this, booking)
        // With no photos the pager is hidden.
        findViewById<ViewPager>(R.id.vpImages).visibility = if (images.isEmpty()) View.GONE else View.VISIBLE

        // Each rate's price goes through StringFormat.getStringPrice and is read back as a float;
        // no rates gives an empty list.
        val prices = booking.rates?.map { StringFormat.getStringPrice(it.rate_price).toFloat() } ?: emptyList()
        // The night count comes from the check-in and check-out dates.
        val nights = DateHelper.getCountOfDays(checkin, checkout)
        // The lowest price is rounded to the nearest whole number. For example, rates of 6200 and
        // 5400.6 for 3 nights give "от 5401 ₽ за 3" followed by the plural for three nights.
        findViewById<TextView>(R.id.tvPrice).text = if (prices.isEmpty()) "" else
            "от ${Math.round(prices.minOrNull()!!)} $currencySymbol за $nights " +
                    resources.getQuantityString(R.plurals.hotel_night_count, nights)
        // Rooms can be chosen only when the hotel has rates for these dates.
        findViewById<FrameLayout>(R.id.flRooms).visibility = if (prices.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun openRooms() {
        // Nothing happens until showHotel has stored a booking with a hotel.
        val hotel = hotelItem?.hotel ?: return
        // The booking is saved as the viewed hotel again before the rooms open.
        AppStorage.saveViewedHotel(this, hotelItem!!)
        val intent = Intent(this, HotelRoomsActivity::class.java)
        // The id from the intent wins; the hotel's own hotel_id is used only when the intent had
        // none, as in the list path.
        intent.putExtra(HotelRoomsActivity.REGION_ID, hotelId ?: hotel.hotel_id)
        intent.putExtra(HotelRoomsActivity.ADULTS_COUNT, adultsCount)
        intent.putExtra(HotelRoomsActivity.DEPART_FROM, hotel.name)
        intent.putExtra(HotelRoomsActivity.DATE_FROM, dateFrom)
        intent.putExtra(HotelRoomsActivity.DATE_TO, dateTo)
        intent.putExtra(HotelRoomsActivity.CHECKIN, checkin)
        intent.putExtra(HotelRoomsActivity.CHECKOUT, checkout)
        intent.putExtra(HotelRoomsActivity.GUEST_COUNT, guestCount)
        intent.putExtra(HotelRoomsActivity.CURRENCY, currencySymbol)
        // The answer arrives in onActivityResult under REQUEST_OPEN_ROOMS.
        startActivityForResult(intent, REQUEST_OPEN_ROOMS)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /** A photo tap opens the hotel's photos in the gallery. */
    override fun onImageClick(hotelItem: HotelItemBooking) {
        val images = ArrayList<String>()
        // Each URL's "{size}" part is filled with 1024x768 for the full-screen gallery.
        hotelItem.hotel?.images?.forEach { images.add(it.url.replace("{size}", "1024x768")) }
        val intent = Intent(this, HotelsRoomGalleryActivity::class.java)
        intent.putExtra("gallery_array_list", images)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onDataManagerSuccess(code: Int, bundle: Bundle?) {
        // Answers without a bundle, or arriving while the screen finishes, are dropped.
        if (bundle == null || isFinishing) return
        when (code) {
            119 -> {
                // An empty or missing session id ends in the no-hotel state.
                val sessionId = bundle.getSerializable("hotels_session_id") as String?
                if (sessionId.isNullOrEmpty()) showHotel(null) else {
                    AppStorage.saveHotelSessionId(this, sessionId)
                    // The session is stored first, because the page request at 121 reads it back
                    // from storage.
                    dataManager.getHotelsPagesStatus(sessionId, 0, 0)
                }
            }
            120 -> {
                // pages[0] is the page number loaded next and pages[1] the search state.
                val pages = bundle.getSerializable("hotels_pages_status") as ArrayList<Int?>?
                // State 1: the search ended with nothing to load.
                if (pages == null || pages[1] == 1) showHotel(null)
                else dataManager.getHotelsPage(AppStorage.getHotelSessionId(this), pages[0]!!)
            }
            121 -> {
                val hotels = bundle.getSerializable("hotels_page") as ArrayList<HotelItemBooking>?
                val booking = hotels?.firstOrNull { it.hotel?.id == hotelId } ?: hotels?.firstOrNull()
                // Saved so that openRooms and a later FROM_LIST opening find it.
                if (booking != null) AppStorage.saveViewedHotel(this, booking)
                showHotel(booking)
            }
        }
    }

    override fun onDataManagerError(code: Int, bundle: Bundle?) {
        // Every failed step, whatever its code, shows the no-hotel state.
        showHotel(null)
    }

    /**
     * From the rooms: a question about a room goes on to the caller with the stay and guests
     * (RESULT_FIRST_USER); a closed flow closes this screen too (RESULT_CANCELED).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of other requests are left alone.
        if (requestCode != REQUEST_OPEN_ROOMS) return
        // An activity that finishes without setResult also reports RESULT_CANCELED, so that closes
        // this screen too.
        if (resultCode == Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }
        // A question without data is ignored, and this screen stays open.
        if (resultCode == Activity.RESULT_FIRST_USER && data != null) {
            // The room screen's extras are kept, and the stay and guests are added for the caller.
            val intent = Intent(data)
            intent.putExtra(HotelRoomsActivity.CHECKIN, checkin)
            intent.putExtra(HotelRoomsActivity.CHECKOUT, checkout)
            intent.putExtra(HotelRoomsActivity.ADULTS_COUNT, adultsCount)
            intent.putExtra(HotelRoomsActivity.CHILDREN, childrenAges())
            setResult(Activity.RESULT_FIRST_USER, intent)
            finishActivityWithAnimation()
        }
    }

    /**
     * Back returns RESULT_OK, the same as the home arrow.
     */
    override fun onBackPressed() {
        setResult(Activity.RESULT_OK, Intent())
        finishActivityWithAnimation()
    }

    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun showSpinner() {
        // The dialog is not shown twice, and not over a finishing screen.
        if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
            spinnerDialog!!.show()
            spinnerDialog!!.startAnimation()
        }
    }

    private fun hideSpinner() {
        if (spinnerDialog != null && spinnerDialog!!.isShowing) spinnerDialog!!.dismiss()
    }

    companion object {
        /**
         * Marks the rooms screen's result in onActivityResult.
         */
        private const val REQUEST_OPEN_ROOMS = 263

        const val REGION_ID = "region_id"
        const val DEPART_FROM = "depart_from"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val GUEST_COUNT = "guest_count"
        const val ADULTS_COUNT = "adults_count"
        const val CHECKIN = "checkin"
        const val CHECKOUT = "checkout"
        const val CURRENCY = "currency"
        const val FROM_LIST = "from_list"
    }
}
