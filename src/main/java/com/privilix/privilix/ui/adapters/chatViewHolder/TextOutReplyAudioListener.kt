/*
 * Saves an audio duration against the reply message given at construction, once the duration
 * arrives through the OnAudioDataRetrieverListener callback.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import com.privilix.privilix.entities.message.MessageReply
import com.privilix.privilix.interfaces.OnAudioDataRetrieverListener
import com.privilix.privilix.utils.DatabaseUtils

class TextOutReplyAudioListener(private val message: MessageReply) :
    OnAudioDataRetrieverListener {
    override fun onDurationReceived(duration: Long) {
        DatabaseUtils.saveMessageReplyPartsAudio(message, duration)
    }
}
