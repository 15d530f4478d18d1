/*
 * Binds an outgoing file message into a chat row. It picks a balloon background by delivery state,
 * shows the time, and labels the file with the last path segment of the message content. When the
 * message has a doc part with a non-zero width, that value is shown as a kilobyte size. Otherwise,
 * if the network is available, the message id and content are passed to the listener's
 * onScreenMessage.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.interfaces.OnItemMessageListener

/**
 * Класс для отображения исходящих сообщений с файлом
 */
class FileOutViewHolder(itemView: View, service: Service, tariff: Tariff)
    : ChatViewHolder(itemView, service, tariff) {

    private val tvDate: TextView
    private val tvSign: TextView
    private val tvSignSize: TextView
    private val linearLayout: LinearLayout

    override fun setMessage(message: Message, isRead: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isRead, position, onItemMessageListener)
        if(message.isNotDelivered)
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered);
        else
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_sended);

        tvDate.text = message.time
        // Keeps the text after the last slash, so "files/report.pdf" gives "report.pdf"; with no
        // slash, lastIndexOf returns -1 and the whole content is used.
        var fileName = message.content.substring(message.content.lastIndexOf("/") + 1)
        tvSign.text = fileName;
        // This default size label is replaced below only when the doc part has a non-zero width.
        tvSignSize.setText(R.string.file_kb);

        if(message.messagePartsDoc != null) {
            val messagePartsDoc = message.messagePartsDoc;
            if(messagePartsDoc != null) {
                if(messagePartsDoc.name != null && messagePartsDoc.name.length > 0)
                    // A non-empty name from the doc part replaces the path-derived name, but it
                    // reaches tvSign only in the non-zero width branch.
                    fileName = messagePartsDoc.name;

                if(messagePartsDoc.width != 0) {
                    // Integer division by 1024, so 5000 gives "(4 kB)" and any value under 1024
                    // gives "(0 kB)".
                    val size = "(" + (messagePartsDoc.width / 1024).toString() + " kB)";
                    tvSign.text = fileName;
                    tvSignSize.text = size;
                } else if(NetworkHelper.isNetworkAvailable(context)) {
                    onItemMessageListener.onScreenMessage(message.id, message.content)
                }
            }
        } else if(NetworkHelper.isNetworkAvailable(context)) {
            onItemMessageListener.onScreenMessage(message.id, message.content)
        }
    }

    /**
     * Assigns the view references that are declared without initializers, once per holder, before
     * any setMessage call.
     */
    init {
        tvSignSize = itemView.findViewById(R.id.tv_sign_size);
        tvSign = itemView.findViewById(R.id.tv_sign);
        tvDate = itemView.findViewById(R.id.tv_date);
        linearLayout = itemView.findViewById(R.id.rl_content);
    }
}
