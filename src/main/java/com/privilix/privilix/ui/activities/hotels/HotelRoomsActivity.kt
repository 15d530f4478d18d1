/*
 * Shows the room groups of the hotel last stored as viewed in AppStorage, each with its own rates,
 * for a stay whose dates, guests, region and currency arrive as intent extras. onCreate reads the
 * extras, then initViews builds the children string, the header with dates and guest count, and
 * the room list. Choosing a rate either asks DataManager to create an order, whose success
 * callback opens RoomBookingActivity with the returned URL, or hands the rate back to the caller
 * as a RESULT_FIRST_USER result. Back and home finish with RESULT_OK; the close action and a
 * cancelled booking screen finish with RESULT_CANCELED.
 */
package com.privilix.privilix.ui.activities.hotels

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.hotel.HotelItem
import com.privilix.privilix.entities.hotel.HotelItemBooking
import com.privilix.privilix.entities.hotel.HotelItemRates
import com.privilix.privilix.entities.hotel.HotelItemRoomGroup
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.interfaces.OnImageClickListener
import com.privilix.privilix.interfaces.OnRateClickListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.hotels.HotelListAdapter
import com.privilix.privilix.ui.adapters.hotels.HotelRoomsListAdapter
import com.privilix.privilix.utils.StringFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The activity is its own listener for DataManager results and for the adapter's image and rate
 * clicks.
 */
