package com.privilix.privilix.api

import com.google.gson.Gson
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.Profile
import com.privilix.privilix.entities.VerificationCode
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.BaseAuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Sign-in (J2, J1 refresh) against the stand-in, through the app's API classes as the login,
 * code and splash screens call them.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()
    private val header = BaseAuthHelper.getBaseHeaderForAuth()

    @Test
    fun smsCodeGivesTokensThatOpenTheApiAndRefresh() {
        val auth = ApiClient().getBaseAuthApiService(app)
        val phone = "+375 29 111-22-33"
        val sent = auth.sendPhone(header, phone, "roscongress").execute()
        assertEquals(60f, Gson().fromJson(sent.body(), VerificationCode::class.java).smsTimeout, 1f)
        // Asking again too soon: LoginActivity reads the wait from the error body.
        val again = auth.sendPhone(header, phone, "roscongress").execute()
        assertFalse(again.isSuccessful)
        assertTrue(VerificationCode.parseVerificationCodeError(ApiClient.getRetrofit(), again).smsTimeout > 0)

        val code = Backend.admin("sms?phone=375291112233").get("code").asString
        val wrong = String.format("%04d", (code.toInt() + 1) % 10000)
        assertEquals(401, auth.getAccessToken(header, phone, wrong, "roscongress").execute().code())
        val credentials = Gson().fromJson(auth.getAccessToken(header, phone, code, "roscongress").execute().body(), Credentials::class.java)
        assertTrue(credentials.isValidate)

        // The stored token opens the main API (WelcomeActivity's profile request).
        AppStorage(app).saveCredentials(credentials)
        val profile = Gson().fromJson(ApiClient().getPrivilixApiService(app).profile.execute().body(), Profile::class.java)
        assertEquals("cl-91d0e5", profile.token)
        assertEquals("2027-03-01T00:00:00.000", profile.endDate)

        val refreshed = auth.refreshAccessToken(header, "refresh_token", credentials.refreshToken).execute()
        assertNotEquals(credentials.accessToken, Gson().fromJson(refreshed.body(), Credentials::class.java).accessToken)
        // A refresh token works once.
        assertEquals(401, auth.refreshAccessToken(header, "refresh_token", credentials.refreshToken).execute().code())
    }
}
