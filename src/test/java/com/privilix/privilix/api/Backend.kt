package com.privilix.privilix.api

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.Service
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.WelcomeActivity
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.android.controller.ActivityController
import java.net.InetSocketAddress
import java.net.Socket
import java.time.Duration

/** Test support: waits for the stand-in backend, runs the main looper, signs in, calls admin hooks. */
object Backend {

    /** Waits until the stand-in's socket.io port (started last) accepts connections. */
    fun awaitStandIn() {
        val end = System.currentTimeMillis() + 120_000
        while (true) {
            try {
                Socket().use { it.connect(InetSocketAddress("socket.service.example", 443), 1000) }
                return
            } catch (e: Exception) {
                if (System.currentTimeMillis() > end) throw AssertionError("stand-in server not reachable", e)
                Thread.sleep(500)
            }
        }
    }

    /** Runs the main looper (Retrofit callbacks, delayed posts) until done() or a timeout. */
    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** A test hook of the stand-in (https://chat.app.example/admin/...); a JSON body makes it a POST. */
    fun admin(path: String, json: String? = null): JsonObject {
        val request = Request.Builder().url("https://chat.app.example/admin/$path")
        json?.let { request.post(it.toByteArray().toRequestBody()).header("Content-Type", "application/json") }
        ApiClient.httpClient().build().newCall(request.build()).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Signs in as the app does (SMS code, then token) and returns the credentials. */
    fun signIn(context: Context, phone: String): Credentials = Gson().fromJson(signInReply(context, phone), Credentials::class.java)

    private fun signInReply(context: Context, phone: String): JsonObject {
        val service = ApiClient().getBaseAuthApiService(context)
        val auth = com.privilix.privilix.helpers.BaseAuthHelper.getBaseHeaderForAuth()
        service.sendPhone(auth, phone, "roscongress").execute()
        val code = admin("sms?phone=$phone").get("code").asString
        return service.getAccessToken(auth, phone, code, "roscongress").execute().body()!!
    }

    /** Activities that follow opened and that are not destroyed yet (closeActivities ends them). */
    private val open = ArrayList<ActivityController<*>>()

    /**
     * Opens the activity of [intent] as the system would, then each activity it starts in turn,
     * until one of class [target] has resumed and drawn; returns that one's controller. Each one left
     * is paused, then stopped once the next has resumed, and destroyed when it finished itself.
     * Frames come only as the looper's clock moves (idleUntil), so the app's endless animations
     * (ProgressView, RipplePulseLayout) don't hold the looper as with Robolectric's default.
     */
    fun <T : Activity> follow(intent: Intent, target: Class<T>): ActivityController<T> {
        val app = RuntimeEnvironment.getApplication()
        ShadowChoreographer.setPaused(true)
        var next = intent
        var previous: ActivityController<*>? = null
        while (true) {
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            previous?.pause()
            val controller = Robolectric.buildActivity(type, next).setup()
            open.add(controller)
            previous?.stop()
            if (previous?.get()?.isFinishing == true) previous.destroy().also { open.remove(previous) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // its first frame: layout, pager pages
            @Suppress("UNCHECKED_CAST")
            if (type == target) return controller as ActivityController<T>
            var started: Intent? = null
            idleUntil { started = shadowOf(app).nextStartedActivity; started != null }
            next = started!!
            previous = controller
        }
    }

    /**
     * Ends every activity follow left open, as leaving the app does (MainActivity's onPause drops its
     * socket and callbacks): call it after each test that used follow or signedInMain.
     */
    fun closeActivities() {
        open.asReversed().forEach { it.close() }
        open.clear()
    }

    /**
     * The signed-in start: signs [phone] in at the stand-in and stores what SendCodeActivity stores
     * on the right code (credentials, service), then follows the app's route from there:
     * WelcomeActivity (it stores the profile, the tariff and the greeting time) on to MainActivity,
     * whose controller is returned once it has resumed (its bootstrap runs on: idleUntil what a test
     * needs). The system's sticky connectivity broadcast is in place first, as on a device, so
     * MainActivity's receiver starts the settings chain. Later launches from the launcher (follow)
     * then route as for any signed-in user. Call closeActivities after the test.
     */
    fun signedInMain(phone: String = "79001234567"): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        val reply = signInReply(app, phone)
        val storage = AppStorage(app)
        storage.saveCredentials(Gson().fromJson(reply, Credentials::class.java))
        reply.getAsJsonObject("service")?.let { storage.saveService(Service(it)) }
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network))
        return follow(Intent(app, WelcomeActivity::class.java), MainActivity::class.java)
    }

    /** Collects DataManager answers: code to (success, bundle). */
    class Answers : OnDataManagerListener {
        val got = HashMap<Int, Pair<Boolean, Bundle?>>()
        override fun onDataManagerSuccess(code: Int, bundle: Bundle?) { got[code] = true to bundle }
        override fun onDataManagerError(code: Int, bundle: Bundle?) { got[code] = false to bundle }

        /** Waits for the answer to code, removes it and returns its bundle; fails on an error answer. */
        fun await(code: Int): Bundle {
            idleUntil { got.containsKey(code) }
            val (ok, bundle) = got.remove(code)!!
            if (!ok) throw AssertionError("request $code failed")
            return bundle!!
        }
    }
}
