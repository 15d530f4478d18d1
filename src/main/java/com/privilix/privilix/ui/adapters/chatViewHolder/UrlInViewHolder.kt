/*
 * Binds a chat row whose message content is a link, showing either a fetched preview (address,
 * title, image) or the raw content underlined. setMessage first resets every view it may have
 * changed on an earlier bind, then draws the optional reply block through setGoneReplyViews and
 * setReplyMessage, and then fills the preview. When preview parts are missing, it starts ParseUrl
 * with the message or reply id. The only state carried between binds is openPicture, which lets a
 * repeated bind of the same preview image skip reloading it.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.message.MessageReply
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.utils.ParseUrl

/**
 * View references are looked up once at construction, and setMessage is called for each bind, so
 * every view it touches must be reset there.
 */
class UrlInViewHolder(
        itemView: View,
        service: Service?,
        tariff: Tariff?
) : ChatViewHolder(itemView, service, tariff) {
    /**
     * Holds the image address last loaded into ivUrlImage. For example, binding "a" and then "a"
     * again makes samePicture true and skips the load. Any bind without a preview image sets it
     * back to null.
     */
    private var openPicture: String? = null

    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val tvUrlTitle: TextView = itemView.findViewById(R.id.tv_url_title)
    private val tvUrl: TextView = itemView.findViewById(R.id.tv_url)
    private val ivUrlImage: ImageView = itemView.findViewById(R.id.iv_url_image)


    /**
     * These reply views are hidden and cleared on every bind by setGoneReplyViews, and they are
     * shown again only by setReplyMessage and setReplyLinkMessage.
     */
    private val llReply: ConstraintLayout = itemView.findViewById(R.id.ll_reply)
    private val tvReply: TextView = itemView.findViewById(R.id.tv_reply)
    private val ivReplyImage: ImageView = itemView.findViewById(R.id.iv_reply_image)
    private val tvTextSignLink: TextView = itemView.findViewById(R.id.tv_sign_link)
    private val tvReplyUrl: TextView = itemView.findViewById(R.id.tv_link)
    private val ivReplyIcon: ImageView = itemView.findViewById(R.id.imageView5)

    /**
     * Suppresses the DefaultLocale lint warning for this method.
     */
    @SuppressLint("DefaultLocale")
    override fun setMessage(message: Message, isOwn: Boolean, position: Int,
                            onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, isOwn, position, onItemMessageListener)

        tvDate.text = message.time

        // An earlier bind with a title leaves the title at two lines with an end ellipsis. Without
        // this reset, a plain-content message would be clipped.
        tvUrlTitle.text = ""
        tvUrl.text = ""
        tvUrl.visibility = View.GONE
        tvUrlTitle.maxLines = Int.MAX_VALUE
        tvUrlTitle.ellipsize = null

        // Must run before setReplyMessage so that a message without a reply never shows the reply
        // of an earlier bind.
        setGoneReplyViews()

        // Lets link spans in either text react to touches instead of being drawn only.
        tvUrlTitle.movementMethod = LinkMovementMethod.getInstance()
        tvUrl.movementMethod = LinkMovementMethod.getInstance()

        val content = SpannableString(message.content)
        // The underline covers the whole content, from index 0 to its length. An empty content
        // gives an empty range.
        content.setSpan(UnderlineSpan(), 0, message.content.length, 0)

        tvUrlTitle.text = content
        tvUrlTitle.setOnClickListener {
            // Only the scheme of the content is lowercased after it is parsed. This
            // listener is replaced below when preview parts exist and that code is reached.
            val browserIntent = Intent("android.intent.action.VIEW", Uri.parse(message.content).normalizeScheme())
            try {
                context.startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
                // No installed app can open this content.
            }
        }

        if (message.replyMessage != null) {
            val replyMessage = message.replyMessage
            setReplyMessage(replyMessage, onItemMessageListener)
        }

        // When preview parts exist, the address line appears only if url is non-null. A non-null
        // title replaces the underlined content with plain text of at most two lines.
        if (message.messagePartsUrl != null) {
            val URLmessagePartsUrl = message.messagePartsUrl

            if (URLmessagePartsUrl != null) {
                if (URLmessagePartsUrl.url != null) {
                    tvUrl.text = URLmessagePartsUrl.url
                    tvUrl.visibility = View.VISIBLE
                }
            }
            if (URLmessagePartsUrl != null) {
                if (URLmessagePartsUrl.title != null) {
                    tvUrlTitle.isSingleLine = false
                    tvUrlTitle.maxLines = 2
                    tvUrlTitle.ellipsize = TextUtils.TruncateAt.END
                    tvUrlTitle.text = URLmessagePartsUrl.title
                }
            }

            // ivUrlImage is shown only while the parts carry an image. Otherwise it is hidden.
            if (URLmessagePartsUrl != null && URLmessagePartsUrl.image != null) {
                ivUrlImage.visibility = View.VISIBLE

                // The same picture is already shown; only its reload is skipped
                val samePicture = openPicture != null && openPicture == URLmessagePartsUrl.image
                openPicture = URLmessagePartsUrl.image

                val requestOptions = Utils.getGlideOptionsCenterCrop(true,
                        true)

                // A failed load leaves the reply-media background on the view, and a successful
                // one removes the placeholder background. Returning false lets Glide still deliver
                // the result to the view as usual.
                val requestListener = object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any, target:
                    Target<Drawable>, isFirstResource: Boolean): Boolean {
                        ivUrlImage.setBackgroundResource(R.drawable.balloon_bg_reply_media)
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>,
                                                 dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        ivUrlImage.background = null
                        return false
                    }
                }

                // Clearing the bitmap and setting the placeholder before loading keeps the
                // previous row's image from showing while the new one loads.
                if (!samePicture) {
                    ivUrlImage.setImageBitmap(null)
                    ivUrlImage.setBackgroundResource(R.drawable.balloon_bg_image_client)
                    Utils.loadImageWithListener(ivUrlImage, URLmessagePartsUrl.image,
                            requestOptions, requestListener)
                }
            } else {
                ivUrlImage.visibility = View.GONE
            }

            // Opens link when it is set and falls back to the message content otherwise. For
            // example, with link null and content "x", "x" is opened.
            tvUrlTitle.setOnClickListener {
                val url = if (URLmessagePartsUrl != null) {
                    if (URLmessagePartsUrl.link != null) {
                        URLmessagePartsUrl.link
                    } else {
                        message.content
                    }
                } else {
                    message.content
                }

                val browserIntent = Intent("android.intent.action.VIEW",
                        Uri.parse(url))
                context.startActivity(browserIntent)
            }

        } else {
            // Without preview parts, ParseUrl is started with the message id only when a network
            // is available. Its result is not applied in this method. Offline, the content is
            // shown without the underline span.
            if (NetworkHelper.isNetworkAvailable(context)) {
                val parseUrl = ParseUrl()
                parseUrl.execute(message.id)
            } else {
                tvUrlTitle.text = message.content
            }
        }

        // Reached on every path; only a bind without a preview image clears the view here.
        if (message.messagePartsUrl?.image == null) {
            openPicture = null
            ivUrlImage.setImageBitmap(null)
            ivUrlImage.setBackgroundResource(R.drawable.balloon_bg_image_client)
        }
    }

    /**
     * Hides the reply views and restores the reply image placeholder. tvReplyUrl keeps its
     * visibility, and only its text is emptied.
     */
    private fun setGoneReplyViews() {
        llReply.visibility = View.GONE
        ivReplyImage.visibility = View.GONE
        tvReply.visibility = View.GONE
        tvTextSignLink.visibility = View.GONE
        ivReplyIcon.visibility = View.GONE
        ivReplyImage.setImageBitmap(null)
        ivReplyImage.setBackgroundResource(R.drawable.balloon_bg_image_client)
        tvTextSignLink.text = ""
        tvReplyUrl.text = ""
    }

    /**
     * A click on the reply block hands the reply to the listener. A "text" reply with parts uses
     * the link layout. A "text" reply without parts shows its content and starts ParseUrl with the
     * reply id. Any other type shows its content only.
     */
    private fun setReplyMessage(reply: MessageReply, listener: OnItemMessageListener) {
        llReply.visibility = View.VISIBLE
        llReply.setOnClickListener { listener.onClickReplyMessage(reply) }

        if ("text" == reply.type) {
            if (reply.messagePartsUrl != null) {
                setReplyLinkMessage(reply)
            } else {
                setReplyTextMessage(reply)
                val parseUrl = ParseUrl()
                parseUrl.execute(reply.id)
            }
        } else {
            setReplyTextMessage(reply)
        }
    }

    /**
     * Shows the reply content as plain text.
     */
    private fun setReplyTextMessage(reply: MessageReply) {
        tvReply.visibility = View.VISIBLE
        tvReply.text = reply.content
    }

    /**
     * Fills the link form of the reply. A null title or url becomes an empty string, and the image
     * loads only when the parts carry one. Without parts, the content goes into tvTextSignLink,
     * and ParseUrl runs only when a network is available.
     */
    @SuppressLint("CheckResult")
    private fun setReplyLinkMessage(reply: MessageReply) {
        llReply.visibility = View.VISIBLE
        ivReplyImage.visibility = View.GONE
        tvTextSignLink.visibility = View.VISIBLE
        ivReplyIcon.visibility = View.VISIBLE

        if (reply.messagePartsUrl != null) {
            val partsUrl = reply.messagePartsUrl

            if (partsUrl != null) {
                val title = if (partsUrl.title != null) {
                    partsUrl.title
                } else {
                    ""
                }
                tvTextSignLink.text = title
            }

            if (partsUrl != null) {
                val url = if (partsUrl.url != null) {
                    partsUrl.url
                } else {
                    ""
                }
                tvReplyUrl.text = url
            }

            if (partsUrl != null && partsUrl.image != null) {
                ivReplyImage.visibility = View.VISIBLE

                // Same background handling as the preview image, applied here to the reply image.
                val requestListener = object : RequestListener<Drawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any, target:
                    Target<Drawable>, isFirstResource: Boolean): Boolean {
                        ivReplyImage.setBackgroundResource(R.drawable.balloon_bg_reply_media)
                        return false
                    }

                    override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>,
                                                 dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        ivReplyImage.background = null
                        return false
                    }
                }

                // The return value of dontAnimate is not used, which is why the CheckResult
                // warning is suppressed on this method.
                val requestOptions = Utils.getGlideOptions(true, true)
                requestOptions.dontAnimate()

                Utils.loadImageWithListener(ivReplyImage, partsUrl.image, requestOptions,
                        requestListener)
            } else {
                ivReplyImage.visibility = View.GONE
            }
        } else {
            tvTextSignLink.text = reply.content
            if (NetworkHelper.isNetworkAvailable(context)) {
                val parseUrl = ParseUrl()
                parseUrl.execute(reply.id)
            }
        }
    }
}
