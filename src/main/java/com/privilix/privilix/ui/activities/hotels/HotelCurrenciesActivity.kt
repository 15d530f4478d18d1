/*
 * Lets the user choose a hotel currency from a list and sends the choice back to the activity that
 * opened this screen. On create it reads the saved currency code, looks up the matching
 * CurrencyHotel in Realm, and passes it with the full list from DatabaseUtils to
 * HotelCurrenciesAdapter, which calls onChangeCurrency when a row is picked. A pick is saved to
 * AppStorage and returned under CURRENCY with RESULT_OK. Back and the home arrow return RESULT_OK
 * without that extra, and the close action returns RESULT_CANCELED. The Realm instance opened for
 * the lookup is kept in a field and closed in onDestroy.
 */
package com.privilix.privilix.ui.activities.hotels

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.entities.CurrencyHotel
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.hotels.HotelCurrenciesAdapter
import com.privilix.privilix.utils.DatabaseUtils
import io.realm.Realm
import io.realm.RealmQuery

class HotelCurrenciesActivity : BaseActivity(),HotelCurrenciesAdapter.OnChangeCurrencyListener  {
    companion object {
        const val SERVICE_KEY = "service_key"
        const val CURRENCY = "currency"
    }

    /**
     * Kept open while the adapter holds hotelCurrency, a managed object read through this
     * instance; closed and set to null in onDestroy.
     */
    private var realm: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_hotels_currency)
        initViews()
    }

    override fun onDestroy() {
        realm?.close()
        realm = null
        super.onDestroy()
    }

    private fun initViews() {
        setCurrenciesRV()
    }

    private fun setCurrenciesRV() {
        val hotelCurrencyCode: String = AppStorage.getHotelCurrency(this)
        val realm = Realm.getDefaultInstance()
        this.realm = realm
        val query: RealmQuery<CurrencyHotel> = realm.where(CurrencyHotel::class.java)
        // If no stored row has the saved code, findFirst returns null and the adapter receives
        // null as the current currency.
        query.equalTo("code", hotelCurrencyCode)
        val hotelCurrency=query.findFirst()
        val hotelsCurrencyList = DatabaseUtils.getCurrencyHotelFromDB()
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        layoutManager.isSmoothScrollbarEnabled = true
        val hotelRoomsAdapter = HotelCurrenciesAdapter(hotelsCurrencyList, this,hotelCurrency)
        findViewById<RecyclerView>(R.id.rvCurrencies)!!.layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.rvCurrencies)!!.itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvCurrencies)!!.adapter = hotelRoomsAdapter
        findViewById<RecyclerView>(R.id.rvCurrencies)!!.isVerticalScrollBarEnabled=true
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.hotel_currency)
        actionBar.setActionFirstListener(0, null)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent()
                setResult(Activity.RESULT_OK, intent)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener {
            override fun onClick(v: View?) {
                val intent = Intent()
                setResult(Activity.RESULT_CANCELED, intent)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    override fun onBackPressed() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finishActivityWithAnimation()
    }

    /**
     * Saves the code so later calls to AppStorage.getHotelCurrency see it, and also puts it in the
     * result intent under CURRENCY for the caller.
     */
    override fun onChangeCurrency(currencyHotel: CurrencyHotel) {
        AppStorage.saveHotelCurrency(this, currencyHotel.code)
        val intent = Intent()
        intent.putExtra(CURRENCY, currencyHotel.code)
        setResult(Activity.RESULT_OK, intent)
        finishActivityWithAnimation()
    }

    private fun finishActivityWithAnimation() {
        finish()
        // Called right after finish() so the fade replaces the default closing transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
