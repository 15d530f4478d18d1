/*
 * Receives Firebase pushes and turns each into one local notification with a badge count.
 * onMessageReceived reads the title, text and related object from the notification payload or from
 * the data map, where a custom JSON whose a.type is notice marks a notice. For other pushes with
 * valid credentials it attaches to the shared SocketClient; onConfigured then requests history,
 * and onHistoryLoaded posts the notification and releases the socket. In the remaining cases
 * sendNotification runs immediately. Each post bumps the stored message count and the launcher
 * badge, and the notification carries a reply action handled by NotificationBroadcastReceiver.
 */
package com.privilix.privilix.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.privilix.privilix.PrivilixApplication
import com.privilix.privilix.R
import com.privilix.privilix.entities.Credentials
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.socket.SocketClient
import com.privilix.privilix.socket.SocketEventListener
import com.privilix.privilix.ui.activities.MainActivity
import com.privilix.privilix.ui.activities.SplashScreenActivity

import io.realm.Realm

import org.json.JSONException
import org.json.JSONObject

import me.leolin.shortcutbadger.ShortcutBadger

class PushMessagingService : FirebaseMessagingService(), SocketEventListener {

    private var socket: SocketClient? = null
    /**
     * Title, text and related object of the latest push, held in fields so onHistoryLoaded can
     * post them after the socket round trip.
     */
    private var title: String? = null
    private var text: String? = null
    private var relatedObjectType: String? = null
    private var relatedObjectId: String? = null
    private var credentials: Credentials? = null

    /**
     * Unread count loaded from AppStorage, incremented for each posted notification and written
     * back.
     */
    private var messageCount: Int = 0
    private var messageCountChat: Int = 0
    private var notice: Boolean = false

    /**
     * The new token is registered only when a socket from an earlier push is held.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        if (socket != null) {
            socket!!.registrationDevice(token)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        storage = AppStorage(this)
        credentials = storage!!.credentials
        messageCount = storage!!.messageCount

        val realm = Realm.getDefaultInstance()
        messageCountChat = realm.where(Message::class.java).equalTo("deleted", false).findAll().size
        realm.close()
        notice = false

        // Notification payloads have no related object, so both values are set to empty strings.
        if (remoteMessage.notification != null) {
            title = remoteMessage.notification!!.title
            text = remoteMessage.notification!!.body
            relatedObjectType = ""
            relatedObjectId = ""
        } else {
            val data = remoteMessage.data
            if (data.isNotEmpty()) {
                title = getString(R.string.app_name)
                relatedObjectType = data["related_object_type"]
                relatedObjectId = data["related_object_id"]
                text = ""
                // message wins over alert; with neither key, the text stays empty.
                if (data["message"] != null) {
                    text = data["message"]
                } else if (data["alert"] != null) {
                    text = data["alert"]
                }

                val custom = data["custom"]
                notice = false
                if (custom != null) {
                    try {
                        // custom must parse as JSON holding an object a with a string type; notice
                        // is true only when type is notice, and any parse failure or missing key
                        // leaves it false.
                        val type =
                            JSONObject(custom).getJSONObject("a").getString("type")
                        notice = type == "notice"
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // For non-notice pushes the socket connects and loads history. While the main screen is
        // not visible, onHistoryLoaded then posts and counts it.
        if (!notice) {

            // Invalid or absent credentials clear the socket, so the push is posted at once below.
            val credentials = storage!!.credentials
            if (credentials != null && credentials.isValidate) {
                socket = SocketClient.getOrCreateInstance(
                    baseContext,
                    credentials.accessToken
                )
            } else {
                socket = null
            }
            if (socket != null) {
                SocketClient.addCallback(this)
            }
        }

        // Posted at once, unless onHistoryLoaded will post it.
        if (socket == null || !PrivilixApplication.isMainActivityNotVisible()) {
            sendNotification(title, text, relatedObjectType, relatedObjectId)
            messageCount++
            if (storage != null) {
                storage!!.saveMessageCount(messageCount)
            }
            ShortcutBadger.applyCount(applicationContext, messageCount)
        }
    }

    /**
     * Builds and posts the notification; type and index travel as the objectType and objectId
     * extras to the activity that opens on tap.
     */
    private fun sendNotification(
        title: String?,
        text: String?,
        type: String?,
        index: String?
    ) {

        PrivilixApplication.incrementCountMessages()

        // The app name serves as both the channel id and the channel name.
        val channelId = getString(R.string.app_name)
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(this, channelId)

        val defaultSound =
            Uri.parse("android.resource://$packageName/" + R.raw.notification)

        builder
            .setSmallIcon(R.drawable.push_icon_small)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(false)
            .setLargeIcon(
                BitmapFactory.decodeResource(
                    resources,
                    R.drawable.push_icon
                )
            )

        val color = ContextCompat.getColor(this, R.color.colorAccentBlack)

        builder.setColor(color)
        builder.setSound(defaultSound)
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS or NotificationCompat.DEFAULT_VIBRATE)

        
        // Null below Android N, where the reply action is left out.
        val replyPendingIntent = getReplyPendingIntent()
        if (replyPendingIntent != null) {
            // This key must match KEY_REPLY, which getReplyMessage reads back in
            // NotificationBroadcastReceiver.
            val remoteInput = RemoteInput.Builder("key_reply_message")
                .setLabel("Ответить оператору")
                .build()

            builder.addAction(
                NotificationCompat.Action.Builder(
                    R.drawable.push_icon_small, "Ответить оператору",
                    replyPendingIntent
                )
                    .addRemoteInput(remoteInput)
                    .setAllowGeneratedReplies(true)
                    .build()
            )
        }
        

