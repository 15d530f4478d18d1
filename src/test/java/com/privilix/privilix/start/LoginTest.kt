/*
 * Walks the sign-in screens using the real SMS code from the backend. After each step it checks
 * what AppStorage holds: the stored phone, no credentials after a wrong code, then valid
 * credentials, the profile and the tariff. Screens are reached with Backend.follow, and activities
 * are closed after each test, so the next launch starts fresh.
 */
package com.privilix.privilix.start

import android.Manifest
import android.view.View
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.ErrorAuthorizationActivity
import com.privilix.privilix.ui.activities.LoginActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.SendCodeActivity
import com.privilix.privilix.ui.activities.WelcomeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Sign-in from a fresh install's launch: the phone typed on LoginActivity, the SMS code on
 * SendCodeActivity (a wrong one first), the tokens stored, the welcome greeting by name, then
 * MainActivity. A phone the service doesn't know opens ErrorAuthorizationActivity.
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val storage = AppStorage(app)

    /**
     * Runs before each test: Backend.connectivity() is applied and the storage-write permission is
     * granted to the app up front.
     */
    @Before fun device() {
        Backend.connectivity()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Closes every activity a test opened, so the next launch goes through the launcher anew.
     */
    @After fun close() = Backend.closeActivities()

    /**
     * Reads the title of the latest dialog, so call it only once a dialog has been shown.
     */
    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text.toString()

    @Test
    fun phoneAndCodeSignInThenWelcomeAndMain() {
        val login = Backend.follow(Backend.launcher(), LoginActivity::class.java).get()
        Backend.type(login.findViewById(R.id.animatedEditText), "9007654321")
        Backend.follow(SendCodeActivity::class.java)
        // Ten digits are typed and eleven are stored, with the leading 7 added by the login
        // screen; the SMS lookup and the code screen's extra use the same form.
        assertEquals("79007654321", storage.phone)
        // Started again while the code is pending, the app goes back to the code screen.
        Backend.closeActivities()
        // Relaunched with the phone stored and no credentials yet, the launcher goes straight to
        // the code screen and passes the phone as an extra.
        val code = Backend.follow(Backend.launcher(), SendCodeActivity::class.java).get()
        assertEquals("79007654321", code.intent.getStringExtra("phone"))

        // Reads the code the backend sent for this phone, so the test never has to guess it.
        val right = Backend.admin("sms?phone=79007654321").get("code").asString
        // One more than the right code, kept to four digits: 0427 gives 0428 and 9999 wraps to
        // 0000, so it never matches.
        Backend.type(code.findViewById(R.id.etFirst), String.format("%04d", (right.toInt() + 1) % 10000))
        // The code is checked asynchronously, so the test waits for the error dialog before
        // reading it.
        Backend.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(app.getString(R.string.dialog_error_send_code), dialogText())
        assertNull(storage.credentials)
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()

        Backend.type(code.findViewById(R.id.etFirst), right)
        val welcome = Backend.follow(WelcomeActivity::class.java).get()
        assertTrue(storage.credentials.isValidate)
        // A successful sign-in resets the stored SMS timeout to -1.
        assertEquals(-1L, storage.smsTimeout)
        val greeting = welcome.findViewById<TextView>(R.id.tvWelcomeText)
        // The greeting is completed only once the profile has loaded, so the test waits for the
        // first name at its end.
        Backend.idleUntil { greeting.text.endsWith(",\nАнна!") }
        assertEquals("Анна", storage.profile.firstName)
        assertEquals("rs_club_medical", storage.tariff.key)
        Backend.follow(MainActivity::class.java)
    }

    @Test
    fun phoneUnknownToTheServiceOpensTheErrorScreen() {
        val login = Backend.follow(Backend.launcher(), LoginActivity::class.java).get()
        Backend.type(login.findViewById(R.id.animatedEditText), "9990000000")
        val error = Backend.follow(ErrorAuthorizationActivity::class.java).get()
        error.findViewById<View>(R.id.llHome).performClick()
        // The home button closes the error screen without storing any credentials.
        assertTrue(error.isFinishing)
        assertNull(storage.credentials)
    }
}
