/*
 * Turns a view click into an onClickReplyMessage call with the reply message bound at
 * construction.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.view.View
import com.privilix.privilix.entities.message.MessageReply
import com.privilix.privilix.interfaces.OnItemMessageListener

class TextOutReplyPlaceClickListener(
    private val onItemMessageListener: OnItemMessageListener?,
    private val message: MessageReply
) : View.OnClickListener {

    override fun onClick(view: View) {
        // The listener may be null, in which case the click does nothing.
        onItemMessageListener?.onClickReplyMessage(message)
    }
}
