/*
 * Decides where the app goes after the splash screen. onCreate copies the objectType, objectId and
 * request_id extras and stores a shortcut number from the intent action. onResume schedules
 * startRunnable one second later, and that runnable sets routingStarted and calls startAnimation.
 * startAnimation checks in turn for a pending SMS code step, stored credentials, the passcode
 * lock, network availability and token refresh. It ends in SendCodeActivity, LockActivity,
 * WelcomeActivity, MainActivity or LoginActivity, and only WelcomeActivity and MainActivity
 * receive the copied extras.
 */
package com.privilix.privilix.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.privilix.privilix.PrivilixApplication
import com.privilix.privilix.R
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.customView.lollipin.managers.LockManager
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.Service
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.BaseAuthHelper
import com.privilix.privilix.helpers.DateHelper
import com.privilix.privilix.helpers.NetworkHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashScreenActivity : BaseActivity() {


    /**
     * These are copied from the launching intent and passed unchanged to WelcomeActivity or
     * MainActivity; a requestId of -1 means no request_id extra was supplied.
     */
    private var relatedObjectType: String? = null
    private var relatedObjectId: String? = null
    private var requestId = -1L

    private val handler = Handler()
    /**
     * Set by the runnable so that a later onResume, for example after returning from LockActivity,
     * does not schedule routing a second time.
     */
    private var routingStarted = false
    private val startRunnable = Runnable {
        routingStarted = true
        startAnimation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        // Clears the flag written by savePhoneSendedFlag each time the splash screen is created.
        AppStorage.savePhoneSendedFlag(this@SplashScreenActivity, false)

        if (intent != null) {

            relatedObjectType = intent?.getStringExtra("objectType")
            relatedObjectId = intent?.getStringExtra("objectId")
            requestId = intent?.getLongExtra("request_id", -1L) ?: -1L

            // An intent without an action leaves the stored shortcut number unchanged.
            if (intent.action != null) {

                // Shortcut actions map to a shortcut number; any other action falls back to 1
                when (intent.action) {
                    "action.congress" -> {
                        storage.saveShortcutNumber(2)
                        // Returning only skips the fallback save below, because the extras were
                        // already read and routing is started from onResume.
                        return
                    }
                    "action.news" -> {
                        storage.saveShortcutNumber(0)
                        return
                    }
                    "action.rc_club" -> {
                        storage.saveShortcutNumber(3)
                        return
                    }
                }
                storage.saveShortcutNumber(1)

            }

        }

    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.hideActionBar()
    }

    override fun onResume() {
        super.onResume()
        // Routing starts once, one second after resume, so the splash stays visible at least that
        // long.
        if (!routingStarted) {
            handler.postDelayed(startRunnable, 1000)
        }
    }

    override fun onPause() {
        super.onPause()
        // Leaving before the second has passed cancels routing. routingStarted is still false, so
        // the next onResume starts the one-second wait again.
        handler.removeCallbacks(startRunnable)
    }

    /**
     * Exchanges the stored refresh token for new credentials. A successful response with a body
     * overwrites the stored credentials and, when a service field is present, the stored service.
     * Every successful response then goes through mainOrWelcomeActivitiesSelector, even one with
     * an empty body. An HTTP error or a network failure sends the user to login instead.
     */
    private fun refreshAccessToken() {

        val call = baseAuthApiService.refreshAccessToken(BaseAuthHelper.baseHeaderForAuth, "refresh_token", storage.credentials.refreshToken)

        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                if (response.isSuccessful) {
                    val `object` = response.body()
                    if (`object` != null) {

                        // Gson maps the whole response body onto Credentials, and the nested
                        // service object is parsed separately below.
                        val credentials = Gson().fromJson<Credentials>(`object`, Credentials::class.java)
                        storage.saveCredentials(credentials)

                        if (`object`.get("service") != null) {
                            val serviceJsonObject = `object`.get("service").asJsonObject
                            val service = Service(serviceJsonObject)
                            storage.saveService(service)

                        }

                    }
                    mainOrWelcomeActivitiesSelector()
                } else {

                    startPromoActivity()

                }

            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                t.printStackTrace()
                startPromoActivity()
            }
        })
    }

    /**
     * Routes after the lock screen or when no lock is needed. When online, missing credentials go
     * to login, credentials flagged isNotValidate are refreshed first, and all others open
     * MainActivity directly without the welcome screen. When offline, any stored credentials go
     * through the welcome-or-main choice.
     */
    private fun activitiesSelector() {
        if (NetworkHelper.isNetworkAvailable(this)) {

            if (storage.credentials != null) {
                if (storage.credentials.isNotValidate) {
                    refreshAccessToken()
                } else {
                    startMainActivity()
                }

            } else {

                startPromoActivity()
            }
        } else {

            if (storage.credentials != null) {
                mainOrWelcomeActivitiesSelector()
            } else {
                startPromoActivity()
            }
        }
    }

    /**
     * WelcomeActivity is shown when no last time is stored (-1) or when
     * DateHelper.detectTimesOfDay returns a nonzero value for the stored time and now. A result of
     * 0 skips straight to MainActivity. WelcomeActivity calls saveLastTime with the current time
     * when it is created.
     */
    private fun mainOrWelcomeActivitiesSelector() {
        val currentTime = System.currentTimeMillis()

        if (storage.lastTime != -1L) {

            val time = DateHelper.detectTimesOfDay(storage.lastTime, currentTime)

            if (time != 0) {

                startWelcomeActivity()

            } else {

                startMainActivity()
            }
        } else {

            startWelcomeActivity()

        }
    }

    private fun startWelcomeActivity() {
        val intent = Intent(this@SplashScreenActivity, WelcomeActivity::class.java)
        intent.putExtra("objectType", relatedObjectType)
        intent.putExtra("objectId", relatedObjectId)
        intent.putExtra("request_id", requestId)
        startActivity(intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * This route disables the app lock through LockManager before opening LoginActivity and
     * forwards none of the copied extras.
     */
    private fun startPromoActivity() {

        LockManager.getInstance().disableAppLock()
        startActivity(Intent(this@SplashScreenActivity, LoginActivity::class.java))
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun startMainActivity() {
        val intent = Intent(this@SplashScreenActivity, MainActivity::class.java)
        intent.putExtra("objectType", relatedObjectType)
        intent.putExtra("objectId", relatedObjectId)
        intent.putExtra("request_id", requestId)
        startActivity(intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }


    /**
     * The activity is not finished here, so it stays below the lock screen and continues in
     * onActivityResult.
     */
    private fun startLockActivity() {

        val intent = Intent(this, LockActivity::class.java)
        intent.putExtra("type", 4)

        startActivityForResult(intent, LOG_ACTIVITY_REQUEST)
    }

    /**
     * Runs once per scheduled start. A stored phone together with an smsTimeout still in the
     * future takes priority over everything else. Otherwise valid credentials pass through the
     * passcode lock when mayShowLockDialog allows it and a passcode is set. Invalid credentials
     * are refreshed when online or sent to the welcome-or-main choice when offline, and missing
     * credentials lead to login.
     */
    private fun startAnimation() {

        val smsTimeout = storage.smsTimeout
        val currentTime = System.currentTimeMillis()
        val phone = storage.phone

        if (smsTimeout != -1L && "" != phone && currentTime < smsTimeout) {

            val intent = Intent(this@SplashScreenActivity, SendCodeActivity::class.java)
            intent.putExtra("phone", phone)
            // Gives the remaining seconds, truncated by integer division; for example, a timeout
            // 45,500 ms ahead of now gives 45.
            intent.putExtra("smsTimeout", ((smsTimeout - currentTime) / 1000).toInt())
            startActivity(intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        } else {

            if (storage.credentials != null) {
                if (storage.credentials.isValidate) {
                    if (PrivilixApplication.mayShowLockDialog()) {
                        // A null LockManager instance or a null appLock is treated the same as
                        // having no passcode.
                        if (LockManager.getInstance() != null && LockManager.getInstance().appLock != null) {
                            if (LockManager.getInstance().appLock.isPasscodeSet) {
                                startLockActivity()
                            } else {
                                activitiesSelector()
                            }
                        } else {
                            activitiesSelector()
                        }

                    } else {
                        activitiesSelector()
                    }

                } else {

                    if (NetworkHelper.isNetworkAvailable(this)) {
                        refreshAccessToken()
                    } else {
                        mainOrWelcomeActivitiesSelector()
                    }

                }
            } else {

                startPromoActivity()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            LOG_ACTIVITY_REQUEST -> {
                if (resultCode == RESULT_OK) {
                    activitiesSelector()
                } else {
                    // Clearing the flag lets the onResume that follows schedule the whole routing
                    // again, including the lock screen.
                    routingStarted = false
                }

            }

        }
    }

    companion object {

        private val LOG_ACTIVITY_REQUEST = 36
    }
}
