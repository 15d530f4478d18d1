/*
 * Binds an outgoing video message row: it shows the send time and a preview thumbnail with a
 * progress spinner and a video icon over it. The thumbnail is reloaded only when the message
 * content differs from the content bound last time, which is kept in openPicture. Loading first
 * looks through the message's image parts for a local_content entry whose file exists and loads it
 * through Glide. If there is no such file, a frame is extracted from the video with
 * PreviewVideoLoader. The spinner and video icon are switched from the Glide callbacks, or are
 * handed to PreviewVideoLoader for it to manage.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.graphics.drawable.Drawable
import android.net.Uri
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
import com.privilix.privilix.entities.message.MessageImage
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.utils.PreviewVideoLoader
import java.io.File

class VideoOutViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {
    private val ivContent: ImageView = itemView.findViewById(R.id.iv_content)
    private val ivVideo: ImageView = itemView.findViewById(R.id.iv_video)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val progressBar: ProgressBar = itemView.findViewById(R.id.pb_download)
    /**
     * Content string of the message whose preview is currently shown; a rebind with the same
     * content keeps the existing thumbnail and skips a new load.
     */
    private var openPicture: String? = null

    override fun setMessage(message: Message, needDate: Boolean, messageCount: Int, messageListener: OnItemMessageListener) {
        super.setMessage(message, needDate, messageCount, messageListener)

        tvDate.text = message.time

        if (openPicture == null || openPicture != message.content) {
            openPicture = message.content
            // Reset before the asynchronous load so a recycled row does not keep showing the
            // previous message's thumbnail or video icon while the new preview loads.
            ivContent.setImageBitmap(null)
            ivVideo.visibility = View.GONE
            progressBar.visibility = View.VISIBLE


            if (message.messagePartsImage != null) {
                val partsImage = message.messagePartsImage
                var previewStarted = false
                // Goes through the image parts in order; the first local_content part whose file
                // exists wins, and the break stops the scan there.
                for (image: MessageImage in partsImage!!.images) {
                    if (image.type == "local_content" && image.content != "") {
                        previewStarted = true
                        // drop the 6-character prefix in front of the local path
                        var imageFile = File(image.content.substring(6))
                        val options = Utils.getGlideOptions(true, true)
                        // A local file that is present is loaded directly, with no frame
                        // extraction.
                        if (imageFile.exists()) {
                            Utils.loadImageWithListener(ivContent, Uri.fromFile(imageFile), options, object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                    progressBar.visibility = View.GONE
                                    // Returning false lets Glide go on with its default handling
                                    // of the failure; only the spinner is hidden, so the video
                                    // icon stays hidden.
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    progressBar.visibility = View.GONE
                                    // The video icon appears only once the preview has actually
                                    // loaded.
                                    ivVideo.visibility = View.VISIBLE
                                    return false
                                }
                            })
                            break
                        } else {
                            // The local file is missing, so a frame is taken from the message
                            // content instead, and the loop moves on to the next part.
                            PreviewVideoLoader.loadFrameFromVideo(message.content, ivContent, progressBar, ivVideo, false, R.drawable.balloon_bg_media)
                        }
                    }
                }
                // No non-empty local_content part was found, so a frame is extracted from the
                // message content.
                if (!previewStarted) {
                    PreviewVideoLoader.loadFrameFromVideo(message.content, ivContent, progressBar, ivVideo, false, R.drawable.balloon_bg_media)
                }
            } else {
                PreviewVideoLoader.loadFrameFromVideo(message.content, ivContent, progressBar, ivVideo, false, R.drawable.balloon_bg_media)
            }
        }
    }
}
