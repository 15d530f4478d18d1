/*
 * Shows the phone-number step of sign-in. The user picks a country from a list fetched from the
 * server, types a number into a masked field, and the digits are posted to the auth API. Any reply
 * that yields a `VerificationCode` opens `SendCodeActivity`; otherwise
 * `ErrorAuthorizationActivity` opens. `setCountry` and the text listener keep `currentCountry`,
 * `mask` and `phone` in step, and `sendPhone` reads them. The phone panel (`llPhone`) and the
 * country list (`llCountry`) are swapped by the action bar, the back key and the adapter callback,
 * while a connectivity receiver lives from `onResume` to `onPause`.
 */
package com.privilix.privilix.ui.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.privilix.privilix.R
import com.privilix.privilix.api.ApiClient
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.animatedTextview.AnimatedEditText
import com.privilix.privilix.customView.appViews.ActionBarViews
import com.privilix.privilix.entities.Country
import com.privilix.privilix.entities.VerificationCode
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.BaseAuthHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.adapters.CountriesAdapter
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.ui.dialogs.InfoMainDialog.OnActionsClickListener
import com.privilix.privilix.ui.dialogs.SpinnerDialog
import com.privilix.privilix.utils.OwnUtils
import com.privilix.privilix.utils.StringFormat

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Also acts as the country adapter's click callback, so choosing a row in `rvCountry` lands in
 * `onChangeCountry`.
 */
