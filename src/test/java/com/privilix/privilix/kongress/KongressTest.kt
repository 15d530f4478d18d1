package com.privilix.privilix.kongress

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.privilix.privilix.R
import com.privilix.privilix.Tabs
import com.privilix.privilix.api.Backend
import com.privilix.privilix.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The congress screens from MainActivity's congress tab: the list and a congress's program load
 * from the stand-in; the transport form keeps its Ready button hidden until both required fields
 * are set, and once sent its order reaches the chat as the rc_transport part the code builds.
 */
@RunWith(RobolectricTestRunner::class)
class KongressTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    @After
    fun close() = Backend.closeActivities()

    /** A view of the congress tab's page (the other tabs' action bars hold the same ids). */
    private fun <T : View> MainActivity.kongress(id: Int): T? = findViewById<View>(R.id.llKongress)?.findViewById(id)

    private fun MainActivity.names(list: Int, name: Int): List<String> = kongress<RecyclerView>(list)?.let { rv ->
        (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(name)?.text?.toString() }
    } ?: emptyList()

    /** Taps the row named [text] once it shows, scrolling down to it. */
    private fun MainActivity.tap(list: Int, name: Int, text: String) {
        Backend.idleUntil { (text in names(list, name)).also { if (!it) kongress<RecyclerView>(list)?.scrollBy(0, 100) } }
        Backend.settle()
        val rv = kongress<RecyclerView>(list)!!
        (0 until rv.childCount).map { rv.getChildAt(it) }.first { it.findViewById<TextView>(name).text.toString() == text }.performClick()
        Backend.idleUntil { true }
    }

    private fun View.days(): List<TextView> = if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).days() }
            else listOfNotNull((this as? TextView)?.takeIf { it.isEnabled && it.tag is Date })

    @Test
    fun listProgramAndTransportFormToChat() {
        val main = Tabs.open(2)
        Backend.idleUntil { main.names(R.id.rvKongressList, R.id.tvName).size == 3 }
        assertEquals(listOf("Форум «Россия»", "Экономический форум", "Инвестиционный форум"), main.names(R.id.rvKongressList, R.id.tvName))

        main.tap(R.id.rvKongressList, R.id.tvName, "Экономический форум")
        Backend.idleUntil { main.names(R.id.rvKongressEvents, R.id.tv_name).toSet() == setOf("Деловая программа", "Культурная программа") }
        main.tap(R.id.rvKongressEvents, R.id.tv_name, "Деловая программа")
        // The program's first day (3 June) is open with its session.
        Backend.idleUntil { main.names(R.id.rvEventInfo, R.id.tvName) == listOf("Сессия «Технологии»") }
        main.kongress<View>(R.id.ab_home)!!.performClick()

        Backend.idleUntil { main.kongress<View>(R.id.rb_second)?.hasOnClickListeners() == true }
        Backend.settle()
        main.kongress<View>(R.id.rb_second)!!.performClick()
        main.tap(R.id.rvKongressServices, R.id.tv_name, "Трансфер")
        Backend.idleUntil { main.kongress<View>(R.id.etDate) != null }
        main.kongress<View>(R.id.etDate)!!.performClick()
        Backend.idleUntil { main.kongress<View>(R.id.calendarView)!!.days().isNotEmpty() }
        val day = main.kongress<View>(R.id.calendarView)!!.days()[3]
        day.performClick()
        // The date alone is not enough: Ready waits for the class too.
        assertEquals(View.GONE, main.kongress<View>(R.id.tvReady)!!.visibility)
        main.kongress<View>(R.id.radioButton2)!!.performClick()
        assertEquals(View.VISIBLE, main.kongress<View>(R.id.tvReady)!!.visibility)
        main.kongress<View>(R.id.tvReady)!!.performClick()

        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.tag as Date)
        Backend.idleUntil { Tabs.sent().any { it.contains(date) } }
        val order = JsonParser.parseString(Tabs.sent().last { it.contains(date) }).asJsonObject
        assertEquals("Бизнес", order.get("class").asString)
        assertEquals("Экономический форум", order.get("event_name").asString)
        assertEquals(1, main.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tlPager).selectedTabPosition)
    }
}
