/*
 * Shows one stored flight offer, lets the user place an order for it, and reports back to the
 * caller through the activity result. onCreate copies the search parameters from the intent extras
 * into fields. initViews reads the first AviaRouteNew from Realm and fills the title, the outbound
 * and return legs (through setFrom), the price and the airline links, then wires the buttons. The
 * order button sends those fields to DataManager.createAWADOrder, and the answer arrives in
 * onDataManagerSuccess or onDataManagerError. Back, home and close delete the stored route before
 * finishing, each with its own result code; the llSendTicket button finishes without deleting it.
 */
package com.privilix.privilix.ui.activities.awad

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.awad.AviaRouteNew
import com.privilix.privilix.entities.awad.AviaTicketPart
import com.privilix.privilix.entities.awad.AviaTicketRoute
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.ConverterHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.activities.hotels.RoomBookingActivity
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.OwnUtils
import com.privilix.privilix.utils.StringFormat

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_awad_selected_route.*

import java.util.Random

/**
 * Registers itself as the OnDataManagerListener of the DataManager it creates, so order results
 * come back through onDataManagerSuccess and onDataManagerError on this instance.
 */
class AWADSelectedRouteActivity : BaseActivity(), OnDataManagerListener {

    /**
     * Assigned only in initActionBar. initViews calls setTitle on it, so initActionBar must
     * already have run by then; otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var actionBar: ActionBar
    internal var spinnerDialog: SpinnerDialog? = null
    /**
     * Opened in initViews and closed in onDestroy. The Realm object read in initViews is also used
     * later by the order click listener, which relies on this instance still being open.
     */
    private var realm: Realm? = null

    /**
     * Intent extra keys that callers use to pass the search parameters into onCreate.
     */
    companion object {
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val DEPART_FROM = "depart_from"
        const val ARRIVE_TO = "arrive_to"
        const val DAYTO = "dayto"
        const val MONTHTO = "monthto"
        const val FROM = "from"
        const val TO = "to"
        const val RDAYTO = "rdayto"
        const val RMONTHTO = "rmonthto"
        const val RFROM = "rfrom"
        const val RTO = "rto"
        const val SC = "sc"
        const val AD = "ad"
        const val CN = "cn"
        const val CURRENCY = "currency"
        const val IN = "in"
        const val ONEWAY = "oneway"
        const val DIRECT = "direct"
        /**
         * Request code for the payment screen. onActivityResult does not compare it, so it reacts
         * to any returning result.
         */
        private const val REQUEST_OPEN_AWAD = 262
    }

    /**
     * cityFrom, cityTo, dateFrom and dateTo feed only the header in setTitleTicket. The fields
     * from dayTo through sc are passed unchanged to createAWADOrder.
     */
    private var cityFrom: String? = null
    private var cityTo: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var dayTo: String? = null
    private var monthTo: String? = null
    private var from: String? = null
    private var to: String? = null
    private var rDayTo: String? = null
    private var rMonthTo: String? = null
    private var rFrom: String? = null
    private var rTo: String? = null
    private var sc: String? = null
    /**
     * Filled from the first outbound leg in initViews and sent with the order; it stays null when
     * no route is stored.
     */
    private var price: String? = null
    /**
     * Passenger counts sent with the order. When the extras are missing, onCreate defaults them to
     * 1, 0 and 0.
     */
    private var ad: Int = 0
    private var cn: Int = 0
    private var `in`: Int = 0
    /**
     * Used only in the displayed sum. The order request takes its currency from StringFormat
     * instead.
     */
    private var currencySymbol = "₽"
    /**
     * Flags sent to createAWADOrder. When the extras are missing they default to 1 for oneWay and
     * 0 for direct.
     */
    private var oneWay = 0
    private var direct = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent(R.layout.activity_awad_selected_route)

