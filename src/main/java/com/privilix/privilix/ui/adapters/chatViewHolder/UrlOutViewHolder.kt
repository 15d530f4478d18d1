/*
 * Binds an outgoing link message in the chat list. It colours the balloon by delivery state, shows
 * the time and the underlined content as a clickable title, and resets the reply block before
 * filling it when the message has a reply. When preview parts exist, their url, title and image
 * replace the plain view; when they don't, ParseUrl is started with the message id if the network
 * is up. The openPicture field carries over from one bind to the next so the same preview image is
 * not loaded twice, and it is cleared at the end whenever the message has no preview image.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.UnderlineSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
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
 * Holder for one outgoing link message. Every view is looked up once here and reused by each later
 * setMessage call.
 */
class UrlOutViewHolder (
    itemView: View,
    service: Service?,
    tariff: Tariff?
) : ChatViewHolder(itemView, service, tariff) {

    private val tvDate = itemView.findViewById<TextView>(R.id.tv_date)

    private val tvUrlTitle = itemView.findViewById<TextView>(R.id.tv_url_title)
    private val tvUrl = itemView.findViewById<TextView>(R.id.tv_url)
    private val ivUrlImage = itemView.findViewById<ImageView>(R.id.iv_url_image)

    /**
     * Reply block views. setGoneReplyViews hides and clears them on every bind, and
     * setReplyMessage or setReplyLinkMessage then shows only the ones the reply needs.
     */
    private val llReply = itemView.findViewById<ConstraintLayout>(R.id.ll_reply)
    private val tvReply = itemView.findViewById<TextView>(R.id.tv_reply)
    private val ivReplyImage = itemView.findViewById<ImageView>(R.id.iv_reply_image)
    private val tvTextSignLink: TextView = itemView.findViewById(R.id.tv_sign_link)
    private val tvReplyUrl: TextView = itemView.findViewById(R.id.tv_link)
    private val ivReplyIcon: ImageView = itemView.findViewById(R.id.imageView5)

    /**
     * Preview image URL of the last bind on this holder. setMessage compares against it to skip
     * loading the same image again.
     */
    private var openPicture: String? = null

    /**
     * Message balloon; its background is swapped on each bind to show whether the message was
     * delivered.
     */
    private val linearLayout = itemView.findViewById<LinearLayout>(R.id.rl_content)

    @SuppressLint("DefaultLocale")
    override fun setMessage(
        message: Message,
        isFirst: Boolean,
        position: Int,
        onItemMessageListener: OnItemMessageListener
    ) {
        super.setMessage(message, isFirst, position, onItemMessageListener)
        // Both branches set a background, so a bind never keeps the previous message's delivery
        // colour.
        if(message.isNotDelivered) {
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }
        tvDate.text = message.time
        // These resets undo what an earlier bind may have left: a hidden url line and a title with
        // no line limit or ellipsis. The preview branch narrows the title again only when a
        // preview title exists.
        tvUrlTitle!!.text = ""
        tvUrl!!.text = ""
        tvUrl!!.visibility = View.GONE
        tvUrlTitle.maxLines = Int.MAX_VALUE
        tvUrlTitle.ellipsize = null
        //set disable views reply message
        setGoneReplyViews()
        // LinkMovementMethod lets link spans inside both text views react to taps.
        tvUrlTitle.movementMethod = LinkMovementMethod.getInstance()
        tvUrl.movementMethod = LinkMovementMethod.getInstance()
        var string: Spannable
        string = SpannableString(message.content)
        // The underline covers the whole content, so for content "example.com" the span runs from
        // 0 to 11.
        string.setSpan(UnderlineSpan(),0,message.content.length,0)
        tvUrlTitle!!.text = string
        tvUrlTitle!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                var url: String = message.content
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url).normalizeScheme())
                try {
                    context!!.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // No installed app can open this content.
                }
            }
        })

        //show reply message if message have one
        if (message.replyMessage != null) {
            // The reply is shown only when present; otherwise the reply views stay hidden from
            // setGoneReplyViews.
            val reply = message.replyMessage
            setReplyMessage(reply!!, onItemMessageListener)
        }
        if (message.messagePartsUrl != null) {
            val parts = message.messagePartsUrl
            //set url
            if (parts?.url != null) {
                tvUrl.visibility = View.VISIBLE
                tvUrl.text = parts.url
            }
            //set title
            if (parts?.title != null) {
                // A preview title is limited to two lines ending in an ellipsis, and it replaces
                // the underlined content.
                tvUrlTitle.isSingleLine = false
                tvUrlTitle.maxLines = 2
                tvUrlTitle.ellipsize = TextUtils.TruncateAt.END
                tvUrlTitle.text = parts.title
            }
            //set image
            if (parts?.image != null) {
                // A rebind to the same preview image keeps the picture already shown and skips
                // only the load.
                val samePicture = openPicture != null && openPicture == parts.image
                // The new image is recorded before the load starts, so a rebind with the same
                // image sees samePicture as true.
                openPicture = parts.image
                ivUrlImage.visibility = View.VISIBLE
                val options = Utils.getGlideOptions(true, true)

                // On failure the view gets the reply media placeholder background, and on success
                // that background is cleared. Both callbacks return false, so Glide still applies
                // the result or error to the view itself.
                val listener = object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivUrlImage.setBackgroundResource(R.drawable.balloon_bg_reply_media)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable?>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivUrlImage.background = null
                        return false
                    }
                }

                // When the image is the same as on the last bind, the load is skipped and the
                // drawable already in the view stays.
                if (!samePicture) Utils.loadImageWithListener(ivUrlImage, parts.image, options, listener)
            } else {
                ivUrlImage.visibility = View.GONE
            }

            // Replaces the earlier click listener: the tap opens parts.link when it is set and the
            // raw content otherwise. Unlike the earlier listener, this one has no normalizeScheme
            // and no catch around startActivity.
            tvUrlTitle.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(if (parts?.link != null) parts.link else message.content))
                    context!!.startActivity(intent)
                }
            })
        }
        else {
            // Without preview parts, ParseUrl is started with the message id only when the network
            // is available. Offline, the title is set to plain content, which replaces the
            // underlined span with unstyled text.
            if (NetworkHelper.isNetworkAvailable(context)) {
                ParseUrl().execute(message.id)
            } else {
                tvUrlTitle!!.text = message.content
            }
        }
        // Covers both the no-parts case and parts without an image. Clearing openPicture makes the
        // next bind that does have an image load it instead of treating it as the same picture.
        if (message.messagePartsUrl?.image == null) {
            openPicture = null
            ivUrlImage.setImageBitmap(null)
        }
    }

    /**
     * Hides every reply view and clears the reply image and texts, so nothing from an earlier
     * reply shows through.
     */
    private fun setGoneReplyViews() {
        llReply.visibility = View.GONE
        ivReplyImage.visibility = View.GONE
        tvReply.visibility = View.GONE
        tvTextSignLink.visibility = View.GONE
        ivReplyIcon.visibility = View.GONE

        ivReplyImage.setImageBitmap(null)
        tvTextSignLink.text = ""
        tvReplyUrl.text = ""
    }

    /**
     * Shows the reply block and passes the reply to the listener when tapped. Only a reply of type
     * "text" that has preview parts gets the link layout; every other reply shows its content as
     * text.
     */
    private fun setReplyMessage(reply: MessageReply, listener: OnItemMessageListener) {
        llReply.visibility = View.VISIBLE
        llReply.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                listener.onClickReplyMessage(reply)
            }
        })
        if ("text" == reply.type) {
            if (reply.messagePartsUrl != null) {
                setReplyLinkMessage(reply)
            } else {
                setReplyTextMessage(reply)
            }
        } else {
            setReplyTextMessage(reply)
        }

    }

    private fun setReplyTextMessage(reply: MessageReply) {
        tvReply.visibility = View.VISIBLE
        tvReply.text = reply.content
    }

    /**
     * Shows the link label and icon, and hides the image until it is known that there is one to
     * load. A missing title or url becomes an empty string rather than leftover text. Unlike the
     * main preview, the reply image is reloaded on every bind.
     */
    @SuppressLint("CheckResult")
    private fun setReplyLinkMessage(reply: MessageReply) {
        llReply.visibility = View.VISIBLE
        ivReplyImage.visibility = View.GONE
        tvTextSignLink.visibility = View.VISIBLE
        ivReplyIcon.visibility = View.VISIBLE


        if (reply.messagePartsUrl != null) {
            val parts = reply.messagePartsUrl
            tvTextSignLink.text = if (parts?.title != null) parts.title else ""
            tvReplyUrl.text = if (parts?.url != null) parts.url else ""

            //set image
            if (parts?.image != null) {
                ivReplyImage.visibility = View.VISIBLE
                val options: RequestOptions = Utils.getGlideOptions(true, true)

                // Same pattern as the main preview: placeholder background on failure, cleared
                // background on success, and false so Glide still updates the view.
                val listener = object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivReplyImage.setBackgroundResource(R.drawable.balloon_bg_reply_media)
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable?>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivReplyImage.background = null
                        return false
                    }
                }

                Utils.loadImageWithListener(ivReplyImage, parts.image, options, listener)
            } else {
                ivReplyImage.visibility = View.GONE
            }
        } else {
            tvTextSignLink.text = reply.content

            if (NetworkHelper.isNetworkAvailable(context)) {
                ParseUrl().execute(reply.id)
            }
        }
    }
}
