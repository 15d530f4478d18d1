/*
 * Binds an outgoing text message into its chat row. After the base binding, setMessage picks the
 * bubble from the delivery flag, masks card numbers in the body, sets the time and hides all reply
 * views. Then setReplyMessage shows the ones the quoted type needs. Reply handling matches
 * TextInViewHolder except for its own TextOut listener classes and an extra branch for quoted
 * requests; places reuse TextInViewHolder.placeName.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.message.MessageReply
import com.privilix.privilix.helpers.MaskCardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.utils.AudioDataRetriever
import com.privilix.privilix.utils.ParseUrl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * A text message of the client, its card numbers masked with R.array.card_mask and its bubble
 * marked when it was not delivered, with the message it answers quoted above it when it has one.
 * Tapping the quote asks the listener to show that message.
 */
class TextOutViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {

    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)

    private val llReply: ConstraintLayout = itemView.findViewById(R.id.ll_reply)
    private val tvReply: TextView = itemView.findViewById(R.id.tv_reply)
    private val ivReplyImage: ImageView = itemView.findViewById(R.id.iv_reply_image)
    private val tvTextSignLink: TextView = itemView.findViewById(R.id.tv_sign_link)
    private val tvReplyUrl: TextView = itemView.findViewById(R.id.tv_link)
    private val ivReplyIcon: ImageView = itemView.findViewById(R.id.imageView5)
    private val llContent: LinearLayout = itemView.findViewById(R.id.rl_content)

    override fun setMessage(message: Message, isFirst: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isFirst, position, onItemMessageListener)
        // Set on both branches, since a reused holder would otherwise keep the previous message's
        // bubble.
        if (message.isNotDelivered) {
            llContent.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            llContent.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }
        mvText.setText(MaskCardHelper.transformByMasks(message.content, context.resources.getStringArray(R.array.card_mask)))
        tvDate.text = message.time

        // A recycled holder may still show the quote of the message it showed before.
        setGoneReplyViews()
        message.replyMessage?.let { setReplyMessage(it, onItemMessageListener) }

        // Runs after mvText has its text; true is passed here and false in the incoming holder.
        highlightSearchResult(mvText.textView, mvText.moreView, true)
        itemView.setOnLongClickListener(this)
        mvText.setOnLongClickListener(this)
    }

    override fun onTextChange(searchText: String) {
        super.onTextChange(searchText)
        highlightSearchResult(mvText.textView, mvText.moreView, true)
    }

    /**
     * Hides and empties every reply view and unsets the tap listener, so nothing from the
     * previously bound message shows when the new one has no quote.
     */
    private fun setGoneReplyViews() {
        llReply.visibility = View.GONE
        tvReply.visibility = View.GONE
        ivReplyImage.visibility = View.GONE
        tvTextSignLink.visibility = View.GONE
        tvReplyUrl.visibility = View.GONE
        ivReplyIcon.visibility = View.GONE
        ivReplyImage.setImageBitmap(null)
        tvTextSignLink.text = ""
        tvReplyUrl.text = ""
        llReply.setOnClickListener(null)
    }

    private fun setReplyMessage(reply: MessageReply, listener: OnItemMessageListener) {
        llReply.visibility = View.VISIBLE
        // Every quote first gets the general listener; the request and place branches replace it
        // with their own.
        llReply.setOnClickListener(TextOutReplyMessageClickListener(listener, reply))
        // For example, a file quote named "contract.pdf" in its document part shows that name. An
        // empty name with content ending in "/files/a.txt" shows "a.txt", and a type with no
        // branch shows its content as text.
        when (reply.type) {
            "text" -> if (reply.messagePartsUrl != null) setReplyLinkMessage(reply) else {
                // A text quote with URL parts goes to the link views instead, so tvReply shows
                // only for plain text, which is masked like the body.
                setReplyText(MaskCardHelper.transformByMasks(reply.content, context.resources.getStringArray(R.array.card_mask)))
                // A quoted link gets its preview once the page has been read.
                if (reply.content?.contains("http") == true && NetworkHelper.isNetworkAvailable(context)) ParseUrl().execute(reply.id)
            }
            "audio" -> {
                // No audio part, or one with duration 0, leaves the label without a time. For
                // example, the label shows alone rather than with " 01:23" as it would for 83,000
                // ms.
                val duration = reply.messagePartsAudio?.duration ?: 0L
                setReplyText(context.getString(R.string.reply_audio) +
                        if (duration != 0L) " " + formatter.format(Date(duration)) else "")
                // Without a stored duration it is read from the file and stored with the reply.
                if (reply.messagePartsAudio == null && reply.content != null) {
                    try {
                        // Only runs when the audio part is absent entirely. The flag is true when
                        // the content lacks "http", and TextOutReplyAudioListener receives the
                        // duration later.
                        AudioDataRetriever(reply.content, !reply.content.contains("http"))
                                .getDuration(TextOutReplyAudioListener(reply))
                    } catch (e: Exception) {
                        // Failures are only logged; the quote keeps its label with no time.
                        e.printStackTrace()
                    }
                }
            }
            "request" -> {
                setReplyText(reply.content)
                // Request quotes show their content as is and route taps to the request callback
                // instead of the general one.
                llReply.setOnClickListener(TextOutReplyRequestClickListener(listener, reply))
            }
            "place" -> {
                setReplyText(TextInViewHolder.placeName(reply.content))
                llReply.setOnClickListener(TextOutReplyPlaceClickListener(listener, reply))
            }
            "image", "video" -> {
                setReplyText(context.getString(if (reply.type == "image") R.string.reply_photo else R.string.reply_video))
                if (reply.type == "image") setReplyImage(reply.content)
            }
            "file" -> setReplyText(reply.messagePartsDoc?.name?.takeIf { it.isNotEmpty() }
                    ?: reply.content?.substringAfterLast("/") ?: context.getString(R.string.reply_file))
            else -> setReplyText(reply.content)
        }
    }

    private fun setReplyText(text: String?) {
        tvReply.visibility = View.VISIBLE
        tvReply.text = text
    }

    private fun setReplyLinkMessage(reply: MessageReply) {
        val parts = reply.messagePartsUrl
        tvTextSignLink.visibility = View.VISIBLE
        tvReplyUrl.visibility = View.VISIBLE
        ivReplyIcon.visibility = View.VISIBLE
        // The link title falls back to the quoted text and the URL line to an empty string; the
        // thumbnail loads only when the parts have an image.
        tvTextSignLink.text = parts.title ?: reply.content
        tvReplyUrl.text = parts.url ?: ""
        if (parts.image != null) setReplyImage(parts.image)
    }

    /**
     * The placeholder background is set when loading fails and cleared when it succeeds. Returning
     * false from both callbacks leaves Glide to set the image or error drawable itself.
     */
    private fun setReplyImage(link: String?) {
        ivReplyImage.visibility = View.VISIBLE
        val listener = object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                ivReplyImage.setBackgroundResource(R.drawable.balloon_bg_reply_media)
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                ivReplyImage.background = null
                return false
            }
        }
        Utils.loadImageWithListener(ivReplyImage, link, Utils.getGlideOptions(true, true), listener)
    }

    companion object {
        /**
         * Prints millisecond durations as minutes and seconds in UTC, shared by all instances of
         * this holder.
         */
        private val formatter = SimpleDateFormat("mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
