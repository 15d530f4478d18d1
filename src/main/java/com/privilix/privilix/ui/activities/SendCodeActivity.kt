/*
 * Runs the screen where the user types a four-digit code for a phone number passed in through
 * intent extras, then trades the phone and code for credentials. onCreate reads PHONE and
 * SMS_TIMEOUT and calls initViews only when both are present; initViews wires the code field and
 * starts a one-second Handler countdown that ends by showing a resend row. Filling every position
 * triggers sendCode, whose success path stores credentials and an optional service, then either
 * asks for storage permission or calls startMainActivity. Back, home and resend all return to
 * LoginActivity with the phone.
 */
package com.privilix.privilix.ui.activities

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.privilix.privilix.PrivilixApplication
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.animatedTextview.AnimatedCodeEditText
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.Service
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.BaseAuthHelper
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.helpers.StatisticsHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.ui.dialogs.InfoMainDialog
import com.privilix.privilix.utils.OwnUtils

import kotlinx.android.synthetic.main.activity_send_code.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendCodeActivity : BaseActivity(), IContract {

    /**
     * Set to true after storage permission is requested, so that onResume hides the keyboard
     * instead of reopening it when the permission dialog closes.
     */
    var fromCheckPermission = false

    /**
     * Drives the countdown by re-posting timerRunnable; stopTimer removes it so no tick touches
     * views after onDestroy.
     */
    private val hTimer = Handler()

    /**
     * Filled from the PHONE extra; while it stays empty, sendCode makes no request.
     */
    private var phone = ""

    /**
     * Seconds left before resending is offered, counted down in place by timerRunnable; -1 when no
     * value was read.
     */
    private var smsTimeout = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_code)
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS exists only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
        // Resets this stored flag to false each time the screen is created.
        AppStorage.savePhoneSendedFlag(this, false)
        val extras = intent.extras
        if (extras != null) {
            // Without both extras, initViews never runs, so no listeners or countdown are set up.
            if (extras.containsKey(SMS_TIMEOUT) && extras.containsKey(PHONE)) {
                phone = extras.getString(PHONE, null)!!
                smsTimeout = extras.getInt(SMS_TIMEOUT, -1)
                initViews()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        KeyboardHelper.hideKeyboard(etFirst, this@SendCodeActivity)
    }

    override fun onDestroy() {
        stopTimer()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (!fromCheckPermission && etFirst != null) {
            KeyboardHelper.showKeyboard(etFirst, this@SendCodeActivity)
            etFirst.openKeyboard(this@SendCodeActivity)
        } else {
            KeyboardHelper.hideKeyboard(etFirst, this@SendCodeActivity)
        }
    }

    /**
     * Must run after setContentView, because it reads the synthetic view references and starts the
     * countdown.
     */
    fun initViews() {
        updateTimer(smsTimeout)

        startTimer()
        etFirstHint.typeface = Utils.getTypeface(this@SendCodeActivity, "futurabook.ttf")
        // Centre the code row horizontally once the hint has been measured
        etFirstHint.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                etFirstHint.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                // Left margin is half the screen width minus half the hint width; for example, a
                // 1080 px screen and a 400 px hint give 540 - 200 = 340.
                lp.leftMargin = OwnUtils.getWidth(this@SendCodeActivity) / 2 - etFirstHint.width / 2
                llCode.layoutParams = lp
            }
        })

        etFirst.openKeyboard(this@SendCodeActivity)
        etFirst.setPhoneCode("")
        // The same mask is used by onTextChanged to build the hint, so changing its length changes
        // both the field and the hint.
        val mask = "____"
        etFirst.setPhoneMask(mask)
        etFirst.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_CLASS_NUMBER)
        etFirst.setAnimatedViewListener(object : AnimatedCodeEditText.AnimatedViewListener {
            override fun onViewFilled(phone: String) {
                etFirstHint.visibility = View.INVISIBLE
                etFirstHint.text = ""
                sendCode()
            }

            override fun onTextChanged(phone: String) {
                // Digits typed so far are followed by one "0" for each remaining mask slot; for
                // example, "12" with "____" gives "12" + "00" = "1200".
                val spannable = SpannableString(phone + mask.substring(phone.length).replace(Regex("[^ ]"), "0"))
                // The typed part of the hint is drawn transparent, so only the placeholder zeros
                // for the empty slots stay visible.
                spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(this@SendCodeActivity, R.color.transparent)), 0, phone.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                etFirstHint.setText(spannable, TextView.BufferType.SPANNABLE)
            }
        })

        // Taps anywhere on the code area, including the hint, row and label, reopen the keyboard
        // on etFirst.
        etFirstHint.setOnClickListener { etFirst.openKeyboard(this@SendCodeActivity) }
        etFirst.setOnClickListener { etFirst.openKeyboard(this@SendCodeActivity) }
        llCode.setOnClickListener { etFirst.openKeyboard(this@SendCodeActivity) }
        tvCode.setOnClickListener { etFirst.openKeyboard(this@SendCodeActivity) }

        // The resend row and the home button both return to LoginActivity with the phone and
        // COUNTRY set to true, the same as onBackPressed.
        llSendCode.setOnClickListener {
            val intent = Intent(this@SendCodeActivity, LoginActivity::class.java)
            intent.putExtra(PHONE, phone)
            intent.putExtra(COUNTRY, true)
            startActivity(intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        llHome.setOnClickListener {
            val intent = Intent(this@SendCodeActivity, LoginActivity::class.java)
            intent.putExtra(PHONE, phone)
            intent.putExtra(COUNTRY, true)
            startActivity(intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    private fun updateTimer(sec: Int) {
        tvTimer.text = "Вы можете запросить\nновый код доступа через $sec секунд"
    }

    /**
     * Each tick lowers smsTimeout by one and shows it. The tick after the value reaches 0 swaps in
     * the resend row. For example, a value of 3 displays 2, 1 and 0 one second apart, and the swap
     * happens about four seconds after startTimer.
     */
    private val timerRunnable: Runnable = object : Runnable { override fun run() {
        if (smsTimeout > 0) {
            smsTimeout--
            updateTimer(smsTimeout)
            hTimer.postDelayed(this, DELAY.toLong())
        } else {
            getCode()
            stopTimer()
        }
    } }

    /**
     * Hides the resend row while counting and schedules the first tick one DELAY later, not
     * immediately.
     */
    private fun startTimer() {
        tvTimer.visibility = View.VISIBLE
        llSendCode.visibility = View.GONE
        hTimer.postDelayed(timerRunnable, DELAY.toLong())
    }

    private fun stopTimer() {
        hTimer.removeCallbacks(timerRunnable)
    }

    /**
     * Fades tvTimer out over 300 ms and only then makes llSendCode visible and fades it in from
     * alpha 0, so the two never show together.
     */
    private fun getCode() {
        tvTimer.animate().alpha(0f).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                tvTimer.visibility = View.GONE
                llSendCode.visibility = View.VISIBLE
                llSendCode.alpha = 0f
                llSendCode.animate().alpha(1f).setInterpolator(DecelerateInterpolator()).setDuration(300)
            }
        })
    }

    private fun sendCode() {
        // Hides the keyboard from whichever view has focus; when nothing has focus, this step is
        // skipped.
        val v = currentFocus
        if (v != null) {
            KeyboardHelper.hideKeyboard(v, this@SendCodeActivity)
        }

        if (phone.isNotEmpty()) {
            // A null allText is sent as an empty code.
            val code = if (etFirst.allText != null) etFirst.allText else ""
            // Retrofit delivers these callbacks on the main thread, so they can update views
            // directly.
            getBaseAuthApiService().getAccessToken(BaseAuthHelper.getBaseHeaderForAuth(), phone, code, "roscongress").enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    if (response.isSuccessful) {
                        val data = response.body()
                        if (data != null) {
                            // Credentials are parsed from the whole response body. The stored SMS
                            // timeout and phone are then reset to -1 and "".
                            val credentials = Gson().fromJson(data, Credentials::class.java)
                            storage.saveCredentials(credentials)
                            storage.saveSmsTimeout(-1)
                            storage.savePhone("")
                            // The "service" member is optional; a Service is stored only when the
                            // body includes it.
                            if (data.get("service") != null) {
                                val serviceJson = data.get("service").asJsonObject
                                val service = Service(serviceJson)
                                storage.saveService(service)
                            }
                            // When WRITE_EXTERNAL_STORAGE is not yet granted, moving on to the
                            // next screen waits for onRequestPermissionsResult.
                            if (ContextCompat.checkSelfPermission(this@SendCodeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(
                                        this@SendCodeActivity,
                                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                                        PERMISSION_REQUEST)
                                fromCheckPermission = true
                            } else {
                                startMainActivity()
                            }
                        }
                    } else {
                        // No dialog is shown if the activity is already finishing.
                        if (!isFinishing) {
                            val infoDialog = InfoMainDialog(this@SendCodeActivity)
                            infoDialog.setMessage(getString(R.string.dialog_error_send_code))
                            infoDialog.setPositiveButton(getString(R.string.dialog_ok), object : InfoMainDialog.OnActionsClickListener {
                                override fun onActionClick(dialog: InfoMainDialog) {
                                    dialog.cancel()
                                    // Clears the entered code and mask, then restores the "0000"
                                    // hint 500 ms later so the user can type again.
                                    etFirst.setPhoneCode("")
                                    etFirst.setPhoneMask("____")
                                    Handler().postDelayed({
                                        etFirstHint.text = "0000"
                                        etFirstHint.visibility = View.VISIBLE
                                    }, 500)
                                }
                            })
                            infoDialog.show()
                        }
                    }
                }

                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (!isFinishing) {
                        val infoDialog = InfoMainDialog(this@SendCodeActivity)
                        infoDialog.setMessage(getString(R.string.dialog_error_send_code))
                        infoDialog.setPositiveButton(getString(R.string.dialog_ok), object : InfoMainDialog.OnActionsClickListener {
                            override fun onActionClick(dialog: InfoMainDialog) {
                                // A network failure returns to LoginActivity without the PHONE and
                                // COUNTRY extras that the other back paths pass.
                                startActivity(Intent(this@SendCodeActivity, LoginActivity::class.java))
                                finish()
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            }
                        })
                        infoDialog.show()
                    }
                }
            })
        }
    }

    /**
     * Reached either directly after a successful login or from onRequestPermissionsResult. It
     * initialises the application's lock activity, opens WelcomeActivity and logs a login event
     * for the phone.
     */
    internal fun startMainActivity() {
        (application as PrivilixApplication).initLockActivity()
        KeyboardHelper.hideKeyboard(etFirst, this@SendCodeActivity)
        startActivity(Intent(this@SendCodeActivity, WelcomeActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        StatisticsHelper.logLoginEvent(phone, tvTimer.getContext())
    }

    override fun initActionBar(bar: ActionBar?) {
        // Throws if the base class passes a null bar.
        bar!!.hideActionBar()
    }

    override fun onBackPressed() {
        val intent = Intent(this@SendCodeActivity, LoginActivity::class.java)
        intent.putExtra(PHONE, phone)
        intent.putExtra(COUNTRY, true)
        startActivity(intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // For this request code it proceeds to startMainActivity without reading grantResults.
        if (requestCode == PERMISSION_REQUEST) {
            startMainActivity()
        }
    }

    companion object {

        /**
         * Extra keys used both to read this screen's input and to pass the phone back to
         * LoginActivity.
         */
        const val SMS_TIMEOUT = "smsTimeout"
        const val PHONE = "phone"
        const val COUNTRY = "country"
        /**
         * Milliseconds between countdown ticks; with one second per tick, smsTimeout is counted in
         * seconds.
         */
        private const val DELAY = 1000
        /**
         * Must match the code checked in onRequestPermissionsResult.
         */
        private const val PERMISSION_REQUEST = 100
    }
}
