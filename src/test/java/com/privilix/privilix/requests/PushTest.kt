/*
 * Drives PushMessagingService and both notification reply paths with data messages built in the
 * test, then checks the notification shown, AppStorage's message count, Realm and the server's
 * chat. Each test starts with the app marked as paused, no socket and an empty Realm, then stores
 * fresh credentials, and the socket is deleted afterwards so no later test inherits one. The end
 * of the asynchronous socket work is detected by SocketClient.getInstance() returning null.
 */
package com.privilix.privilix.requests

import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.google.firebase.messaging.RemoteMessage
import com.privilix.privilix.PrivilixApplication
import com.privilix.privilix.R
import com.privilix.privilix.api.Backend
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.firebase.PushMessagingService
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.socket.SocketClient
import com.privilix.privilix.ui.activities.FirebaseReplyActivity
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push notifications and the reply from one against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    companion object {
        /**
         * The account signed in before every test; chat messages on the server are looked up by
         * it.
         */
        const val PHONE = "79007654321"
        @BeforeClass @JvmStatic fun standIn() = Backend.awaitStandIn()
    }

    /**
     * Shared by the storage, the notification manager and the reply intents, so all of them see
     * one application context.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val storage = AppStorage(app)
    /**
     * A getter, so each use wraps the current NotificationManager in a new shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** Signed in, the app in the background: no main screen shown, no socket open (other tests' screens leave them). */
    @Before
    fun signedInInTheBackground() {
        // Marks the main screen paused so the push is handled as it is with the app in the
        // background, not by a visible chat.
        PrivilixApplication.mainActivityPaused()
        SocketClient.deleteInstance()
        // Realm is emptied so that, later, its message count can be compared with the server's
        // whole chat.
        Realm.getDefaultInstance().run { beginTransaction(); deleteAll(); commitTransaction() }
        // Credentials are stored after the reset, so the service finds the user signed in.
        storage.saveCredentials(Backend.signIn(app, PHONE))
    }

    @After
    fun noSocket() = SocketClient.deleteInstance()

    /** A data message as FCM hands it to the app's messaging service. */
    private fun push(vararg data: Pair<String, String>) {
        // RemoteMessage.Builder takes the recipient address; only the data pairs matter to the
        // service.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com")
        data.forEach { message.addData(it.first, it.second) }
        // setupService runs the service's creation lifecycle, and onMessageReceived is then called
        // directly on the test thread.
        Robolectric.setupService(PushMessagingService::class.java).onMessageReceived(message.build())
    }

    @Test
    fun dataPushIsNotifiedCountedAndANonNoticeOneFetchesHistory() {
        val before = storage.messageCount
        // Without a notice type, the push opens a socket that loads the history.
        push("message" to "Ваш запрос выполнен", "related_object_type" to "request", "related_object_id" to "201")
        // The socket loads the history (the stand-in's messages are stored), notifies once, counts
        // the message once and closes.
        Backend.idleUntil { SocketClient.getInstance() == null }
        // The notification is posted under id 1, and the later notice push replaces it under the
        // same id.
        val shown = shadowOf(notifications.getNotification(1))
        assertEquals(app.getString(R.string.app_name), shown.contentTitle)
        assertEquals("Ваш запрос выполнен", shown.contentText)
        assertEquals(before + 1, storage.messageCount)
        // Realm was emptied first, so equal counts mean the whole history was stored once.
        assertEquals(Backend.admin("chat/messages?phone=$PHONE").getAsJsonArray("result").size(),
            Realm.getDefaultInstance().where(Message::class.java).findAll().size)

        // A notice push only notifies and counts the badge: no socket, no history.
        val count = storage.messageCount
        // The type is read from the "a" object inside the JSON of "custom".
        push("alert" to "Юрист ответил", "custom" to """{"a":{"type":"notice"}}""")
        assertEquals("Юрист ответил", shadowOf(notifications.getNotification(1)).contentText)
        assertEquals(count + 1, storage.messageCount)
        // Checked right after the push returns, so no socket was opened at all.
        assertNull(SocketClient.getInstance())
    }

    @Test
    fun replyFromTheNotificationReachesTheChatAndCancelsIt() {
        push("alert" to "Юрист ответил", "custom" to """{"a":{"type":"notice"}}""")
        // The first action is the reply; its RemoteInput collects the typed text.
        val reply = notifications.getNotification(1).actions[0]
        val typed = Intent()
        // The result must sit under "key_reply_message", the key the reply receiver reads.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence("key_reply_message", "Спасибо, жду") })
        // The typed results are filled into the action's PendingIntent, as the system does when a
        // reply is sent.
        reply.actionIntent.send(app, 0, typed)
        Backend.idleUntil { notifications.getNotification(1) == null }
        Backend.idleUntil { inChat("Спасибо, жду") }
        // The server's answer ends the exchange: the receiver closes its socket.
        Backend.idleUntil { SocketClient.getInstance() == null }

        // FirebaseReplyActivity, which nothing in the app starts, opened from its own intent: the same.
        push("alert" to "Юрист ответил", "custom" to """{"a":{"type":"notice"}}""")
        // The intent is built for notification id 1, the one the push just posted.
        val screen = Robolectric.buildActivity(FirebaseReplyActivity::class.java, FirebaseReplyActivity.getReplyMessageIntent(app, 1)).setup().get()
        screen.findViewById<EditText>(R.id.mEditReply).setText("Перезвоните мне")
        screen.findViewById<View>(R.id.mSendButton).performClick()
        // Sending finishes the screen and cancels the notification at once; the message reaches
        // the chat later.
        assertTrue(screen.isFinishing)
        assertNull(notifications.getNotification(1))
        Backend.idleUntil { inChat("Перезвоните мне") }
        Backend.idleUntil { SocketClient.getInstance() == null }
    }

    /**
     * Only messages whose owner_type is "client" count, so a server message with the same text
     * does not match.
     */
    private fun inChat(text: String) = Backend.admin("chat/messages?phone=$PHONE").getAsJsonArray("result")
        .any { it.asJsonObject.run { get("content").asString == text && get("owner_type").asString == "client" } }
}
