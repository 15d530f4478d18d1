/*
 * Lets the user pick where a hotel search departs from, either from Hotel and HotelRegion records
 * already stored in Realm or from results of a typed query, then opens HotelsCalendarActivity for
 * dates and returns every choice to the caller. onCreate copies the incoming extras into fields,
 * and setDepartsList loads the stored records and wires three RecyclerViews. Text typed in the
 * action bar search goes through onChange to DataManager, and onDataManagerSuccess or
 * onDataManagerError then switches which of the four panels (llLastDeparts, llHotels, llRegions,
 * llNoSearch) is visible. A pick in any list runs openHotelCalendarActivity, and onActivityResult
 * forwards the calendar's outcome and finishes. The Realm instance opened while loading stays open
 * until onDestroy, and the connectivity receiver is registered in onResume and unregistered in
 * onPause.
 */
package com.privilix.privilix.ui.activities.hotels

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.hotel.Hotel
import com.privilix.privilix.entities.hotel.HotelRegion
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.hotels.HotelDepartsAdapter
import com.privilix.privilix.ui.adapters.hotels.HotelsListAdapter
import com.privilix.privilix.ui.adapters.hotels.RegionsListAdapter

import io.realm.Realm

import java.util.ArrayList
import java.util.Locale

/**
 * Acts as the listener for DataManager responses, for item picks in all three adapters and for
 * search text changes from the action bar, so every user action and network reply comes back into
 * this one class.
 */
class HotelsDepartFromActivity : BaseActivity(), OnDataManagerListener, HotelDepartsAdapter.OnChangeDepartListener, HotelsListAdapter.OnChangeHotelListener, RegionsListAdapter.OnChangeRegionListener, ActionBar.OnSearchChange {

    private lateinit var dataManager: DataManager
    private lateinit var lastDepartAdapter: HotelDepartsAdapter
    private lateinit var hotelsAdapter: HotelsListAdapter
    private lateinit var regionsAdapter: RegionsListAdapter

