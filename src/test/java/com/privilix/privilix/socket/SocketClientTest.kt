package com.privilix.privilix.socket

import android.content.Context
import com.privilix.privilix.api.Backend
import com.privilix.privilix.api.Backend.idleUntil
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.utils.DatabaseUtils
import io.realm.Realm
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The chat's socket against the running stand-in (stubs/server): sign in, connect with the
 * stored access token and page the history back; and a bad token reported as unauthorized.
 */
@RunWith(RobolectricTestRunner::class)
class SocketClientTest {

    companion object {
        const val PHONE = "79001234567"

        @BeforeClass
        @JvmStatic
        fun waitForStandIn() = Backend.awaitStandIn()
    }

    private val app: Context = RuntimeEnvironment.getApplication()
    private val events = CopyOnWriteArrayList<String>()
    private val messages = CopyOnWriteArrayList<Message?>()

    // Called on socket.io's event thread, as the chat screen's listener is.
    private val listener = object : SocketEventListener {
        override fun onConfigured() { events.add("configured") }
        override fun onUnauthorized() { events.add("unauthorized") }
        override fun onClientUpdated() { events.add("client_updated") }
        override fun onDisconnect() { events.add("disconnect") }
        override fun onDisconnectReason() { events.add("disconnect_reason") }
        override fun onReconnect() { events.add("reconnect") }
        override fun onTyping() { events.add("typing") }
        override fun onMessage(message: Message?) { messages.add(message) }
        override fun onMessageBotStatus(status: String?) { events.add("bot:$status") }
        override fun onHistoryLoaded(type: Int, newMessagesCount: Int) { events.add("history:$type") }
    }

    @Before
    fun setUp() {
        Realm.getDefaultInstance().apply { beginTransaction(); deleteAll(); commitTransaction(); close() }
        SocketClient.addCallback(listener)
    }

    @After
    fun tearDown() {
        SocketClient.removeCallback(listener)
        SocketClient.deleteInstance()
    }

    /** Signs in as SendCodeActivity does and stores the credentials; returns the stored access token. */
    private fun signIn(): String {
        val storage = AppStorage(app)
        storage.saveCredentials(Backend.signIn(app, PHONE))
        return storage.credentials.accessToken
    }

    @Test
    fun historyPagesBackFromTheOldestMessage() {
        SocketClient.newInstance(app, signIn())
        idleUntil { "configured" in events }
        // Two operator messages arrive (and are stored), so that the chat holds more than two pages of three.
        repeat(2) { Backend.admin("chat/message", """{"phone":"$PHONE","content":"Сообщение $it"}""") }
        idleUntil { messages.size == 2 }

        // Two pages of history: the second one continues from the first page's oldest message.
        val client = SocketClient.getInstance()
        client.getHistory(3, null, false)
        idleUntil { "history:0" in events }
        assertEquals(3, DatabaseUtils.getMessagesFromDB().size)
        client.getHistoryBeforeDate(3, Date(), null, false)
        idleUntil { "history:100" in events }
        assertEquals(6, DatabaseUtils.getMessagesFromDB().size)
    }

    @Test
    fun badTokenIsReportedUnauthorized() {
        SocketClient.newInstance(app, "expired-token")
        idleUntil { "unauthorized" in events }
        assertTrue("configured" !in events)
    }
}
