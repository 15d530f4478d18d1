package com.privilix.privilix.utils

import android.os.AsyncTask

import java.net.HttpURLConnection
import java.net.URL

/**
 * Reads the size of the legal chat document at messageContent off the main thread, then stores it
 * on the message with messageId.
 */
class LegalDocPreview(
    private val messageId: Int,
    private val messageContent: String?
) : AsyncTask<String, Void, Int>() {

    private var fileSize = 0

    override fun doInBackground(vararg params: String): Int {
        try {
            val connection = URL(messageContent).openConnection()
            connection.connect()
            // contentLength is -1 when the server sends no length; on any failure fileSize stays 0.
            fileSize = connection.contentLength
            (connection as? HttpURLConnection)?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return fileSize
    }

    override fun onPostExecute(result: Int) {
        super.onPostExecute(result)
        DatabaseUtils.saveLegalMessageAfterDocPreview(messageId, result)
    }
}
