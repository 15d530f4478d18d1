/*
 * Binds an incoming video message: the time, and a preview frame with a progress bar over it and a
 * second image view that appears once the frame is shown. The content string from the last bind is
 * kept in openPicture, and a rebind with the same content stops right after updating the time. If
 * the content names a local file that exists, Glide loads it directly. Otherwise
 * PreviewVideoLoader is handed the same views to fill.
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
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.utils.PreviewVideoLoader
import java.io.File

class VideoInViewHolder(itemView: View, service: Service?, tariff: Tariff?) :
    ChatViewHolder(itemView, service, tariff) {
    private val ivContent = itemView.findViewById<ImageView>(R.id.iv_content)
    private val tvDate = itemView.findViewById<TextView>(R.id.tv_date)
    private val ivVideo = itemView.findViewById<ImageView>(R.id.iv_video)
    private val progressBar = itemView.findViewById<ProgressBar>(R.id.pb_download)

    /**
     * Content string of the last bind on this holder; it is never cleared here.
     */
    private var openPicture: String? = null

    override fun setMessage(
        message: Message,
        isFirst: Boolean,
        position: Int,
        onItemMessageListener: OnItemMessageListener
    ) {
        super.setMessage(message, isFirst, position, onItemMessageListener)
        tvDate.setText(message.time)
        // Same content as last time: the preview, progress bar and second image view keep their
        // current state, and only the time above is updated.
        if (openPicture != null && openPicture == message.content) {
            return
        }
        openPicture = message.content
        // The old frame is cleared and the progress bar shown before any load, with ivVideo hidden
        // until a frame arrives.
        ivContent.setImageBitmap(null)
        ivVideo!!.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val options = Utils.getGlideOptions(true, true)
        if (message.content.startsWith("file")) {
            val path = message.content.substring(6)
            val file = File(path)
            if (file.exists()) {
                Utils.loadImageWithListener(ivContent, Uri.fromFile(file), options,object : RequestListener<Drawable> {
                    // A failed load only hides the progress bar and leaves ivVideo hidden. A
                    // successful load also shows ivVideo. Both return false, so Glide still
                    // updates the view.
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any,
                        target: Target<Drawable?>,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressBar.visibility = View.GONE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any,
                        target: Target<Drawable?>,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ): Boolean {
                        progressBar.visibility = View.GONE
                        ivVideo.visibility = View.VISIBLE
                        return false
                    }
                })
            } else {
                // When the local file is missing, the loader receives the original content string,
                // not the stripped path.
                PreviewVideoLoader.loadFrameFromVideo(message.content, ivContent, progressBar, ivVideo, false, R.drawable.balloon_bg_media)
            }
        } else {
            PreviewVideoLoader.loadFrameFromVideo(message.content, ivContent, progressBar, ivVideo, false, R.drawable.balloon_bg_media)
        }
    }

}