    /**
     * These five fields arrive as extras, are updated by a pick or by the calendar result, and are
     * written back into the result Intent on every exit path.
     */
    private var dateFrom: String? = null
    private var dateTo: String? = null
    private var departFrom: String? = null
    private var departFromName: String? = null
    private var departFromHotelName: String? = null
    /**
     * Starts as "" rather than null, so the connectivity receiver does not re-run a search until
     * the user has typed something.
     */
    private var search: String? = ""
    /**
     * Holds stored Hotel objects followed by HotelRegion objects in one list, so the
     * recent-departures adapter receives mixed types.
     */
    private var lastDepartsList: ArrayList<Any>? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Kept open until onDestroy because the objects in lastDepartsList are read from this instance
     * while the list is on screen.
     */
    private var realm: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_hotels_depart_from)
        dataManager = DataManager(this, this)

        if (intent != null) {
            // A missing extra makes getStringExtra return null, which differs from "", so the
            // field is set to null anyway; an empty string leaves the field null. Either way, ""
            // never reaches these fields.
            if ("" != intent.getStringExtra("date_from")) {
                dateFrom = intent.getStringExtra("date_from")
            }
            if ("" != intent.getStringExtra("date_to")) {
                dateTo = intent.getStringExtra("date_to")
            }
            if ("" != intent.getStringExtra("depart_from_name")) {
                departFromName = intent.getStringExtra("depart_from_name")
            }
            if ("" != intent.getStringExtra("depart_from_hotel_name")) {
                departFromHotelName = intent.getStringExtra("depart_from_hotel_name")
            }
            if ("" != intent.getStringExtra("depart_from")) {
                departFrom = intent.getStringExtra("depart_from")
            }
        }

        initViews()
    }

    /**
     * Cancel returns RESULT_OK with the three departure fields but no dates, while clear empties
     * the search text and restores the recent-departures view through clearList.
     */
    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setSearchActionBar(this)
        actionBar.setActionFirstListener(0, null)
        actionBar.setHomeListener(0, null)
        actionBar.setActionSecondListener(0, null)
        actionBar.setSearchHint(getString(R.string.hotel_from_hint))
        actionBar.setSearchCancelInvisible(false)
        actionBar.setSearchCancelListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val data = Intent()
                data.putExtra("depart_from_name", departFromName)
                data.putExtra("depart_from_hotel_name", departFromHotelName)
                data.putExtra("depart_from", departFrom)
                setResult(Activity.RESULT_OK, data)
                finishActivityWithAnimation()
            }
        })
        actionBar.setSearchClearListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                actionBar.clearSearchActionBar()
                clearList()
            }
        })
        showActionBar(true)
    }

    /**
     * Returns the same three extras and RESULT_OK as the search cancel button, but calls finish
     * directly, so the fade transition is not applied.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra("depart_from_name", departFromName)
        data.putExtra("depart_from_hotel_name", departFromHotelName)
        data.putExtra("depart_from", departFrom)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onResume() {
        super.onResume()
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        // Unregisters the receiver created in the matching onResume; a new receiver object is
        // built on each resume.
        broadcastReceiver?.let { unregisterReceiver(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
        realm = null
    }

    private fun initViews() {
        setDepartsList()

        // All search panels start hidden, so at first only the recent list shows, and only if
        // setDepartsList found stored records.
        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llHotels).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRegions).visibility = View.GONE
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setDepartsList() {
        // Hotels are added before regions, which fixes the order shown in the recent list.
        lastDepartsList = ArrayList()
        val realm = Realm.getDefaultInstance()
        this.realm = realm
        val hotels = realm.where(Hotel::class.java).findAll()
        if (hotels != null && hotels.size > 0) {
            lastDepartsList!!.addAll(hotels)
        }
        val regions = realm.where(HotelRegion::class.java).findAll()
        if (regions != null && regions.size > 0) {
            lastDepartsList!!.addAll(regions)
        }

        // With no stored records the recent panel is hidden and the adapter still gets an empty
        // list, so later setRubrics calls on lastDepartAdapter have an initialised adapter to work
        // on.
        if (lastDepartsList!!.size > 0) {
            findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.VISIBLE
            lastDepartAdapter = HotelDepartsAdapter(lastDepartsList, this)
        } else {
            findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
            lastDepartAdapter = HotelDepartsAdapter(ArrayList(), this)
        }

        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true
        findViewById<RecyclerView>(R.id.rvLastDeparts).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvLastDeparts).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvLastDeparts).adapter = lastDepartAdapter
        findViewById<RecyclerView>(R.id.rvLastDeparts).isVerticalScrollBarEnabled = true
        findViewById<RecyclerView>(R.id.rvLastDeparts).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any vertical scroll, in either direction, hides the keyboard; purely horizontal
                // movement (dy == 0) leaves it open.
                if (dy < 0 || dy > 0) KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etSearch), this@HotelsDepartFromActivity)
            }
        })


        // The hotels and regions adapters start empty and are filled only by onDataManagerSuccess.
        hotelsAdapter = HotelsListAdapter(ArrayList(), this)
        val hotelsLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        hotelsLayoutManager.isSmoothScrollbarEnabled = true
        findViewById<RecyclerView>(R.id.rvHotels).layoutManager = hotelsLayoutManager
        findViewById<RecyclerView>(R.id.rvHotels).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvHotels).adapter = hotelsAdapter
        findViewById<RecyclerView>(R.id.rvHotels).isVerticalScrollBarEnabled = true
        findViewById<RecyclerView>(R.id.rvHotels).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy < 0 || dy > 0) KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etSearch), this@HotelsDepartFromActivity)
            }
        })


        regionsAdapter = RegionsListAdapter(ArrayList(), this)
        val regionsLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        regionsLayoutManager.isSmoothScrollbarEnabled = true
        findViewById<RecyclerView>(R.id.rvRegions).layoutManager = regionsLayoutManager
        findViewById<RecyclerView>(R.id.rvRegions).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvRegions).adapter = regionsAdapter
        findViewById<RecyclerView>(R.id.rvRegions).isVerticalScrollBarEnabled = true
        findViewById<RecyclerView>(R.id.rvRegions).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (dy < 0 || dy > 0) KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etSearch), this@HotelsDepartFromActivity)
            }
        })

        // Returning false lets the touch carry on to child views after the keyboard is hidden.
        findViewById<RelativeLayout>(R.id.scrollView).setOnTouchListener(object :View.OnTouchListener {
            @SuppressLint("ClickableViewAccessibility")
            override fun onTouch(p0: View, p1: MotionEvent): Boolean {
                KeyboardHelper.hideKeyboard(findViewById<AppCompatEditText>(R.id.etSearch), this@HotelsDepartFromActivity)
                return false
            }
        })
    }

    /**
     * Resets the panels first, then derives the id and display names from whichever type was
     * picked. For a Hotel, the variable country holds obj.name: name "Alpha" with region_name
     * "Beta" gives departFromName "Alpha, Beta" and departFromHotelName "Alpha". For a
     * HotelRegion, getName "Beta" with country "Gamma" gives "Beta, Gamma" and "Beta". A null part
     * becomes "", so a null hotel name gives ", Beta".
     */
    private fun openHotelCalendarActivity(obj: Any) {
        clearList()
        if (obj is Hotel)
            departFrom = obj.id
        if (obj is HotelRegion)
            // A HotelRegion id is converted to a String here, so departFrom is always carried as
            // text whichever type was picked.
            departFrom = java.lang.String.valueOf(obj.id)

        var country = ""
        var region = ""
        if (obj is Hotel) {
            region = if (obj.region_name == null) {
                ""
            } else {
                obj.region_name
            }
            country = if (obj.name == null) {
                ""
            } else {
                obj.name
            }

            departFromName = "$country, $region"
            departFromHotelName = country
        }

        if (obj is HotelRegion) {
            country = if (obj.country == null) {
                ""
            } else {
                obj.country
            }
            region = if (obj.getName() == null) {
                ""
            } else {
                obj.getName()
            }

            departFromName = "$region, $country"
            departFromHotelName = region
        }

        // Both incoming dates are passed on so the calendar can start from them; its reply comes
        // back to onActivityResult under REQUEST_DEPARTURE_DATES.
        val intent = Intent(this, HotelsCalendarActivity::class.java)
        intent.putExtra("title", getString(R.string.departure_dates))
        intent.putExtra("depart_from", departFrom)
        intent.putExtra("depart_from_name", departFromName)
        intent.putExtra("depart_from_hotel_name", departFromHotelName)
        intent.putExtra("date_from", dateFrom)
        intent.putExtra("date_to", dateTo)
        startActivityForResult(intent, REQUEST_DEPARTURE_DATES)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * overridePendingTransition is called right after finish so the fade applies to this
     * activity's exit.
     */
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Restores the idle state: search panels hidden, the recent panel shown only when
     * lastDepartsList has items, and the search adapters emptied so old results do not reappear.
     */
    private fun clearList() {
        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llHotels).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRegions).visibility = View.GONE
        if (lastDepartsList != null) {
            if (lastDepartsList!!.size > 0)
                findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.VISIBLE
            else
                findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
        } else
            findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
        lastDepartAdapter.setRubrics(lastDepartsList)
        hotelsAdapter.setRubrics(ArrayList())
        regionsAdapter.setRubrics(ArrayList())
    }

    /**
     * Reports RESULT_CANCELED but still returns all five fields, so the caller receives the
     * departure chosen before the calendar was cancelled.
     */
    private fun finishActivity() {
        val data = Intent()
        data.putExtra("date_from", dateFrom)
        data.putExtra("depart_from", departFrom)
        data.putExtra("depart_from_name", departFromName)
        data.putExtra("depart_from_hotel_name", departFromHotelName)
        data.putExtra("date_to", dateTo)
        setResult(Activity.RESULT_CANCELED, data)
        finishActivityWithAnimation()
    }

    /**
     * Re-runs the current query when a connectivity broadcast carries a networkInfo extra and
     * Utils reports the network is available. This refreshes results that failed while offline.
     */
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null && intent.extras!!.get("networkInfo") != null) {
                    if (Utils.isNetworkAvailable(this@HotelsDepartFromActivity)) {
                        if (search != null && search!!.isNotEmpty()) {
                            onChange(search!!)
                        }
                    }
                }
            }
        }
        registerReceiver(broadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    /**
     * Only replies with request code 118 are handled; a null Bundle or any other code leaves the
     * screen unchanged.
     */
    override fun onDataManagerSuccess(requestCode: Int, data: Bundle?) {
        if (data != null) {
            if (requestCode == 118) {
                // The serialized list may mix both types; each element goes into hotelsList or
                // regionsList by type, and anything else is dropped.
                val list = data.getSerializable("hotels") as ArrayList<Any>?
                val hotelsList = ArrayList<Hotel>()
                val regionsList = ArrayList<HotelRegion>()
                if (list != null && list.size > 0) {
                    for (obj in list) {
                        if (obj is Hotel) {
                            hotelsList.add(obj)
                        }
                        if (obj is HotelRegion) {
                            regionsList.add(obj)
                        }
                    }
                }

                // A null or empty result hides every list, including the recent one, and shows the
                // not-found text quoting the current search value.
                if (list == null || list.size <= 0) {
                    findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llHotels).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llRegions).visibility = View.GONE
                    findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.VISIBLE
                    val text = "По запросу «" + search + "»\nничего не найдено"
                    findViewById<TextView>(R.id.tvNoSearch).text = text
                } else {
                    findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE

                    // With results, the recent list is shown again above the search panels,
                    // following the same size rule as clearList.
                    if (lastDepartsList != null) {
                        if (lastDepartsList!!.size > 0)
                            findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.VISIBLE
                        else
                            findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
                    } else
                        findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
                    lastDepartAdapter.setRubrics(lastDepartsList)

                    // Each search panel is visible only when its own type had at least one match,
                    // so a result with only regions keeps llHotels hidden.
                    if (hotelsList.size > 0)
                        findViewById<LinearLayout>(R.id.llHotels).visibility = View.VISIBLE
                    else
                        findViewById<LinearLayout>(R.id.llHotels).visibility = View.GONE
                    hotelsAdapter.setRubrics(hotelsList)

                    if (regionsList.size > 0)
                        findViewById<LinearLayout>(R.id.llRegions).visibility = View.VISIBLE
                    else
                        findViewById<LinearLayout>(R.id.llRegions).visibility = View.GONE
                    regionsAdapter.setRubrics(regionsList)
                }
            }
        }
    }

    /**
     * Every error, whatever its request code, shows the same not-found message as an empty result
     * and hides all lists.
     */
    override fun onDataManagerError(requestCode: Int, data: Bundle?) {
        val text = "По запросу «" + search + "»\nничего не найдено"
        findViewById<TextView>(R.id.tvNoSearch).text = text
        findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llLastDeparts).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llHotels).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llRegions).visibility = View.GONE
    }

    override fun onLeft() {

    }

    override fun onRight() {

    }

    /**
     * RESULT_OK from the calendar with data copies both dates and returns everything as RESULT_OK;
     * RESULT_OK with null data leaves this screen open. RESULT_CANCELED from any request closes
     * this screen through finishActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DEPARTURE_DATES) {
                if (data != null) {
                    dateFrom = data.getStringExtra("date_from")
                    dateTo = data.getStringExtra("date_to")
                    val dataResult = Intent()
                    dataResult.putExtra("date_from", dateFrom)
                    dataResult.putExtra("date_to", dateTo)
                    dataResult.putExtra("depart_from", departFrom)
                    dataResult.putExtra("depart_from_name", departFromName)
                    dataResult.putExtra("depart_from_hotel_name", departFromHotelName)
                    setResult(Activity.RESULT_OK, dataResult)
                    finishActivityWithAnimation()
                }
            }
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            finishActivity()
        }
    }

    /**
     * All three adapter callbacks lead to the same handler, so a pick behaves the same from the
     * recent list, hotel results or region results.
     */
    override fun onChangeDepart(obj: Any) {
        openHotelCalendarActivity(obj)
    }

    override fun onChangeHotel(hotel: Hotel) {
        openHotelCalendarActivity(hotel)
    }

    override fun onChangeRegion(region: HotelRegion) {
        openHotelCalendarActivity(region)
    }

    /**
     * The query is stored before any request, so the not-found text and the reconnect receiver
     * both use the latest value.
     */
    override fun onChange(search: String) {
        this.search = search
        if (search.isNotEmpty()) {
            dataManager.getHotels(search, Locale.getDefault().language)
        } else {
            // An empty query puts the panels back to the recent-departures view and refills the
            // recent list. No request is made.
            findViewById<LinearLayout>(R.id.llNoSearch).visibility = View.GONE
            lastDepartAdapter.setRubrics(lastDepartsList)
            clearList()
        }
    }

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the HotelsCalendarActivity
         * reply.
         */
        private const val REQUEST_DEPARTURE_DATES = 259

        /**
         * These values equal the literal extra names this class reads and writes, so callers can
         * use the constants for the same keys.
         */
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val DEPART_FROM = "depart_from"
        const val DEPART_FROM_NAME = "depart_from_name"
        const val DEPART_FROM_HOTEL_NAME = "depart_from_hotel_name"
        const val CODE_DEPART = "code"
    }
}
