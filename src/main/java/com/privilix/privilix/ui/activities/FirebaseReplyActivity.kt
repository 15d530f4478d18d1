/*
 * Lets the user type a reply to a notification and queues it as a text message. Pressing send
 * stores the message in the default Realm and takes a socket client when stored credentials are
 * valid. It then registers this activity as a socket listener, cancels the notification and
 * finishes. Later, onConfigured sends the stored message, and onMessage unregisters and deletes
 * the shared socket instance.
 */
package com.privilix.privilix.ui.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.privilix.privilix.R
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.firebase.PushMessagingService
import com.privilix.privilix.helpers.AppStorage
import com.privilix.privilix.helpers.KeyboardHelper
import com.privilix.privilix.socket.SocketClient
import com.privilix.privilix.socket.SocketEventListener

import io.realm.Realm

import java.util.Date
import java.util.UUID

class FirebaseReplyActivity : AppCompatActivity(), SocketEventListener {

  companion object {
    private const val KEY_NOTIFY_ID = "key_notify_id"
    @JvmStatic
    fun getReplyMessageIntent(context: Context?, notifyId: Int): Intent {
      val intent = Intent(context, FirebaseReplyActivity::class.java)
      intent.action = "com.privilix.privilix.gcm.REPLY_ACTION"
      intent.putExtra(KEY_NOTIFY_ID, notifyId)
      return intent
    }
  }

  private var mNotifyId: Int = 0
  private var message: CharSequence? = null
  private var messageText: Message? = null
  private var socket: SocketClient? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_reply)

    val intent: Intent = intent
    if ("com.privilix.privilix.gcm.REPLY_ACTION" == intent.action) {
      mNotifyId = intent.getIntExtra(KEY_NOTIFY_ID, 0)
    }

    findViewById<ImageButton>(R.id.mSendButton).setOnClickListener {
      sendMessage(mNotifyId)
      KeyboardHelper.hideKeyboard(findViewById<EditText>(R.id.mEditReply), this@FirebaseReplyActivity)
    }
    findViewById<ImageButton>(R.id.mCloseActivity).setOnClickListener {
      finish()
    }
    KeyboardHelper.showKeyboard(findViewById<EditText>(R.id.mEditReply), this)
  }

  private fun sendMessage(i: Int) {
    if (findViewById<EditText>(R.id.mEditReply).text != null &&
      !"".contentEquals(findViewById<EditText>(R.id.mEditReply).text)
    ) {
      // Only a non-empty edit box sets the field, so the check below skips saving and sending when
      // nothing was entered.
      message = findViewById<EditText>(R.id.mEditReply).text
    }
    if (message != null && !"".contentEquals(message)) {
      // Each send gets a new random UUID as its id, so copyToRealmOrUpdate inserts a new row
      // rather than updating an older message.
      messageText = Message("text", message.toString(), UUID.randomUUID().toString(), getMessageDate())
      saveMessage(messageText!!)
      val storage = PushMessagingService.storage
      val credentials = storage?.credentials

      if (credentials != null && credentials.isValidate) {
        socket =
          SocketClient.getOrCreateInstance(this, credentials.accessToken)
      }
      // socket is set only for valid credentials. Without them, the message is still saved locally
      // but no socket callbacks are registered.
      if (socket != null) {
        SocketClient.addCallback(this)
      }
    }
    updateNotification(i)
    finish()
  }

  private fun updateNotification(i: Int) {
    val notificationManager = NotificationManagerCompat.from(this)
    notificationManager.cancel(i)
  }

  private fun saveMessage(message: Message) {
    val realm = Realm.getDefaultInstance()
    if (!realm.isInTransaction) {
      realm.beginTransaction()
    }
    realm.copyToRealmOrUpdate(message)
    realm.commitTransaction()
    realm.close()
  }

  private fun getMessageDate(): Date {
    val ts = AppStorage.getServerTimeDiff(this@FirebaseReplyActivity)
    // -1 marks an unknown server offset. Otherwise the offset is added to the device clock; a
    // stored difference of 2000 ms stamps the message 2 seconds ahead of local time.
    return if (ts != -1L) {
      Date(Date().time + ts)
    } else {
      Date()
    }
  }

  override fun onUnauthorized() {
    SocketClient.removeCallback(this)
  }

  override fun onConfigured() {
    // Sends the message saved in sendMessage once the socket reports it is configured. A
    // disconnected socket just drops this listener.
    if (socket!!.isConnected()) {
      socket!!.sendMessage(messageText)
    } else {
      SocketClient.removeCallback(this)
    }
  }

  override fun onMessageBotStatus(status: String) {
  }

  override fun onMessage(message: Message?) {
    if (socket != null) {
      SocketClient.removeCallback(this)
      SocketClient.deleteInstance()
    }
  }

  override fun onTyping() {
  }

  override fun onHistoryLoaded(count: Int, total: Int) {
  }

  override fun onDisconnectReason() {
  }

  override fun onClientUpdated() {

  }

  override fun onReconnect() {

  }

  override fun onDisconnect() {

  }
}