class LoginActivity : BaseActivity(), CountriesAdapter.OnItemCountryClick {
    private var countriesAdapter: CountriesAdapter? = null
    private lateinit var rootView: ViewGroup
    private var spinnerDialog: SpinnerDialog? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * Default country used until the intent, storage or a list pick replaces it. Its mask value 10
     * matches the ten underscores in its phone mask.
     */
    private var currentCountry: Country = Country("1", "Russia", "7", 10, "Россия", "___ ___ __ __")
    /**
     * Digits only (country code included) once the user has typed, or the raw "phone" extra when
     * the screen is reopened. It is dereferenced with `!!` when sending.
     */
    private var phone: String? = null
    /**
     * Placeholder pattern where each non-space character stands for one digit. It stays empty
     * until `setCountry` runs.
     */
    private var mask: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        findViews()
        initViews()
        // With no extras, the default country is applied straight away. With extras but no "phone"
        // key, `setCountry` is not called here, and the country is applied only when
        // `loadCountryList` finds `currentCountry` in the fetched list.
        intent.extras?.run {
            if (containsKey("country")) {
                // The send button is shown only when a country was saved earlier, so a restored
                // number without a stored country cannot be sent from here.
                if (storage.country != null) {
                    currentCountry = storage.country
                    llSendCode.visibility = View.VISIBLE
                } else {
                    llSendCode.visibility = View.INVISIBLE
                }
            }
            if (containsKey("phone") && containsKey("phone")) {
                phone = getString("phone")
                if (storage.country != null) {
                    setCountry(storage.country)
                    llSendCode.visibility = View.VISIBLE
                } else {
                    setCountry(currentCountry)
                    llSendCode.visibility = View.INVISIBLE
                }
                // The restored number is written into the field and the whole mask text is painted
                // transparent, so the zero placeholders do not show behind it.
                animatedEditText.setPhoneNumber(getString("phone"))
                val allText: String = animatedEditText.allText
                val spannable = SpannableString(allText)
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@LoginActivity, R.color.transparent)), 0, allText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                tvPhoneMask.setText(spannable, TextView.BufferType.SPANNABLE)
                animatedEditText.openKeyboard(this@LoginActivity)
            }
        } ?: run {
            setCountry(currentCountry)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with `onResume`: each resume builds and registers a new receiver, and this
        // releases the last one.
        KeyboardHelper.hideKeyboard(animatedEditText, this)
        broadcastReceiver?.let {
            unregisterReceiver(it)
        }
    }

    override fun onResume() {
        super.onResume()
        registerConnectedReceiver()
        KeyboardHelper.showKeyboard(animatedEditText, this)
        animatedEditText.openKeyboard(this)
    }

    private fun registerConnectedReceiver() {
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.extras?.let {
                    // The list is reloaded only for broadcasts that carry network info while the
                    // network is actually up, and the retry error is hidden.
                    if (it.get(ConnectivityManager.EXTRA_NETWORK_INFO) != null && Utils.isNetworkAvailable(this@LoginActivity)) {
                        loadCountryList(getString(R.string.country_lang))
                        tvError.visibility = View.GONE
                    }
                }
            }
        }
        registerReceiver(broadcastReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun findViews() {
        setupActionBar()
        rootView = findViewById<View>(android.R.id.content) as ViewGroup
    }

    /**
     * Replaces whatever is in `ll_tabbar` with a freshly built bar. Both click listeners do the
     * same thing: close the country list and return to phone entry with the keyboard open.
     */
    private fun setupActionBar() {
        val llTabbar = findViewById<LinearLayout>(R.id.ll_tabbar)
        llTabbar.removeAllViews()
        llTabbar.addView(
                ActionBarViews.getLLActionBar(llTabbar.context,
                        R.id.iv_home,
                        R.id.tv_title,
                        R.string.country_select_title,
                        "",
                        R.id.iv_clear_from,
                        R.drawable.activity_close_icon,
                        View.OnClickListener {
                            llPhone.visibility = View.VISIBLE
                            llCountry.visibility = View.GONE
                            animatedEditText.openKeyboard(this@LoginActivity)
                        },
                        View.OnClickListener {
                            llPhone.visibility = View.VISIBLE
                            llCountry.visibility = View.GONE
                            animatedEditText.openKeyboard(this@LoginActivity)
                        }
                )
        )
    }


    @SuppressLint("ClickableViewAccessibility")
    fun initViews() {
        spinnerDialog = SpinnerDialog(this)
        tvPhoneMask.typeface = Utils.getTypeface(this@LoginActivity, "futurabook.ttf")
        // Runs once, after the first layout, because the listener removes itself. It centres
        // `flPhone` by setting its left margin to half the width from `OwnUtils.getWidth` minus
        // half the mask's width; for example, 1080 and 600 give 240.
        tvPhoneMask.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        tvPhoneMask.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        val flParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        val margin: Int = (OwnUtils.getWidth(this@LoginActivity) / 2) - (tvPhoneMask.width / 2)
                        flParams.leftMargin = margin
                        flPhone.layoutParams = flParams
                    }
                })
        StringFormat.stripUnderlines(tvTermOfService)
        animatedEditText.openKeyboard(this@LoginActivity)
        countriesAdapter = CountriesAdapter(this)
        // The adapter is told the starting country here; later picks reach it only through
        // `onChangeCountry`.
        countriesAdapter?.setCurrentCountry(currentCountry)
        val mLayoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mLayoutManager.isSmoothScrollbarEnabled = true
        rvCountry.setLayoutManager(mLayoutManager)
        rvCountry.setItemAnimator(DefaultItemAnimator())
        rvCountry.setAdapter(countriesAdapter)
        animatedEditText.setInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        animatedEditText.setAnimatedViewListener(
                object : AnimatedEditText.AnimatedViewListener {
                    // Fires when the masked field reports itself full: the number is sent at once
                    // and the manual send button is hidden.
                    override fun onViewFilled(input: String) {
                        sendPhone(input)
                        llSendCode.visibility = View.INVISIBLE
                    }

                    override fun onTextChanged(input: String) {
                        // Keeps only the digits, so "+7 912 345" becomes "7912345".
                        phone = input.replace(Regex("[^0-9]"), "")
                        // Example: code "7", mask "___ ___ __ __", input "+7 912" gives "912"; the
                        // mask from index 3 on is " ___ __ __", so the text becomes "+7 912 000 00
                        // 00".
                        val formated = input.substring(("+" + currentCountry.code + " ").length)
                        // Typed digits are followed by the rest of the mask, drawn as zeros
                        val text = "+" + currentCountry.code + " " + formated + mask.substring(input.substring(0, formated.length).length).replace(Regex("[^ ]"), "0")
                        val spannable = SpannableString(text)
                        // Only the prefix and the typed part are made transparent, leaving the
                        // zeros for the digits still to come visible under the field.
                        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@LoginActivity, R.color.transparent)), 0, ("+" + currentCountry.code + " " + formated).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        tvPhoneMask.setText(spannable, TextView.BufferType.SPANNABLE)
                        // The number counts as complete when the digit count equals the code
                        // length plus the country's digit count; for example, "7" plus 10 needs 11
                        // digits.
                        if (phone!!.length == currentCountry.code.length + currentCountry.mask) {
                            llSendCode.visibility = View.VISIBLE
                        } else {
                            llSendCode.visibility = View.INVISIBLE
                        }
                    }
                })

        // Tapping the error text is the manual retry for the country list.
        tvError.setOnClickListener { loadCountryList(getString(R.string.country_lang)) }
        ltvCountry.setOnClickListener {
            KeyboardHelper.hideKeyboard(currentFocus, this)
            llPhone.visibility = View.GONE
            llCountry.visibility = View.VISIBLE
        }
        tvTermOfService.movementMethod = LinkMovementMethod.getInstance()
        tvTermOfService.setOnClickListener {
            val openUrlIntent = Intent(Intent.ACTION_VIEW)
            openUrlIntent.data = Uri.parse("https://terms.example/")
            startActivity(openUrlIntent)
        }
        animatedEditText.setOnClickListener {
            animatedEditText.openKeyboard(this)
        }
        viewForClick.setOnClickListener { animatedEditText.openKeyboard(this) }
        // Sends the digit-only `phone`, which the text listener has filled in by the time the
        // button is visible.
        llSendCode.setOnClickListener { sendPhone(phone!!) }
    }

    /**
     * Fills the country adapter from the API. An unsuccessful response, a failure, an empty array
     * or an empty parsed list each show `tvError` instead.
     */
    private fun loadCountryList(language: String) {
        if (NetworkHelper.isNetworkAvailable(this)) {
            tvError.visibility = View.GONE
            baseAuthApiService.getCountries(BaseAuthHelper.getBaseHeaderForOther(), language).enqueue(object : Callback<JsonArray> {
                override fun onResponse(call: Call<JsonArray>, response: Response<JsonArray>) {
                    if (response.isSuccessful) {
                        val array = response.body()
                        if (array == null || array.size() == 0) {
                            tvError.visibility = View.VISIBLE
                        } else {
                            val list: ArrayList<Country>? = Country.getArrayCountries(array)
                            if (list == null || list.size == 0) {
                                tvError.visibility = View.VISIBLE
                            } else {
                                countriesAdapter!!.setContent(list)
                                // Stops at the first entry equal (by `==`) to `currentCountry`. It
                                // applies that entry only when the screen was started with extras
                                // but without a "phone" extra, so a restored number is not reset.
                                for (country in list) {
                                    if (country == currentCountry) {
                                        if (intent != null && intent.extras != null && intent.extras?.getString("phone", null) == null) {
                                            setCountry(country)
                                        }
                                        break
                                    }
                                }
                            }
                        }
                    } else {
                        tvError.visibility = View.VISIBLE
                    }
                }

                override fun onFailure(call: Call<JsonArray>, t: Throwable) {
                    tvError.visibility = View.VISIBLE
                }
            })
        } else {
            // Offline, no request is made; confirming the dialog only reveals the retry error.
            showInfoDialog(getString(R.string.dialog_no_connection),
                    object : OnActionsClickListener {
                        override fun onActionClick(dialog: InfoMainDialog) {
                            tvError.visibility = View.VISIBLE
                        }
                    })
        }
    }

    /**
     * Makes `country` current and rebuilds the display: the label, the zeroed mask in
     * `tvPhoneMask`, and the code prefix and mask in the animated field.
     */
    private fun setCountry(country: Country) {
        currentCountry = country
        ltvCountry.text = OwnUtils.getCountryName(country)
        tvPhoneMask.text = ""

        // A non-empty `phone_mask` from the server wins. Otherwise the digit count 8 to 11 picks a
        // pattern, and any other count keeps the previous `mask`.
        if (country.phone_mask != null && country.phone_mask.length > 0) {
            mask = country.phone_mask
        } else if (country.mask == 8) {
            mask = "___ ___ __"
        } else if (country.mask == 9) {
            mask = "___ ___ ___"
        } else if (country.mask == 10) {
            mask = "___ ___ __ __"
        } else if (country.mask == 11) {
            mask = "___ ___ ___ __"
        }
        // Every non-space mask character becomes "0"; for example, "+7 ___ ___ __ __" is shown as
        // "+7 000 000 00 00".
        tvPhoneMask.text = "+" + country.code + " " + mask.replace(Regex("[^ ]"), "0")
        animatedEditText.setPhoneCode("+" + country.code + " ")
        animatedEditText.setPhoneMask(mask)
        animatedEditText.openKeyboard(this)
    }

    private fun showInfoDialog(str: String, btnListener: OnActionsClickListener) {
        KeyboardHelper.hideKeyboard(currentFocus, this)
        val dialog: InfoMainDialog = InfoMainDialog(this)
        dialog.setMessage(str)
        dialog.setPositiveButton(getString(R.string.dialog_ok), btnListener)
        dialog.show()
    }

    /**
     * Posted to the UI thread. It shows and animates only when the spinner is not already up and
     * the activity is not finishing, so repeated sends do not stack it.
     */
    private fun showSpinner() {
        runOnUiThread(object : Runnable {
            override fun run() {
                spinnerDialog?.run {
                    if (!isShowing && !this@LoginActivity.isFinishing) {
                        this.show()
                        this.startAnimation()
                    }
                }
            }
        })
    }

    /**
     * Mirror of `showSpinner`: it dismisses only a showing spinner of a live activity.
     */
    internal fun hideSpinner() {
        runOnUiThread {
            spinnerDialog?.run {
                if (isShowing && !this@LoginActivity.isFinishing) {
                    this.dismiss()
                }
            }
        }
    }

    /**
     * Posts the digits and turns the reply into a `VerificationCode`. A success body is read with
     * Gson. An error body can still yield a model through its verification-code timeout, and such
     * a model also leads to the code screen.
     */
    private fun sendPhone(phone: String) {
        // The spinner goes up before the network check, so the offline branch below must hide it
        // again.
        showSpinner()
        if (NetworkHelper.isNetworkAvailable(this)) {
            // The country is saved before the request, so it is remembered whether or not the send
            // succeeds.
            storage.saveCountry(currentCountry)
            tvError.visibility = View.GONE
            baseAuthApiService.sendPhone(BaseAuthHelper.getBaseHeaderForAuth(), phone, "roscongress").enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // The error body is read from a clone of its buffer, so the original source
                    // stays unread for `parseVerificationCodeError` later. The text is wrapped as
                    // "[text=...]" for `getErrorJson`.
                    val errorBodyStr = if (response.errorBody() != null) "[text=" + response.errorBody()!!.source().buffer().clone().readUtf8() + "]" else ""
                    var responseModel: VerificationCode? = null
                    if (response.isSuccessful()) {
                        val responseJSON = response.body()
                        if (responseJSON != null) {
                            val responseType = object : TypeToken<VerificationCode>() {}.type
                            responseModel = Gson().fromJson(responseJSON, responseType)
                        }
                    } else {
                        var code: VerificationCode? = null
                        val jsonObject: JSONObject? = getErrorJson(errorBodyStr)

                        jsonObject?.run {
                            // Looks at `errors.verification_code`. Each string holding "timeout:"
                            // followed by at least one character has the rest parsed as seconds,
                            // and the last such string wins.
                            val element = this.optJSONObject("errors")?.optJSONArray("verification_code")
                            element?.run {
                                for(i in 0 until this.length()){
                                    this.optString(i)?.run {
                                        val value = "timeout:"
                                        val startIndex = this.indexOf(value)
                                        if (startIndex >= 0 && this.length > startIndex + value.length) {
                                            if (code == null) {
                                                code = VerificationCode()
                                            }
                                            code?.smsTimeout = this.substring(startIndex + value.length).toFloat()
                                        }
                                    }
                                }
                            }
                        }
                        // An error body mentioning "service" leaves `responseModel` null, which
                        // sends the user to the error screen.
                        if(!errorBodyStr.contains("service")) {
                            if (errorBodyStr.contains("verification_code")){
                                // This replaces any `code` built by the loop above, and may set it
                                // to null; in that case the fallback below runs.
                                code = VerificationCode.parseVerificationCodeError(ApiClient.getRetrofit(), response)
                                if (code == null) {
                                    // Fall back to reading the timeout straight from the error body
                                    try {
                                        // Example: for `"timeout: 60"]` the start skips "timeout"
                                        // plus two characters, and the end stops one before the
                                        // first "]", dropping the closing quote, which leaves
                                        // "60".
                                        val startIndex = errorBodyStr.indexOf("timeout") + 9
                                        val endIndex = errorBodyStr.indexOf("]") - 1
                                        val timeout = errorBodyStr.substring(startIndex, endIndex).toFloat()
                                        code = VerificationCode()
                                        code?.smsTimeout = timeout
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                            responseModel = code
                        }
                    }

                    hideSpinner()

                    if (responseModel != null) {
                        // Stores an absolute deadline in milliseconds; for example, a timeout of
                        // 60 becomes now plus 60000.
                        storage.saveSmsTimeout(System.currentTimeMillis() + (responseModel.smsTimeout * 1000).toLong())
                        storage.savePhone(phone)
                        val intent = Intent(this@LoginActivity, SendCodeActivity::class.java)
                        intent.putExtra("phone", phone)
                        // The timeout is passed on in whole seconds, with any fraction dropped.
                        intent.putExtra("smsTimeout", responseModel.smsTimeout.toInt())
                        startActivity(intent)
                        // The login screen is finished only on this path. On the error path it
                        // stays in the back stack under the error screen.
                        this@LoginActivity.finish()
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    } else {
                        KeyboardHelper.hideKeyboard(currentFocus, this@LoginActivity)
                        val intent = Intent(this@LoginActivity, ErrorAuthorizationActivity::class.java)
                        startActivity(intent)
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    hideSpinner()
                    // A transport failure clears the stored "phone sent" flag before telling the
                    // user. The dialog is skipped if the activity is already finishing.
                    AppStorage.savePhoneSendedFlag(this@LoginActivity, false)
                    if (!isFinishing) {
                        val dialog = InfoMainDialog(this@LoginActivity)
                        dialog.setMessage(this@LoginActivity.getString(R.string.dialog_error_auth))
                        dialog.setPositiveButton(this@LoginActivity.getString(R.string.dialog_ok), object : OnActionsClickListener {
                            override fun onActionClick(dialog: InfoMainDialog) {
                                tvError.visibility = View.VISIBLE
                            }
                        })
                        dialog.show()
                    }
                }
            })
        } else {
            hideSpinner()
            showInfoDialog(getString(R.string.dialog_no_connection),
                    object : OnActionsClickListener {
                        override fun onActionClick(dialog: InfoMainDialog) {
                            tvError.visibility = View.VISIBLE
                            AppStorage.savePhoneSendedFlag(this@LoginActivity, false)
                        }
                    })
        }
    }

    /**
     * Turns the "[text=...]" wrapper from `sendPhone` back into JSON by starting after "text=" (or
     * after the first "=") and dropping the last character. An empty string gives start 0 and end
     * -1, so it returns null, as does any parse error.
     */
    internal fun getErrorJson(errorBody: String): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            val startIndex: Int = if (errorBody.contains("text=")) {
                errorBody.indexOf("text=") + 5
            } else {
                errorBody.indexOf("=") + 1
            }
            val endIndex: Int = errorBody.length - 1
            if (startIndex < errorBody.length && endIndex > 0) {
                jsonObject = JSONObject(errorBody.substring(startIndex, endIndex))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    override fun initActionBar(bar: ActionBar?) {
        // The base action bar is hidden because this screen draws its own bar in `ll_tabbar`.
        bar!!.hideActionBar()
    }

    /**
     * The list closes and phone entry returns. `setCountry` runs only for a different country, so
     * a typed number survives re-picking the same one, but the pick is saved every time.
     */
    override fun onChangeCountry(country: Country?) {
        llCountry.visibility = View.GONE
        llPhone.visibility = View.VISIBLE
        if (currentCountry != country) {
            setCountry(country!!)
        }
        storage.saveCountry(country)
        animatedEditText.openKeyboard(this)
    }

    override fun onBackPressed() {
        // Back closes the country list first, and leaves the screen only when phone entry is
        // already showing.
        if (llCountry.visibility == View.VISIBLE) {
            llCountry.visibility = View.GONE
            llPhone.visibility = View.VISIBLE
            animatedEditText.openKeyboard(this)
        } else {
            super.onBackPressed()
        }
    }
}
