/*
 * Shows the stored currency list in a RecyclerView with the saved currency marked as current, and
 * returns the user's choice to the caller. setCurrenciesRV looks up the saved code in the default
 * Realm and keeps that Realm open in currencyRealm until onDestroy closes it. A tap in the adapter
 * calls onChangeCurrency, which saves the code through AppStorage and finishes with the code in
 * the CURRENCY extra. Back and home finish with RESULT_OK and no extra, and close finishes with
 * RESULT_CANCELED.
 */
package com.privilix.privilix.ui.activities.awad

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.entities.CurrencyAWAD
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.adapters.awad.AWADCurrenciesAdapter
import com.privilix.privilix.utils.DatabaseUtils
import io.realm.Realm

class AWADCurrenciesActivity : BaseActivity(), AWADCurrenciesAdapter.OnChangeCurrencyListener {

    companion object {
        const val SERVICE_KEY = "service_key"
        const val CURRENCY = "currency"
    }

    /**
     * Holds the Realm behind the looked-up currency. It stays open while the screen is shown
     * because Realm's managed objects become invalid once their Realm is closed.
     */
    private var currencyRealm: Realm? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(R.layout.activity_hotels_currency)

        initViews()
    }

    private fun initViews() {
        setCurrenciesRV()
    }

    private fun setCurrenciesRV() {
        val selectedCurrency = AppStorage.getAWADCurrency(this)

        var currencyAWAD: CurrencyAWAD? = null
        val realm = Realm.getDefaultInstance()
        currencyRealm = realm

        val query = realm.where(CurrencyAWAD::class.java)
        query.equalTo("code", selectedCurrency)

        // findFirst returns null when no stored currency has the saved code, and that null is
        // passed to the adapter as the current currency.
        currencyAWAD = query.findFirst()

        val currencies = DatabaseUtils.getCurrencyAWADFromDB()

        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mLayoutManager.isSmoothScrollbarEnabled = true
        // The activity is passed as the adapter's OnChangeCurrencyListener, so a tap on a row ends
        // in onChangeCurrency.
        val adapter = AWADCurrenciesAdapter(currencies, this, currencyAWAD)

        findViewById<RecyclerView>(R.id.rvCurrencies).layoutManager = mLayoutManager
        findViewById<RecyclerView>(R.id.rvCurrencies).itemAnimator = DefaultItemAnimator()
        findViewById<RecyclerView>(R.id.rvCurrencies).adapter = adapter
        findViewById<RecyclerView>(R.id.rvCurrencies).setVerticalScrollBarEnabled(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The Realm is closed and the field cleared, so the field never keeps a closed instance.
        currencyRealm?.close()
        currencyRealm = null
    }

    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.setTitle(R.string.hotel_currency)
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(view: View?) {
                val returnIntent = Intent()
                setResult(Activity.RESULT_OK, returnIntent)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionFirstListener(0, null)
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener {
            override fun onClick(view: View?) {
                val returnIntent = Intent()
                setResult(Activity.RESULT_CANCELED, returnIntent)
                finishActivityWithAnimation()
            }
        })
        actionBar.setActionThirdListener(0, null)
        showActionBar(true)
    }

    override fun onBackPressed() {
        // Back reports RESULT_OK but adds no CURRENCY extra, so a caller can only tell it apart
        // from a choice by that missing extra.
        val returnIntent = Intent()
        setResult(Activity.RESULT_OK, returnIntent)
        finishActivityWithAnimation()
    }

    override fun onChangeCurrency(currency: CurrencyAWAD) {
        // The choice is saved before returning, so the next time this screen opens it is marked as
        // current.
        AppStorage.saveAWADCurrency(this, currency.code)
        val returnIntent = Intent()
        returnIntent.putExtra(CURRENCY, currency.code)
        setResult(Activity.RESULT_OK, returnIntent)
        finishActivityWithAnimation()
    }
}
