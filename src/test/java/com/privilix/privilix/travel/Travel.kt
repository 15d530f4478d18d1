package com.privilix.privilix.travel

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.ui.fragments.chat.ChatFragment
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Test support for the travel screens: the signed-in start on to the chat, whose marketplace menu
 * opens them, and the screens after it opened and closed with the lifecycle the system gives them.
 */
object Travel {
    /** The open screens, MainActivity first (Backend.closeActivities ends it), the newest last. */
    val screens = ArrayList<ActivityController<out Activity>>()
    const val PHONE = "79001234567"

    /** Signs in with an empty store, shows the chat tab and taps the marketplace button named [name]. */
    fun openFromChat(name: String) {
        Realm.getDefaultInstance().apply { beginTransaction(); deleteAll(); commitTransaction() }
        val main = Backend.signedInMain(PHONE)
        screens.add(main)
        // The start's settings chain ends with the currencies, which the booking screens read.
        Backend.idleUntil { AppStorage.getHotelCurrency(main.get()) != null }
        main.get().findViewById<TabLayout>(R.id.tlPager).getTabAt(1)!!.select()
        val pager = main.get().findViewById<View>(R.id.vpPager)
        val chat = main.get().supportFragmentManager.findFragmentByTag("android:switcher:${pager.id}:1")!!
        Backend.idleUntil { chat.childFragmentManager.findFragmentByTag("chat_fragment")?.view?.findViewById<ViewGroup>(R.id.llTabAction)?.childCount ?: 0 > 0 }
        val menu = (chat.childFragmentManager.findFragmentByTag("chat_fragment") as ChatFragment).requireView().findViewById<ViewGroup>(R.id.llTabAction)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text.startsWith(name) }.performClick()
    }

    /** Opens the screen last asked for (waiting for it) over the top one, as the system would. */
    inline fun <reified T : Activity> next(): T {
        val app = RuntimeEnvironment.getApplication()
        Backend.idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        val top = screens.last()
        top.pause()
        val screen = Robolectric.buildActivity(T::class.java, intent).setup()
        top.stop()
        screens.add(screen)
        return screen.get()
    }

    /** The top screen has finished: the one below comes back with its result, and the top one goes. */
    fun back() {
        val child = screens.removeAt(screens.size - 1)
        val parent = screens.last()
        assertTrue(child.get().isFinishing)
        child.pause()
        parent.restart()
        shadowOf(parent.get()).receiveResult(child.get().intent, shadowOf(child.get()).resultCode, shadowOf(child.get()).resultIntent)
        parent.resume()
        child.stop().destroy()
    }

    /**
     * A screen that is not the app's (the system's document picker, Google's place picker) answers
     * the request the top screen made last: the top screen goes to the background and comes back
     * with the result. Returns the request.
     */
    fun answer(resultCode: Int, data: Intent?): Intent {
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val top = screens.last()
        top.pause().stop().restart()
        shadowOf(top.get()).receiveResult(request, resultCode, data)
        top.resume()
        return request
    }

    /** Ends the screens left open after a test, MainActivity included. */
    fun close() {
        screens.drop(1).asReversed().forEach { it.close() }
        screens.clear()
        Backend.closeActivities()
    }

    /** The laid-out row of a list at a position. */
    fun row(list: RecyclerView, position: Int): View {
        Backend.idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The content of the client's last chat message of a socket event's type, once the stand-in has it. */
    fun sentToChat(type: String): JsonObject {
        var found: JsonObject? = null
        Backend.idleUntil {
            found = Backend.admin("chat/messages?phone=$PHONE").getAsJsonArray("result").map { it.asJsonObject }.lastOrNull { it.getAsJsonArray("parts")?.get(0)?.asJsonObject?.get("type")?.asString == type }
            found != null
        }
        return found!!.getAsJsonArray("parts")[0].asJsonObject.getAsJsonObject("content")
    }
}
