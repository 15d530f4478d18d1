/*
 * Drives the concierge chat end to end under Robolectric. Each test clears Realm, signs in through
 * Backend, opens the chat tab and waits for the online status, then acts on real views. It checks
 * three places a result should land: messages stored in Realm via DatabaseUtils, rows bound by the
 * RecyclerView, and the backend's admin endpoints for server messages and records. The helpers
 * share the chat view and controller set up in @Before; confirmed finds the message an action
 * stores, and row maps a stored id to its bound holder. Every wait goes through Backend.idleUntil
 * with a condition.
 */
package com.privilix.privilix.chat

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.api.Backend.idleUntil
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.requests.openChat
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.chatMultiselect.ChatMultiselectAlbumsActivity
import com.privilix.privilix.ui.adapters.chatViewHolder.ChatViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.PhotoOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.StickerOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TextInViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.TextOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.WeatherBotDetailViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.WeatherBotViewHolder
import com.privilix.privilix.ui.dialogs.CallChatDialog
import com.privilix.privilix.utils.DatabaseUtils
import io.realm.Realm
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * The concierge chat from the signed-in start, in MainActivity's chat tab: what is typed,
 * tapped and chosen reaches the stand-in's socket.io chat and its answers come back into the list.
 */
@RunWith(RobolectricTestRunner::class)
class ChatTest {

