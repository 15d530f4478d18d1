/*
 * Binds an outgoing photo message, choosing its image source from the message's image parts. A
 * local_content part whose file still exists is loaded from disk; otherwise message.content is
 * loaded through Utils.loadImageWithListener. A Glide listener hides the progress bar when loading
 * ends either way. openPicture holds the content last started by this holder, so rebinding the
 * same message only refreshes the time and leaves the shown image and any running load alone.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemMessageListener
import java.io.File

class PhotoOutViewHolder(view: View, service: Service, tariff: Tariff) : ChatViewHolder(view, service, tariff) {

    private val ivContent = view.findViewById<ImageView>(R.id.iv_content)
    private val tvDate = view.findViewById<TextView>(R.id.tv_date)
    private val progressBar = view.findViewById<ProgressBar>(R.id.pb_download)
    /**
     * This value is kept across recycling and is compared by content string alone, not by the
     * image parts.
     */
    private var openPicture: String? = null

    override fun setMessage(message: Message, showAvatar: Boolean, index: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showAvatar, index, onItemMessageListener)

        tvDate.text = message.time
        // The early return comes after the time is set, so the time label stays current even when
        // the image is kept.
        if (openPicture != null && openPicture == message.content) return

        openPicture = message.content

        // Clearing stops a recycled holder from briefly showing another message's photo.
        ivContent.setImageBitmap(null)
        val options = Utils.getGlideOptions(true, true)
        val requestListener = object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.GONE
                // Returning false keeps Glide's normal behavior, so the target still gets the
                // error or resource after the bar is hidden.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.GONE
                return false
            }
        }

        // Uses the first "local_content" image with non-empty content whose file exists. If its
        // file is missing, message.content is loaded but the loop goes on, so a later existing
        // file replaces it. If no image matches, message.content is loaded.
        progressBar.visibility = View.VISIBLE
        // This is set for any matching part, even one whose file is missing, because that branch
        // has already issued a load of message.content.
        var loadStarted = false
        if (message.messagePartsImage != null) {
            for (messageImage in message.messagePartsImage.images) {
                if (messageImage.type == "local_content" && "" != messageImage.content) {
                    // The first six characters of the part's content are dropped to form the file
                    // path.
                    val path = messageImage.content.substring(6)
                    val file = File(path)
                    loadStarted = true
                    if (file.exists()) {
                        Utils.loadImageWithListener(ivContent, file, options, requestListener)
                        // The loop stops at the first existing file, so no later part overrides
                        // it.
                        break
                    } else {
                        Utils.loadImageWithListener(ivContent, message.content, options, requestListener)
                    }
                }
            }
            // This runs only when no part was local_content with non-empty content, so
            // message.content is loaded exactly once in that case.
            if (!loadStarted) {
                Utils.loadImageWithListener(ivContent, message.content, options, requestListener)
            }
        } else {
            // A message without image parts always loads its content string directly.
            Utils.loadImageWithListener(ivContent, message.content, options, requestListener)
        }

    }
}
