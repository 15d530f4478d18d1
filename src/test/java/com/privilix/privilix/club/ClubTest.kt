/*
 * Opens MainActivity's club tab with Tabs.open(3) and walks its screens by tapping rows found by
 * their visible names. Lookups go through club, which scopes ids to the llClub page. tap waits for
 * a row whose name starts with the given text, clicks its rl_content or the row itself, then calls
 * Backend.idleUntil once more. The benefits test follows rubric, search and address; the events
 * test follows rubric, event, share and the want button, whose text is looked for in what
 * Tabs.sent() returns.
 */
package com.privilix.privilix.club

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The club screens from MainActivity's club tab: benefits by rubric, narrowed by the action bar's
 * search, with a benefit's addresses; events by rubric, whose "want" button sends the text
 * the list builds to the concierge chat.
 */
@RunWith(RobolectricTestRunner::class)
class ClubTest {

    companion object {
        /**
         * Runs once before any test in the class, so the backend is ready for the first load.
         */
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    @After
    fun close() = Backend.closeActivities()

    /** A view of the club tab's page (the other tabs' action bars hold the same ids). */
    private fun <T : View> MainActivity.club(id: Int): T? = findViewById<View>(R.id.llClub)?.findViewById(id)

    /**
     * Reads only the attached children, so it reflects what is laid out rather than the whole
     * adapter; rows without the given id are skipped.
     */
    private fun RecyclerView.names(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    private fun RecyclerView.tap(text: String) {
        // Rows name themselves in tv_name or ltv_name depending on type, and startsWith lets
        // "Открытие сезона" match "Открытие сезона. Вечер клуба".
        Backend.idleUntil { (0 until childCount).any { (getChildAt(it).findViewById<TextView>(R.id.tv_name) ?: getChildAt(it).findViewById(R.id.ltv_name))?.text?.startsWith(text) == true } }
        (0 until childCount).map { getChildAt(it) }.first { (it.findViewById<TextView>(R.id.tv_name) ?: it.findViewById(R.id.ltv_name)).text.startsWith(text) }
                .let { it.findViewById<View>(R.id.rl_content) ?: it }.performClick()
        Backend.idleUntil { true }
    }

    @Test
    fun benefitsByRubricSearchAndAddresses() {
        val main = Tabs.open(3)
        // The overview lists three rubrics once loaded; it is waited for before reading names.
        Backend.idleUntil { main.club<RecyclerView>(R.id.rvBenefits)?.childCount == 3 }
        assertEquals(listOf("Рестораны", "Отели", "Здоровье"), main.club<RecyclerView>(R.id.rvBenefits)!!.names(R.id.tv_name))
        // Back on the overview, before any other club screen was opened, keeps it.
        main.onBackPressed()
        // After back, the overview must still show the same three rubrics.
        Backend.idleUntil { main.club<RecyclerView>(R.id.rvBenefits)?.childCount == 3 }

        main.club<RecyclerView>(R.id.rvBenefits)!!.tap("Рестораны")
        Backend.idleUntil { main.club<RecyclerView>(R.id.rvBenefits)?.names(R.id.tv_name) == listOf("Комплимент от шефа", "Скидка 15% на ужин") }

        // The second action of the club page's bar opens its search field.
        main.club<View>(R.id.ab_action_second)!!.performClick()
        main.club<EditText>(R.id.etSearch)!!.setText("ужин")
        // Typing "ужин" narrows the rubric's two benefits to the one whose name contains it.
        Backend.idleUntil { main.club<RecyclerView>(R.id.rvBenefits)!!.names(R.id.tv_name) == listOf("Скидка 15% на ужин") }
        main.club<EditText>(R.id.etSearch)!!.setText("")
        // Clearing the search restores both benefits of the rubric.
        Backend.idleUntil { main.club<RecyclerView>(R.id.rvBenefits)!!.childCount == 2 }

        main.club<RecyclerView>(R.id.rvBenefits)!!.tap("Комплимент от шефа")
        Backend.idleUntil { main.club<RecyclerView>(R.id.lv_address)?.childCount == 1 }
        val address = main.club<RecyclerView>(R.id.lv_address)!!.getChildAt(0)
        assertEquals("Тверской б-р, 26", address.findViewById<TextView>(R.id.tv_address).text.toString())
        address.findViewById<View>(R.id.tv_phone).performClick()
        // Tapping the phone starts an ACTION_DIAL intent with a tel: uri, found among the
        // application's started activities.
        val dial = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:+74957390033", dial.dataString)
    }

    @Test
    fun eventsByRubricAndWant() {
        val main = Tabs.open(3)
        // The events tab is clicked only once rb_second has a click listener.
        Backend.idleUntil { main.club<TextView>(R.id.rb_second)?.hasOnClickListeners() == true }
        main.club<View>(R.id.rb_second)!!.performClick()
        Backend.idleUntil { main.club<RecyclerView>(R.id.rvEvents)?.childCount == 1 }
        assertEquals(listOf("Ближайшие"), main.club<RecyclerView>(R.id.rvEvents)!!.names(R.id.tv_name))

        main.club<RecyclerView>(R.id.rvEvents)!!.tap("Ближайшие")
        // Compared as a set, so the order of the two events is not asserted.
        Backend.idleUntil { main.club<RecyclerView>(R.id.rvEvents)?.names(R.id.ltv_name)?.toSet() == setOf("Открытие сезона. Вечер клуба", "Винная дегустация. Дегустация") }
        main.club<RecyclerView>(R.id.rvEvents)!!.tap("Открытие сезона")
        Backend.idleUntil { main.club<View>(R.id.btn_want)?.isShown == true }
        // Share, on the rubric just loaded, sends the event's address.
        main.club<View>(R.id.iv_share)!!.performClick()
        // The started intent wraps the share intent in EXTRA_INTENT; its text is the share string
        // joined directly to the event's address.
        val share = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(main.getString(R.string.share) + "https://club.example/events/1", share.getStringExtra(Intent.EXTRA_TEXT))
        main.club<View>(R.id.btn_want)!!.performClick()
        // The want button's text is expected among the chat messages that Tabs.sent() reports.
        Backend.idleUntil { Tabs.sent().contains("Хочу пойти: Открытие сезона. Вечер клуба") }
    }
}
