/*
 * Shows a time-of-day greeting, refreshes the stored profile and then opens MainActivity. onCreate
 * records the current time as the last welcome time, copies the extras, fills currentTimeText
 * through compareTimes and starts the profile request. Separately, a handler opens MainActivity
 * after DELAY milliseconds, passing the same extras. The greeting text is set only when the
 * request completes, using the fresh profile's first name, or the stored profile when the body is
 * empty or the call fails.
 */
package com.privilix.privilix.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.widget.TextView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.customView.ActionBar
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.Tariff

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class WelcomeActivity : BaseActivity(), IContract.IProfile {


    private var relatedObjectType: String? = null
    private var relatedObjectId: String? = null
    /**
     * Starts at 0, but onCreate sets it to -1 when an intent exists without a request_id extra.
     */
    private var requestId: Long = 0

    private val inputFormat = "HH:mm"
    /**
     * The pattern holds only hours and minutes, so every parsed value falls on the same epoch day
     * in the default time zone, and the comparisons in compareTimes depend on clock time alone.
     */
    private val inputParser = SimpleDateFormat(inputFormat, Locale.US)

    /**
     * Written by compareTimes before the request starts and read by both request callbacks to
     * build the greeting.
     */
    private var currentTimeText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent(R.layout.activity_welcome)

        // SplashScreenActivity reads this value on later launches to decide whether to show this
        // screen again.
        storage.saveLastTime(System.currentTimeMillis())

        if (intent != null) {

            relatedObjectType = intent?.getStringExtra("objectType")
            relatedObjectId = intent?.getStringExtra("objectId")
            requestId = intent?.getLongExtra("request_id", -1L) ?: -1L
        }

        initViews()

        // Navigation does not wait for the profile request, so MainActivity opens after the delay
        // whether or not the greeting has been set.
        Handler().postDelayed({
            val intent = Intent(this@WelcomeActivity, MainActivity::class.java)
            intent.putExtra("objectType", relatedObjectType)
            intent.putExtra("objectId", relatedObjectId)
            intent.putExtra("request_id", requestId)
            startActivity(intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, DELAY.toLong())

    }

    override fun initActionBar(actionBar: ActionBar) {
        actionBar.hideActionBar()
    }

    private fun initViews() {

        // compareTimes runs first so that currentTimeText is filled before either callback reads
        // it.
        compareTimes()

        downloadProfile()

    }

    private fun downloadProfile() {

        val call = privilixApiService.profile

        call.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                val welcomeText: String

                // Only successful responses set the greeting; an HTTP error response leaves the
                // text view unchanged.
                when {
                    response.isSuccessful -> {
                        if (response.body() != null) {
                            val `object` = response.body()
                            val profile = Gson().fromJson<Profile>(`object`, Profile::class.java)

                            storage.saveProfile(profile)

                            // A tariff is saved only when the body contains a tariff field.
                            if (`object`!!.get("tariff") != null) {
                                val tariffObject = `object`.get("tariff").asJsonObject

                                val tariff = Tariff(tariffObject)

                                storage.saveTariff(tariff)
                            }

                            // For a greeting G and first name N this gives "G," on one line and
                            // "N!" on the next; with no first name it gives just "G!".
                            welcomeText = if (profile.firstName != null) {
                                "$currentTimeText,\n${profile.firstName}!"
                            } else {
                                "$currentTimeText!"
                            }

                        } else {

                            // An empty successful body falls back to the stored profile, the same
                            // way onFailure does.
                            welcomeText = storage.profile?.let {
                                if (it.firstName != null) {
                                    "$currentTimeText,\n${it.firstName}!"
                                } else {
                                    "$currentTimeText!"
                                }

                            } ?: let {
                                "$currentTimeText!"
                            }

                        }

                        val tvWelcomeText = findViewById<TextView>(R.id.tvWelcomeText)
                        tvWelcomeText.text = welcomeText
                    }

                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {

                val welcomeText = storage.profile?.let {
                    if (it.firstName != null) {
                        "$currentTimeText,\n${it.firstName}!"
                    } else {
                        "$currentTimeText!"
                    }

                } ?: let {
                    "$currentTimeText!"
                }

                val tvWelcomeText = findViewById<TextView>(R.id.tvWelcomeText)
                tvWelcomeText.text = welcomeText

            }
        })
    }

    private fun compareTimes() {
        val calendar = Calendar.getInstance()
        // Minutes are not zero-padded, so 9:05 becomes "9:5", which the HH:mm parser still reads
        // as 09:05.
        val currentDate = parseDate(calendar.get(Calendar.HOUR_OF_DAY).toString() + ":" + calendar.get(Calendar.MINUTE))

        // The periods are 05:00–09:59 for morning, 10:00–16:59 for afternoon, 17:00–22:59 for
        // evening, and night for any other time.
        val morning = parseDate("05:00")
        val forenoon = parseDate("10:00")
        val afternoon = parseDate("17:00")
        val night = parseDate("23:00")

        // Each period includes its start time
        if (!morning.after(currentDate)) {
            if (forenoon.after(currentDate)) {
                currentTimeText = getString(R.string.welcome_good_morning)
            }
        }

        if (!forenoon.after(currentDate)) {
            if (afternoon.after(currentDate)) {
                currentTimeText = getString(R.string.welcome_good_afternoon)
            }
        }

        if (!afternoon.after(currentDate)) {
            if (night.after(currentDate)) {
                currentTimeText = getString(R.string.welcome_good_evening)
            }
        }


        // Night wraps past midnight, so both 23:30 and 02:15 pick the goodnight text.
        if (!night.after(currentDate) || morning.after(currentDate)) {
            currentTimeText = getString(R.string.welcome_goodnight)
        }

    }

    private fun parseDate(time: String): Date {
        return try {
            inputParser.parse(time)
        } catch (e: ParseException) {
            // An unparsable string gives Date(0) instead of throwing.
            Date(0)
        }

    }

    companion object {
        /**
         * Milliseconds the welcome screen stays up before MainActivity opens.
         */
        private val DELAY = 3000
    }
}
