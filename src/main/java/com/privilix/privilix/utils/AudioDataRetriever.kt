package com.privilix.privilix.utils

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper

import com.privilix.privilix.interfaces.OnAudioDataRetrieverListener

import java.util.HashMap

/**
 * Reads the duration of an audio file, a remote URL or (isLocal) a path on this device, off the
 * main thread.
 */
class AudioDataRetriever(private val source: String?, private val isLocal: Boolean = false) {

    /**
     * The listener gets the duration in milliseconds on the main thread. When the source can't be
     * read, or names no duration, it is not called.
     */
    fun getDuration(listener: OnAudioDataRetrieverListener) {
        val path = source ?: return
        Thread {
            val retriever = MediaMetadataRetriever()
            try {
                // A local source may still carry its "file://" scheme.
                if (isLocal) retriever.setDataSource(path.removePrefix("file://"))
                else retriever.setDataSource(path, HashMap())
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                if (duration != null) {
                    Handler(Looper.getMainLooper()).post { listener.onDurationReceived(duration) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                try {
                    retriever.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }.start()
    }
}
