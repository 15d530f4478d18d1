/*
 * Lets the user pick a departure airport, either from all Airport rows stored in Realm or from a
 * remote search, then opens the arrival picker and returns the combined route to its own caller.
 * onCreate copies the trip extras into fields, and initViews fills the adapter from Realm. Search
 * text goes through onChange, which either restores the local list or asks DataManager, whose
 * callbacks then swap the adapter contents. A connectivity receiver, registered in onResume and
 * removed in onPause, re-runs the current query when the network is back.
 */
package com.privilix.privilix.ui.activities.awad

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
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
import io.realm.RealmResults

import java.util.ArrayList

/**
 * One instance serves as DataManager listener, adapter selection listener and search-bar listener,
 * so all three kinds of callback read and change the same fields and the same adapter.
 */
class AWADDepartFromActivity : BaseActivity(), OnDataManagerListener,
        AWADDepartsAdapter.OnChangeAirportListener, ActionBar.OnSearchChange {

    /**
     * The same keys are read from the launching intent, written into the arrival picker's intent
     * and written back into the result, so the caller must use these constants.
     */
    companion object {
        const val CODE_ARRIVE = "code_arrive"
        const val DATE_FROM = "date_from"
        const val DATE_TO = "date_to"
        const val CODE_DEPART = "code"
        const val NAME_CITY_DEPART = "name_city"
        const val NAME_CITY_ARRIVE = "name_city_arrive"
        const val CODE_CITY_DEPART = "code_city"
        const val CODE_CITY_ARRIVE = "code_city_arrive"
        /**
         * Lets onActivityResult recognise the result coming back from AWADArriveToActivity.
         */
        private const val REQUEST_ARRIVE_TO = 0x102
    }

    /**
     * These eight fields hold the route between onCreate and whichever exit path runs, and are
     * copied into every result intent.
     */
    private var cityNameDepart: String? = null
    private var cityNameArrive: String? = null
    private var codeDepart: String? = null
    private var codeArrive: String? = null
    private var cityCodeArrive: String? = null
    private var cityCodeDepart: String? = null
    private var dateFrom: String? = null
    private var dateTo: String? = null

    /**
     * Last text given to onChange; the connectivity receiver re-runs it, and the no-results
     * message quotes it.
     */
    private var search = ""
        set(value) {
            field = value
        }

    private lateinit var dataManager: DataManager
    private var awadDepartsAdapter : AWADDepartsAdapter? = null
    /**
     * Full local list; onChange hands it back to the adapter for short queries, so remote results
     * are never stored here.
     */
    private var airportsList : ArrayList<Airport> = ArrayList()
    /**
     * The Airport objects added from findAll belong to this Realm instance, so it stays open until
     * onDestroy closes it.
     */
    private var realm: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_awad_depart_from)
        dataManager = DataManager(this, this)

        if(intent != null){
            // An extra equal to "" leaves the field null; a missing extra returns null and is
            // assigned, with the same outcome.
            if("" != intent.getStringExtra(CODE_ARRIVE)){
                codeArrive = intent.getStringExtra(CODE_ARRIVE)
            }
            if("" != intent.getStringExtra(DATE_FROM)){
                dateFrom = intent.getStringExtra(DATE_FROM)
            }
            if("" != intent.getStringExtra(DATE_TO)){
                dateTo = intent.getStringExtra(DATE_TO)
            }
            if("" != intent.getStringExtra(NAME_CITY_DEPART)){
                cityNameDepart = intent.getStringExtra(NAME_CITY_DEPART)
            }
            if("" != intent.getStringExtra(NAME_CITY_ARRIVE)){
                cityNameArrive = intent.getStringExtra(NAME_CITY_ARRIVE)
            }
            if("" != intent.getStringExtra(CODE_DEPART)){
                codeDepart = intent.getStringExtra(CODE_DEPART)
            }
            if("" != intent.getStringExtra(CODE_CITY_ARRIVE)){
                cityCodeArrive = intent.getStringExtra(CODE_CITY_ARRIVE)
            }
            if("" != intent.getStringExtra(CODE_CITY_DEPART)){
                cityCodeDepart = intent.getStringExtra(CODE_CITY_DEPART)
            }
        }
        // Runs after the extras are copied, so the fields are set before any list callback can
        // fire.
        initViews()
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setSearchActionBar(this)
        // The first, second and home actions all get 0 and a null listener.
        actionBar.setActionFirstListener(0,null)
        actionBar.setHomeListener(0,null)
        actionBar.setActionSecondListener(0,null)
        actionBar.setSearchHint(getString(R.string.awad_depart_hint))
        actionBar.setSearchClearListener(View.OnClickListener {
            actionBar.clearSearchActionBar()
        })
        actionBar.setSearchCancelInvisible(false)
        actionBar.setSearchCancelListener(object: View.OnClickListener{
            override fun onClick(view: View?) {
                // Cancel in the search bar takes the same path as back, so the caller gets
                // RESULT_OK with the unchanged fields.
                finishActivityOnBack()
            }
        })
        showActionBar(true)
    }

    override fun onResume() {
        super.onResume()
        // registerConnectedReceiver builds a new receiver on each call, so it must stay paired
        // with the unregister in onPause.
        registerConnectedReceiver()
    }

    override fun onPause() {
        super.onPause()
        val receiver = broadcastReceiver
        // The null check covers an onPause that runs before any receiver has been created.
        if(receiver != null) unregisterReceiver(receiver)
    }

    override fun onDestroy() {
        super.onDestroy()
        realm?.close()
        realm = null
    }

    private fun initViews(){
        // setDepartsList must run first because it creates the adapter that setAirportsRV
        // attaches; in the other order the RecyclerView would get null.
        setDepartsList()
        setAirportsRV()
        (findViewById(R.id.rvDeparts) as RecyclerView).visibility = View.VISIBLE
        (findViewById(R.id.llNoSearch) as LinearLayout).visibility = View.GONE
    }

    private fun setDepartsList(){
        airportsList = ArrayList()
        val realm = Realm.getDefaultInstance()
        this.realm = realm
        val airportsListRealm: RealmResults<Airport> = realm.where(Airport::class.java).findAll()
        // With no stored rows the list stays empty and the screen shows an empty list until a
        // search returns results.
        if (airportsListRealm != null && airportsListRealm.size > 0) {
            airportsList.addAll(airportsListRealm)
        }
        awadDepartsAdapter = AWADDepartsAdapter(airportsList, this)
    }

    private fun setAirportsRV(){
       val  layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true
        (findViewById(R.id.rvDeparts) as RecyclerView).layoutManager = layoutManager
        (findViewById(R.id.rvDeparts) as RecyclerView).itemAnimator = DefaultItemAnimator()
        (findViewById(R.id.rvDeparts) as RecyclerView).adapter = awadDepartsAdapter
        (findViewById(R.id.rvDeparts) as RecyclerView).isVerticalScrollBarEnabled = true
        (findViewById(R.id.rvDeparts) as RecyclerView).addOnScrollListener(object: RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Any vertical scroll, up or down, hides the keyboard; scroll callbacks with dy of
                // 0 leave it alone.
                if(dy < 0 || dy > 0){
                    KeyboardHelper.hideKeyboard(currentFocus, this@AWADDepartFromActivity)
                }
            }
        })
    }

    private fun finishActivityWithAnimation(){
        finish()
        // Called right after finish so the fade replaces the default exit transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun finishActivityOnBack(){
        // Returns the eight fields as they were received, since no selection was made on this
        // path.
        val returnIntent = Intent()
        returnIntent.putExtra(NAME_CITY_DEPART, cityNameDepart)
        returnIntent.putExtra(NAME_CITY_ARRIVE, cityNameArrive)
        returnIntent.putExtra(CODE_CITY_DEPART, cityCodeDepart)
        returnIntent.putExtra(CODE_CITY_ARRIVE, cityCodeArrive)
        returnIntent.putExtra(CODE_DEPART, codeDepart)
        returnIntent.putExtra(CODE_ARRIVE, codeArrive)
        returnIntent.putExtra(DATE_FROM, dateFrom)
        returnIntent.putExtra(DATE_TO, dateTo)
        setResult(Activity.RESULT_OK, returnIntent)
        finishActivityWithAnimation()
    }

    private fun finishActivityOnCancel(){
        // Same payload as finishActivityOnBack; only the result code differs.
        val returnIntent = Intent()
        returnIntent.putExtra(NAME_CITY_DEPART, cityNameDepart)
        returnIntent.putExtra(NAME_CITY_ARRIVE, cityNameArrive)
        returnIntent.putExtra(CODE_CITY_DEPART, cityCodeDepart)
        returnIntent.putExtra(CODE_CITY_ARRIVE, cityCodeArrive)
        returnIntent.putExtra(CODE_DEPART, codeDepart)
        returnIntent.putExtra(CODE_ARRIVE, codeArrive)
        returnIntent.putExtra(DATE_FROM, dateFrom)
        returnIntent.putExtra(DATE_TO, dateTo)
        setResult(Activity.RESULT_CANCELED, returnIntent)
        finishActivityWithAnimation()
    }

    /**
     * Stays null until the first onResume, and is replaced on every later resume.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.extras != null) {
                    val bundle = intent.extras
                    // Reacts only to broadcasts carrying a networkInfo extra, and only while the
                    // network is available.
                    if (bundle!!.get("networkInfo") != null) {
                        if (Utils.isNetworkAvailable(this@AWADDepartFromActivity)) {
                            // An empty query skips the re-run; a query of 1 or 2 characters only
                            // restores the local list in onChange.
                            if (search != null && search.length > 0) {
                                onChange(search)
                            }
                        }
                    }
                }
            }
        }
        registerReceiver(broadcastReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
    }

    override fun onDataManagerSuccess(code: Int, response: Bundle?) {
        if (response != null) {
            // Only code 113 is handled; other codes and a null response leave the list as it is.
            when (code) {
                113 -> {
                    val rubrics: ArrayList<Airport>? = response.getSerializable("awad_airports") as ArrayList<Airport>?
                    if (rubrics != null && rubrics.size > 0) {
                        (findViewById(R.id.llNoSearch) as LinearLayout).visibility = View.GONE
                        (findViewById(R.id.rvDeparts) as RecyclerView).visibility = View.VISIBLE
                        // Shows the remote results without touching airportsList, so a shorter
                        // query can still restore the full list.
                        awadDepartsAdapter!!.setRubrics(rubrics)
                    } else {
                        (findViewById(R.id.llNoSearch) as LinearLayout).visibility = View.VISIBLE
                        (findViewById(R.id.rvDeparts) as RecyclerView).visibility = View.GONE
                        (findViewById(R.id.tvNoSearch) as TextView).text = "По запросу «$search»\nничего не найдено"
                    }
                }
            }
        }
    }

    /**
     * Every error, whatever its code, shows the no-results message with the current query.
     */
    override fun onDataManagerError(code: Int, error: Bundle?) {
        (findViewById(R.id.tvNoSearch) as TextView).text = "По запросу «$search»\nничего не найдено"
        (findViewById(R.id.llNoSearch) as LinearLayout).visibility = View.VISIBLE
        (findViewById(R.id.rvDeparts) as RecyclerView).visibility = View.GONE
    }

    //Airport Action
    override fun onChangeAirport(nameRubric: String, code: String, cityCode: String) {
        // Empties the visible list before the arrival picker opens.
        awadDepartsAdapter!!.setRubrics(ArrayList())
        cityNameDepart = nameRubric
        codeDepart = code
        cityCodeDepart = cityCode
        val intent = Intent(this, AWADArriveToActivity::class.java)
        intent.putExtra(DATE_FROM, dateFrom)
        intent.putExtra(DATE_TO, dateTo)
        intent.putExtra(CODE_DEPART, codeArrive)
        // An airport with an empty code is sent by its city code instead; for example, code ""
        // with city code X gives depart_from = X.
        if(code.length > 0) intent.putExtra("depart_from", code)
        else intent.putExtra("depart_from", cityCode)
        startActivityForResult(intent, REQUEST_ARRIVE_TO)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Merges the arrival picker's answer with this screen's departure fields and passes both
     * straight back to the caller.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_ARRIVE_TO -> {
                    if(data != null){
                        val nameCityRet = data.getStringExtra(NAME_CITY_DEPART)
                        // The arrival name and code are read from the NAME_CITY_DEPART and
                        // CODE_DEPART keys of the returned intent.
                        val codeRet = data.getStringExtra(CODE_DEPART)
                        val codeCityRet = data.getStringExtra(CODE_CITY_DEPART)
                        // Both dates are overwritten from the returned data, even when they come
                        // back null.
                        dateFrom = data.getStringExtra(DATE_FROM)
                        dateTo = data.getStringExtra(DATE_TO)

                        val returnIntent = Intent()
                        returnIntent.putExtra(NAME_CITY_DEPART, cityNameDepart)
                        // Arrival name and code fall back to the values received in onCreate when
                        // the picker returns null, while CODE_CITY_ARRIVE is passed on as
                        // returned.
                        returnIntent.putExtra(NAME_CITY_ARRIVE, if(nameCityRet == null) cityNameArrive else nameCityRet)
                        returnIntent.putExtra(CODE_CITY_DEPART, cityCodeDepart)
                        returnIntent.putExtra(CODE_CITY_ARRIVE, codeCityRet)
                        returnIntent.putExtra(CODE_DEPART, codeDepart)
                        returnIntent.putExtra(CODE_ARRIVE, if(codeRet == null) codeArrive else codeRet)
                        returnIntent.putExtra(DATE_FROM, dateFrom)
                        returnIntent.putExtra(DATE_TO, dateTo)
                        setResult(Activity.RESULT_OK, returnIntent)
                        finishActivityWithAnimation()
                    }
                }
            }
        }

        // Cancelling the arrival picker also closes this screen with RESULT_CANCELED, so the user
        // goes back past both pickers.
        if (resultCode == Activity.RESULT_CANCELED) {
            finishActivityOnCancel()
        }
    }

    override fun onBackPressed() {
        // Back reports RESULT_OK with the unchanged fields rather than cancelling.
        finishActivityOnBack()
    }

    /**
     * For example, "Mo" only resets the list to local airports, while "Mos" also calls
     * getAirports, whose reply arrives in onDataManagerSuccess or onDataManagerError.
     */
    override fun onChange(string: String) {
        search = string
        (findViewById(R.id.rvDeparts) as RecyclerView).visibility = View.VISIBLE
        // Restores the local list first, so it stays visible while a remote search is pending.
        awadDepartsAdapter!!.setRubrics(airportsList)
        if(string.length < 3){
            (findViewById(R.id.llNoSearch) as LinearLayout).visibility = View.GONE
            awadDepartsAdapter!!.setRubrics(airportsList)
        }else {
            dataManager.getAirports(search)
        }
    }

    /**
     * Both of these are empty bodies required by ActionBar.OnSearchChange.
     */
    override fun onLeft() {
    }

    override fun onRight() {
    }
}
