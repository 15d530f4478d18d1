/*
 * Runs the hotel search form. It fills the destination, guests, currency and date fields, sends a
 * tap on each field to a picker screen started for a result, and folds each picker's answer back
 * into the fields. onCreate reads the starting destination from the launching intent. initViews
 * then prefills the fields, wires the tap listeners and decides whether the search button shows.
 * onActivityResult receives every picker result, every cancel and the final hotel choice, and
 * after any successful pick it runs the search button check again. The search launch tries a
 * region list first and falls back to a single hotel's booking screen. A hotel chosen further on
 * is copied into this screen's own result before it finishes.
 */
package com.privilix.privilix.ui.activities.hotels

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.entities.CurrencyHotel
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.utils.StringFormat

import io.realm.Realm

/**
 * The search state lives in the fields below. Views are not held; each one is looked up again with
 * findViewById whenever it is needed.
 */
class HotelsMainActivity : BaseActivity() {

    /**
     * Display text of the destination. After onCreate it may hold "hotel, place". It is what the
     * destination field shows and what the place picker and the calendar receive.
     */
    private var placeFrom: String? = ""
    private var placeHotelFrom: String? = ""
    /**
     * Destination id. openHotelsListActivity parses it as an Int to open the region list, and any
     * other value leads to the single hotel booking path.
     */
    private var placeFromId: String? = ""
    /**
     * Dates stay as the strings the pickers return and are passed on unchanged. setFabFlightCLick
     * sets both to "" before any pick.
     */
    private var dateFrom: String? = null
    private var dateTo: String? = null
    /**
     * Currency code last returned by the currency picker. It starts as "" and is sent back to that
     * picker the next time it opens.
     */
    private var currency: String? = null
    /**
     * setCurrency runs from onCreate before anything can read this field, so this default is
     * replaced before use.
     */
    private var currencySymbol: String = "\u20bd"
    /**
     * Counts start at one adult and change only through a guest picker result. All three are added
     * up into the guest_count sent with a search.
     */
    private var adultCount: Int = 1
    private var childrenCount: Int = 0
    private var infantCount: Int = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContent(R.layout.activity_hotels_main)
        if (intent != null) {
            // An absent extra gives null, which is not equal to "", so the field takes null. Only
            // an explicit empty string keeps the "" default.
            if ("" != intent.getStringExtra("depart_from_name")) {
                placeFrom = intent.getStringExtra("depart_from_name")
            }
            if ("" != intent.getStringExtra("depart_from_hotel_name")) {
                placeHotelFrom = intent.getStringExtra("depart_from_hotel_name")
            }
            if ("" != intent.getStringExtra("depart_from")) {
                placeFromId = intent.getStringExtra("depart_from")
            }

            // Joins hotel and place for display: hotel "Grand" and place "Lyon" give "Grand,
            // Lyon". placeHotelFrom itself stays unjoined for the search intents.
            if (placeFrom != null) {
                placeFrom = "$placeHotelFrom, $placeFrom"

            }
        }

