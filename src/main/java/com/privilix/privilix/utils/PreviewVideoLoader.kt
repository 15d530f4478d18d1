/*
 * Shows a preview frame of a video in an ImageView without blocking the UI thread. A background
 * task first looks in the preview cache by URL; on a miss it extracts a frame and saves it to the
 * cache. On the main thread it then sets the bitmap, hides the progress bar and shows or hides the
 * play overlay.
 */
package com.privilix.privilix.utils

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.AsyncTask
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.privilix.privilix.helpers.FileHelper

import java.lang.ref.WeakReference
import java.util.HashMap

object PreviewVideoLoader {

    @JvmStatic
    fun loadFrameFromVideo(
        videoPath: String,
        imageView: ImageView,
        progressBar: ProgressBar?,
        videoImageView: ImageView?,
        isIncoming: Boolean,
        backgroundID: Int
    ) {
        // Weak references let the views and context be collected if the screen goes away before
        // the task ends; each one is checked for null before use.
        val wrImageView = WeakReference(imageView)
        val wrVideoImageView = WeakReference(videoImageView)
        val wrProgressBar = WeakReference(progressBar)
        val wrContext= WeakReference(imageView.context)

        @SuppressLint("StaticFieldLeak")
        val task = object : AsyncTask<String?, Void?, Bitmap?>() {
            override fun doInBackground(vararg params: String?): Bitmap? {
                try {
                    val context = wrContext.get()
                    if (context != null)
                        // The return inside run leaves doInBackground itself with the bitmap. When
                        // the context is already gone, no work is done and null is returned.
                        run {
                            val url = params[0]
                            var bitmap = FileHelper.getPreviewFromCacheByUrl(context, url)
                            if (bitmap == null) {
                                // Any failure here or while saving to the cache is caught below as
                                // a Throwable, so the UI step receives null instead of a crash.
                                bitmap = getFrame(params[0]!!)
                                FileHelper.savePreviewToFile(context, url!!, bitmap)
                            }
                            return bitmap
                        }
                    return null
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                return null
            }

            override fun onPostExecute(result: Bitmap?) {
                super.onPostExecute(result)
                val iv = wrImageView.get()
                val pb = wrProgressBar.get()
                val viv = wrVideoImageView.get()

                if (iv != null) {
                    iv.setImageBitmap(result)
                    pb?.visibility = View.GONE
                    // With no frame, incoming messages get no background and outgoing ones get
                    // backgroundID, and the overlay is hidden. With a frame, the background is
                    // cleared and the overlay is shown.
                    if (result == null) {
                        if (isIncoming) iv.background = null else iv.setBackgroundResource(
                            backgroundID
                        )
                        viv?.visibility = View.GONE
                    } else {
                        iv.background = null
                        viv?.visibility = View.VISIBLE
                    }
                }
            }
        }
        // The thread pool executor lets several previews load in parallel rather than one after
        // another on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoPath)
    }

    private fun getFrame(path: String): Bitmap {
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            // Using the overload with a headers map lets the path be a network URL, here with no
            // extra headers.
            retriever.setDataSource(path, HashMap())
            return retriever.frameAtTime
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            throw IllegalArgumentException("Bad argument" + e.message)
        } finally {
            // The retriever is released in finally, on success and on failure, so its native
            // resources are freed.
            retriever?.release()
        }
    }
}
