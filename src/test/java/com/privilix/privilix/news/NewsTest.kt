package com.privilix.privilix.news

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.Tabs
import com.privilix.privilix.api.Backend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The news screens from MainActivity's news tab: the tariff's rubrics and their first pages load
 * from the stand-in, scrolling to the end of a rubric loads its next page, and an article's
 * send_to_chat button sends "Это интересно: <title>" to the concierge chat.
 */
@RunWith(RobolectricTestRunner::class)
class NewsTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    @After
    fun close() = Backend.closeActivities()

    @Test
    fun rubricsPagesAndSendToChat() {
        val main = Tabs.open(0)
        Backend.idleUntil { main.findViewById<TabLayout>(R.id.tlNews)?.tabCount == 2 }
        val rubrics = main.findViewById<TabLayout>(R.id.tlNews)
        assertEquals(listOf("Главное", "Путешествия"), (0 until 2).map { rubrics.getTabAt(it)!!.text.toString() })
        Tabs.assertSelectedLabelReadable(rubrics)

        // The first rubric shows its first page (and what the other rubric's page shares with it);
        // scrolling to the end asks for the next page, which brings the rest of its ten articles.
        val pages = main.findViewById<ViewPager>(R.id.vpNews)
        val list = { (pages.getChildAt(0) as View).findViewById<RecyclerView>(R.id.rvNews) }
        Backend.idleUntil { list().adapter!!.itemCount in 5..9 }
        Backend.idleUntil { list().scrollBy(0, 1000); list().adapter!!.itemCount == 10 }

        list().scrollToPosition(0)
        Backend.idleUntil { list().findViewHolderForAdapterPosition(0) != null }
        list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.rl_main).performClick()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llNewsAbout).visibility)
        assertEquals("Клуб открывает сезон", main.findViewById<TextView>(R.id.tvNameNews).text.toString())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnWant).visibility)
        main.findViewById<TextView>(R.id.btnWant).performClick()
        Backend.idleUntil { Tabs.sent().contains("Это интересно: Клуб открывает сезон") }
        assertEquals(1, main.findViewById<TabLayout>(R.id.tlPager).selectedTabPosition)
    }
}
