/*
 * Builds a flight search form and runs the search. Each input row opens a picker activity with
 * startActivityForResult, and onActivityResult copies the returned extras into this activity's
 * fields and views. initSearchButtonFlight then works out which rows are enabled and whether the
 * search button shows. The search button calls getRoutes, which shows the spinner and asks
 * DataManager for tickets; the DataManager callbacks then store or delete tickets, open
 * AWADRoutesActivity with the same route fields and hide the spinner. Cancelling most child
 * screens, or a child returning result code 1, also closes this screen.
 */
package com.privilix.privilix.ui.activities.awad

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View

import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.dataManager.DataManager
import com.privilix.privilix.entities.CurrencyAWAD
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.awad.AviaTicketNew
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.BaseActivity
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.StringFormat

import io.realm.Realm

import kotlinx.android.synthetic.main.activity_awad_main.*

class AWADMainActivity : BaseActivity(), OnDataManagerListener {
    // Route endpoint codes sent to getTickets and to the routes screen. Each holds the picker's
    // airport code, or its city code when the airport code is null or empty.
    private var airportCodeFrom: String? = null
    private var airportCodeTo: String? = null

    // Display names and airport codes exactly as the pickers returned them. They are shown in the
    // form and sent back to AWADDepartFromActivity so it can prefill both ends.
    private var nameCityDepart: String? = null
    private var codeDepart: String? = null
    private var nameCityArrive: String? = null
    private var codeArrive: String? = null
    // Day and month parts taken from dateFrom and dateTo by DateHelper. A null dayTo means a
    // one-way search: getRoutes sends oneway 1, and the routes intent gets empty return extras.
    private var dayFrom: String? = null
    private var monthFrom: String? = null
    private var dayTo: String? = null
    private var monthTo: String? = null
    // Same defaults (1 adult, 0 children, 0 infants) that onActivityResult uses when the
    // passengers result lacks an extra.
    private var adultCount: Int = 1
    private var childrenCount: Int = 0
    private var infantCount: Int = 0
    // Class code from the passengers picker. A null or empty value is sent as "E" by getRoutes and
    // the success callback.
    private var airportClass: String? = null
    // Currency code from the currency picker, passed back to it on the next open. getRoutes takes
    // its currency from StringFormat instead.
    private var currency: String? = null

    // Date strings as the pickers returned them; null or empty means not chosen. DateHelper splits
    // them into day and month.
    private var dateFrom: String? = null
    private var dateTo: String? = null
    lateinit var spinnerDialog: SpinnerDialog
    // Time in milliseconds when the spinner was last shown; hideSpinner measures the minimum
    // display time from it.
    var startLoading = (0).toLong()
    // Symbol passed to the routes screen under "currency". setCurrency sets it, and a currency
    // result sets it again.
    private var currencySymbol: String = "₽"

    // Created in onCreate with this activity as listener, so getTickets results come back through
    // onDataManagerSuccess or onDataManagerError.
    private lateinit var dataManager: DataManager

    // swaps departure and arrival
    private val changeDirectionClickListener = object : View.OnClickListener {
        // Only the labels and the two endpoint codes are swapped, not the dates. Example:
        // Paris/PAR to Rome/ROM becomes Rome/ROM to Paris/PAR. airportCodeFrom is saved to a
        // temporary first because its old value is needed after it is overwritten.
        override fun onClick(v: View) {
            val tempDepFrom = nameCityDepart
            val tempDepFromCode = codeDepart
            val tempDepTo = nameCityArrive
            val tempDepToCode = codeArrive
            val tempAirDepTo = airportCodeFrom

            tietDepartFrom.setText(tempDepTo)
            tvAirportCodeFrom.text = tempDepToCode
            tietDepartTo.setText(tempDepFrom)
            tvAirportCodeTo.text = tempDepFromCode

            nameCityDepart = nameCityArrive
            codeDepart = codeArrive
            nameCityArrive = tempDepFrom
            codeArrive = tempDepFromCode

            // The endpoint codes are swapped separately from codeDepart and codeArrive, because
            // they may hold city codes that differ from the airport codes.
            airportCodeFrom = airportCodeTo
            airportCodeTo = tempAirDepTo
        }

    }


