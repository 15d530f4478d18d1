package com.privilix.privilix.start

import android.content.Context
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.google.gson.Gson
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.MarketplaceSettings
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.utils.DatabaseUtils
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The signed-in start (Welcome on to MainActivity) shows every tab, and MainActivity's bootstrap
 * connects the socket with the stored token, registers the device and stores the server time, the
 * settings, the currencies and the stickers from the stand-in; stale credentials are refreshed at
 * the next resume.
 */
@RunWith(RobolectricTestRunner::class)
class MainBootstrapTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    @After fun close() = Backend.closeActivities()

    @Test
    fun signedInMainShowsTabsAndBootstraps() {
        val controller = Backend.signedInMain("79007654321")
        val main = controller.get()
        val tabs = main.findViewById<TabLayout>(R.id.tlPager)
        assertEquals(5, tabs.tabCount)
        val pager = main.findViewById<android.view.View>(R.id.vpPager)
        for (i in 0 until 5) assertNotNull(main.supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:$i"))
        // WelcomeActivity stored the tariff that MainActivity's tabs read (tariff 3 locks two tabs).
        assertEquals("rs_club_medical", AppStorage(main).tariff.key)
        val strip = tabs.getChildAt(0) as android.view.ViewGroup
        assertEquals(listOf(true, true, false, false, true), (0 until 5).map { strip.getChildAt(it).isClickable })

        val prefs = main.getSharedPreferences("privilix_storage", Context.MODE_PRIVATE)
        Backend.idleUntil { MainActivity.socketClient?.isConnected == true && prefs.getLong("server_time", 0) > 0 }
        Backend.idleUntil { DatabaseUtils.getStickersFromDB().size > 0 }
        assertTrue(Realm.getDefaultInstance().where(MarketplaceSettings::class.java).findAll().size > 0)
        assertTrue(DatabaseUtils.getCurrencyAWADFromDB().size > 0 && DatabaseUtils.getCurrencyHotelFromDB().size > 0)
        val device = Backend.admin("records/devices").getAsJsonArray("result").map { it.asJsonObject }
            .last { it.get("phone").asString == "79007654321" }
        assertEquals("phone", device.get("type").asString)
        // Storage was granted at the sign-in's prompt.
        val storagePermission = device.getAsJsonArray("permissions").map { it.asJsonObject }.single { it.get("name").asString == "Память" }
        assertTrue(storagePermission.get("checked").asBoolean)

        // Credentials gone stale meanwhile: the next resume refreshes them and connects anew.
        val storage = AppStorage(main)
        val refresh = storage.credentials.refreshToken
        storage.saveCredentials(Gson().fromJson(
                """{"access_token":"old","refresh_token":"$refresh","expires_in":60,"created_at":1}""", Credentials::class.java))
        controller.pause()
        controller.resume()
        Backend.idleUntil { storage.credentials.isValidate && MainActivity.socketClient?.isConnected == true }
        assertNotEquals(refresh, storage.credentials.refreshToken)
    }
}