    companion object {
        /**
         * Used both for sign-in and to filter every admin query, so server messages and records
         * are narrowed to this one user.
         */
        const val PHONE = "79007654321"
        /**
         * Runs once before any test in the class, so the backend is ready before the first
         * sign-in.
         */
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    /**
     * The controller is kept, not just the activity, because the offline test drives the lifecycle
     * through it; main re-reads the activity on each access.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * The chat page returned by openChat; every view lookup goes through it, so ids resolve inside
     * the chat rather than in other tabs.
     */
    private lateinit var chat: View

    @Before
    fun openChatTab() {
        // Wiping all Realm data in one transaction keeps messages from earlier tests out of the
        // list and out of the hashes that confirmed treats as already present.
        Realm.getDefaultInstance().run { beginTransaction(); deleteAll(); commitTransaction() }
        controller = Backend.signedInMain(PHONE)
        chat = openChat(main)
        // Tests start only after the status text equals the online string, so the actions below
        // happen on a connected chat.
        idleUntil { view<TextView>(R.id.tvStatus).text == main.getString(R.string.chat_online) }
    }

    @After
    fun close() = Backend.closeActivities()

    private fun <T : View> view(id: Int): T = chat.findViewById(id)

    private fun send(text: String) {
        view<EditText>(R.id.etMessage).setText(text)
        view<View>(R.id.btnSendMessage).performClick()
    }

    /** The client's message that the action stores, once the server confirmed it (its id is then the server's, not its hash). */
    private fun confirmed(action: () -> Unit): Message {
        // The one-second margin still admits a message whose createdAt lies slightly before the
        // action starts.
        val start = System.currentTimeMillis() - 1000
        // Snapshot of the hashes stored before the action; the wanted message is one whose hash is
        // not in this set.
        val before = DatabaseUtils.getMessagesFromDB().map { it.hash }.toSet()
        action()
        // new() re-queries the database on every call and needs four things together: an unseen
        // hash, client ownership, an id that differs from the hash, and a creation time no earlier
        // than start.
        fun new() = DatabaseUtils.getMessagesFromDB().firstOrNull { it.hash !in before && it.ownerType == "client" && it.id != it.hash && it.createdAt.time >= start }
        idleUntil { new() != null }
        // Queried again after the wait instead of keeping a value from the polling loop, so the
        // latest stored state is returned.
        return new()!!
    }

    /**
     * Fetches all of this user's messages from the admin endpoint and picks one by _id; single
     * throws if the id is missing or appears twice, failing the test here.
     */
    private fun serverCopy(id: String): JsonObject = Backend.admin("chat/messages?phone=$PHONE").getAsJsonArray("result")
            .map { it.asJsonObject }.single { it.get("_id").asString == id }

    /** What the stand-in recorded of this user (typing, rings). */
    private fun records(kind: String) = Backend.admin("records/$kind").getAsJsonArray("result").map { it.asJsonObject }.filter { it.toString().contains(PHONE) }

    /** The call-back question of the chat's bar, answered yes; returns the dialog shown after it. */
    private fun requestCallBack(): CallChatDialog {
        // The first action of the chat's bar opens a CallChatDialog asking about a call-back.
        view<View>(R.id.ab_action_first).performClick()
        val question = ShadowDialog.getLatestDialog() as CallChatDialog
        question.findViewById<View>(R.id.btn_positive).performClick()
        // Compared by identity, because the follow-up dialog has the same class as the question it
        // replaces.
        idleUntil { ShadowDialog.getLatestDialog() !== question }
        return ShadowDialog.getLatestDialog() as CallChatDialog
    }

    /**
     * Reflection reads the holder's field "message", set by its last bind, so row can tell a
     * holder showing the wanted message from one still holding a stale one.
     */
    private val bound = ChatViewHolder::class.java.getDeclaredField("message").apply { isAccessible = true }

    /** The list's row of the stored message, scrolled into view once the list has bound it. */
    private fun row(id: String): ChatViewHolder {
        val list = view<RecyclerView>(R.id.rvChat)
        var holder: ChatViewHolder? = null
        idleUntil {
            // the list shows the newest itemCount of the stored messages
            val stored = DatabaseUtils.getMessagesFromDB()
            // Example: 10 stored, adapter shows 8, wanted message at stored index 5, giving
            // position 5 - (10 - 8) = 3; a message outside the shown window gives a negative
            // position and no scroll.
            val position = stored.indexOfFirst { it.id == id } - (stored.size - list.adapter!!.itemCount)
            if (position >= 0) list.scrollToPosition(position)
            // The lookup is null until the row is laid out, so it is retried on each pass; the
            // loop ends only when no adapter updates are pending and the bound message is still a
            // valid Realm object with this id.
            holder = list.findViewHolderForAdapterPosition(position) as ChatViewHolder?
            !list.hasPendingAdapterUpdates() && (holder?.let { bound.get(it) } as Message?)?.let { it.isValid && it.id == id } == true
        }
        // The wait's condition cannot be true while holder is null, so holder is set once the loop
        // ends.
        return holder!!
    }

    /** The device's media store as the picker asks it: one picture, the test's photo.jpg, in the Camera album. */
    class OnePhotoMediaStore : ContentProvider() {
        /**
         * Column values by name; the file path points at the photo.jpg the test writes into the
         * app's files dir.
         */
        private val photo get() = mapOf("_id" to 7L, "bucket_id" to "11", "bucket_display_name" to "Camera", "mime_type" to "image/jpeg",
                "_size" to 256L, "duration" to 0L, "_data" to File(context!!.filesDir, "photo.jpg").path)
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
                MatrixCursor(projection).apply { addRow(projection!!.map { photo[it] }) }
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        /**
         * Only query returns data; inserts give no uri and deletes and updates report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun textReplyStickerPhotoBotDeleteAndCallBack() {
        // Counted before sending, so the wait below looks for a new typing record rather than any
        // existing one.
        val typed = records("typing").size
        val sent = confirmed { send("Нужен трансфер из аэропорта") }
        idleUntil { records("typing").size > typed }
        assertEquals("Нужен трансфер из аэропорта", serverCopy(sent.id).get("content").asString)
        assertTrue(row(sent.id) is TextOutViewHolder)

        // A link is shown as one and opens as typed.
        val link = confirmed { send("https://example.com/Docs") }
        row(link.id).itemView.findViewById<View>(R.id.tv_url_title).performClick()
        // generateSequence drains every started activity until null and keeps the last, so the
        // link's intent is found even after earlier starts.
        assertEquals("https://example.com/Docs", generateSequence { shadowOf(main).nextStartedActivity }.last().dataString)

        // The operator's message appears; a long press, "Reply", and the answer carries reply_for.
        val operator = Backend.admin("chat/message", """{"phone":"$PHONE","content":"Встретим вас в 10:00"}""")
                .getAsJsonObject("result").get("_id").asString
        val incoming = row(operator)
        assertTrue(incoming is TextInViewHolder)
        idleUntil { serverCopy(operator).get("status_new").asString == "seen" } // shown at the bottom of the open chat
        incoming.itemView.performLongClick()
        // Item 0 of the incoming message's long-press menu is the reply action here; the reply
        // must then point at the operator's message both on the server and in the stored
        // replyMessage.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val reply = confirmed { send("Спасибо, жду") }
        assertEquals(operator, serverCopy(reply.id).getAsJsonObject("reply_for").get("_id").asString)
        assertEquals(operator, reply.replyMessage.id)

        // A sticker from the panel (the stickers come with MainActivity's settings).
        idleUntil { DatabaseUtils.getStickersFromDB().isNotEmpty() }
        view<View>(R.id.ivSticker).performClick()
        val stickers = view<RecyclerView>(R.id.rvStickers)
        idleUntil { stickers.findViewHolderForAdapterPosition(0) != null }
        val sticker = confirmed { stickers.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_sticker).performClick() }
        // The key stored locally must equal the key inside the content of the server copy's first
        // part.
        assertEquals(sticker.messagePartsSticker.key, serverCopy(sticker.id).getAsJsonArray("parts")[0].asJsonObject
                .getAsJsonObject("content").get("key").asString)
        assertTrue(row(sticker.id) is StickerOutViewHolder)

        // A photo picked in the gallery screen, from its album: uploaded, then the server's message with its address.
        view<View>(R.id.ivPhoto).performClick()
        view<View>(R.id.llGallery).performClick()
        // Opening the gallery is captured as a started-for-result activity instead of running, so
        // the picker can be built from its intent below.
        val gallery = shadowOf(main).nextStartedActivityForResult
        // 256 bytes, each the low byte of its index, written at the path the provider's _data
        // column reports.
        val photo = File(main.filesDir, "photo.jpg").apply { writeBytes(ByteArray(256) { it.toByte() }) }
        // Registered under MediaStore.AUTHORITY, so the picker's media queries reach
        // OnePhotoMediaStore.
        Robolectric.setupContentProvider(OnePhotoMediaStore::class.java, MediaStore.AUTHORITY)
        val picker = Robolectric.buildActivity(ChatMultiselectAlbumsActivity::class.java, gallery.intent).setup()
        val albums = picker.get().findViewById<GridView>(R.id.galleryGridView)
        // Two tiles are expected: the "all" album followed by Camera from the provider's bucket.
        idleUntil { albums.childCount == 2 }
        assertEquals(listOf(main.getString(R.string.album_name_all), "Camera"), (0 until 2).map { albums.getChildAt(it).findViewById<TextView>(R.id.gallery_title).text.toString() })
        // Position 1 is the Camera album.
        albums.performItemClick(albums.getChildAt(1), 1, 1)
        val media = { picker.get().findViewById<RecyclerView>(R.id.recyclerview)?.findViewHolderForAdapterPosition(0) }
        idleUntil { media() != null }
        media()!!.itemView.findViewById<View>(R.id.check_view).performClick()
        picker.get().findViewById<View>(R.id.tvSend).performClick()
        // The picker's result code and intent are delivered back to main for the captured request;
        // confirmed then waits for the server's copy.
        val image = confirmed { shadowOf(main).receiveResult(gallery.intent, shadowOf(picker.get()).resultCode, shadowOf(picker.get()).resultIntent) }
        // The picker was built outside the main controller, so its lifecycle is ended here.
        picker.pause().stop().destroy()
        val uploaded = serverCopy(image.id).get("content").asString
        // Order matters: first the local file uri, then the address the server stored for the
        // upload.
        assertEquals(listOf("file://${photo.path}", uploaded), image.messagePartsImage.images.map { it.content })
        assertTrue(row(image.id) is PhotoOutViewHolder)

        // A bot intent of the marketplace menu: the bot's weather card; "more" of a day, its details.
        val buttons = view<LinearLayout>(R.id.llTabAction)
        // The menu's buttons are added after loading, so this waits for a child reading "Погода"
        // before tapping it.
        idleUntil { (0 until buttons.childCount).any { (buttons.getChildAt(it) as TextView).text == "Погода" } }
        (0 until buttons.childCount).map { buttons.getChildAt(it) }.first { (it as TextView).text == "Погода" }.performClick()
        idleUntil { DatabaseUtils.getMessagesFromDB().any { it.messageBotWeather != null } }
        val card = row(DatabaseUtils.getMessagesFromDB().first { it.messageBotWeather != null }.id)
        assertTrue(card is WeatherBotViewHolder)
        val days = card.itemView.findViewById<RecyclerView>(R.id.rv_weather)
        idleUntil { days.findViewHolderForAdapterPosition(0) != null }
        // Tapping the first day of the weather card asks for that day's details, which arrive as
        // another stored message.
        days.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idleUntil { DatabaseUtils.getMessagesFromDB().any { it.messageBotWeatherDetail != null } }
        assertTrue(row(DatabaseUtils.getMessagesFromDB().first { it.messageBotWeatherDetail != null }.id) is WeatherBotDetailViewHolder)

        // Delete from the own message's menu: gone from the list, deleted on the server.
        row(sent.id).itemView.performLongClick()
        // The own message's menu is searched by the delete label rather than a fixed position.
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        menu.clickOnItem(menu.items.indexOf(main.getString(R.string.chat_delete)))
        // Deleting removes the message from the stored messages, while the server keeps its copy
        // flagged as deleted.
        idleUntil { DatabaseUtils.getMessagesFromDB().none { it.id == sent.id } }
        assertTrue(serverCopy(sent.id).get("deleted").asBoolean)

        // The call-back of the bar: the stand-in gets the profile's phone.
        val rings = records("rings").size
        assertTrue(requestCallBack().findViewById<TextView>(R.id.tv_title).text.startsWith("Анна, "))
        // drop(rings).single() requires exactly one new ring, whose src is the signed-in phone
        // with a leading "+".
        assertEquals("+$PHONE", records("rings").drop(rings).single().get("src").asString)
    }

    @Test
    fun withoutConnectionAMessageIsKeptAndResentAfterReconnectingAndNoCallBackIsAsked() {
        // The admin kick drops this user's socket, so the status falls back to the connecting
        // string.
        Backend.admin("chat/kick", """{"phone":"$PHONE"}""")
        idleUntil { view<TextView>(R.id.tvStatus).text == main.getString(R.string.chat_connecting) }
        send("Вы на связи?")
        // The message is stored at once despite no connection, found by its content since it has
        // no server id yet.
        val kept = DatabaseUtils.getMessagesFromDB().first { it.content == "Вы на связи?" }
        assertTrue(kept.isNotDelivered)
        assertEquals(main.getString(R.string.message_state_not_delivered), row(kept.id).itemView.findViewById<TextView>(R.id.tv_state).text.toString())

        // Back in the app the socket connects again; a tap on the mark sends it.
        controller.pause().resume()
        idleUntil { view<TextView>(R.id.tvStatus).text == main.getString(R.string.chat_online) }
        // The hash is taken before the resend, because confirmation gives the message a server id
        // and the stored object changes.
        val hash = kept.hash
        row(kept.id).itemView.findViewById<View>(R.id.tv_state).performClick()
        idleUntil { DatabaseUtils.getMessagesFromDB().any { it.hash == hash && it.id != hash } }
        // single also proves the resend updated the stored message rather than adding a second one
        // with the same hash.
        val resent = DatabaseUtils.getMessagesFromDB().single { it.hash == hash }
        assertFalse(resent.isNotDelivered)
        assertEquals("Вы на связи?", serverCopy(resent.id).get("content").asString)

        // Without a network no call-back is asked for: the error shows.
        val rings = records("rings").size
        // With no active network info, the call-back request must show the error instead of
        // ringing.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(main.getString(R.string.call_error), requestCallBack().findViewById<TextView>(R.id.tv_title).text.toString())
        // The ring count is unchanged, so no request reached the server.
        assertEquals(rings, records("rings").size)
    }
}
