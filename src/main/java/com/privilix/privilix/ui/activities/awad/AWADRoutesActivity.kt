/*
 * Shows flight routes loaded from the local database and sends the chosen one on to the
 * selected-route screen. onCreate copies the search parameters from the launching intent, fills
 * the list through setRoutesRV and writes the header through setTitleTicket. A tap on a row
 * arrives in onTicketClick, which saves the route and starts AWADSelectedRouteActivity for a
 * result, passing every search parameter on unchanged. Back, home and the request-change button
 * finish with RESULT_OK, and the close action finishes with RESULT_CANCELED. When the child
 * returns RESULT_CANCELED or RESULT_FIRST_USER, that code is passed up and this screen closes too.
 */
package com.privilix.privilix.ui.activities.awad

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.CustomRecyclerView
import com.privilix.privilix.customView.WrapContentLinearLayoutManager
import com.privilix.privilix.entities.awad.AviaRouteNew
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.awad.AWADTicketsAdapterNew
import com.privilix.privilix.utils.DatabaseUtils

/**
 * Registered with the adapter as its click listener, so taps on list rows arrive in onTicketClick.
 */
class AWADRoutesActivity : BaseActivity(), AWADTicketsAdapterNew.OnTicketClickListener {
    /**
     * Search parameters read in onCreate and forwarded in onTicketClick; each stays null when its
     * extra is empty.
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
     * These get their real values in onCreate from getIntExtra; the defaults there are 1 for
     * oneWay and ad, and 0 for direct, cn and inS.
     */
    private var oneWay = 0
    private var direct = 0
    private var ad = 0
    private var cn = 0
    private var inS = 0
    /**
     * Kept when the currency extra is an empty string; otherwise replaced and passed to both the
     * adapter and the next screen.
     */
    private var currencySymbol = "₽"
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_awad_routes)
        if (intent != null) {
            // An extra equal to "" is skipped, so the field keeps its current value instead of
            // taking an empty string.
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
            inS = intent.getIntExtra(IN, 0)
        }
        // The list is built before the header, but both only read state that is already set by
        // this point.
        initViews()
        // The return leg is the outbound leg reversed: cityTo becomes its departure and cityFrom
        // its arrival, shown with dateTo.
        setTitleTicket(cityFrom, cityTo, dateFrom, cityTo, cityFrom, dateTo)
    }

    private fun initViews() {
        setRoutesRV()
        // This button is shown only when no routes were found (see setRoutesRV). Tapping it closes
        // the screen with RESULT_OK, just like back.
        findViewById<FrameLayout>(R.id.tvChangeRequest).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finishActivityWithAnimation()
            }
        })
    }

    /**
     * Switches between two layouts based on what DatabaseUtils.getRoutesFromDB returns. With at
     * least one route, the header and list are shown and the change-request button is hidden. With
     * none, only the no-results panel and the change-request button are shown.
     */
    private fun setRoutesRV() {
        val aviaTickets = DatabaseUtils.getRoutesFromDB()
        if (aviaTickets.size > 0) {
            findViewById<LinearLayout>(R.id.llNoSearch).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.llTitleTicket).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llTickets).setVisibility(View.VISIBLE)
            findViewById<FrameLayout>(R.id.tvChangeRequest).setVisibility(View.GONE)
            val adapterTickets =
                AWADTicketsAdapterNew(aviaTickets, this, currencySymbol)
            // Uses WrapContentLinearLayoutManager, typed as the standard LinearLayoutManager, to
            // give a vertical list that is not reversed.
            val linearLayoutManager: LinearLayoutManager = WrapContentLinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
            )
            linearLayoutManager.setSmoothScrollbarEnabled(true)
            findViewById<CustomRecyclerView>(R.id.rvTickets).setLayoutManager(linearLayoutManager)
            findViewById<CustomRecyclerView>(R.id.rvTickets).setItemAnimator(DefaultItemAnimator())
            findViewById<CustomRecyclerView>(R.id.rvTickets).setAdapter(adapterTickets)
            findViewById<CustomRecyclerView>(R.id.rvTickets).setVerticalScrollBarEnabled(true)
        } else {
            findViewById<LinearLayout>(R.id.llNoSearch).setVisibility(View.VISIBLE)
            findViewById<LinearLayout>(R.id.llTitleTicket).setVisibility(View.GONE)
            findViewById<LinearLayout>(R.id.llTickets).setVisibility(View.GONE)
            findViewById<FrameLayout>(R.id.tvChangeRequest).setVisibility(View.VISIBLE)
        }
    }

    /**
     * Fills the header. The outbound line is always set. The return block is shown only when
     * backDate is non-null and non-empty, so a one-way search with an empty dateTo hides it.
     */
    private fun setTitleTicket(
        departCity: String?,
        arriveCity: String?,
        departDate: String?,
        backDepartCity: String?,
        backArriveCity: String?,
        backDate: String?
    ) {
        (departCity + " - " + arriveCity).also {
            findViewById<TextView>(R.id.tvTitleDepart).setText(
                it
            )
        }
        // With no departure date, tvDateDepart keeps whatever text the layout gives it.
        if (departDate != null && departDate.length > 0) {
            findViewById<TextView>(R.id.tvDateDepart).setText(departDate)
        }
        if (backDate != null && backDate.length > 0) {
            findViewById<LinearLayout>(R.id.llBackDate).setVisibility(View.VISIBLE)
            ((backDepartCity + " - " + backArriveCity).also {
                findViewById<TextView>(R.id.tvTitleArrive).setText(
                    it
                )
            })
            findViewById<TextView>(R.id.tvDateArrive).setText(backDate)
        } else {
            findViewById<LinearLayout>(R.id.llBackDate).setVisibility(View.GONE)
        }
    }

    /**
     * overridePendingTransition is called right after finish so the fade replaces the default
     * closing animation.
     */
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Back behaves like the home arrow: RESULT_OK with an empty intent.
     */
    override fun onBackPressed() {
        val intent = Intent()
        setResult(RESULT_OK, intent)
        finishActivityWithAnimation()
    }

    /**
     * Only REQUEST_ROUTE results are handled. RESULT_CANCELED and RESULT_FIRST_USER from the child
     * are passed up unchanged and close this screen, so a whole chain of screens can close at
     * once. RESULT_OK or any other code leaves this list open.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ROUTE) {
            if (resultCode == RESULT_CANCELED) {
                val intent = Intent()
                setResult(RESULT_CANCELED, intent)
                finishActivityWithAnimation()
            }
            if (resultCode == RESULT_FIRST_USER) {
                val intent = Intent()
                setResult(RESULT_FIRST_USER, intent)
                finishActivityWithAnimation()
            }
        }
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.awad_title_routes)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent()
                setResult(RESULT_OK, intent)
                finishActivityWithAnimation()
            }
        })
        // Passing 0 and null clears the first and third action slots, so only the close icon
        // appears.
        actionBar.setActionFirstListener(0, null)
        // The close icon returns RESULT_CANCELED, which callers can tell apart from the RESULT_OK
        // sent by back and home.
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent()
                setResult(RESULT_CANCELED, intent)
                finishActivityWithAnimation()
            }
        }
        )
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    /**
     * Saves the tapped route through DatabaseUtils first, then launches the detail screen with the
     * same extras keys this activity reads, so it gets the same search parameters.
     */
    override fun onTicketClick(aviaTicket: AviaRouteNew) {
        DatabaseUtils.saveTicketInDB(aviaTicket)
        val intent = Intent(this@AWADRoutesActivity, AWADSelectedRouteActivity::class.java)
        intent.putExtra(DEPART_FROM, cityFrom)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        intent.putExtra(ARRIVE_TO, cityTo)
        intent.putExtra(DAYTO, dayTo)
        intent.putExtra(MONTHTO, monthTo)
        intent.putExtra(FROM, from)
        intent.putExtra(TO, to)
        intent.putExtra(ONEWAY, oneWay)
        intent.putExtra(RDAYTO, rDayTo)
        intent.putExtra(RMONTHTO, rMonthTo)
        intent.putExtra(RFROM, rFrom)
        intent.putExtra(RTO, rTo)
        intent.putExtra(DIRECT, direct)
        intent.putExtra(AD, ad)
        intent.putExtra(CN, cn)
        intent.putExtra(IN, inS)
        intent.putExtra(SC, sc)
        intent.putExtra(CURRENCY, currencySymbol)
        // If startActivityForResult throws, the error is printed and the user stays on this list;
        // nothing is returned to the caller.
        try {
            startActivityForResult(intent, REQUEST_ROUTE)
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Request code matched in onActivityResult to spot results from AWADSelectedRouteActivity.
         */
        private const val REQUEST_ROUTE = 263
        /**
         * Extra keys shared by the launcher of this screen and by AWADSelectedRouteActivity;
         * renaming one breaks the handoff in both directions.
         */
        const val DEPART_FROM: String = "depart_from"
        const val ARRIVE_TO: String = "arrive_to"
        const val DATE_FROM: String = "date_from"
        const val DATE_TO: String = "date_to"
        const val DAYTO: String = "dayto"
        const val MONTHTO: String = "monthto"
        const val FROM: String = "from"
        const val TO: String = "to"
        const val ONEWAY: String = "oneway"
        const val RDAYTO: String = "rdayto"
        const val RMONTHTO: String = "rmonthto"
        const val RFROM: String = "rfrom"
        const val RTO: String = "rto"
        const val DIRECT: String = "direct"
        const val AD: String = "ad"
        const val CN: String = "cn"
        const val IN: String = "in"
        const val SC: String = "sc"
        const val CURRENCY: String = "currency"
        const val TICKETS_ERROR: String = "error"
    }
}
