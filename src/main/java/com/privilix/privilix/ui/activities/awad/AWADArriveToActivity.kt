/*
 * Lets the user pick an arrival airport and a pair of dates, then returns the choice to the
 * caller. It loads every stored Airport from the default Realm into a list that backs the adapter.
 * Search text longer than two characters swaps in server results, and shorter text restores the
 * stored list. Picking an airport saves its name and codes and opens AWADCalendarActivity with the
 * departure code and dates it was given; the calendar's result decides whether this screen
 * finishes with RESULT_OK or RESULT_CANCELED. A connectivity receiver, live between onResume and
 * onPause, reruns the last search when the network returns.
 */
package com.privilix.privilix.ui.activities.awad

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.awad.Airport
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.awad.AWADDepartsAdapter

import io.realm.Realm

class AWADArriveToActivity : BaseActivity(), OnDataManagerListener, AWADDepartsAdapter.OnChangeAirportListener,
    ActionBar.OnSearchChange {

    private lateinit var awadDepartsAdapter: AWADDepartsAdapter
    /**
     * Holds the stored airports and is restored into the adapter whenever the search is two
     * characters or fewer; server results never overwrite it.
     */
    private var airportsList: ArrayList<Airport> = ArrayList()

    /**
     * These three fields stay null until onChangeAirport runs, so leaving before a pick returns
     * null name and codes.
     */
    private var nameRubric: String? = null
    private var code: String? = null
    private var cityCode: String? = null
    private var airportCodeFrom: String? = null
    /**
     * Starts empty so the connectivity receiver reruns nothing until the user has typed.
     */
    private var search: String? = ""
    private var broadcastReceiver: BroadcastReceiver? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null
    /**
     * Kept open until onDestroy because airportsList holds objects read from this Realm, which
     * become unusable once it closes.
     */
    private var realm: Realm? = null

    private lateinit var dataManager: DataManager

    companion object {
        const val NAME_CITY = "name_city"
        const val CODE_CITY = "code_city"
        const val CODE = "code"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val DEPART_FROM = "depart_from"
        private const val REQUEST_DEPARTURE_DATES = 259
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_awad_depart_from)
        dataManager = DataManager(this, this)
        if (intent != null) {
            // getStringExtra gives null for a missing key, and null is not equal to "", so a
            // missing extra still stores null; only an explicit empty string is skipped, which
            // leaves the field null as well.
            if ("" != intent.getStringExtra(DEPART_FROM)) {
                airportCodeFrom = intent.getStringExtra(DEPART_FROM)
            }
            if ("" != intent.getStringExtra(DATE_FROM)) {
                dateFrom = intent.getStringExtra(DATE_FROM)
            }
            if ("" != intent.getStringExtra(DATE_TO)) {
                dateTo = intent.getStringExtra(DATE_TO)
            }
        }
        initViews()
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setSearchActionBar(this)
        actionBar.setActionFirstListener(0, null)
        actionBar.setHomeListener(0, null)
        actionBar.setActionSecondListener(0, null)
        actionBar.setSearchHint(getString(R.string.awad_depart_hint))
        actionBar.setSearchClearListener(View.OnClickListener { actionBar.clearSearchActionBar() })
        actionBar.setSearchCancelInvisible(false)
        // The search cancel button returns RESULT_OK with the current fields, the same as a back
        // press.
        actionBar.setSearchCancelListener(View.OnClickListener { finishActivityOnBack() })
        showActionBar(true)
    }

    override fun onResume() {
        super.onResume()
        // A new receiver is registered on every resume, matched by the unregister in onPause.
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
        realm = null
    }

    private fun initViews() {
        setDepartsList()
        setAirportsRV()
        // Shows the list and hides the no-results panel initially.
        findViewById<RecyclerView>(R.id.rvDeparts).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
    }

    private fun setDepartsList() {
        airportsList = ArrayList()
        val realm = Realm.getDefaultInstance()
        this.realm = realm
        val rubricsRealmResults = realm.where(Airport::class.java).findAll()
        // An empty table leaves the list empty, so the adapter starts with no rows.
        if (rubricsRealmResults != null && rubricsRealmResults.size > 0) {
            airportsList.addAll(rubricsRealmResults)
        }
        awadDepartsAdapter = AWADDepartsAdapter(airportsList, this)
    }

    private fun setAirportsRV() {
        val rvDeparts = findViewById<RecyclerView>(R.id.rvDeparts)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true
        rvDeparts.layoutManager = layoutManager
        rvDeparts.itemAnimator = DefaultItemAnimator()
        rvDeparts.adapter = awadDepartsAdapter
        rvDeparts.isVerticalScrollBarEnabled = true
        rvDeparts.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any vertical movement hides the keyboard, for example dy = -12; purely
                // horizontal scrolls are ignored.
                if (dy < 0 || dy > 0) {
                    KeyboardHelper.hideKeyboard(currentFocus, this@AWADArriveToActivity)
                }
            }
        })
    }

    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Both finish helpers put the same extras; only the result code differs.
     */
    private fun finishActivityOnBack() {
        val backIntent = Intent()
        backIntent.putExtra(NAME_CITY, nameRubric)
        backIntent.putExtra(CODE_CITY, cityCode)
        backIntent.putExtra(CODE, code)
        backIntent.putExtra(DATE_FROM, dateFrom)
        backIntent.putExtra(DATE_TO, dateTo)
        setResult(RESULT_OK, backIntent)
        finishActivityWithAnimation()
    }

    private fun finishActivityOnCancel() {
        val backIntent = Intent()
        backIntent.putExtra(NAME_CITY, nameRubric)
        backIntent.putExtra(CODE_CITY, cityCode)
        backIntent.putExtra(CODE, code)
        backIntent.putExtra(DATE_FROM, dateFrom)
        backIntent.putExtra(DATE_TO, dateTo)
        setResult(RESULT_CANCELED, backIntent)
        finishActivityWithAnimation()
    }

    // Repeats the current search once the network becomes available again
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val extras = intent.extras
                if (extras != null) {
                    // Only broadcasts that carry a networkInfo extra are considered, and the
                    // search is rerun only when Utils reports the network available and the text
                    // is non-empty; a one- or two-character search therefore just restores the
                    // stored list.
                    if (extras["networkInfo"] != null) {
                        if (Utils.isNetworkAvailable(this@AWADArriveToActivity)) {
                            if (search != null && search?.length!! > 0) {
                                onChange(search!!)
                            }
                        }
                    }
                }
            }
        }
        registerReceiver(
            broadcastReceiver,
            IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        )
    }

    override fun onDataManagerSuccess(methodId: Int, body: Bundle?) {
        if (body != null) {
            when (methodId) {
                // Only results for method id 113 are handled; other ids and a null body change
                // nothing on screen.
                113 -> {
                    val airports =
                        body.getSerializable("awad_airports") as ArrayList<Airport>?
                    if (airports != null && airports.size > 0) {
                        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
                        findViewById<RecyclerView>(R.id.rvDeparts).setVisibility(View.VISIBLE)
                        // The adapter shows the server list while airportsList stays untouched, so
                        // shortening the search brings the stored airports back.
                        awadDepartsAdapter.setRubrics(airports)
                    } else {
                        // A missing or empty server list shows the no-results panel, with a
                        // message that quotes the current search text.
                        findViewById<LinearLayout>(R.id.llNoSearch).setVisibility(View.VISIBLE)
                        findViewById<RecyclerView>(R.id.rvDeparts).setVisibility(View.GONE)
                        val str = "По запросу «$search»\nничего не найдено"
                        findViewById<TextView>(R.id.tvNoSearch).text = str
                    }
                }
                else -> {}
            }
        }
    }

    override fun onDataManagerError(methodId: Int, error: Bundle?) {
        // Every error, whatever its method id, shows the same no-results panel as an empty result.
        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvDeparts).visibility = View.GONE
        val str = "По запросу «$search»\nничего не найдено"
        findViewById<TextView>(R.id.tvNoSearch).text = str
    }

    override fun onChangeAirport(nameRubric: String, code: String, cityCode: String) {
        // Empties the list before the calendar opens.
        awadDepartsAdapter.setRubrics(ArrayList())
        this.nameRubric = nameRubric
        this.code = code
        this.cityCode = cityCode
        val intent = Intent(this, AWADCalendarActivity::class.java)
        intent.putExtra("title", getString(R.string.departure_dates))
        intent.putExtra(DEPART_FROM, airportCodeFrom)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        // The airport code is preferred; when it is empty the city code is sent as arrive_to
        // instead.
        if (code.isNotEmpty()) {
            intent.putExtra("arrive_to", code)
        } else {
            intent.putExtra("arrive_to", cityCode)
        }
        startActivityForResult(intent, REQUEST_DEPARTURE_DATES)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // An OK result with data replaces both dates and finishes with RESULT_OK. An OK result
        // with null data finishes nothing, and this screen stays open.
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                REQUEST_DEPARTURE_DATES -> {
                    if (data != null) {
                        dateFrom = data.getStringExtra(DATE_FROM)
                        dateTo = data.getStringExtra(DATE_TO)
                        finishActivityOnBack()
                    }
                }
            }
        }
        // A cancelled calendar cancels this screen too, but the chosen airport and the previous
        // dates still go back to the caller.
        if (resultCode == RESULT_CANCELED) {
            finishActivityOnCancel()
        }
    }

    /**
     * Back returns RESULT_OK with whatever airport and dates are set, even if they are null.
     */
    override fun onBackPressed() {
        finishActivityOnBack()
    }

    // Queries the server only for searches longer than two characters, otherwise shows the stored airports
    override fun onChange(string: String) {
        search = string
        // The list is shown before any server reply, while a no-results panel from an earlier
        // search stays visible until the next result or error arrives. For example, "abc" queries
        // the server and "ab" restores the stored list.
        findViewById<RecyclerView>(R.id.rvDeparts).visibility = View.VISIBLE
        if (string.length > 2) {
            dataManager.getAirports(string)
        } else {
            findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
            awadDepartsAdapter.setRubrics(airportsList)
        }
    }

    /**
     * Left and right actions do nothing on this screen.
     */
    override fun onLeft() {
    }

    override fun onRight() {
    }
}
