/*
 * Binds an incoming photo message and always refreshes its time label. openPicture remembers the
 * content this holder last started loading, so rebinding the same message skips a second load.
 * Otherwise it clears the old bitmap, shows the progress bar and loads through
 * Utils.loadImageWithListener. The Glide listener hides the bar on success and on failure. Content
 * starting with "file" is tried as a local path first, falling back to the raw content string.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.annotation.SuppressLint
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

class PhotoInViewHolder(view: View, service: Service, tariff: Tariff) : ChatViewHolder(view, service, tariff) {

    private val ivContent = view.findViewById<ImageView>(R.id.iv_content)
    private val tvDate = view.findViewById<TextView>(R.id.tv_date)
    private val progressBar = view.findViewById<ProgressBar>(R.id.pb_download)
    /**
     * Holds the content last requested by this holder instance; it survives recycling, so a
     * different message always replaces it.
     */
    private var openPicture: String? = null

    @SuppressLint("CheckResult")
    override fun setMessage(message: Message, showAvatar: Boolean, index: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showAvatar, index, onItemMessageListener)

        tvDate.text = message.time
        // The time is set before this return, so a skipped reload still shows the current
        // message's time.
        if (openPicture != null && openPicture == message.content) return

        openPicture = message.content

        // Clearing first stops a recycled holder from showing the previous picture while the new
        // one loads.
        ivContent.setImageBitmap(null)
        progressBar.visibility = View.VISIBLE

        val options = Utils.getGlideOptions(true, true)
        val requestListener = object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.GONE
                // Returning false lets Glide carry on with its default handling, so the target
                // still receives the error or the drawable.
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                progressBar.visibility = View.GONE
                return false
            }
        }

        if (message.content.startsWith("file")) {
            // The first six characters are dropped and the rest is treated as a file path.
            val path = message.content.substring(6)
            val file = File(path)
            if (file.exists()) {
                Utils.loadImageWithListener(ivContent, file, options, requestListener)
            } else {
                // If no file exists at that path, the original content string is handed to Glide
                // instead.
                Utils.loadImageWithListener(ivContent, message.content, options, requestListener)
            }
        } else {
            Utils.loadImageWithListener(ivContent, message.content, options, requestListener)
        }
    }
}
