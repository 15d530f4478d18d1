/*
 * Binds an incoming request-result bubble: time, optional result text, one tappable row per
 * attached link, and a "more" action that reports the resolved request id. Tapping a link with a
 * known MIME type either opens a cached copy or downloads it on a background thread and then opens
 * it. Images and PDFs go to app-private storage and RequestDocActivity; other types go to external
 * app storage and open in another app through a FileProvider URI. Links with no known type open
 * their address directly with ACTION_VIEW. downloadFile reports start and finish through the base
 * class's onMessageListener.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.privilix.privilix.R
import com.privilix.privilix.contracts.IContract
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.request.RequestUrl
import com.privilix.privilix.helpers.FileHelper
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.ui.activities.RequestDocActivity
import com.privilix.privilix.utils.DatabaseUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

class RequestInViewHolder(itemView: View, service: Service, tariff: Tariff)
    : ChatViewHolder(itemView, service, tariff), IContract.IMessage, IContract.IFile {
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    /**
     * Resolved on every bind: the stored request's id, else the message part's id, else -1. The
     * "more" listener reads this field when clicked, so it sees the latest bind.
     */
    private var requestId: Long = 0
    private val tvRequestMore: TextView = itemView.findViewById(R.id.tv_request_more)
    private val llRequestResult: LinearLayout = itemView.findViewById(R.id.ll_request_result)
    private val llRequestUrl: LinearLayout = itemView.findViewById(R.id.ll_request_url)
    private val tvRequestResult: TextView = itemView.findViewById(R.id.tv_request_result)

    override fun setMessage(message: Message, showTime: Boolean, position: Int,
                            onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showTime, position, onItemMessageListener)

        tvDate.text = message.time

        val messagePartsRequest = message.messagePartsRequest
        // The locally stored request takes priority over the copy embedded in the message.
        val request = DatabaseUtils.getRequestByID(messagePartsRequest.requestId)
        if (request != null && request.isValid()) {
            requestId = request.requestId
        } else if (messagePartsRequest.isValid) {
            requestId = messagePartsRequest.requestId
        } else {
            requestId = -1
        }
        // A null or empty result text hides the result block.
        if (messagePartsRequest.text != null && messagePartsRequest.text != "") {

            tvRequestResult.text = messagePartsRequest.text
            llRequestResult.visibility = View.VISIBLE
        } else {
            llRequestResult.visibility = View.GONE
        }
        // Show the link list if either the stored request or the message part has at least one
        // URL.
        if (messagePartsRequest.urls != null && messagePartsRequest.urls.size > 0 ||
            request != null && request.requestUrls != null && request.requestUrls.size > 0) {
            // Recycled holders would otherwise accumulate rows from earlier binds.
            llRequestUrl.removeAllViews()
            // The count and the items at 175 come from the same source, so index i stays in range.
            // For example, if the stored request has 2 URLs and the message part has 3, exactly 2
            // rows are built from the stored request.
            val size = if (request != null && request.requestUrls != null && request.requestUrls.size > 0)
                request.requestUrls.size
            else
                messagePartsRequest.urls.size
            for (i in 0 until size) {
                val requestUrl: RequestUrl? = if (request != null && request.requestUrls != null && request.requestUrls.size > 0)
                    request.requestUrls[i]
                else
                    messagePartsRequest.urls[i]

                // Inflated without a parent and then added to llRequestUrl below.
                val view = LayoutInflater.from(context).inflate(R.layout.item_message_request_url, null, false) as LinearLayout
                view.setOnClickListener {
                    // Taps do nothing unless both the message part and this URL are valid.
                    if (requestUrl != null && (null != messagePartsRequest) && messagePartsRequest.isValid && requestUrl.isValid) {
                        val address = requestUrl.url
                        val fileName = FileHelper.getFileNameFromUrlWithFormat(address)
                        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(address)
                        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)

                        // Same folder that downloadFile uses for MODE_PRIVATE, so an earlier
                        // download is found here by its URL-derived name.
                        val externalFileTemp = File("${context.filesDir}/request", fileName)
                        // Same folder that downloadFile uses for MODE_PUBLIC.
                        val internalFileTemp = File("${context.getExternalFilesDir(null)}/request", fileName)

                        // A null type means MimeTypeMap knows no type for the extension.
                        if (null != type) {
                            // images and PDFs open in the in-app viewer, other files in an external app
                            if (type.contains("image") || fileExtension == "pdf") {
                                if (externalFileTemp.exists()) {
                                    openFile(MODE_PRIVATE, externalFileTemp)
                                    // The click is reported to the listener only on the in-app
                                    // viewer path.
                                    onItemMessageListener.onClickMessage(message, position)
                                } else {
                                    downloadFile(MODE_PRIVATE, address)
                                    onItemMessageListener.onClickMessage(message, position)
                                }
                            } else {
                                if (internalFileTemp.exists()) {
                                    openFile(MODE_PUBLIC, internalFileTemp)
                                } else {
                                    downloadFile(MODE_PUBLIC, address)
                                }
                            }
                        } else {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
                            // The new-task flag lets startActivity be called from a context that
                            // is not an activity.
                            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            browserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(browserIntent)
                        }
                    }
                }
                llRequestUrl.addView(view)
            }
            llRequestUrl.visibility = View.VISIBLE
        } else {
            llRequestUrl.visibility = View.GONE
        }

        tvRequestMore.setOnClickListener {
            if (null != messagePartsRequest && messagePartsRequest.isValid)
                onItemMessageListener.onClickRequestMore(requestId, position)
        }
    }

    /**
     * Opens a local file in one of two ways. MODE_PRIVATE starts RequestDocActivity with the
     * absolute path, extension and MIME type as extras. MODE_PUBLIC wraps the file in a
     * FileProvider URI and sends ACTION_VIEW with read permission to any app that handles the
     * type. If the URI cannot be built, the exception is printed and nothing opens.
     */
    private fun openFile(mode: Int, file: File) {
        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.path)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
        if (mode == MODE_PRIVATE) {
            val activityIntent = Intent(context, RequestDocActivity::class.java)
            activityIntent.putExtra("request_uri", file.absolutePath)
            activityIntent.putExtra("request_extension", fileExtension)
            activityIntent.putExtra("request_type", type)
            context.startActivity(activityIntent)
        }
        // A separate check rather than else; the two constants differ, so at most one branch runs.
        if (mode == MODE_PUBLIC) {
            val uri = try {
                FileHelper.getUriFileProvider(context, file)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (null != uri) {
                val newIntent = Intent(Intent.ACTION_VIEW)
                newIntent.setDataAndType(uri, type)
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                try {
                    context.startActivity(newIntent)
                } catch (e: ActivityNotFoundException) {
                    // Posted to the view's thread because openFile is also called from the
                    // download thread, where a Toast cannot be shown directly.
                    itemView.post {
                        Toast.makeText(context, context.getString(R.string.no_apps_for_file), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Calls onClickRequestsMessage on the caller's thread, then starts a thread that streams the
     * URL into a temp file in the mode's request folder. The file is renamed to the name derived
     * from the URL, onLoadedRequestMessage is called, and the file is opened in the same mode.
     */
    private fun downloadFile(mode: Int, address: String) {
        // The listener is read once here, before the thread starts; the thread uses this value.
        val onItemMessageListener = onMessageListener
        onItemMessageListener?.onClickRequestsMessage()
        Thread( {
            try {
                val url = URL(address)
                val fileName = FileHelper.getFileNameFromUrlWithFormat(address)

                val connection = url.openConnection() as HttpURLConnection
                try {
                    val inputStream = connection.inputStream
                    try {
                        var dir: File? = null
                        if (mode == MODE_PRIVATE) dir = File(context.filesDir, "request")
                        if (mode == MODE_PUBLIC) dir = File(context.getExternalFilesDir(null), "request")
                        // Create the request folder on first use; createTempFile needs it to
                        // exist.
                        if (null != dir && !dir.exists()) dir.mkdirs()
                        // download into a temp file first, then rename to the final name
                        val file = File.createTempFile("temp", null, dir)
                        val outputStream = FileOutputStream(file)
                        try {
                            val buffer = ByteArray(1024)
                            var accepted: Int

                            // Copy in 1024-byte chunks until read returns -1 at end of stream,
                            // writing only the bytes actually read.
                            while (true) {
                                accepted = inputStream.read(buffer)
                                if (accepted <= 0) break
                                outputStream.write(buffer, 0, accepted)
                            }
                        } finally {
                            // Closed before the rename so the final file holds the complete data.
                            outputStream.close()
                        }
                        // After the rename, the exists() checks in the click handler find the file
                        // and skip the download on the next tap.
                        val newFile = File(dir, fileName)
                        file.renameTo(newFile)
                        onItemMessageListener?.onLoadedRequestMessage()
                        openFile(mode, newFile)
                    } finally {
                        // Cleanup runs innermost first: output stream, then input stream, then the
                        // connection.
                        inputStream.close()
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: MalformedURLException) {
                e.printStackTrace()
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        } ).start()
    }

    companion object {
        /**
         * Storage and opening modes: 0 uses the app-private folder and the in-app viewer, 1 uses
         * the external app folder and an external app.
         */
        private const val MODE_PRIVATE = 0
        private const val MODE_PUBLIC = 1
    }
}
