/*
 * Each test drives the signed-in MainActivity and the profile screens through Backend's helpers.
 * Backend.awaitStandIn runs once per class, signedInMain starts every test, follow takes the next
 * started screen, idleUntil waits for asynchronous loads, and closeActivities runs after each
 * test. In the first test the order of steps is needed. The policy is opened and left before the
 * external rows are clicked, and the card is read before logout. Logout comes last because it
 * empties the stored credentials, profile and stickers and replaces the screens with login.
 */
package com.privilix.privilix.start

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.LoginActivity
import com.privilix.privilix.ui.activities.PrivacyActivity
import com.privilix.privilix.ui.activities.PrivacyPolicyActivity
import com.privilix.privilix.ui.activities.ProfileActivity
import com.privilix.privilix.utils.DatabaseUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * The profile tab's card shows the signed-in name, its privacy row opens the policy, about and
 * phone rows open the service's page and dial its phone, and its logout empties the storage and
 * shows login; ProfileActivity and PrivacyPolicyActivity from their
 * own intents show the profile and the policy.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
        /**
         * Both tests match the loaded policy only by this prefix, so the rest of its text can
         * change without failing them.
         */
        const val POLICY = "Политика конфиденциальности"
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every test begins again from signedInMain, so no screen may outlive the test that opened it.
     */
    @After fun close() = Backend.closeActivities()

    /**
     * Confirms the dialog the last click opened, pressing its positive button.
     */
    private fun confirm() {
        // The dialog shows asynchronously; until it does, getLatestDialog can be null, which the
        // safe call turns into a false check rather than a crash.
        Backend.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_positive).performClick()
    }

    @Test
    fun profileTabShowsTheCardOpensThePolicyAndLogsOut() {
        val main = Backend.signedInMain().get()
        // Tab index 4 holds the profile rows clicked below through main.
        main.findViewById<TabLayout>(R.id.tlPager).getTabAt(4)!!.select()
        main.findViewById<View>(R.id.rlPrivacyPolicy).performClick()
        // follow waits for PrivacyActivity to be started and hands back its controller.
        val privacy = Backend.follow(PrivacyActivity::class.java).get()
        val text = privacy.findViewById<TextView>(R.id.tv_privacy_policy)
        Backend.idleUntil { text.text.startsWith(POLICY) }
        // Returns to main so that the following row clicks reach main's views, not the policy
        // screen.
        Backend.back()
        // About opens the service's page, the phone row dials the tariff's contact phone.
        main.findViewById<View>(R.id.rlAboutService).performClick()
        // The about row is checked only by the data string of the intent that Backend.started()
        // reports.
        assertEquals("https://club.example/files/about.pdf", Backend.started().dataString)
        main.findViewById<View>(R.id.rlPhone).performClick()
        // Intent has no value equality, so both sides are compared as toUri(0) strings, which
        // carry the action and the tel: data.
        assertEquals(Intent(Intent.ACTION_DIAL, Uri.parse("tel:+74950000001")).toUri(0), Backend.started().toUri(0))

        // The tab's own views: other tabs' action bars hold the same ids.
        val tab = main.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.vpPager}:4")!!.requireView()
        // rb_second switches the tab to the card, whose name arrives only after a load, hence the
        // wait below.
        tab.findViewById<View>(R.id.rb_second).performClick()
        Backend.idleUntil { tab.findViewById<TextView>(R.id.tvNameUser)?.text.toString() == "Иван Петров" }
        // The card number view is asserted to show this expiry-like value.
        assertEquals("12/27", tab.findViewById<TextView>(R.id.tvNumberCard).text.toString())

        // rb_first switches back; rlPasslock appearing marks that view as bound.
        tab.findViewById<View>(R.id.rb_first).performClick()
        Backend.idleUntil { tab.findViewById<View>(R.id.rlPasslock) != null }
        // settle lets pending work finish so that the stored stickers are counted after they are
        // saved.
        Backend.settle()
        // A non-zero count here is what makes the zero after logout prove that logout deleted
        // them.
        assertTrue(DatabaseUtils.getStickersFromDB().size > 0)
        // The second action-bar button starts logout, which asks for confirmation first.
        tab.findViewById<View>(R.id.ab_action_second).performClick()
        confirm()
        // Storage is checked only once login is on screen, so the clearing has finished by then.
        Backend.follow(LoginActivity::class.java)
        assertNull(AppStorage(app).credentials)
        assertNull(AppStorage(app).profile)
        assertEquals(0, DatabaseUtils.getStickersFromDB().size)
    }

    @Test
    fun profileAndPolicyScreensFromTheirIntents() {
        // Only signs in; the two screens below are built from explicit intents, not reached
        // through the tabs.
        Backend.signedInMain()
        val profile = Backend.follow(Intent(app, ProfileActivity::class.java), ProfileActivity::class.java).get()
        assertEquals("Иван Петров", profile.findViewById<TextView>(R.id.ltv_profile_name).text.toString())
        assertEquals("+79001234567", profile.findViewById<TextView>(R.id.ltv_profile_phone).text.toString())
        assertEquals("ivan@mail.example", profile.findViewById<TextView>(R.id.ltv_profile_email).text.toString())

        val policy = Backend.follow(Intent(app, PrivacyPolicyActivity::class.java), PrivacyPolicyActivity::class.java).get()
        val text = policy.findViewById<TextView>(R.id.tv_privacy_policy)
        Backend.idleUntil { text.text.startsWith(POLICY) }
        // A policy that loaded but stayed hidden would still pass the prefix check, so visibility
        // is asserted too.
        assertTrue(text.visibility == View.VISIBLE)
    }
}
