package com.privilix.privilix

import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.api.Backend
import com.privilix.privilix.ui.activities.MainActivity

/** Test support for the tab jobs: MainActivity signed in, a tab tapped, what reached the chat. */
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
}
