package com.privilix.privilix.start

import android.content.Intent
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.LoginActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.SplashScreenActivity
import com.privilix.privilix.ui.activities.WelcomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A signed-in user's launches from the launcher, the shortcuts and a push route on to
 * MainActivity at the tab each asks for; stale credentials are refreshed on the way, or lead to
 * login when the refresh is refused. (A fresh install's route to login: LoginTest.)
 */
@RunWith(RobolectricTestRunner::class)
class SplashRoutingTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val storage = AppStorage(app)

    @After fun close() = Backend.closeActivities()

    private fun launch(intent: Intent): MainActivity {
        Backend.closeActivities()
        return Backend.follow(intent, MainActivity::class.java).get()
    }

    private fun shortcut(action: String) = Intent(action).setClass(app, SplashScreenActivity::class.java)

    private fun MainActivity.tab() = findViewById<ViewPager>(R.id.vpPager).currentItem

    @Test
    fun launchesShortcutsAndPushOpenTheirTab() {
        Backend.signedInMain()
        // The launcher's MAIN action, like any action but the three shortcuts', opens the chat.
        assertEquals(1, launch(Backend.launcher()).tab())
        assertEquals(0, launch(shortcut("action.news")).tab())
        // A push without a request (no action) leaves the tab last asked for.
        assertEquals(0, launch(Intent(app, SplashScreenActivity::class.java).putExtra("objectType", "news")).tab())
        assertEquals(2, launch(shortcut("action.congress")).tab())
        assertEquals(3, launch(shortcut("action.rc_club")).tab())
        // A push about a request opens the chat (which opens the request).
        val push = launch(Intent(app, SplashScreenActivity::class.java).putExtra("request_id", 7L).putExtra("objectType", "request").putExtra("objectId", "7"))
        assertEquals(1, push.tab())
        assertEquals("request", push.intent.getStringExtra("objectType"))
    }

    private fun stale(refreshToken: String) = storage.saveCredentials(Gson().fromJson(
            """{"access_token":"old","refresh_token":"$refreshToken","expires_in":60,"created_at":1}""", Credentials::class.java))

    @Test
    fun staleCredentialsAreRefreshedOrLeadToLogin() {
        Backend.signedInMain()
        Backend.closeActivities()
        val used = storage.credentials.refreshToken
        stale(used)
        storage.saveLastTime(-1)
        // Refreshed, then greeted again since no greeting time is stored.
        Backend.follow(Backend.launcher(), WelcomeActivity::class.java)
        Backend.follow(MainActivity::class.java)
        assertTrue(storage.credentials.isValidate)
        assertNotEquals(used, storage.credentials.refreshToken)
        // A refresh token works once: the refusal leads to login.
        Backend.closeActivities()
        stale(used)
        Backend.follow(Backend.launcher(), LoginActivity::class.java)
    }
}
