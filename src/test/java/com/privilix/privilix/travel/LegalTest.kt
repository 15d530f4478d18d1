/*
 * Tests the legal consultation screens, opened from the chat through Travel's stack of
 * controllers, with main holding the discussions list for each test. After each tap that opens or
 * closes a chat, the test waits on the spinner or on a bound row, because every list loads
 * asynchronously from the backend. The backend's admin calls add the lawyer's answer and expire
 * the session. The online helper replays the connectivity broadcast on which the screens reload.
 * The second test also builds a second LegalMainActivity outside the stack to show that a reload
 * with stored discussions restores the same list.
 */
package com.privilix.privilix.travel

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.privilix.privilix.R
import com.privilix.privilix.Tabs
import com.privilix.privilix.api.Backend
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.travel.Travel.back
import com.privilix.privilix.travel.Travel.next
import com.privilix.privilix.travel.Travel.row
import com.privilix.privilix.ui.activities.legal.LegalChatActivity
import com.privilix.privilix.ui.activities.legal.LegalMainActivity
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Legal consultations from the chat's marketplace menu: the discussions, a new one with a message and a document, the lawyer's answer, a template. */
@RunWith(RobolectricTestRunner::class)
class LegalTest {

    companion object {
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    /**
     * The application context, used for the permission grant, the picked file's directory and the
     * broadcast.
     */
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: LegalMainActivity
    /**
     * A getter rather than a stored value, so it always reads the current main's list.
     */
    private val discussions get() = main.findViewById<RecyclerView>(R.id.rvDiscussions)

    /** The system's sticky connectivity broadcast, on which the legal screens load when they register for it. */
    private fun online() {
        // Puts the current network info in the broadcast, as the system's own connectivity
        // broadcast carries it.
        val info = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Being sticky, the broadcast also reaches receivers that register after it was sent.
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info))
    }

    @Before
    fun open() {
        Travel.openFromChat("Юридические консультации")
        main = next()
        // Waits for at least two discussions and a bound first row, which both tests read from.
        Backend.idleUntil { discussions.adapter!!.itemCount >= 2 && row(discussions, 0).findViewById<TextView?>(R.id.tv_name) != null }
    }

    @After
    fun close() = Travel.close()

    /**
     * The text of each chat row, in list order, read through MoreView's inner TextView.
     */
    private fun texts(chat: Activity): List<String> {
        val list = chat.findViewById<RecyclerView>(R.id.rvChat)
        return (0 until list.adapter!!.itemCount).map { row(list, it).findViewById<MoreView>(R.id.mv_text).textView.text.toString() }
    }

    @Test
    fun discussionGetsAMessageWithADocumentAndTheAnswer() {
        // A new discussion goes to the top of the list.
        val count = discussions.adapter!!.itemCount
        // Shows the new-discussion input; the name is typed, then created.
        main.findViewById<View>(R.id.tvNewDiscussions).performClick()
        main.findViewById<EditText>(R.id.etDiscussion).setText("Проверка договора поставки")
        main.findViewById<View>(R.id.tvCreateDiscussions).performClick()
        // The list is complete only once it has one row more than before.
        Backend.idleUntil { discussions.adapter!!.itemCount == count + 1 }
        assertEquals("Проверка договора поставки", row(discussions, 0).findViewById<TextView>(R.id.tv_name).text.toString())
        row(discussions, 0).performClick()
        // A var, because the same discussion is reopened later as a new screen.
        var chat = next<LegalChatActivity>()
        // The chat has finished loading once its spinner is gone.
        Backend.idleUntil { !chat.spinnerDialog!!.isShowing }

        // A document from the system's picker and a text go out together.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Registers pdf so that the picked file's extension maps to the PDF MIME type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // A minimal PDF body: header and end marker only.
        val pdf = File(app.filesDir, "postavka.pdf").apply { writeText("%PDF-1.4\n%%EOF\n") }
        // The photo button opens the attachment options, and the docs row asks for a document.
        chat.findViewById<View>(R.id.ivPhoto).performClick()
        chat.findViewById<View>(R.id.llDocs).performClick()
        // The chat's request is a chooser; answering it delivers the file's Uri as the result.
        assertEquals(Intent.ACTION_CHOOSER, Travel.answer(Activity.RESULT_OK, Intent().setData(Uri.fromFile(pdf))).action)
        chat.findViewById<EditText>(R.id.etMessage).setText("Посмотрите договор, пожалуйста")
        chat.findViewById<View>(R.id.btnSendMessage).performClick()
        // One row: the text and the document go out as a single message.
        Backend.idleUntil { chat.findViewById<RecyclerView>(R.id.rvChat).adapter!!.itemCount == 1 }
        val sent = row(chat.findViewById(R.id.rvChat), 0)
        assertEquals("Посмотрите договор, пожалуйста", sent.findViewById<MoreView>(R.id.mv_text).textView.text.toString())
        assertEquals("postavka.pdf", sent.findViewById<TextView>(R.id.tv_sign).text.toString())

        // The lawyer answers; reopening the discussion shows the answer below the message.
        val id = chat.discussionID
        Backend.admin("consult/message", """{"service":"legal","discussion_id":"$id","content":"Договор в порядке"}""")
        // Finishes the chat and pops it; main reloads, so the spinner must go before the next tap.
        chat.onBackPressed()
        back()
        Backend.idleUntil { !main.spinnerDialog.isShowing }
        row(discussions, 0).performClick()
        chat = next<LegalChatActivity>()
        // The reopened chat has both messages, the client's first.
        Backend.idleUntil { chat.findViewById<RecyclerView>(R.id.rvChat).adapter!!.itemCount == 2 }
        assertEquals(listOf("Посмотрите договор, пожалуйста", "Договор в порядке"), texts(chat))
        chat.onBackPressed()
        back()
        Backend.idleUntil { !main.spinnerDialog.isShowing }

        // The first template of the first rubric opens to its answer.
        main.findViewById<View>(R.id.ab_action_second).performClick()
        // The rubric at position 0 as the pager's adapter returns it; its list is read once its
        // view exists.
        val rubric = (main.findViewById<ViewPager>(R.id.vpLegal).adapter as FragmentStatePagerAdapter).getItem(0)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llTemplates).visibility)
        Backend.idleUntil { main.findViewById<TabLayout>(R.id.tlLegal).tabCount > 0 }
        Tabs.assertSelectedLabelReadable(main.findViewById(R.id.tlLegal))
        Backend.idleUntil { rubric.view != null }
        val templates = rubric.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        row(templates, 0).performClick()
        // Tapping a template expands it, binding its description.
        Backend.idleUntil { row(templates, 0).findViewById<TextView?>(R.id.tv_description) != null }
        assertEquals("Закажите выписку ЕГРН и проверьте собственников.", row(templates, 0).findViewById<TextView>(R.id.tv_description).text.toString())
    }

    @Test
    fun closedDiscussionIsReadOnlyAndAFailedReloadEmptiesTheList() {
        (0 until discussions.adapter!!.itemCount).map { row(discussions, it) }.first { it.findViewById<TextView>(R.id.tv_name).text == "Наследство" }.performClick()
        val chat = next<LegalChatActivity>()
        Backend.idleUntil { chat.findViewById<RecyclerView>(R.id.rvChat).adapter!!.itemCount == 2 }
        // A hidden input bar leaves a closed discussion read-only.
        assertEquals(View.GONE, chat.findViewById<View>(R.id.llChat).visibility)
        chat.onBackPressed()
        back()
        Backend.idleUntil { !main.spinnerDialog.isShowing }

        // Opened again with the discussions stored: its reload deletes them and brings them back into the list.
        Backend.idleUntil { row(discussions, 0).findViewById<TextView?>(R.id.tv_name) != null }
        // The count the reloaded list must match again.
        val count = discussions.adapter!!.itemCount
        // Pauses and stops the top screen as the system does before a new one covers it.
        Travel.screens.last().pause().stop()
        // A second screen outside Travel.screens, so it is destroyed by hand below.
        val again = Robolectric.buildActivity(LegalMainActivity::class.java, main.intent).setup()
        val list = again.get().findViewById<RecyclerView>(R.id.rvDiscussions)
        // Waiting for the spinner to appear first keeps the next wait from passing before the
        // reload has begun.
        Backend.idleUntil { again.get().spinnerDialog.isShowing }
        // Done when the spinner is gone, the count matches and even the last row is bound.
        Backend.idleUntil { !again.get().spinnerDialog.isShowing && list.adapter!!.itemCount == count && row(list, count - 1).findViewById<TextView?>(R.id.tv_name) != null }
        again.pause().stop().destroy()
        // Brings the original screen back to the front.
        Travel.screens.last().restart().resume()
        Backend.idleUntil { !main.spinnerDialog.isShowing }

        // The session has expired when the network comes back: the reload fails and the stored discussions go.
        Backend.admin("expire_tokens", """{"phone":"${Travel.PHONE}"}""")
        // The network coming back makes the screen reload.
        online()
        // A single row remains: the empty-list placeholder.
        Backend.idleUntil { discussions.adapter!!.itemCount == 1 && row(discussions, 0).findViewById<TextView?>(R.id.tv_text) != null }
        assertEquals("Нет ни одного запроса", row(discussions, 0).findViewById<TextView>(R.id.tv_text).text.toString())
    }
}
