/*
 * Row for an incoming file message. After the shared binding it shows the time and a file name
 * taken from the content path. When the document part has a non-zero width, it shows that part's
 * name and a size label. Otherwise it asks the listener, through onScreenMessage, about the
 * message while a network is available.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.interfaces.OnItemMessageListener

class FileInViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val tvDate: TextView = itemView.findViewById<TextView>(R.id.tv_date)
    private val tvSign: TextView = itemView.findViewById<TextView>(R.id.tv_sign)
    private val tvSignSize: TextView = itemView.findViewById<TextView>(R.id.tv_sign_size)

    override fun setMessage(message: Message, isCurrentDay: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isCurrentDay, position, onItemMessageListener)

        tvDate.text = message.time
        // The name is the text after the last "/": "files/docs/a.pdf" gives "a.pdf". With no
        // slash, lastIndexOf returns -1, so the whole content is used.
        var fileName = message.getContent().substring(message.getContent().lastIndexOf("/") + 1)
        tvSign.text = fileName
        tvSignSize.text = ""

        if(message.messagePartsDoc != null){
            val messagePartsDoc = message.messagePartsDoc
            if(messagePartsDoc != null) {
                // The document's own name replaces the path-derived name only if it is non-empty,
                // and it reaches tvSign only in the non-zero width branch below.
                if (messagePartsDoc.name != null && messagePartsDoc.name.length > 0) {
                    fileName = messagePartsDoc.name
                }
                if (messagePartsDoc.width != 0) {
                    // The width is divided by 1024 with integer division: 2048 gives "(2 kB)",
                    // 1500 gives "(1 kB)", and 500 gives "(0 kB)".
                    val fileSize = "(" + messagePartsDoc.width / 1024 + " kB)"
                    tvSign.text = fileName
                    tvSignSize.text = fileSize
                } else {
                    // With a zero width the size label stays empty. The listener receives the
                    // message id and content only when NetworkHelper reports a network.
                    if (NetworkHelper.isNetworkAvailable(context)) {
                        onItemMessageListener.onScreenMessage(message.id, message.getContent())
                    }
                }
            }
        }else{
            // Messages with no document part take the same onScreenMessage path, under the same
            // network check.
            if (NetworkHelper.isNetworkAvailable(context)) {
                onItemMessageListener.onScreenMessage(message.id, message.getContent())
            }
        }
    }
}