        // Each string extra is copied only when it is not "". An empty extra leaves the field at
        // its initial value, while a missing extra yields null from getStringExtra, which passes
        // the check and is assigned.
        if (intent != null) {
            if ("" != intent.getStringExtra(DEPART_FROM)) {
                cityFrom = intent.getStringExtra(DEPART_FROM)
            }
            if ("" != intent.getStringExtra(ARRIVE_TO)) {
                cityTo = intent.getStringExtra(ARRIVE_TO)
            }
            if ("" != intent.getStringExtra(DATE_FROM)) {
                dateFrom = intent.getStringExtra(DATE_FROM)
            }
            if ("" != intent.getStringExtra(DATE_TO)) {
                dateTo = intent.getStringExtra(DATE_TO)
            }
            if ("" != intent.getStringExtra(DAYTO)) {
                dayTo = intent.getStringExtra(DAYTO)
            }
            if ("" != intent.getStringExtra(MONTHTO)) {
                monthTo = intent.getStringExtra(MONTHTO)
            }
            if ("" != intent.getStringExtra(FROM)) {
                from = intent.getStringExtra(FROM)
            }
            if ("" != intent.getStringExtra(TO)) {
                to = intent.getStringExtra(TO)
            }
            if ("" != intent.getStringExtra(RDAYTO)) {
                rDayTo = intent.getStringExtra(RDAYTO)
            }
            if ("" != intent.getStringExtra(RMONTHTO)) {
                rMonthTo = intent.getStringExtra(RMONTHTO)
            }
            if ("" != intent.getStringExtra(RFROM)) {
                rFrom = intent.getStringExtra(RFROM)
            }
            if ("" != intent.getStringExtra(RTO)) {
                rTo = intent.getStringExtra(RTO)
            }
            if ("" != intent.getStringExtra(SC)) {
                sc = intent.getStringExtra(SC)
            }
            if ("" != intent.getStringExtra(CURRENCY)) {
                currencySymbol = intent.getStringExtra(CURRENCY)!!
            }
            oneWay = intent.getIntExtra(ONEWAY, 1)
            direct = intent.getIntExtra(DIRECT, 0)
            ad = intent.getIntExtra(AD, 1)
            cn = intent.getIntExtra(CN, 0)
            `in` = intent.getIntExtra(IN, 0)
        }

