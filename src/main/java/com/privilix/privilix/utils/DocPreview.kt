/*
 * Finds the byte size of the document at the message's URL on a background thread, then hands that
 * size and the message id to DatabaseUtils on the main thread once the task ends.
 */
package com.privilix.privilix.utils

import android.annotation.SuppressLint
import android.os.AsyncTask

import java.net.HttpURLConnection
import java.net.URL

class DocPreview(
    private val messageId: String?,
    private val messageContent: String?
) : AsyncTask<String, Void, Int>() {

    private var fileSize = 0

    override fun doInBackground(vararg params: String): Int {
        try {
            val url = URL(messageContent)
            val connection = url.openConnection()
            connection.connect()
            // contentLength is -1 when the server sends no length. A null or unreachable URL
            // throws here and is caught, so the field keeps 0 and 0 is what gets saved.
            fileSize = connection.contentLength
            (connection as? HttpURLConnection)?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return fileSize
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onPostExecute(result: Int) {
        super.onPostExecute(result)
        DatabaseUtils.saveMessageAfterDocPreview(messageId, null, result)
    }
}
