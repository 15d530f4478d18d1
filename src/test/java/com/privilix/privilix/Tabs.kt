package com.privilix.privilix

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.api.Backend
import com.privilix.privilix.ui.activities.MainActivity
import org.junit.Assert.assertTrue
import kotlin.math.abs

/** Test support for the tabs: MainActivity signed in, a tab tapped, what reached the chat, tab labels. */
object Tabs {
    const val PHONE = "79001234567"

    /** The signed-in start (Backend.signedInMain) with main tab [index] tapped. */
    fun open(index: Int): MainActivity = Backend.signedInMain(PHONE).get().also { open(it, index) }

    /** Taps the main tab [index] and runs the looper. */
    fun open(main: MainActivity, index: Int) {
        main.findViewById<TabLayout>(R.id.tlPager).getTabAt(index)!!.view.performClick()
        Backend.settle()
    }

    /** The contents of the user's own chat messages, as the stand-in stored them. */
    fun sent(): List<String> = Backend.admin("chat/messages?phone=$PHONE").getAsJsonArray("result")
            .map { it.asJsonObject }.filter { it.get("owner_type").asString == "client" }.map { it.get("content").asString }

    /** The selected tab's label stands out from the tab's background (or the white screen when it has none). */
    fun assertSelectedLabelReadable(tabs: TabLayout) {
        val tab = tabs.getTabAt(tabs.selectedTabPosition)!!
        val background = TabLayout.TabView::class.java.getDeclaredField("baseBackgroundDrawable").apply { isAccessible = true }.get(tab.view) as Drawable?
        val under = (background?.current as? GradientDrawable)?.color?.defaultColor ?: Color.WHITE
        assertTrue(abs(Color.luminance(under) - Color.luminance((tab.customView as TextView).currentTextColor)) > 0.5f)
    }
}
