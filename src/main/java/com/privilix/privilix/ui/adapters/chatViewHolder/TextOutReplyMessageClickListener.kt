/*
 * Turns a view click into an onClickReplyMessage call on a listener that must be present, passing
 * the reply message bound at construction.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import com.privilix.privilix.entities.message.MessageReply
import com.privilix.privilix.interfaces.OnItemMessageListener

class TextOutReplyMessageClickListener(
    private val onItemMessageListener: OnItemMessageListener,
    private val message: MessageReply
) : View.OnClickListener {

    override fun onClick(view: View) =
        onItemMessageListener.onClickReplyMessage(message)
}