        // initViews must run first: it creates the spinner, opens Realm and wires the listeners.
        // The header written afterwards uses only the fields read from the intent above.
        initViews()
        // The return line is built from cityTo then cityFrom, so it shows the outbound cities in
        // reverse, for example "B - A" for an "A - B" trip.
        setTitleTicket(cityFrom, cityTo, dateFrom, cityTo, cityFrom, dateTo)
    }

    private fun initViews() {
        spinnerDialog = SpinnerDialog(this)
        // Palette used to colour the fallback airline badges when no logo URL is available.
        val colors = OwnUtils.getColors(tvCreateOrder!!.context, R.array.ticket_colors)
        val options = Utils.getGlideOptionsCenterCrop(false, false)
        realm = Realm.getDefaultInstance()
        // Only the first stored AviaRouteNew is shown. If none exists, results is null, the whole
        // display block is skipped, and the order button just restores itself.
        val results = realm!!.where(AviaRouteNew::class.java).findFirst()

        results?.let {
            val listLinks = ArrayList<String>()

            // title is the flight codes of the outbound route joined with "/"
            var code: java.lang.StringBuilder = java.lang.StringBuilder()
            val aviaTicket: AviaTicketPart? = results.from
            for (item: AviaTicketRoute in aviaTicket!!.route) {
                code.append(item.flight_code).append("/")
            }
            // Removes the trailing separator: codes "X1" and "X2" build "X1/X2/", which becomes
            // "X1/X2". With no legs the text stays empty.
            var lastElementCode: String = code.toString()
            if (lastElementCode.contains("/")) lastElementCode =
                code.substring(0, code.lastIndexOf("/"))
            actionBar.setTitle(lastElementCode)

            //set routes from
            results.from?.let { aviaTicketNew ->
                for (item: AviaTicketRoute in aviaTicketNew.route) {
                    // Every leg with a non-empty airline site adds that site to the link list,
                    // with one trailing "/" dropped. For example, "site/" becomes "site", and
                    // "site//" becomes "site/".
                    val baseUrl = item.airline!!.site
                    if (baseUrl != null && baseUrl.length > 0) {
                        val cleanUrl = if (baseUrl[baseUrl.length - 1]
                                .toString() == "/"
                        ) baseUrl.substring(0, baseUrl.length - 1) else baseUrl
                        listLinks.add(cleanUrl)
                    }
                }
                // Copies the leg list into an ArrayList, because setFrom takes that type, and
                // renders it into llRouteFrom.
                setFrom(java.util.ArrayList(aviaTicketNew.route), llRouteFrom)
                val firstRoute: AviaTicketRoute? = aviaTicketNew.route.first()
                val lastRoute: AviaTicketRoute? = aviaTicketNew.route.last()
                // The leg header spans from the first leg's departure city to the last leg's
                // arrival city, so connections in between are not shown there.
                if (firstRoute != null && lastRoute != null) {
                    tvDepartFrom!!.text = "${firstRoute.departure!!.city} - ${lastRoute.arrival!!.city}"
                }
                if (firstRoute != null) {
                    // The price shown and sent with the order comes from the first outbound leg
                    // only.
                    price = firstRoute.price
                    ivIconOneWay.setRadius(ConverterHelper.getPxFromDp(this@AWADSelectedRouteActivity, 12))
                    tvDepartFromDate!!.text = DateHelper.convertDateToFlightInfo(firstRoute.departure!!.date)
                    val sum = "${firstRoute.price} $currencySymbol"
                    tvSum!!.text = sum
                    // When the airline has a logo URL, Glide loads it into the icon. Otherwise, a
                    // round badge in a random palette colour shows the airline code, so the colour
                    // can change every time the screen opens.
                    if (firstRoute.airline!!.url != null && "" != firstRoute.airline!!.url) {
                        Utils.loadTicketIconWithGlide(
                            ivIconOneWay,
                            tvIconOneWay,
                            firstRoute.airline!!.url,
                            options
                        )
                    } else {
                        tvIconOneWay.visibility = View.VISIBLE
                        // nextInt returns a value in [0, colors.size), so it is always a valid
                        // index into the palette.
                        val backColor = Random().nextInt(colors.size)
                        val drawable = ContextCompat.getDrawable(
                            tvDepartFrom.context,
                            R.drawable.bg_mark_count
                        )
                        drawable?.colorFilter =
                            PorterDuffColorFilter(colors[backColor], PorterDuff.Mode.SRC_IN)
                        ivIconOneWay.setImageDrawable(drawable)
                        tvIconOneWay.text = firstRoute.airline!!.code
                    }
                }
            }

            //set routes to
            results.to?.let { to ->
                for (item: AviaTicketRoute in to.route) {
                    val baseUrl = item.airline!!.site
                    if (baseUrl != null && baseUrl.length > 0) {
                        val cleanUrl = if (baseUrl[baseUrl.length - 1]
                                .toString() == "/"
                        ) baseUrl.substring(0, baseUrl.length - 1) else baseUrl
                        listLinks.add(cleanUrl)
                    }
                }

                llRouteTo.visibility = View.VISIBLE
                llBackWay.visibility = View.VISIBLE
                setFrom(java.util.ArrayList(to.route), llRouteTo)
                val firstRoute: AviaTicketRoute? = to.route.first()
                val lastRoute: AviaTicketRoute? = to.route.last()
                if (firstRoute != null && lastRoute != null) {
                    tvDepartFromBack!!.text = "${firstRoute.departure!!.city} - ${lastRoute.arrival!!.city}"
                }
                if (firstRoute != null) {
                    ivIconBack.setRadius(ConverterHelper.getPxFromDp(this@AWADSelectedRouteActivity, 12))
                    tvDepartFromDateBack!!.text = DateHelper.convertDateToFlightInfo(firstRoute.departure!!.date)
                    if (firstRoute.airline!!.url != null && "" != firstRoute.airline!!.url) {
                        Utils.loadTicketIconWithGlide(
                            ivIconBack,
                            tvIconBack,
                            firstRoute.airline!!.url,
                            options
                        )
                    } else {
                        tvIconBack.visibility = View.VISIBLE
                        val backColor = Random().nextInt(colors.size)
                        val drawable = ContextCompat.getDrawable(
                            tvDepartFrom.context,
                            R.drawable.bg_mark_count
                        )
                        drawable?.colorFilter =
                            PorterDuffColorFilter(colors[backColor], PorterDuff.Mode.SRC_IN)
                        ivIconBack.setImageDrawable(drawable)
                        tvIconBack.text = firstRoute.airline!!.code
                    }
                }

            } ?: run {
                llRouteTo.visibility = View.GONE
                llBackWay.visibility = View.GONE
            }

            //remove The duplicates
            if (!listLinks.isEmpty()) {
                val linkHashSet = HashSet(listLinks)
                listLinks.clear()
                listLinks.addAll(linkHashSet)

                llLinks!!.visibility = View.VISIBLE
                var links = java.lang.StringBuilder(listLinks[0])
                for (i in 1 until listLinks.size) {
                    links.append(", ").append(listLinks[i])
                }
                tvLinks.text = "${getString(R.string.airline_links)} $links"
            } else llLinks!!.visibility = View.GONE
        }

        // Shows the spinner and disables the button to block repeated orders. A request is sent
        // only when a non-empty profile token and both the route and its listSendedTicket exist.
        tvCreateOrder!!.setOnClickListener {
            showSpinner()
            tvCreateOrder.isEnabled = false
            val profile = AppStorage(this).profile
            var sent = false
            if (profile != null && profile.token != null && profile.token.isNotEmpty()) {
                val dataManager = DataManager(this, this)

                results?.let { aviaRouteNew ->
                    aviaRouteNew.listSendedTicket?.let { ticket ->
                        val variantId = if (aviaRouteNew.to != null)
                            "${aviaRouteNew.from!!.variant_id},${aviaRouteNew.to!!.variant_id}"
                        else
                            aviaRouteNew.from!!.variant_id

                        val currency = StringFormat.getStringAWADCurrency(this)
                        // Marks that a request went out. The button then stays disabled until a
                        // DataManager callback or onActivityResult enables it again.
                        sent = true
                        dataManager.createAWADOrder(
                            profile.token, ticket.request_id, ticket.f_id, variantId,
                            dayTo, monthTo, from, to, oneWay, rDayTo, rMonthTo, rFrom, rTo,
                            direct, ad, cn, `in`, sc, price, currency
                        )
                    }
                }

            }
            // Nothing was sent, for example because there was no token or no stored route, so the
            // button and spinner are restored at once.
            if (!sent) {
                tvCreateOrder.isEnabled = true
                hideSpinner()
            }
        }

        // Finishes with RESULT_FIRST_USER and, unlike the other exits, leaves the stored route in
        // the database.
        llSendTicket!!.setOnClickListener {
            val i = Intent()
            setResult(Activity.RESULT_FIRST_USER, i)
            finishActivityWithAnimation()
        }
    }

    /**
     * Renders the legs into the given container: one info row per leg, with a waiting row between
     * consecutive legs, so n legs give 2n−1 rows. A null or empty list hides the container.
     */
    private fun setFrom(hotelOffers: ArrayList<AviaTicketRoute>?, llHotelsListTicket: LinearLayout) {

        if (hotelOffers != null && hotelOffers.size > 0) {
            // Clears earlier rows so that rendering again does not stack duplicates.
            llHotelsListTicket.removeAllViews()
            for (i in 0 until hotelOffers.size) {
                val result = hotelOffers[i]

                val viewItem = LayoutInflater.from(llHotelsListTicket.context)
                    .inflate(
                        R.layout.item_avia_ticket_info,
                        null, false
                    )

                val tv_country_from: TextView = viewItem.findViewById(R.id.tv_country_from)
                val tv_country_to: TextView = viewItem.findViewById(R.id.tv_country_to)
                val tv_airport_from: TextView = viewItem.findViewById(R.id.tv_airport_from)
                val tv_airport_to: TextView = viewItem.findViewById(R.id.tv_airport_to)
                val tv_time_from: TextView = viewItem.findViewById(R.id.tv_time_from)
                val tv_time_to: TextView = viewItem.findViewById(R.id.tv_time_to)
                val tv_fulldate_from: TextView = viewItem.findViewById(R.id.tv_fulldate_from)
                val tv_fulldate_to: TextView = viewItem.findViewById(R.id.tv_fulldate_to)
                val tv_route_name_from: TextView = viewItem.findViewById(R.id.tv_route_name_from)
                val tv_airline_from: TextView = viewItem.findViewById(R.id.tv_airline_from)
                val tv_plane_from: TextView = viewItem.findViewById(R.id.tv_plane_from)
                val tv_route_time: TextView = viewItem.findViewById(R.id.tv_route_time)
                val tv_class: TextView = viewItem.findViewById(R.id.tv_class)
                val tv_baggage_count: TextView = viewItem.findViewById(R.id.tv_baggage_count)

                tv_country_from.setText(result.departure!!.city)
                tv_route_name_from.setText(result.flight_code)
                tv_airline_from.setText(result.airline!!.name)
                tv_plane_from.setText(result.plane!!.name)

                // The baggage count is shown as " x N" and hidden when the quantity string is
                // exactly "0".
                val count = " x ${result.baggage!!.quantity}"
                tv_baggage_count.setText(count)
                tv_baggage_count.setVisibility(if (result.baggage!!.quantity.equals("0")) View.GONE else View.VISIBLE)
                // Only service_class "E" reads as economy; any other value, including null, is
                // shown as business class.
                val isEconom = "E" == result.service_class
                tv_class.setText(getString(if (isEconom) R.string.economy_class else R.string.business_class))

                tv_country_to.setText(result.arrival!!.city)
                tv_airport_from.setText(result.departure!!.airport_code)
                tv_airport_to.setText(result.arrival!!.airport_code)
                tv_time_from.setText(
                    DateHelper.convertDateToFlightResultTimeFormat(
                        result.departure!!.date
                    )
                )
                tv_fulldate_from.setText(
                    DateHelper.convertDateToFlightInfoDate(
                        result.departure!!.date
                    )
                )
                tv_fulldate_to.setText(DateHelper.convertDateToFlightInfoDate(result.arrival!!.date))
                tv_time_to.setText(
                    DateHelper.convertDateToFlightResultTimeFormat(
                        result.arrival!!.date
                    )
                )
                tv_route_time.setText(result.flight_time)

                llHotelsListTicket.addView(viewItem)

                // The waiting row holds the gap between this leg's arrival and the next leg's
                // departure, followed by this leg's arrival city in parentheses.
                if ((i + 1) < hotelOffers.size) {
                    val nextResult = hotelOffers[i + 1]
                    val vieWaitingItem = LayoutInflater.from(llHotelsListTicket.context)
                        .inflate(
                            R.layout.item_avia_ticket_waiting,
                            null, false
                        )
                    val tv_waiting_time: TextView = vieWaitingItem.findViewById(R.id.tv_waiting_time)
                    tv_waiting_time.setText(
                        DateHelper.convertDateToFlightInfoDateDifference(
                            result.arrival!!.date,
                            nextResult.departure!!.date
                        ) + " (" + result.arrival!!.city + ")"
                    )
                    llHotelsListTicket.addView(vieWaitingItem)
                }
            }
            llHotelsListTicket.visibility = View.VISIBLE
        } else llHotelsListTicket.visibility = View.GONE
    }

    /**
     * Always shows the outbound header. The return header appears only when dateToFlight is
     * non-empty.
     */
    private fun setTitleTicket(
        departA: String?,
        arriveA: String?,
        dateFromFlight: String?,
        toAirport: String?,
        fromAirport: String?,
        dateToFlight: String?
    ) {
        llTitleTicket.visibility = View.VISIBLE
        var calculate = "$departA - $arriveA"
        tvTitleDepart!!.text = calculate
        // The outbound date overwrites the layout text only when it is non-empty.
        dateFromFlight?.let { if (it.isNotEmpty()) tvDateDepart!!.text = it }
        if (dateToFlight != null && dateToFlight.isNotEmpty()) {
            llBackDate!!.visibility = View.VISIBLE
            calculate = "$toAirport - $fromAirport"
            tvTitleArrive!!.text = calculate
            tvDateArrive!!.text = dateToFlight
        } else llBackDate!!.visibility = View.GONE
    }

    //----------------------------- delete route from db ----------------------------------------------------------
    private fun deleteRoute() {
        // Called by the back, home and close exits and when the payment screen returns
        // RESULT_CANCELED.
        DatabaseUtils.deleteRouteFromDB()
    }

    private fun showSpinner() {
        runOnUiThread {
            // Skips when the dialog is already showing or the activity is finishing. startLoading
            // records the show time so that hideSpinner can enforce the minimum display time.
            if (spinnerDialog != null && !spinnerDialog!!.isShowing && !isFinishing) {
                startLoading = System.currentTimeMillis()
                spinnerDialog!!.show()
                spinnerDialog!!.startAnimation()
            }
        }
    }

    /**
     * Time the spinner was last shown, written by showSpinner and read by hideSpinner.
     */
    internal var startLoading: Long = 0

    private fun hideSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && spinnerDialog!!.isShowing && !isFinishing) {
                // keep the spinner visible for at least 1.5 seconds
                if (System.currentTimeMillis() - startLoading < 1500) {
                    // If the hide comes 400 ms after the show, dismissal is posted 1100 ms later.
                    // The delayed task checks again that the activity is alive and the dialog is
                    // still showing. The Handler is created inside runOnUiThread, so it posts to
                    // the main thread.
                    Handler().postDelayed(
                        {
                            if (!isDestroyed && spinnerDialog!!.isShowing) spinnerDialog!!.dismiss()
                        }, 1500 - (System.currentTimeMillis() - startLoading)
                    )
                } else {
                    // At least 1.5 seconds have already passed, so the dialog is dismissed at
                    // once.
                    spinnerDialog!!.dismiss()
                }
            }
        }
    }

    private fun finishActivityWithAnimation() {
        // The fade transition is applied after finish so that it animates this activity's exit.
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Back deletes the stored route and reports RESULT_OK; the default back handling is not
     * called.
     */
    override fun onBackPressed() {
        deleteRoute()
        setResult(Activity.RESULT_OK, Intent())
        finishActivityWithAnimation()
    }

    /**
     * Acts only on request code 124 with data. It reads the "awad_create_order" value as the URL
     * and opens RoomBookingActivity with that URL and a fixed title. The order button stays
     * disabled until that screen returns.
     */
    override fun onDataManagerSuccess(requestCode: Int, data: Bundle?) {
        if (data != null && requestCode == 124) {
            val url = data.getSerializable("awad_create_order") as String?
            val intent = Intent(this, RoomBookingActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra(
                "title",
                "Оплатить авиабилеты"
            )
            startActivityForResult(intent, REQUEST_OPEN_AWAD)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            hideSpinner()
        }
    }

    /**
     * Any error restores the order button and hides the spinner so the user can try again.
     */
    override fun onDataManagerError(requestCode: Int, data: Bundle?) {
        tvCreateOrder!!.isEnabled = true
        hideSpinner()
    }

    /**
     * Any return from the payment screen re-enables ordering. Only RESULT_CANCELED also deletes
     * the route and finishes with RESULT_CANCELED; other codes keep this screen open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        tvCreateOrder!!.isEnabled = true
        if (resultCode == Activity.RESULT_CANCELED) {
            deleteRoute()
            val i = Intent()
            setResult(Activity.RESULT_CANCELED, i)
            finishActivityWithAnimation()
        }
    }

    override fun onDestroy() {
        // Closes Realm before the base class tears down, so the managed route object must not be
        // used after this point.
        realm?.close()
        super.onDestroy()
    }

    /**
     * Keeps the bar for setTitle in initViews. Home reports RESULT_OK and close reports
     * RESULT_CANCELED, and both delete the stored route first. The first and third actions are set
     * with 0 and null.
     */
    override fun initActionBar(actionBar: ActionBar) {
        this.actionBar = actionBar
        actionBar.apply {
            setHomeListener(R.drawable.arrow_back,
                View.OnClickListener {
                    deleteRoute()
                    val i = Intent()
                    setResult(Activity.RESULT_OK, i)
                    finishActivityWithAnimation()
                })
            setActionFirstListener(0, null)
            setActionSecondListener(R.drawable.activity_close_icon,
                View.OnClickListener {
                    deleteRoute()
                    val i = Intent()
                    setResult(Activity.RESULT_CANCELED, i)
                    finishActivityWithAnimation()
                })
            setActionThirdListener(0, null)
        }
        showActionBar(true)
    }
}
