package com.privilix.privilix.api

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.interfaces.OnDataManagerListener
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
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