class HotelRoomsActivity : BaseActivity(), OnDataManagerListener, HotelListAdapter.OnHotelClickListener,
    OnImageClickListener, OnRateClickListener {
    /**
     * Region sent with the order request.
     */
    private var regionId: String? = null
    /**
     * Read from ADULTS_COUNT, defaulting to 2 when the extra is missing; an extra of -1 leaves it
     * at 0. Subtracted from guestCount to size the children string.
     */
    private var adultsCount = 0
    private var cityName: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    /**
     * Check-in and check-out are passed unchanged to the adapter, the order request and the ask
     * result, unlike dateFrom and dateTo, which are rewritten for display.
     */
    private var checkin: String? = null
    private var checkout: String? = null
    /**
     * Total guests, adults included; drives the plural header text and the number of children.
     */
    private var guestCount = 0
    /**
     * Appended to prices in the ask result and passed to the adapter; this default stays only when
     * the CURRENCY extra is an empty string.
     */
    private var currencySymbol = "₽"
    private lateinit var actionBar: ActionBar
    /**
     * Created in setRoomGroups during onCreate; the state save and restore overrides dereference
     * it with !!, so they rely on onCreate having run first.
     */
    private var roomsAdapter: HotelRoomsListAdapter? = null

    private lateinit var dataManager: DataManager
    /**
     * Title of the last clicked rate, stored in onRateClick and read later by the asynchronous
     * order success callback to title the booking screen.
     */
    private var tvTitle: String? = null
    /**
     * Holds the comma-separated child ages built in initViews; empty when there are no children.
     */
    private var adultsStr = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_hotel_rooms)
        // The activity is both context and listener, so order results arrive in
        // onDataManagerSuccess and onDataManagerError.
        dataManager = DataManager(this, this)

        if (intent != null) {
            // Each string extra is copied only when it differs from an empty string; a missing
            // extra yields null, which also passes the check and stores null.
            if ("" != intent.getStringExtra(REGION_ID)) regionId = intent.getStringExtra(REGION_ID)
            if (intent.getIntExtra(ADULTS_COUNT, 2) != -1) adultsCount =
                intent.getIntExtra(ADULTS_COUNT, 2)
            if ("" != intent.getStringExtra(DEPART_FROM)) cityName = intent.getStringExtra(
                DEPART_FROM)
            if ("" != intent.getStringExtra(DATE_FROM)) dateFrom = intent.getStringExtra(DATE_FROM)
            if ("" != intent.getStringExtra(DATE_TO)) dateTo = intent.getStringExtra(DATE_TO)
            if ("" != intent.getStringExtra(CHECKIN)) checkin = intent.getStringExtra(CHECKIN)
            if ("" != intent.getStringExtra(CHECKOUT)) checkout = intent.getStringExtra(CHECKOUT)

            if (intent.getIntExtra(GUEST_COUNT, 2) != -1) guestCount =
                intent.getIntExtra(GUEST_COUNT, 2)
            if ("" != intent.getStringExtra(CURRENCY)) {
                currencySymbol = intent.getStringExtra(CURRENCY)!!
            }
        }

        // Runs after all extras are read because the children string, the header and the adapter
        // all use them.
        initViews()
    }

    private fun setupAction(data: String?, adultsCount: String?) {
        val llActionEvent = findViewById<LinearLayout>(R.id.llActionEvent)!!
        // Earlier child views are removed first so repeated calls don't stack several action rows.
        llActionEvent.removeAllViews()
        val actionsView = ActionBarViews.getLLActionsHotel(llActionEvent.context, data, adultsCount,
            null, false, 0, null, false)
        llActionEvent.addView(actionsView)
    }

    private fun setupActionBar(action_title: String?) {
        actionBar.setTitle(action_title)
    }

    private fun initViews() {
        // every guest who is not an adult is sent as a child aged 10, comma separated
        adultsStr = ""
        // Worked example: guestCount 4 and adultsCount 2 give two passes, "10,10,", and the
        // trailing comma is then cut to "10,10"; when guestCount is not above adultsCount the
        // range is empty and the string stays empty.
        for (item in 0 until guestCount - adultsCount) {
            adultsStr = String.format("%s10,", adultsStr)
        }
        // Only a non-empty result contains a comma, so the empty case skips the trim.
        if (adultsStr.contains(",")) adultsStr = adultsStr.substring(0, adultsStr.lastIndexOf(","))

        // setupActionBar reads the lateinit actionBar, so initActionBar must already have stored
        // it or this access throws.
        setupActionBar(cityName)
        setVisibleDate()
        setRoomGroups()
    }

    /**
     * Builds the compact date range for the header; both dates are parsed with DATE_FORMAT_YEAR,
     * and on a ParseException the raw "from-to" text is shown instead.
     */
    private fun setVisibleDate() {
        var dateForAction = "$dateFrom-$dateTo"
        val sdf = SimpleDateFormat(DATE_FORMAT_YEAR, Locale.getDefault())
        try {
            val date1 = sdf.parse(dateFrom!!)
            val date2 = sdf.parse(dateTo!!)
            if (date1 != null && date2 != null) {
                val calendar1 = Calendar.getInstance()
                calendar1.time = date1
                val calendar2 = Calendar.getInstance()
                calendar2.time = date2

                // Picks the shortest form: the same month gives month name and first day followed
                // by only the second day, the same year gives day and month for both, different
                // years give full dates split over two lines.
                when {
                    (calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR] && calendar1[Calendar.MONTH] == calendar2[Calendar.MONTH]) -> {
                        val sdfFirstDay =
                            SimpleDateFormat(DATE_FORMAT_FIRST_DAY, Locale.getDefault())
                        // Overwrites the fields with display text, so after this call they no
                        // longer hold the dd.MM.yyyy form and a second parse would fail.
                        dateFrom = sdfFirstDay.format(date1)

                        val sdfMonth = SimpleDateFormat(DATE_FORMAT_SECOND_DAY, Locale.getDefault())
                        dateTo = sdfMonth.format(date2)

                        dateForAction = "$dateFrom-$dateTo"
                    }
                    calendar1[Calendar.YEAR] == calendar2[Calendar.YEAR] -> {
                        val sdfMonth = SimpleDateFormat(DATE_FORMAT_MONTH, Locale.getDefault())
                        dateFrom = sdfMonth.format(date1)
                        dateTo = sdfMonth.format(date2)
                        dateForAction = "$dateFrom-$dateTo"
                    }
                    else -> {
                        val sdfYear = SimpleDateFormat(DATE_FORMAT_YEAR, Locale.getDefault())
                        dateFrom = sdfYear.format(date1)
                        dateTo = sdfYear.format(date2)
                        dateForAction = "$dateFrom-\n$dateTo"
                    }
                }
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // The plural form is chosen by guestCount, so the header counts all guests, not only
        // adults.
        val adultsString = resources.getQuantityString(R.plurals.guest_count, guestCount)

        setupAction(dateForAction, "$guestCount $adultsString")
    }

    /**
     * Builds the adapter rows by joining the stored hotel's room groups with its rates on
     * room_group_id.
     */
    private fun setRoomGroups() {
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = false

        val hotelItem = AppStorage.getViewedHotelItem(this)
        val hotelRates = ArrayList<HotelItemRates>()
        val hotelRoomGroups: MutableList<HotelItemRoomGroup> = ArrayList()
        // A null rate or group list leaves its copy empty, which yields an empty room list.
        if (hotelItem.rates != null) hotelRates.addAll(hotelItem.rates)
        if (hotelItem.hotel.room_groups != null) hotelRoomGroups.addAll(hotelItem.hotel.room_groups)

        val groupsId = ArrayList<Int>()
        for (rate in hotelRates) {
            groupsId.add(rate.room_group_id)
        }

        // Removes duplicate ids; their order is lost, but the list is only used for contains
        // checks.
        val set = HashSet(groupsId)
        groupsId.clear()
        groupsId.addAll(set)

        val itemRoomGroups = ArrayList<HotelItemRoomGroup>()
        // Rows follow the order of the hotel's room groups; groups with no rate are skipped, and
        // rates whose id matches no group are never shown.
        for (group in hotelRoomGroups) {
            if (groupsId.contains(group.room_group_id)) {
                val rates = ArrayList<HotelItemRates>()
                for (rate in hotelRates) {
                    if (rate.room_group_id == group.room_group_id) rates.add(rate)
                }

                // A fresh group carrying only its matching rates: rates with ids 7, 7 and 9 and
                // groups 7 and 8 give a single row, group 7 with two rates.
                val itemRoomGroup = HotelItemRoomGroup(rates)
                itemRoomGroup.amenities = group.amenities
                itemRoomGroup.description = group.description
                itemRoomGroup.image_list_tmpl = group.image_list_tmpl
                itemRoomGroup.name = group.name
                itemRoomGroup.room_group_id = group.room_group_id
                itemRoomGroup.thumbnail_tmpl = group.thumbnail_tmpl

                itemRoomGroups.add(itemRoomGroup)
            }
        }

        // The activity serves as both the image and the rate click listener passed to the adapter.
        roomsAdapter = HotelRoomsListAdapter(itemRoomGroups,
            this, this, hotelItem, checkin, checkout, currencySymbol, guestCount)

        val rvRooms = findViewById<RecyclerView>(R.id.rvRooms)!!
        rvRooms.layoutManager = layoutManager
        rvRooms.itemAnimator = DefaultItemAnimator()
        rvRooms.adapter = roomsAdapter
        rvRooms.isVerticalScrollBarEnabled = true
        rvRooms.isNestedScrollingEnabled = false
    }

    private fun finishActivityWithAnimation() {
        finish()
        // The fade transition is applied right after finish so every exit path animates the same
        // way.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onBackPressed() {
        // Back counts as a normal return, unlike the close action.
        setResult(RESULT_OK, Intent())
        finishActivityWithAnimation()
    }

    override fun onDataManagerSuccess(type: Int, data: Bundle?) {
        // Only a callback with type 123 and a bundle is handled; the order URL is read from the
        // "hotel_create_order" entry and cast to String.
        if (data != null && type == 123) {
            val hotelCreateOrderUrl: String = data.getSerializable(
                "hotel_create_order"
            ) as String

            val intent = Intent(this, RoomBookingActivity::class.java)
            intent.putExtra("url", hotelCreateOrderUrl)
            intent.putExtra("title", tvTitle)
            // Started for a result so that a cancelled booking is seen in onActivityResult.
            startActivityForResult(intent, REQUEST_OPEN_HOTEL)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onDataManagerError(type: Int, e: Bundle?) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancelled child result, whatever its request code, also cancels this screen so the
        // cancel travels back to the caller.
        if (resultCode == RESULT_CANCELED) {
            setResult(RESULT_CANCELED, Intent())
            finishActivityWithAnimation()
        }
    }

    override fun onHotelClick(hotelItem: HotelItemBooking) {

    }

    override fun onRateClick(itemRates: HotelItemRates, title: String, hotel: HotelItem) {

    }

    /**
     * Stores the bar for setupActionBar; home returns RESULT_OK, the second action closes with
     * RESULT_CANCELED, and the first and third actions get no icon or listener.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar

        actionBar.setActionFirstListener(0, null)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View?) {
                val resultIntent = Intent()
                setResult(RESULT_OK, resultIntent)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionSecondListener(R.drawable.activity_close_icon,
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val resultIntent = Intent()
                    setResult(RESULT_CANCELED, resultIntent)
                    finishActivityWithAnimation()
                }
            })
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the adapter's own state alongside the activity state; restore hands the same
        // bundle back to it.
        roomsAdapter!!.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        roomsAdapter!!.onRestoreInstanceState(savedInstanceState)
    }

    override fun onImageClick(images: ArrayList<String>) {
        val furtherImages = ArrayList<String>()
        for (image in images) {
            var url = image

            // Replaces the {size} placeholder with 1024x768 so the gallery receives concrete URLs;
            // URLs without it pass through unchanged.
            if (image.contains("{size}")) {
                url = image.replace("{size}", "1024x768")
            }

            furtherImages.add(url)
        }

        val intent = Intent(this, HotelsRoomGalleryActivity::class.java)
        intent.putExtra("gallery_array_list", furtherImages)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onRateClick(itemRates: HotelItemRates, title: String) {
        // The title is stored before the request so onDataManagerSuccess can use it; without a
        // profile holding a non-empty token the click does nothing.
        tvTitle = title
        val profile = AppStorage(this).profile
        if (profile != null && profile.token != null && profile.token.isNotEmpty()) {
            val rateIdHash = itemRates.book_hash
            val currencyStr = StringFormat.getStringHotelCurrency(this)
            // Sends the rate's book_hash with the stay data, the adult count and the children
            // string.
            dataManager.createHotelOrder(regionId, rateIdHash, profile.token,
                checkin, checkout, adultsCount, adultsStr, currencyStr)
        }
    }

    /**
     * Returns the chosen room to the caller instead of booking: hotel, room, formatted price with
     * the currency symbol, dates and guests go back as extras with RESULT_FIRST_USER.
     */
    override fun onRateClickForAsk(hotelItem: HotelItemBooking, itemRates: HotelItemRates) {
        val intent = Intent()
        intent.putExtra(HOTEL_ID, hotelItem.hotel.id)
        intent.putExtra(HOTEL_ADDRESS, hotelItem.hotel.clean_address)
        intent.putExtra(HOTEL_NAME, hotelItem.hotel.name)
        intent.putExtra(HOTEL_URL, hotelItem.hotel.hotelpage)
        intent.putExtra(ROOM_GROUP_ID, itemRates.room_group_id)
        intent.putExtra(ROOM_GROUP_NAME, itemRates.room_name)
        intent.putExtra(ROOM_PRICE, StringFormat.getStringPrice(itemRates.rate_price) + " " + currencySymbol)
        intent.putExtra(CHECKIN, checkin)
        intent.putExtra(CHECKOUT, checkout)
        intent.putExtra(ADULTS_COUNT, adultsCount)
        intent.putExtra(CHILDREN, adultsStr)
        setResult(RESULT_FIRST_USER, intent)
        finishActivityWithAnimation()
    }

    /**
     * Keys serve both the extras this screen reads and the result it returns; DATE_FORMAT_YEAR is
     * also the pattern used to parse the incoming dates.
     */
    companion object {
        /**
         * Request code for the booking screen; onActivityResult reacts to the result code alone
         * and doesn't check it.
         */
        private const val REQUEST_OPEN_HOTEL = 0x106

        private const val DATE_FORMAT_YEAR = "dd.MM.yyyy"
        private const val DATE_FORMAT_MONTH = "dd.MM"
        private const val DATE_FORMAT_FIRST_DAY = "MMM dd"
        private const val DATE_FORMAT_SECOND_DAY = "dd"
        private const val DATE_FORMAT_PERIOD_FLIGHT_MAIN = "dd.MM.yyyy"

        const val HOTEL_ID = "hotel_id"
        const val HOTEL_ADDRESS = "hotel_address"
        const val HOTEL_NAME = "hotel_name"
        const val HOTEL_URL = "hotel_url"
        const val ROOM_GROUP_ID = "room_group_id"
        const val ROOM_GROUP_NAME = "room_group_name"
        const val ROOM_PRICE = "room_price"
        const val REGION_ID = "region_id"
        const val ADULTS_COUNT = "adults_count"
        const val DEPART_FROM = "depart_from"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val CHECKIN = "checkin"
        const val CHECKOUT = "checkout"
        const val GUEST_COUNT = "guest_count"
        const val CURRENCY = "currency"
        const val CHILDREN = "children"
    }
}
