/*
 * Handles an inline reply typed into a push notification. onReceive saves the reply as a text
 * Message in Realm, with a random id and a server-adjusted time. With valid stored credentials it
 * also listens on the shared SocketClient, so onConfigured can send the reply, and onMessage or
 * onUnauthorized detach the listener. The source notification is cancelled even when the reply is
 * blank.
 */
package com.privilix.privilix.firebase

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils

import androidx.core.app.NotificationManagerCompat

import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.socket.SocketClient
import com.privilix.privilix.socket.SocketEventListener

import io.realm.Realm

import java.util.Date
import java.util.UUID

class NotificationBroadcastReceiver : BroadcastReceiver(), SocketEventListener {

    /**
     * The reply captured in onReceive and sent later from onConfigured; this field carries it
     * between the two calls.
     */
    private var messageText: Message? = null
    private var socket: SocketClient? = null

    override fun onReceive(context: Context, intent: Intent) {
        if (PushMessagingService.REPLY_ACTION == intent.action) {
            val replyMessage = PushMessagingService.getReplyMessage(intent)
            if (replyMessage != null && !TextUtils.isEmpty(replyMessage)) {

                messageText = Message(
                    "text",
                    replyMessage.toString(),
                    UUID.randomUUID().toString(),
                    getMessageDate(context)
                )

                if (messageText != null) {
                    saveMessage(messageText!!)

                    val storage = AppStorage(context)
                    val credentials = storage.credentials
                    if (credentials != null && credentials.isValidate) {
                        socket = SocketClient.getOrCreateInstance(context, credentials.accessToken)
                    }
                    if (socket != null) {
                        SocketClient.addCallback(this)
                    }
                }
            }
            //Notification Manager
            updateNotification(context, intent.getIntExtra(KEY_NOTIFICATION_ID, 1))
        }
    }

    private fun updateNotification(context: Context, notificationId: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(notificationId)
    }

    /**
     * Joins a transaction already open on this thread or starts a new one, then upserts the
     * message, commits and closes the Realm.
     */
    private fun saveMessage(message: Message) {
        val realm = Realm.getDefaultInstance()
        if (!realm.isInTransaction) {
            realm.beginTransaction()
        }
        realm.copyToRealmOrUpdate(message)
        realm.commitTransaction()
        realm.close()
    }

    /**
     * AppStorage returns -1 when no server offset is known; otherwise the offset is added, so a
     * diff of 3000 gives the local time plus three seconds.
     */
    private fun getMessageDate(context: Context): Date {
        val timeDiff = AppStorage.getServerTimeDiff(context)
        return if (timeDiff != -1L) {
            Date(Date().time + timeDiff)
        } else {
            Date()
        }
    }

    /**
     * Runs once the socket is configured: a connected socket sends the saved reply, and otherwise
     * the listener is removed.
     */
    override fun onConfigured() {
        if (socket!!.isConnected) {
            if (socket != null) {
                socket!!.sendMessage(messageText)
            }
        } else {
            SocketClient.removeCallback(this)
        }
    }

    /**
     * Any incoming message ends this exchange, so the listener is removed and the shared client
     * deleted.
     */
    override fun onMessage(message: Message?) {
        if (socket != null) {
            SocketClient.removeCallback(this)
            SocketClient.deleteInstance()
        }
    }

    override fun onDisconnectReason() {

    }

    override fun onReconnect() {
    }

    override fun onDisconnect() {
    }

    override fun onClientUpdated() {
    }

    override fun onUnauthorized() {
        SocketClient.removeCallback(this)
    }

    override fun onTyping() {
    }

    override fun onHistoryLoaded(loaded: Int, total: Int) {
    }

    override fun onMessageBotStatus(status: String) {
    }

    companion object {

        private const val KEY_NOTIFICATION_ID = "key_notification_id"

        /**
         * Builds the broadcast that targets this receiver with REPLY_ACTION and the id of the
         * notification to cancel; onReceive falls back to id 1 when the extra is missing.
         */
        fun getReplyMessageIntent(
            context: Context,
            notificationId: Int
        ): Intent {
            val intent = Intent(context, NotificationBroadcastReceiver::class.java)
            intent.action = PushMessagingService.REPLY_ACTION
            intent.putExtra(KEY_NOTIFICATION_ID, notificationId)
            return intent
        }
    }
}
