/*
 * Feeds an operator's photo through the chat list into GalleryViewActivity, and a downloaded PDF
 * into ReadFilesActivity, OpenFilesActivity and RequestViewActivity. Each test then checks the
 * intents every screen starts and the views it shows. shadowOf(app).nextStartedActivity pops
 * started intents in order, so each read takes the next intent the app started after the previous
 * read. Every test runs on an emptied Realm and ends with its activities closed.
 */
package com.privilix.privilix.requests

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.github.barteksc.pdfviewer.PDFView
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.ui.activities.OpenFilesActivity
import com.privilix.privilix.ui.activities.ReadFilesActivity
import com.privilix.privilix.ui.activities.RequestViewActivity
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.ui.activities.GalleryViewActivity
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.adapters.chatViewHolder.PhotoInViewHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import io.realm.Realm
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.URL

/**
 * The document viewers that nothing in the app starts, opened from their own intents with a
 * PDF from the stand-in. PDFView's renderer (pdfium) is native to Android, so the checks stop at
 * what the screens do once PDFView has taken the file.
 */
@RunWith(RobolectricTestRunner::class)
class ViewersTest {

    companion object {
        /**
         * Runs once before any test and blocks until the backend the tests talk to answers.
         */
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Wipes every Realm object before each test, so chat messages stored by an earlier test add no
     * rows to the chat list.
     */
    @Before
    fun emptyDatabase() = Realm.getDefaultInstance().run { beginTransaction(); deleteAll(); commitTransaction() }

    /**
     * Closes the activities each test opened, so the next test starts with none on the stack.
     */
    @After
    fun close() = Backend.closeActivities()

    @Test
    fun chatImageOpensInTheGallery() {
        val chat = openChat(Backend.signedInMain("79005550014").get())
        // The photo below is pushed to the chat, so the test waits for the socket to be connected
        // before sending it.
        Backend.idleUntil { MainActivity.socketClient?.isConnected == true }
        // The operator sends a photo; tapped in the chat, it opens in the gallery.
        val photo = "https://files.service.example/img/photo-1.png"
        Backend.admin("chat/message", """{"phone":"79005550014","type":"image","content":"$photo"}""")
        val list = chat.findViewById<RecyclerView>(R.id.rvChat)
        // Only children attached to the RecyclerView are checked, so the photo row must be laid
        // out, not just present in the adapter.
        Backend.idleUntil { (0 until list.childCount).any { list.getChildViewHolder(list.getChildAt(it)) is PhotoInViewHolder } }
        (0 until list.childCount).map { list.getChildAt(it) }.first { list.getChildViewHolder(it) is PhotoInViewHolder }.performClick()
        val opened = shadowOf(app).nextStartedActivity
        // The image address reaches the gallery unchanged, as the content extra.
        assertEquals(photo, opened.getStringExtra(GalleryViewActivity.EXTRA_CONTENT_URI))
        val gallery = Robolectric.buildActivity(GalleryViewActivity::class.java, opened).setup().get()
        // The counter reads position of total, so a single photo gives one of one.
        assertEquals("1 из 1", gallery.findViewById<TextView>(R.id.tvCount).text.toString())
        gallery.findViewById<View>(R.id.ivShare).performClick()
        // Sharing passes the image address on as plain text.
        assertEquals(photo, shadowOf(app).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pdfOpensInTheViewersAndAMissingFormatIsReported() {
        val file = File(app.filesDir, "ticket-103.pdf")
        // The bytes are saved in the app's files directory, so all four viewer screens below open
        // the same local path.
        file.writeBytes(URL("https://files.service.example/docs/ticket-103.pdf").readBytes())

        // The format is given as ".PDF" here and as ".pdf" and "pdf" to the other two viewers, so
        // each viewer is checked with its own spelling.
        val read = Robolectric.buildActivity(ReadFilesActivity::class.java, Intent(app, ReadFilesActivity::class.java)
            .putExtra(ReadFilesActivity.FILE_PATH, file.path).putExtra(ReadFilesActivity.FILE_FORMAT, ".PDF")
            .putExtra(ReadFilesActivity.FILE_CONTENT_NAME, "Билет").putExtra(ReadFilesActivity.FILE_CONTENT, "Билет Москва — Дубай")).setup().get()
        val pdf = read.findViewById<PDFView>(R.id.v_pdf)
        // A visible PDFView means the viewer recognised the format and passed the file to PDFView.
        assertEquals(View.VISIBLE, pdf.visibility)
        assertEquals("Билет", read.findViewById<TextView>(R.id.tv_title).text.toString())
        // Loaded, the share button sends the file's description.
        read.findViewById<View>(R.id.iv_share).performClick()
        val share = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared text is the FILE_CONTENT extra, not the file or its path.
        assertEquals("Билет Москва — Дубай", share.getStringExtra(Intent.EXTRA_TEXT))

        val open = Robolectric.buildActivity(OpenFilesActivity::class.java, Intent(app, OpenFilesActivity::class.java)
            .putExtra(OpenFilesActivity.FILE_PATH, file.path).putExtra(OpenFilesActivity.FILE_FORMAT, ".pdf")).setup().get()
        assertEquals(View.VISIBLE, open.findViewById<View>(R.id.v_pdf).visibility)
        val view = Robolectric.buildActivity(RequestViewActivity::class.java, Intent(app, RequestViewActivity::class.java)
            .putExtra(RequestViewActivity.EXTRA_REQUEST_URI, file.path).putExtra(RequestViewActivity.EXTRA_EXTENSION, "pdf")).setup().get()
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.v_pdf).visibility)

        // A file without its format: the error dialog, nothing shown.
        val broken = Robolectric.buildActivity(ReadFilesActivity::class.java, Intent(app, ReadFilesActivity::class.java)
            .putExtra(ReadFilesActivity.FILE_PATH, file.path).putExtra(ReadFilesActivity.FILE_FORMAT, null as String?)).setup().get()
        // With the format null, the viewer shows the read-error dialog.
        assertEquals(app.getString(R.string.dialog_error_read_file), ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_title).text.toString())
        // The PDF view is not left visible for a file without a format.
        assertFalse(broken.findViewById<View>(R.id.v_pdf).visibility == View.VISIBLE)
    }
}