    // The layout must be set before initViews, since initViews reads the synthetic view properties
    // of activity_awad_main.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent(R.layout.activity_awad_main)
        dataManager = DataManager(this, this)

        initViews()
    }

    // The order matters. The spinner dialog must exist before any search, the form is reset,
    // listeners are attached, and last the button state is computed from the now-empty fields,
    // which hides the search button.
    private fun initViews() {
        spinnerDialog = SpinnerDialog(this)

        setFabFlightCLick()
        setAWADFunctionality()
        initSearchButtonFlight()
    }

    // Each input row wires both its container and its text field to the same opener, so a tap on
    // either works. The dates row has four targets because it has two layouts.
    private fun setAWADFunctionality() {

        llDepartFrom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADDepartFromActivity()
            }
        })
        tietDepartFrom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADDepartFromActivity()
            }
        })

        llArriveTo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADDepartToActivity()
            }
        })
        tietDepartTo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADDepartToActivity()
            }
        })

        llPassengers.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADPassengersActivity()
            }
        })
        tietPassenger.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADPassengersActivity()
            }
        })

        llCurrency.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openCurrencyActivity()
            }
        })
        tietCurrency.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openCurrencyActivity()
            }
        })

        llDates.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADCalendarActivity()
            }
        })
        tietDates.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADCalendarActivity()
            }
        })
        tietDateDeparture.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADCalendarActivity()
            }
        })
        tietDateReturn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADCalendarActivity()
            }
        })

        // This is the only path that starts a ticket request.
        tvSearchTicket.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                openAWADSearchingActivity()
            }
        })

        // Direct-only is just the checkbox state, read as 1 or 0 when the request and the routes
        // intent are built.
        llDirectFlight.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setCheckBoxDirect()
            }
        })

        tietDirect.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setCheckBoxDirect()
            }
        })

        ivChangeDirection.setOnClickListener(changeDirectionClickListener)
    }

    private fun setCheckBoxDirect() {
        checkBoxDirect.isChecked = !checkBoxDirect.isChecked
    }

    // Resets the form to a blank search: stored currency, empty codes, dates and currency field,
    // class "E", default passenger text, direct unchecked and empty airport labels.
    private fun setFabFlightCLick() {
        setCurrency()

        airportCodeFrom = ""
        airportCodeTo = ""

        // Passenger counts are not reset here; they keep their field initialisers.
        airportClass = "E"
        dateFrom = ""
        dateTo = ""
        currency = ""

        tietPassenger.setText(getString(R.string.default_class))
        checkBoxDirect.isChecked = false

        // Each field is cleared only when the view and its editable text are both present.
        if (tietDepartFrom != null) {
            if (tietDepartFrom.text != null) tietDepartFrom.text!!.clear()
        }
        if (tietDepartTo != null) {
            if (tietDepartTo.text != null) tietDepartTo.text!!.clear()
        }
        if (tietDates != null) {
            if (tietDates.text != null) tietDates.text!!.clear()
        }

        tvAirportCodeFrom.text = ""
        tvAirportCodeTo.text = ""

        // With no date chosen the single tilDates field shows. onActivityResult switches to
        // llDates once a non-empty dateFrom arrives.
        tilDates.visibility = View.VISIBLE
        llDates.visibility = View.GONE
    }

    // Sends both ends and the dates, because the REQUEST_DEPART_FROM result branch reads
    // departure, arrival and dates back from this picker.
    private fun openAWADDepartFromActivity() {
        val intent = Intent(this, AWADDepartFromActivity::class.java)
        intent.putExtra("code", airportCodeFrom)
        intent.putExtra("code_arrive", airportCodeTo)
        intent.putExtra("name_city", nameCityDepart)
        intent.putExtra("name_city_arrive", nameCityArrive)
        intent.putExtra("code_city", codeDepart)
        intent.putExtra("code_city_arrive", codeArrive)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("date_from", dateFrom)

        startActivityForResult(intent, REQUEST_DEPART_FROM)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Passes the current code and a fixed service key; the result comes back under "currency".
    private fun openCurrencyActivity() {
        val intent = Intent(this, AWADCurrenciesActivity::class.java)
        intent.putExtra("currency", currency)
        intent.putExtra("service_key", "flights")

        startActivityForResult(intent, REQUEST_CURRENCY)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Uses a scene transition bundle on API 21 and later, and a plain start on older versions.
    private fun openAWADDepartToActivity() {
        val intent = Intent(this, AWADArriveToActivity::class.java)
        intent.putExtra("depart_from", airportCodeFrom)
        intent.putExtra("code", airportCodeTo)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("date_from", dateFrom)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            startActivityForResult(intent, REQUEST_ARRIVE_TO, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        else
            startActivityForResult(intent, REQUEST_ARRIVE_TO)

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Sends the current counts so the picker starts from them; the result returns them under the
    // same companion keys.
    private fun openAWADPassengersActivity() {
        val intent = Intent(this, AWADPassengersActivity::class.java)
        intent.putExtra(ADULTS_COUNT, adultCount)
        intent.putExtra(CHILDREN_COUNT, childrenCount)
        intent.putExtra(INFANT_COUNT, infantCount)

        startActivityForResult(intent, REQUEST_PASSENGERS)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // Opens the date picker with a title, both endpoints and the current dates. The
    // REQUEST_DEPARTURE_DATES branch reads the dates back.
    private fun openAWADCalendarActivity() {
        val intent = Intent(this, AWADCalendarActivity::class.java)
        intent.putExtra("title", getString(R.string.departure_dates))
        intent.putExtra("depart_from", airportCodeFrom)
        intent.putExtra("arrive_to", airportCodeTo)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("date_from", dateFrom)

        startActivityForResult(intent, REQUEST_DEPARTURE_DATES)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun openAWADSearchingActivity() {
        getRoutes()
    }

    // The search button shows only when arrival, departure date, departure and passenger text are
    // all non-empty. Arrival is enabled once departure is set, and dates once both ends are set.
    // Example: with only a departure chosen, arrival is enabled, dates are disabled and search is
    // hidden.
    private fun initSearchButtonFlight() {
        if (null != tietDepartTo.text && "" != tietDepartTo.text.toString() &&
                null != tietDateDeparture.text && "" != tietDateDeparture.text.toString() &&
                null != tietDepartFrom.text && "" != tietDepartFrom.text.toString() &&
                null != tietPassenger.text && "" != tietPassenger.text.toString())
            tvSearchTicket.visibility = View.VISIBLE
        else
            tvSearchTicket.visibility = View.GONE

        tietDepartTo.isEnabled = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString()
        llArriveTo.isEnabled = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString()

        tietDepartTo.isClickable = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString()
        llArriveTo.isClickable = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString()

        tietDates.isEnabled = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString() && "" != tietDepartTo.text.toString()
        llDates.isEnabled = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString() && "" != tietDepartTo.text.toString()

        tietDates.isClickable = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString() && "" != tietDepartTo.text.toString()
        llDates.isClickable = null != tietDepartFrom.text && "" != tietDepartFrom.text.toString() && "" != tietDepartTo.text.toString()
    }

    // Looks up the stored currency code in Realm and shows "name, code", for example "Euro, EUR".
    // If the code is missing or not found it shows the default string. The Realm instance is
    // opened and closed inside this call.
    private fun setCurrency() {
        // This local value hides the currency field, so currencySymbol here comes from storage,
        // not from the last picker result.
        val currency = AppStorage.getAWADCurrency(this)
        if (!currency.isNullOrEmpty()) {
            val realm = Realm.getDefaultInstance()
            val currencyCode = realm.where(CurrencyAWAD::class.java).equalTo("code", currency).findFirst()
            if (currencyCode != null) {
                var curText = currencyCode.name
                if (currencyCode.code != null) {
                    curText += ", " + currencyCode.code
                }

                tietCurrency.setText(curText)
            } else {
                tietCurrency.setText(getString(R.string.awad_default_currency))
            }
            realm.close()
        } else {
            tietCurrency.setText(getString(R.string.awad_default_currency))
        }
        currencySymbol = StringFormat.getCurrencySymbol(currency)
    }

    // Runs on the UI thread so the DataManager callbacks can call it. The start time is recorded
    // only when the dialog is actually shown, so a second call does not restart the minimum time.
    private fun showSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && !spinnerDialog.isShowing && !isFinishing) {
                startLoading = System.currentTimeMillis()
                spinnerDialog.show()
                spinnerDialog.startAnimation()
            }
        }
    }

    // Dismisses at once if the spinner has been up 1500 ms or more. Otherwise it waits out the
    // rest. Example: dismissal requested 400 ms after showing is posted for 1100 ms later.
    private fun hideSpinner() {
        runOnUiThread {
            if (spinnerDialog != null && spinnerDialog.isShowing && !isFinishing) {
                // keep the spinner visible for at least this long
                val delay: Long = 1500

                if (System.currentTimeMillis() - startLoading < delay) {
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            // Checked again because the activity may be destroyed or the dialog
                            // closed during the delay.
                            if (!isDestroyed && spinnerDialog.isShowing) spinnerDialog.dismiss()
                        }
                    }, delay - (System.currentTimeMillis() - startLoading))
                } else {
                    spinnerDialog.dismiss()
                }
            }
        }
    }

    // The fade transition is applied just after finish so the close animates.
    private fun finishActivityWithAnimation() {
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    // The spinner shown here is hidden only in the DataManager callbacks. The outbound leg goes
    // from airportCodeFrom to airportCodeTo on dayFrom/monthFrom. The return leg uses reversed
    // codes with dayTo/monthTo. The oneway flag is 1 when dayTo is null.
    private fun getRoutes() {
        showSpinner()
        val currency = StringFormat.getStringAWADCurrency(this)
        val profile: Profile = AppStorage(this).profile
        // A null or empty profile token sends an empty token; the other arguments are the same in
        // both branches.
        if (profile.token != null && profile.token.isNotEmpty()) {
            dataManager.getTickets(profile.token, dayFrom
                    , monthFrom, airportCodeFrom, airportCodeTo, if (dayTo == null) 1 else 0
                    , dayTo, monthTo, airportCodeTo, airportCodeFrom, if (checkBoxDirect.isChecked) 1 else 0
                    , this.adultCount, this.childrenCount, this.infantCount, if (airportClass == null || "" == airportClass) "E" else airportClass!!, currency)
        } else
            dataManager.getTickets("", dayFrom
                    , monthFrom, airportCodeFrom, airportCodeTo, if (dayTo == null) 1 else 0
                    , dayTo, monthTo, airportCodeTo, airportCodeFrom, if (checkBoxDirect.isChecked) 1 else 0
                    , this.adultCount, this.childrenCount, this.infantCount, if (airportClass == null || "" == airportClass) "E" else airportClass!!, currency)
    }

    // Only RESULT_OK with data changes state, one branch per request code. initSearchButtonFlight
    // runs for every RESULT_OK, even when data is null.
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == REQUEST_DEPART_FROM) {

                    // The departure picker returns both ends. A null name keeps the current text,
                    // and a null code keeps the current label.
                    nameCityDepart = data.getStringExtra("name_city")
                    codeDepart = data.getStringExtra("code")
                    tietDepartFrom.setText(if (nameCityDepart == null) (if (tietDepartFrom.text != null) "${tietDepartFrom.text}" else "") else nameCityDepart)
                    tvAirportCodeFrom.text = if (codeDepart == null) tvAirportCodeFrom.text.toString() else codeDepart

                    airportCodeFrom = if (codeDepart == null) tvAirportCodeFrom.text.toString() else codeDepart

                    // Falls back to the city code when the airport code is null or empty. Example:
                    // code "" with code_city "XYZ" sets both the label and airportCodeFrom to
                    // "XYZ".
                    val cityCode = data.getStringExtra("code_city")
                    if (codeDepart == null || codeDepart!!.isEmpty()) {
                        tvAirportCodeFrom.text = if (cityCode == null) tvAirportCodeFrom.text.toString() else cityCode

                        airportCodeFrom = if (cityCode == null) tvAirportCodeFrom.text.toString() else cityCode
                    }

                    // The arrival side follows the same keep-current and city-code fallback rules
                    // as the departure side.
                    nameCityArrive = data.getStringExtra("name_city_arrive")
                    codeArrive = data.getStringExtra("code_arrive")
                    tietDepartTo.setText(if (nameCityArrive == null) (if (tietDepartTo.text != null) "${tietDepartTo.text}" else "") else nameCityArrive)
                    tvAirportCodeTo.text = if (codeArrive == null) tvAirportCodeTo.text.toString() else codeArrive

                    airportCodeTo = if (codeArrive == null) tvAirportCodeTo.text.toString() else codeArrive

                    val cityCodeTo = data.getStringExtra("code_city_arrive")
                    if (codeArrive == null || codeArrive!!.isEmpty()) {
                        tvAirportCodeTo.text = if (cityCodeTo == null) tvAirportCodeTo.text.toString() else cityCodeTo

                        airportCodeTo = if (cityCodeTo == null) tvAirportCodeTo.text.toString() else cityCodeTo
                    }

                    // Switches to the llDates layout, then switches back below if dateFrom is
                    // still empty.
                    tilDates.visibility = View.GONE
                    llDates.visibility = View.VISIBLE
                    // A missing date extra keeps the previous value instead of clearing it.
                    dateFrom = if (data.getStringExtra("date_from") != null) data.getStringExtra("date_from") else dateFrom
                    dateTo = if (data.getStringExtra("date_to") != null) data.getStringExtra("date_to") else dateTo

                    if (dateFrom != null && dateFrom!!.length > 0) {
                        dayFrom = DateHelper.convertString_ddMMMyyyy_To_Day(dateFrom)
                        monthFrom = DateHelper.convertString_ddMMMyyyy_To_Month(dateFrom)
                    } else {
                        tilDates.visibility = View.VISIBLE
                        llDates.visibility = View.GONE
                    }

                    // With a return date, both date fields show and dayTo/monthTo are set. Without
                    // one, the return field is hidden and dayTo/monthTo are nulled, which makes
                    // the next search one-way.
                    if (dateTo != null && dateTo!!.length > 0) {

                        tilDateDeparture.visibility = View.VISIBLE
                        tilDateReturn.visibility = View.VISIBLE
                        tietDateDeparture.setText(dateFrom)
                        tietDateReturn.setText(dateTo)

                        dayTo = DateHelper.convertString_ddMMMyyyy_To_Day(dateTo)
                        monthTo = DateHelper.convertString_ddMMMyyyy_To_Month(dateTo)
                    } else {
                        tilDateDeparture.visibility = View.VISIBLE
                        tilDateReturn.visibility = View.GONE
                        tietDateDeparture.setText(dateFrom)

                        dayTo = null
                        monthTo = null
                    }

                }

                // Only the arrival side changes here; the departure fields are left as they were.
                if (requestCode == REQUEST_ARRIVE_TO) {

                    nameCityArrive = data.getStringExtra("name_city")
                    codeArrive = data.getStringExtra("code")
                    tietDepartTo.setText(if (nameCityArrive == null) (if (tietDepartTo.text != null) "${tietDepartTo.text}" else "") else nameCityArrive)
                    tvAirportCodeTo.text = if (codeArrive == null) tvAirportCodeTo.text.toString() else codeArrive

                    // Set straight from the returned code, then replaced by the city code when
                    // that code is null or empty.
                    airportCodeTo = codeArrive

                    val cityCodeTo = data.getStringExtra("code_city")
                    if (codeArrive == null || codeArrive!!.isEmpty()) {
                        tvAirportCodeTo.text = if (cityCodeTo == null) tvAirportCodeTo.text.toString() else cityCodeTo

                        airportCodeTo = if (cityCodeTo == null) tvAirportCodeTo.text.toString() else cityCodeTo
                    }

                    // Date handling is the same as in the departure branch.
                    tilDates.visibility = View.GONE
                    llDates.visibility = View.VISIBLE
                    dateFrom = if (data.getStringExtra("date_from") != null) data.getStringExtra("date_from") else dateFrom
                    dateTo = if (data.getStringExtra("date_to") != null) data.getStringExtra("date_to") else dateTo

                    if (dateFrom != null && dateFrom!!.length > 0) {
                        dayFrom = DateHelper.convertString_ddMMMyyyy_To_Day(dateFrom)
                        monthFrom = DateHelper.convertString_ddMMMyyyy_To_Month(dateFrom)
                    } else {
                        tilDates.visibility = View.VISIBLE
                        llDates.visibility = View.GONE
                    }

                    if (dateTo != null && dateTo!!.length > 0) {
                        tilDateDeparture.visibility = View.VISIBLE
                        tilDateReturn.visibility = View.VISIBLE
                        tietDateDeparture.setText(dateFrom)
                        tietDateReturn.setText(dateTo)

                        dayTo = DateHelper.convertString_ddMMMyyyy_To_Day(dateTo)
                        monthTo = DateHelper.convertString_ddMMMyyyy_To_Month(dateTo)
                    } else {
                        tilDateDeparture.visibility = View.VISIBLE
                        tilDateReturn.visibility = View.GONE
                        tietDateDeparture.setText(dateFrom)

                        dayTo = null
                        monthTo = null
                    }
                }

                // Same date handling as the picker branches, with one difference below.
                if (requestCode == REQUEST_DEPARTURE_DATES) {

                    tilDates.visibility = View.GONE
                    llDates.visibility = View.VISIBLE

                    dateFrom = if (data.getStringExtra("date_from") != null) data.getStringExtra("date_from") else dateFrom
                    dateTo = if (data.getStringExtra("date_to") != null) data.getStringExtra("date_to") else dateTo

                    if (dateFrom != null && dateFrom!!.length > 0) {
                        dayFrom = DateHelper.convertString_ddMMMyyyy_To_Day(dateFrom)
                        monthFrom = DateHelper.convertString_ddMMMyyyy_To_Month(dateFrom)
                    } else {
                        tilDates.visibility = View.VISIBLE
                        llDates.visibility = View.GONE
                    }

                    if (dateTo != null && dateTo!!.length > 0) {
                        tilDateDeparture.visibility = View.VISIBLE
                        tilDateReturn.visibility = View.VISIBLE
                        tietDateDeparture.setText(dateFrom)
                        tietDateReturn.setText(dateTo)

                        dayTo = DateHelper.convertString_ddMMMyyyy_To_Day(dateTo)
                        monthTo = DateHelper.convertString_ddMMMyyyy_To_Month(dateTo)
                    } else {
                        tilDateDeparture.visibility = View.VISIBLE
                        tilDateReturn.visibility = View.GONE
                        tietDateDeparture.setText(dateFrom)

                        dayTo = null
                        monthTo = null
                        // Only this branch also nulls dateTo when no return date comes back, so
                        // the routes intent then gets a null date_to.
                        dateTo = null
                    }
                }

                // Missing extras fall back to 1/0/0. A missing class leaves airportClass null,
                // which is later sent as "E".
                if (requestCode == REQUEST_PASSENGERS) {
                    adultCount = data.getIntExtra(ADULTS_COUNT, 1)
                    childrenCount = data.getIntExtra(CHILDREN_COUNT, 0)
                    infantCount = data.getIntExtra(INFANT_COUNT, 0)
                    airportClass = data.getStringExtra("class")

                    val passengerT = data.getStringExtra("passenger")
                    tietPassenger.setText(passengerT)
                }

                // setCurrency redraws the field from stored currency; the symbol is then
                // recomputed from the returned code.
                if (requestCode == REQUEST_CURRENCY) {
                    currency = data.getStringExtra("currency")
                    setCurrency()
                    currencySymbol = StringFormat.getCurrencySymbol(currency)
                }

            }
            // Recomputed after every successful result, because any field change can change what
            // is enabled or visible.
            initSearchButtonFlight()
        }
        // Cancelling any of these child screens also closes this one. A cancelled arrival picker
        // leaves it open.
        if (resultCode == Activity.RESULT_CANCELED &&
                (requestCode == REQUEST_DEPARTURE_DATES ||
                        requestCode == REQUEST_PASSENGERS ||
                        requestCode == REQUEST_SEARCHING ||
                        requestCode == REQUEST_DEPART_FROM ||
                        requestCode == REQUEST_CURRENCY ||
                        requestCode == REQUEST_ROUTES)) {
            finishActivityWithAnimation()
        }
        // Result code 1 from a child is passed up with the current passenger counts, and this
        // screen closes.
        if (resultCode == 1) {
            val intent = Intent()
            intent.putExtra(ADULTS_COUNT, adultCount)
            intent.putExtra(CHILDREN_COUNT, childrenCount)
            intent.putExtra(INFANT_COUNT, infantCount)

            setResult(1, intent)
            finishActivityWithAnimation()
        }

    }

    // The title comes from the MarketplaceSettings row whose key is the flight marketplace string,
    // or the fallback string if there is none. The name is read before the Realm instance closes.
    override fun initActionBar(actionBar: ActionBar) {
        val realm = Realm.getDefaultInstance()
        var nameActionBar = realm.where(MarketplaceSettings::class.java)
                .equalTo("key", getString(R.string.marketplace_flight)).findFirst()?.name
        realm.close()
        if (nameActionBar == null) nameActionBar = getString(R.string.title_flight_rus)
        actionBar.setTitle(nameActionBar)

        // Passing 0 and null clears the first and third action slots.
        actionBar.setActionFirstListener(0, null)

        // close listener
        actionBar.setActionSecondListener(R.drawable.activity_close_icon, object : View.OnClickListener {
            override fun onClick(view: View) {
                finishActivityWithAnimation()
            }
        })

        actionBar.setActionThirdListener(0, null)

        // home listener
        actionBar.setHomeListener(R.drawable.arrow_back, object : View.OnClickListener {
            override fun onClick(view: View) {
                finishActivityWithAnimation()
            }
        })

        showActionBar(true)
    }

    // Back closes with the same fade as the close and home buttons.
    override fun onBackPressed() {
        finishActivityWithAnimation()
    }

    // The request codes tell onActivityResult which child screen answered. The count keys are
    // shared with AWADPassengersActivity and with the result passed up on code 1.
    companion object {
        private const val REQUEST_DEPART_FROM = 257
        private const val REQUEST_ARRIVE_TO = 258
        private const val REQUEST_DEPARTURE_DATES = 259
        private const val REQUEST_PASSENGERS = 260
        private const val REQUEST_SEARCHING = 261
        private const val REQUEST_ROUTES = 262
        private const val REQUEST_CURRENCY = 263

        const val ADULTS_COUNT = "adult_count"
        const val CHILDREN_COUNT = "children_count"
        const val INFANT_COUNT = "infant_count"
    }

    //Data-Manager callbacks
    override fun onDataManagerSuccess(requestCode: Int, args: Bundle?) {
        // Only request 114 is handled, and nothing happens when args are null or the activity is
        // finishing. In that case the spinner stays visible.
        if (!isFinishing && args != null) {
            if (requestCode == 114) {

                // Tickets are saved to the database, not put in the intent. The routes screen gets
                // only the search parameters.
                DatabaseUtils.saveTicketsListInDB(args.getSerializable("awad_tickets") as ArrayList<AviaTicketNew>)

                val intent = Intent(this, AWADRoutesActivity::class.java)
                intent.putExtra("depart_from", airportCodeFrom)
                intent.putExtra("date_from", dateFrom)
                intent.putExtra("date_to", dateTo)
                intent.putExtra("arrive_to", airportCodeTo)
                // The outbound day and month travel under "dayto"/"monthto". The return extras are
                // empty strings when dayTo is null.
                intent.putExtra("dayto", dayFrom)
                intent.putExtra("monthto", monthFrom)
                intent.putExtra("from", airportCodeFrom)
                intent.putExtra("to", airportCodeTo)
                intent.putExtra("oneway", if (dayTo == null) 1 else 0)
                intent.putExtra("rdayto", if (dayTo == null) "" else dayTo)
                intent.putExtra("rmonthto", if (dayTo == null) "" else monthTo)
                intent.putExtra("rfrom", if (dayTo == null) "" else airportCodeTo)
                intent.putExtra("rto", if (dayTo == null) "" else airportCodeFrom)
                intent.putExtra("direct", if (checkBoxDirect.isChecked) 1 else 0)
                intent.putExtra("ad", this.adultCount)
                intent.putExtra("cn", childrenCount)
                intent.putExtra("in", infantCount)
                intent.putExtra("sc", if (airportClass == null || "" == airportClass) "E" else airportClass)
                intent.putExtra("currency", currencySymbol)

                // A failed launch is logged and swallowed, so the spinner is still hidden after
                // it.
                try {

                    startActivityForResult(intent, REQUEST_ROUTES)
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)

                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                hideSpinner()
            }
        }
    }

    // Request 114 with a non-empty "awad_tickets" string opens routes with error false; otherwise
    // error is true. Null args always open routes with error true. The spinner is hidden in every
    // non-finishing case.
    override fun onDataManagerError(requestCode: Int, args: Bundle?) {
        if (!isFinishing) {
            if (args != null) {
                if (requestCode == 114) {

                    if ("${args.getSerializable("awad_tickets")}".isNotEmpty())
                        startRouteActivity(false)
                    else
                        startRouteActivity(true)
                }
            } else
                startRouteActivity(true)
            hideSpinner()
        }
    }

    // Deletes tickets an earlier success may have saved, then opens the routes screen with only
    // the endpoints, dates, error flag and currency symbol.
    @SuppressLint("RestrictedApi")
    private fun startRouteActivity(error: Boolean) {
        DatabaseUtils.deleteTicketsFromDB()
        val intent = Intent(this, AWADRoutesActivity::class.java)
        intent.putExtra("depart_from", airportCodeFrom)
        intent.putExtra("date_from", dateFrom)
        intent.putExtra("date_to", dateTo)
        intent.putExtra("arrive_to", airportCodeTo)
        intent.putExtra("error", error)
        intent.putExtra("currency", currencySymbol)

        // Uses a scene transition on API 21 and later. A failed launch is only logged.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                startActivityForResult(intent, REQUEST_ROUTES, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            } else {
                startActivityForResult(intent, REQUEST_ROUTES)
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

}