        // Must run after the extras are read, because setFabFlightCLick writes placeFrom into the
        // destination field.
        initViews()
    }

    /**
     * The order matters. Fields are filled first so that initSearchButtonFlight sees their text
     * when it sets the search button and the date row.
     */
    private fun initViews() {
        setFabFlightCLick()
        setAWADFunctionality()
        initSearchButtonFlight()
    }

    /*==============================================================================================
    ========================================= AWAD FUNCTIONALITY ==================================
    ===============================================================================================*/

    private fun setAWADFunctionality() {
        // Each row and its text field open the same picker, so a tap anywhere on a row behaves the
        // same way.
        val llFrom = findViewById<LinearLayout>(R.id.llFrom)
        llFrom.setOnClickListener { openDepartFromActivity() }

        val tietFrom = findViewById<AppCompatEditText>(R.id.tietFrom)
        tietFrom.setOnClickListener { openDepartFromActivity() }

        val llPassengers = findViewById<LinearLayout>(R.id.llGuests)
        llPassengers.setOnClickListener { openGuestActivity() }

        val tietPassengers = findViewById<AppCompatEditText>(R.id.tietGuests)
        tietPassengers.setOnClickListener { openGuestActivity() }

        val llCurrency = findViewById<LinearLayout>(R.id.llCurrency)
        llCurrency.setOnClickListener { openCurrencyActivity() }

        val tietCurrency = findViewById<AppCompatEditText>(R.id.tietCurrency)
        tietCurrency.setOnClickListener { openCurrencyActivity() }

        val llDates = findViewById<LinearLayout>(R.id.llDates)
        llDates.setOnClickListener { openHotelCalendarActivity() }

        val tietDates = findViewById<AppCompatEditText>(R.id.tietDates)
        tietDates.setOnClickListener { openHotelCalendarActivity() }

        // Both date fields and the date row lead to the one calendar, which returns the start and
        // end dates together.
        val tietDateDeparture = findViewById<AppCompatEditText>(R.id.tietDateDeparture)
        tietDateDeparture.setOnClickListener { openHotelCalendarActivity() }

        val tietDateReturn = findViewById<AppCompatEditText>(R.id.tietDateReturn)
        tietDateReturn.setOnClickListener { openHotelCalendarActivity() }

        // The launch itself checks no fields. initSearchButtonFlight keeps this button hidden
        // until destination, departure date and guests all have text.
        val tvSearchHotels = findViewById<FrameLayout>(R.id.tvSearchHotels)
        tvSearchHotels.setOnClickListener { openHotelsListActivity() }
    }

    /*==============================================================================================
    ========================================= SET FAB FUNCTIONALITY ===============================
    ===============================================================================================*/

    private fun setFabFlightCLick() {

        // Runs before currency is reset below, because it reads the stored hotel currency code
        // rather than this field.
        setCurrency()

        // Every form starts with empty dates and an empty currency, whatever was left from
        // earlier.
        dateFrom = ""
        dateTo = ""
        currency = ""
        val tietPassengers: AppCompatEditText = findViewById(R.id.tietGuests)
        // The guest text starts from a fixed string while adultCount starts at 1. Both change only
        // when the guest picker returns.
        tietPassengers.setText(getString(R.string.hotel_default_guest))

        // Shows the destination handed over in onCreate, or empty text when none was given.
        if (findViewById<AppCompatEditText>(R.id.tietFrom) != null) {
            val tietFrom: AppCompatEditText = findViewById(R.id.tietFrom)
            if (tietFrom.text != null) {
                val tietTo: AppCompatEditText = findViewById(R.id.tietFrom)
                tietTo.setText(placeFrom ?: "")
            }
        }

        // Clears any date text so the empty date prompt shows.
        if (findViewById<AppCompatEditText>(R.id.tietDates) != null) {
            val tietDates: AppCompatEditText = findViewById(R.id.tietDates)
            if (tietDates.text != null) {
                val tietDates: AppCompatEditText = findViewById(R.id.tietDates)
                tietDates.text!!.clear()
            }
        }
        // Starting state: the single dates prompt is shown, and the split date row stays hidden
        // until a date is picked.
        val tilDates = findViewById<TextInputLayout>(R.id.tilDates)
        tilDates.visibility = View.VISIBLE
        val llDates = findViewById<LinearLayout>(R.id.llDates)
        llDates.visibility = View.GONE
    }

    /**
     * Fills the currency field from the code saved in AppStorage and derives currencySymbol from
     * that same code.
     */
    private fun setCurrency() {
        val hotelCurrency = AppStorage.getHotelCurrency(this)
        // With a saved code, the Realm CurrencyHotel row whose code matches it supplies the label.
        // With no saved code, or no matching row, the default label string is shown.
        if (hotelCurrency.isNotEmpty()) {
            var currencyHotel: CurrencyHotel?
            val realm = Realm.getDefaultInstance()
            val query = realm.where(CurrencyHotel::class.java)
            query.equalTo("code", hotelCurrency)
            currencyHotel = query.findFirst()
            if (currencyHotel != null) {
                // The label is "name, code": name "Euro" with code "EUR" gives "Euro, EUR". A row
                // with a null code shows the name alone.
                val name: String = if (currencyHotel.code != null) {
                    currencyHotel.name + ", " + currencyHotel.code
                } else {
                    currencyHotel.name
                }
                val tietCurrency = findViewById<AppCompatEditText>(R.id.tietCurrency)
                tietCurrency.setText(name)
            } else {
                val tietCurrency = findViewById<AppCompatEditText>(R.id.tietCurrency)
                tietCurrency.setText(getString(R.string.hotel_default_currency))
            }
            // The instance is closed only after the row's name and code have been read into the
            // label string.
            realm.close()

        } else {
            val tietCurrency = findViewById<AppCompatEditText>(R.id.tietCurrency)
            tietCurrency.setText(getString(R.string.hotel_default_currency))
        }
        // Runs on every path, so the symbol follows the stored code even when the label fell back
        // to the default.
        currencySymbol = StringFormat.getCurrencySymbol(hotelCurrency)
    }

    /**
     * Sends the current place, its id and the dates so the picker opens on the current choice. The
     * display name goes into both "code" and "depart_from_name".
     */
    private fun openDepartFromActivity() {
        val intentFrom = Intent(this, HotelsDepartFromActivity::class.java)
        intentFrom.putExtra("code", placeFrom)
        intentFrom.putExtra("date_from", dateFrom)
        intentFrom.putExtra("date_to", dateTo)
        intentFrom.putExtra("depart_from_name", placeFrom)
        intentFrom.putExtra("depart_from", placeFromId)
        intentFrom.putExtra("depart_from_hotel_name", placeHotelFrom)
        startActivityForResult(intentFrom, REQUEST_DEPART_FROM)
        overridePendingTransition(android.R.anim.fade_in,
            android.R.anim.fade_out)
    }

    /**
     * Only adults and children are sent. infantCount is read back from the result but is not sent
     * here.
     */
    private fun openGuestActivity() {
        val mIntent = Intent(this, HotelsGuestActivity::class.java)
        mIntent.putExtra("adult_count", adultCount)
        mIntent.putExtra("children_count", childrenCount)
        startActivityForResult(mIntent, REQUEST_PASSENGERS)
        overridePendingTransition(android.R.anim.fade_in,
            android.R.anim.fade_out)
    }

    /**
     * "service_key" marks the request as coming from hotels. The currency stays "" until a pick
     * returns one.
     */
    private fun openCurrencyActivity() {
        val intent = Intent(this, HotelCurrenciesActivity::class.java)
        intent.putExtra("currency", currency)
        intent.putExtra("service_key", "hotels")
        startActivityForResult(intent, REQUEST_CURRENCY)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * The calendar receives the display name, while the search intents receive placeHotelFrom.
     */
    private fun openHotelCalendarActivity() {
        val intent = Intent(this, HotelsCalendarActivity::class.java)
        intent.putExtra("title", getString(R.string.departure_dates))
        intent.putExtra("depart_from", placeFrom)
        intent.putExtra("date_from", dateFrom)
        intent.putExtra("date_to", dateTo)
        startActivityForResult(intent, REQUEST_DEPARTURE_DATES)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Example: placeFromId "2734" parses and opens the region list with region_id 2734.
     * "hotel_abc" throws NumberFormatException, a null id throws on !!, and both cases reach the
     * catch.
     */
    private fun openHotelsListActivity() {
        try {
            val mIntent = Intent(this, HotelsForCityActivity::class.java)
            mIntent.putExtra("date_from", dateFrom)
            mIntent.putExtra("date_to", dateTo)
            // Sum of all three counts: 2 adults, 1 child and 0 infants give 3.
            mIntent.putExtra("guest_count", adultCount + childrenCount + infantCount)
            mIntent.putExtra("depart_from", placeHotelFrom )
            mIntent.putExtra("adults_count", adultCount)
            mIntent.putExtra("region_id", placeFromId!!.toInt())
            // The result screens receive the symbol, not the currency code.
            mIntent.putExtra("currency", currencySymbol)
            startActivityForResult(mIntent, REQUEST_SEARCHING)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (e: Exception) {
            // A non-numeric region id means a single hotel was chosen: open its booking directly
            e.printStackTrace()
            // The booking screen gets the raw id as a string and from_list false. It also gets
            // checkin and checkout, built by DateHelper from the same date strings.
            val mIntent = Intent(this, HotelsBookingActivity::class.java)
            mIntent.putExtra("date_from", dateFrom)
            mIntent.putExtra("date_to", dateTo)
            mIntent.putExtra("guest_count", adultCount + childrenCount + infantCount)
            mIntent.putExtra("depart_from", placeHotelFrom )
            mIntent.putExtra("adults_count", adultCount)
            mIntent.putExtra("region_id", placeFromId)
            mIntent.putExtra("from_list", false)
            mIntent.putExtra("checkin", DateHelper.convertStringFrom_ddMMyyyy_To_yyyyMMdd(dateFrom))
            mIntent.putExtra("checkout", DateHelper.convertStringFrom_ddMMyyyy_To_yyyyMMdd(dateTo))
            mIntent.putExtra("currency", currencySymbol)
            // Uses its own request code, so onActivityResult matches its result separately from
            // the list screen's.
            startActivityForResult(mIntent, REQUEST_OPEN_HOTEL)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * Every exit from this screen goes through here so the screen fades out. finish comes first,
     * and the transition override then applies to that exit.
     */
    private fun finishActivityWithAnimation(){
        finish()
        this@HotelsMainActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Runs again after every successful pick, so the button and the date row follow what the
     * fields hold now.
     */
    private fun initSearchButtonFlight() {
        // The button is visible only when the departure date, destination and guests fields all
        // have non-empty text. The first empty field found hides it.
        findViewById<FrameLayout>(R.id.tvSearchHotels).visibility = if (findViewById<AppCompatEditText>(R.id.tietDateDeparture).text == null || "" == findViewById<AppCompatEditText>(R.id.tietDateDeparture).text.toString()) View.GONE
        else {
            if (findViewById<AppCompatEditText>(R.id.tietFrom).text == null || "" == findViewById<AppCompatEditText>(R.id.tietFrom).text.toString()) View.GONE
            else {
                if (findViewById<AppCompatEditText>(R.id.tietGuests).text == null || "" == findViewById<AppCompatEditText>(R.id.tietGuests).text.toString()) View.GONE
                else View.VISIBLE
            }
        }

        // Dates can be tapped only once the destination field has text, so a destination must be
        // chosen before dates.
        findViewById<EditText>(R.id.tietDates).isEnabled = findViewById<AppCompatEditText>(R.id.tietFrom).text != null && "" != findViewById<AppCompatEditText>(R.id.tietFrom).text.toString()
        findViewById<LinearLayout>(R.id.llDates).isEnabled = findViewById<AppCompatEditText>(R.id.tietFrom).text != null && "" != findViewById<AppCompatEditText>(R.id.tietFrom).text.toString()

        findViewById<EditText>(R.id.tietDates).isClickable = findViewById<AppCompatEditText>(R.id.tietFrom).text != null && "" != findViewById<AppCompatEditText>(R.id.tietFrom).text.toString()
        findViewById<LinearLayout>(R.id.llDates).isClickable = findViewById<AppCompatEditText>(R.id.tietFrom).text != null && "" != findViewById<AppCompatEditText>(R.id.tietFrom).text.toString()

    }

    /*==============================================================================================
    =========================================== RESULTS ===========================================
    ===============================================================================================*/

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Successful picks: each branch below checks requestCode on its own and stores the
        // returned values into the fields and views.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DEPART_FROM) {
                // An OK result from this picker is expected to carry data; with null data the !!
                // throws.
                placeFrom = data!!.getStringExtra("depart_from_name")
                placeHotelFrom = data.getStringExtra("depart_from_hotel_name")
                placeFromId = data.getStringExtra("depart_from")
                val tietTo: EditText = findViewById(R.id.tietFrom)
                // A null name keeps whatever the destination field already shows.
                tietTo.setText(placeFrom ?: if (findViewById<AppCompatEditText>(R.id.tietFrom).text != null) findViewById<AppCompatEditText>(R.id.tietFrom).text.toString() else "")
                // Switches to the split date row, then switches back to the single prompt below if
                // no start date is known.
                val tilDates = findViewById<TextInputLayout>(R.id.tilDates)
                tilDates.visibility = View.GONE
                val llDates = findViewById<LinearLayout>(R.id.llDates)
                llDates.visibility = View.VISIBLE
                var df: String? = null
                var dt: String? = null
                // A missing extra keeps the current value, so choosing a new place without dates
                // keeps the dates already chosen.
                df = if (data.getStringExtra("date_from") != null) data.getStringExtra("date_from") else dateFrom
                dt = if (data.getStringExtra("date_to") != null) data.getStringExtra("date_to") else dateTo
                // Example: both dates are still "" from setFabFlightCLick and no date extras come
                // back. df is "", so the prompt returns and the row is hidden again.
                if (df == null || df.isEmpty()) {
                    val tilDates: TextInputLayout = findViewById(R.id.tilDates)
                    tilDates.visibility = View.VISIBLE
                    val llDates: LinearLayout = findViewById(R.id.llDates)
                    llDates.visibility = View.GONE
                }
                // With an end date, both date fields show. Without one, only the departure field
                // shows and the return field is hidden.
                if (dt != null && dt.isNotEmpty())
                {
                    val tilDateDeparture: TextInputLayout = findViewById(R.id.tilDateDeparture)
                    tilDateDeparture.visibility = View.VISIBLE
                    val tilDateReturn: TextInputLayout = findViewById(R.id.tilDateReturn)
                    tilDateReturn.visibility = View.VISIBLE
                    val tietDateDeparture: EditText = findViewById(R.id.tietDateDeparture)
                    tietDateDeparture.setText(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(df))
                    val tietDateReturn: EditText = findViewById(R.id.tietDateReturn)
                    tietDateReturn.setText(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dt))
                    dateTo = dt
                    dateFrom = df
                }else{
                    val tilDateDeparture: TextInputLayout = findViewById(R.id.tilDateDeparture)
                    tilDateDeparture.visibility = View.VISIBLE
                    val tilDateReturn: TextInputLayout = findViewById(R.id.tilDateReturn)
                    tilDateReturn.visibility = View.GONE
                    val tietDateDeparture: EditText = findViewById(R.id.tietDateDeparture)
                    tietDateDeparture.setText(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(df))
                    // This branch stores dt exactly as it came, "" or null, while the date branch
                    // below sets dateTo to null.
                    dateTo = dt
                    dateFrom = df
                }
            }

            // Follows the same display rules as the place branch, but leaves the destination
            // untouched.
            if (requestCode == REQUEST_DEPARTURE_DATES) {
                val df: String?
                val dt: String?
                val tilDates = findViewById<TextInputLayout>(R.id.tilDates)
                tilDates.visibility = View.GONE
                val llDates = findViewById<LinearLayout>(R.id.llDates)
                llDates.visibility = View.VISIBLE
                df = if (data!!.getStringExtra("date_from") != null) data.getStringExtra("date_from") else dateFrom
                dt = if (data.getStringExtra("date_to") != null) data.getStringExtra("date_to") else dateTo
                if (df == null || df.isEmpty()) {
                    val tilDates: TextInputLayout = findViewById(R.id.tilDates)
                    tilDates.visibility = View.VISIBLE
                    val llDates: LinearLayout = findViewById(R.id.llDates)
                    llDates.visibility = View.GONE
                }
                if (dt != null && dt.isNotEmpty())
                {
                    val tilDateDeparture: TextInputLayout = findViewById(R.id.tilDateDeparture)
                    tilDateDeparture.visibility = View.VISIBLE
                    val tilDateReturn: TextInputLayout = findViewById(R.id.tilDateReturn)
                    tilDateReturn.visibility = View.VISIBLE
                    val tietDateDeparture: EditText = findViewById(R.id.tietDateDeparture)
                    tietDateDeparture.setText(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(df))
                    val tietDateReturn: EditText = findViewById(R.id.tietDateReturn)
                    tietDateReturn.setText(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(dt))
                    dateTo = dt
                    dateFrom = df
                }else{
                    val tilDateDeparture: TextInputLayout = findViewById(R.id.tilDateDeparture)
                    tilDateDeparture.visibility = View.VISIBLE
                    val tilDateReturn: TextInputLayout = findViewById(R.id.tilDateReturn)
                    tilDateReturn.visibility = View.GONE
                    val tietDateDeparture: EditText = findViewById(R.id.tietDateDeparture)
                    tietDateDeparture.setText(DateHelper.convertString_From_ddMMyyyy_To_ddMMMyyyy(df))
                    // With no end date, the stored end becomes null, so later intents carry a null
                    // date_to.
                    dateTo = null
                    dateFrom = df
                }
            }

            if (requestCode == REQUEST_PASSENGERS) {
                // Defaults of 1, 0 and 0 apply when an extra is missing. The field text is the
                // summary string the picker sends as "passenger".
                adultCount = data!!.getIntExtra("adult_count", 1)
                childrenCount = data.getIntExtra("children_count", 0)
                infantCount = data.getIntExtra("infant_count", 0)
                val passenger = data.getStringExtra("passenger")
                val tietPassengers: AppCompatEditText = findViewById(R.id.tietGuests)
                tietPassengers.setText(passenger)
            }
            if (requestCode == REQUEST_CURRENCY) {
                currency = data!!.getStringExtra("currency")
                // The order matters. setCurrency resets the label and symbol from the stored code,
                // then the next line sets the symbol from the returned code, so the returned code
                // decides the symbol.
                setCurrency()
                currencySymbol = StringFormat.getCurrencySymbol(currency)
            }
            // Runs for any OK result, including results from the search screens.
            initSearchButtonFlight()
        }

        // Backing out of any picker or search screen started here also closes this screen.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_DEPARTURE_DATES || requestCode == REQUEST_PASSENGERS
                || requestCode == REQUEST_CURRENCY || requestCode == REQUEST_SEARCHING
                || requestCode == REQUEST_OPEN_HOTEL || requestCode == REQUEST_DEPART_FROM){
                finishActivityWithAnimation()
            }
        }

        // Result code 1 is a custom code that the search and booking screens return along with a
        // chosen room.
        if (resultCode == 1) {
            if ((requestCode == REQUEST_SEARCHING || requestCode == REQUEST_OPEN_HOTEL) && data != null) {
                // Copies the hotel, room, date and guest values into a fresh intent and returns it
                // to this screen's caller with the same code 1. Missing ints default to 1.
                val returnIntent = Intent()
                returnIntent.putExtra("hotel_id", data.getStringExtra("hotel_id"))
                returnIntent.putExtra("hotel_address", data.getStringExtra("hotel_address"))
                returnIntent.putExtra("hotel_name", data.getStringExtra("hotel_name"))
                returnIntent.putExtra("hotel_url", data.getStringExtra("hotel_url"))
                returnIntent.putExtra("room_group_id", data.getIntExtra("room_group_id", 1))
                returnIntent.putExtra("room_group_name", data.getStringExtra("room_group_name"))
                returnIntent.putExtra("room_price", data.getStringExtra("room_price"))
                returnIntent.putExtra("checkin", data.getStringExtra("checkin"))
                returnIntent.putExtra("checkout", data.getStringExtra("checkout"))
                returnIntent.putExtra("adults_count", data.getIntExtra("adults_count", 1))
                returnIntent.putExtra("children", data.getStringExtra("children"))
                setResult(1, returnIntent)

                finishActivityWithAnimation()
            }
        }
    }

    /*==============================================================================================
    ======================================= Toolbar ================================================
    ===============================================================================================*/
    override fun initActionBar(actionBar: ActionBar) {
        // The title comes from the MarketplaceSettings row keyed by the hotel marketplace string,
        // or the fixed hotels title when no such row exists.
        val realm = Realm.getDefaultInstance()
        var query = realm.where(MarketplaceSettings::class.java)
        query.equalTo("key", getString(R.string.marketplace_hotel))
        var categories = query.findFirst()

        actionBar.setTitle(categories?.name ?: getString(R.string.title_hotels))
        // Closed only after the name has been read into the title.
        realm.close()

        // Back and close both finish with a fade. The first and third actions get no icon and no
        // listener.
        actionBar.setHomeListener(R.drawable.arrow_back) { finishActivityWithAnimation() }
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon){ finishActivityWithAnimation() }
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    ///=== For hardware BACK BUTTON ==========================================================
    override fun onBackPressed() {
        // The hardware back button takes the same faded exit as the toolbar and sets no result of
        // its own.
        finishActivityWithAnimation()
    }

    /**
     * These codes match each started screen to its branch in onActivityResult. They must stay
     * distinct, because a single result is tested against several of them.
     */
    companion object {
        private const val REQUEST_DEPARTURE_DATES = 259
        private const val REQUEST_PASSENGERS = 260
        private const val REQUEST_CURRENCY: Int = 263
        private const val REQUEST_SEARCHING = 261
        private const val REQUEST_OPEN_HOTEL = 262
        private const val REQUEST_DEPART_FROM = 257
    }
}
