package com.privilix.privilix.api

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privilix.privilix.R
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.interfaces.OnDataManagerListener
import com.privilix.privilix.ui.activities.LoginActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.SendCodeActivity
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
    fun signIn(context: Context, phone: String): Credentials {
        val service = ApiClient().getBaseAuthApiService(context)
        val auth = com.privilix.privilix.helpers.BaseAuthHelper.getBaseHeaderForAuth()
        service.sendPhone(auth, phone, "roscongress").execute()
        val code = admin("sms?phone=$phone").get("code").asString
        val reply = service.getAccessToken(auth, phone, code, "roscongress").execute().body()
        return Gson().fromJson(reply, Credentials::class.java)
    }

    /** Activities that follow opened and that are not destroyed yet (closeActivities ends them). */
    private val open = ArrayList<ActivityController<*>>()

    /** The launcher's intent for the app, as a launcher or StartApp sends it. */
    fun launcher(): Intent = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName)!! }

    /** Waits for the next activity the app starts and returns its intent. */
    fun started(): Intent {
        var intent: Intent? = null
        idleUntil { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
        return intent!!
    }

    /**
     * Opens the activity of [intent] as the system would, then each activity it starts in turn,
     * until one of class [target] has resumed and drawn; returns that one's controller. The one shown
     * before (by an earlier follow too) is paused, then stopped once the next has resumed, and
     * destroyed when it finished itself. Frames come only as the looper's clock moves (idleUntil),
     * so the app's endless animations (ProgressView, RipplePulseLayout) don't hold the looper as
     * with Robolectric's default.
     */
    fun <T : Activity> follow(intent: Intent, target: Class<T>): ActivityController<T> {
        ShadowChoreographer.setPaused(true)
        var next = intent
        while (true) {
            val type = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
            val previous = open.lastOrNull()?.takeIf { (it.get() as LifecycleOwner).lifecycle.currentState == Lifecycle.State.RESUMED }
            previous?.pause()
            val controller = Robolectric.buildActivity(type, next).setup()
            open.add(controller)
            previous?.stop()
            if (previous?.get()?.isFinishing == true) previous.destroy().also { open.remove(previous) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // its first frame: layout, pager pages
            @Suppress("UNCHECKED_CAST")
            if (type == target) return controller as ActivityController<T>
            next = started()
        }
    }

    /** Follows from the next activity the app starts (started) on to [target]. */
    fun <T : Activity> follow(target: Class<T>): ActivityController<T> = follow(started(), target)

    /**
     * The system's return once the top activity that follow opened has finished: it is paused, the
     * one below restarts, gets its result when it had started it for one, and resumes; the finished
     * one is stopped and destroyed. Returns the one below.
     */
    fun back(): ActivityController<*> {
        val top = open.removeAt(open.size - 1)
        val below = open.last()
        top.pause()
        below.restart()
        shadowOf(below.get()).nextStartedActivityForResult?.let {
            shadowOf(below.get()).receiveResult(it.intent, shadowOf(top.get()).resultCode, shadowOf(top.get()).resultIntent)
        }
        below.resume()
        top.stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return below
    }

    /**
     * Ends every activity follow left open, as leaving the app does (MainActivity's onPause drops its
     * socket and callbacks): call it after each test that used follow or signedInMain.
     */
    fun closeActivities() {
        settle()
        open.asReversed().forEach { it.close() }
        open.clear()
    }

    /** A user's moment of looking (a second): what the screens posted and asked the stand-in comes in. */
    fun settle() {
        val end = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
    }

    /** Types [text] key by key, as a keyboard does, into the edit field of [view] (itself or the first inside it). */
    fun type(view: View, text: String) {
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { edit(it) }
        val field = edit(view)!!
        text.forEach { field.append(it.toString()); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The system's sticky connectivity broadcast, which a device holds and hands to each receiver of it. */
    fun connectivity() {
        val app = RuntimeEnvironment.getApplication()
        val network = (app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network))
    }

    /**
     * The signed-in start, the way a user gets there on a fresh install: from the launcher the
     * splash routes to LoginActivity, where the +7 [phone] is typed; on SendCodeActivity the SMS
     * code the stand-in sent is typed (the storage prompt answered yes); WelcomeActivity stores the
     * profile and tariff and moves on to MainActivity, whose controller is returned once it has
     * resumed (its bootstrap goes on: idleUntil what a test needs). The system's sticky
     * connectivity broadcast is in place first, as on a device. Later launches (follow(launcher(),
     * ...)) route as for any signed-in user. Call closeActivities after the test.
     */
    fun signedInMain(phone: String = "79001234567"): ActivityController<MainActivity> {
        connectivity()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val login = follow(launcher(), LoginActivity::class.java).get()
        type(login.findViewById(R.id.animatedEditText), phone.removePrefix("7"))
        val code = follow(SendCodeActivity::class.java).get()
        type(code.findViewById(R.id.etFirst), admin("sms?phone=$phone").get("code").asString)
        return follow(MainActivity::class.java)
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