        // MainActivity opens when PrivilixApplication.mayResume() is true; otherwise the app
        // starts from the splash screen.
        val intent: Intent = if (PrivilixApplication.mayResume()) {
            Intent(
                applicationContext,
                MainActivity::class.java
            )
        } else {
            Intent(
                applicationContext,
                SplashScreenActivity::class.java
            )
        }

        intent.putExtra("objectType", type)
        intent.putExtra("objectId", index)
        // Clears the existing task so the chosen activity starts fresh with the extras.
        intent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK

        // The request code is the current time truncated to Int, so successive notifications get
        // distinct PendingIntents instead of reusing the first one's extras.
        val pendingIntent =
            PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, 0)
        builder.setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from Android O onward; creating a channel that already exists leaves its
        // user-facing settings in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.setSound(defaultSound, attributes)
            notificationManager.createNotificationChannel(channel)
        }
        // The fixed NOTIFICATION_ID of 1 means each push replaces the previous notification rather
        // than stacking.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    /**
     * The fixed request code 100 with FLAG_UPDATE_CURRENT keeps a single reply PendingIntent whose
     * extras are refreshed on each call.
     */
    private fun getReplyPendingIntent(): PendingIntent? {
        var returnValue: PendingIntent? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            val intent =
                NotificationBroadcastReceiver.getReplyMessageIntent(this, NOTIFICATION_ID)

            returnValue = PendingIntent.getBroadcast(
                applicationContext, 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        return returnValue
    }

    /**
     * Requests the last 50 history entries for the profile's phoneUser, or for an empty id when no
     * profile is stored.
     */
    private fun getHistory() {
        val userId = if (storage != null && storage!!.getProfile() != null) storage!!.getProfile().phoneUser else ""
        if (socket != null) {
            socket!!.getHistory(50, userId, true)
        }
    }

    override fun onConfigured() {
        getHistory()
    }

    /**
     * Posts only while the main screen is not visible, then detaches from and deletes the shared
     * socket client.
     */
    override fun onHistoryLoaded(loaded: Int, total: Int) {
        if (PrivilixApplication.isMainActivityNotVisible()) {
            sendNotification(title, text, relatedObjectType, relatedObjectId)
            messageCount++
            if (storage != null) {
                storage!!.saveMessageCount(messageCount)
            }
            ShortcutBadger.applyCount(this, messageCount)

            if (socket != null) {
                SocketClient.removeCallback(this)
                SocketClient.deleteInstance()
                socket = null
            }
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
    }

    override fun onMessage(message: Message?) {
    }

    override fun onTyping() {
    }

    override fun onMessageBotStatus(status: String) {
    }

    companion object {

        const val REPLY_ACTION = "com.privilix.privilix.gcm.REPLY_ACTION"
        private const val NOTIFICATION_ID = 1
        private const val KEY_REPLY = "key_reply_message"
        /**
         * Shared AppStorage set on each received push and read by getHistory; only this class
         * assigns it.
         */
        @JvmStatic
        var storage: AppStorage? = null
            private set

        /**
         * Returns null when the intent carries no RemoteInput results.
         */
        @JvmStatic
        fun getReplyMessage(intent: Intent): CharSequence? {
            val remoteInput = RemoteInput.getResultsFromIntent(intent)
            return remoteInput?.getCharSequence(KEY_REPLY)
        }
    }
}
