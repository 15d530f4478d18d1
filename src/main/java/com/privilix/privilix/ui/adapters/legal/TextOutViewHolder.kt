/*
 * Binds an outgoing legal chat message to a list row: card-masked text, the time label, and one
 * inflated view per attachment added to the files container. Document, image and video views send
 * clicks to the listener. Audio rows wire play and stop buttons instead. Playback state lives in
 * static fields of AudioLegalMediaPlayer, and a Handler-posted Runnable polls it every 100 ms to
 * move the progress bar, wave and remaining-time label until another message becomes the playing
 * one. An audio duration is read from the message's stored audio part; when that part is missing,
 * the duration is fetched and saved through DatabaseUtils.
 */
package com.privilix.privilix.ui.adapters.legal

import android.graphics.drawable.Drawable
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.customView.AudioLegalMediaPlayer
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.customView.chatViews.ChatLegalTextViews
import com.privilix.privilix.entities.legal.LegalMessage
import com.privilix.privilix.entities.legal.MessageAttach
import com.privilix.privilix.entities.message.MessagePartsAudio
import com.privilix.privilix.entities.message.MessagePartsDoc
import com.privilix.privilix.helpers.MaskCardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnAudioDataRetrieverListener
import com.privilix.privilix.interfaces.OnItemLegalMessageListener
import com.privilix.privilix.utils.AudioDataRetriever
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.PreviewVideoLoader

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import rm.com.audiowave.AudioWaveView

/**
 * The audio views are kept in fields rather than locals so that updateProgressRunnable can reach
 * them. When a message has several audio attachments, these fields point at the views of the last
 * one bound.
 */
class TextOutViewHolder(itemView: View) : ChatViewHolder(itemView) {
    private val mvText: MoreView = itemView.findViewById(R.id.mv_text)
    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val llContent: LinearLayout = itemView.findViewById(R.id.ll_files_content)
    private var ivPlay: ImageView? = null
    private var ivStop: ImageView? = null
    private var tvContent: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Created lazily in updateProgress, so clear() does nothing until playback polling has started
     * once in this holder.
     */
    private var handler: Handler? = null
    private var audioWaveView: AudioWaveView? = null
    /**
     * Stored audio-part duration in milliseconds. It is the fallback label whenever the player
     * reports a duration of 0.
     */
    private var durationFromMessagePart: Long = 0
    /**
     * The message whose id the polling loop compares with
     * AudioLegalMediaPlayer.playingAudioMessageId to decide whether to keep reposting.
     */
    private var audioMessage: LegalMessage? = null

    override fun setMessage(
        message: LegalMessage,
        showDate: Boolean,
        onListener: OnItemLegalMessageListener,
        position: Int
    ) {
        super.setMessage(message, showDate, onListener, position)
        // Non-empty content is shown after masking with the card_mask string array. Null or empty
        // content hides the text view.
        message.content?.takeIf { it.isNotEmpty() }?.let { content ->
            val masks: Array<String> = tvDate.resources.getStringArray(R.array.card_mask)
            mvText.setText(MaskCardHelper.transformByMasks(content, masks))
            mvText.visibility = View.VISIBLE
        } ?: run {
            mvText.visibility = View.GONE
        }
        tvDate.text = message.time
        // Holders are recycled, so the previous row's attachment views must be dropped first, or
        // they would pile up under the new message.
        llContent.removeAllViews()
        if (message.attachments.size > 0) {
            for (attachment in message.attachments) {
                val typeAttach = attachment.type
                val url = attachment.url
                // The type checks are separate ifs on exact strings. An attachment whose type
                // matches none of them gets no view.
                if (typeAttach == "application") {
                    val llFileContainer =
                        ChatLegalTextViews.addClientContentFile(llContent.context)
                    val tvDocName = llFileContainer.findViewById<TextView>(R.id.tv_sign)
                    val tvDocSize = llFileContainer.findViewById<TextView>(R.id.tv_sign_size)
                    // The display name is the last path segment: "files/act.pdf" gives "act.pdf".
                    // A URL with no slash gives lastIndexOf -1 and therefore the whole string.
                    val docName = url.substring(url.lastIndexOf("/") + 1)
                    var docNewName = docName
                    tvDocName.text = docName
                    if (message.messagePartsDoc != null) {
                        val doc: MessagePartsDoc? = message.messagePartsDoc
                        if (doc != null) {
                            if (doc.name != null && doc.name.length > 0) {
                                docNewName = doc.name
                            }
                            // The doc part's name replaces the URL-derived name only when width is
                            // non-zero. The size label is integer division by 1024: 5000 gives
                            // "(4) kB", and anything under 1024 gives "(0) kB".
                            if (doc.width != 0) {
                                val docSize = "(" + doc.width / 1024 + ") kB"
                                tvDocName.text = docNewName
                                tvDocSize.text = docSize
                            }
                        }
                    } else {
                        // With no doc part, no size is shown. Instead, the listener gets the
                        // message id and URL through onScreenMessage, but only when the network is
                        // available.
                        if (NetworkHelper.isNetworkAvailable(context)) {
                            onListener.onScreenMessage(message.id, url)
                        }
                    }
                    llFileContainer.setOnClickListener { onListener.onClickMessage(attachment, position, message.id) }
                    llContent.addView(llFileContainer)
                }
                if (typeAttach == "image") {
                    val ll_content_layout =
                        ChatLegalTextViews.addClientContentMedia(llContent.context)
                    val iv_content = ll_content_layout.findViewById<ImageView>(R.id.iv_content)
                    val pb = ll_content_layout.findViewById<ProgressBar>(R.id.pb_download)
                    pb.visibility = View.VISIBLE
                    // Both Glide callbacks return false, so Glide still delivers the result to the
                    // ImageView. They only toggle the spinner and the background.
                    val options: RequestOptions = Utils.getGlideOptions(true, true)
                    val glideListener: RequestListener<Drawable> = object : RequestListener<Drawable> {
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean {
                            setResourcesWhenFailed(pb, iv_content)
                            return false
                        }

                        override fun onResourceReady(
                            resource: Drawable?, model: Any, target: Target<Drawable>,
                            dataSource: DataSource, isFirstResource: Boolean
                        ): Boolean {
                            setResourcesWhenSuccess(pb, iv_content)
                            return false
                        }
                    }
                    Utils.loadImageWithListener(iv_content, url, options, glideListener)
                    ll_content_layout.setOnClickListener { onListener.onClickMessage(attachment, position, message.id) }
                    llContent.addView(ll_content_layout)
                }
                if (typeAttach == "video") {
                    val ll_content_layout =
                        ChatLegalTextViews.addClientContentMedia(llContent.context)
                    val iv_content = ll_content_layout.findViewById<ImageView>(R.id.iv_content)
                    val iv_play_video = ll_content_layout.findViewById<ImageView>(R.id.iv_video)
                    val pb = ll_content_layout.findViewById<ProgressBar>(R.id.pb_download)
                    pb.visibility = View.VISIBLE
                    // The loader gets the thumbnail view, spinner and play-icon view, plus
                    // bg_legal_no_photo as its fallback image.
                    PreviewVideoLoader.loadFrameFromVideo(
                        url, iv_content, pb, iv_play_video, false,
                        R.drawable.bg_legal_no_photo
                    )
                    ll_content_layout.setOnClickListener { onListener.onClickMessage(attachment, position, message.id) }
                    llContent.addView(ll_content_layout)
                }
                if (typeAttach == "audio") {
                    val ll_content_layout =
                        ChatLegalTextViews.addClientAudioFile(llContent.context)
                    ivPlay = ll_content_layout.findViewById(com.privilix.roscongress.R.id.iv_play)
                    ivStop = ll_content_layout.findViewById(R.id.iv_stop)
                    tvContent = ll_content_layout.findViewById(R.id.tv_content)
                    progressBar = ll_content_layout.findViewById(R.id.pb_play_audio)
                    audioWaveView = ll_content_layout.findViewById(R.id.wave)
                    // Reset to an idle state on every bind, because a recycled holder may still
                    // carry a previous message's label, listeners and progress.
                    tvContent!!.setText("--:--")
                    ivPlay!!.setOnClickListener(null)
                    ivStop!!.setOnClickListener(null)
                    progressBar!!.setProgress(0)
                    progressBar!!.setMax(100)
                    playIsVisible(ivPlay!!, ivStop!!, progressBar!!, audioWaveView!!, tvContent!!)
                    // Cancels any poll queued by a previous binding before the new message's state
                    // is applied.
                    clear()
                    fillAudioDuration(
                        tvContent!!, message, ivPlay!!, ivStop!!, progressBar!!, audioWaveView!!,
                        tvContent!!, url, onListener, attachment, position
                    )
                    llContent.addView(ll_content_layout)
                }
            }
        }
    }

    /**
     * Idle state: only the play button is shown, and the label goes back to the full duration.
     */
    private fun playIsVisible(ivPlay: ImageView, ivStop: ImageView, progressBar: ProgressBar, audioWaveView: AudioWaveView, tvContent: TextView) {
        ivPlay.setVisibility(View.VISIBLE)
        ivStop.setVisibility(View.GONE)
        progressBar.setVisibility(View.GONE)
        audioWaveView.setVisibility(View.GONE)
        setFullAudioDuration(tvContent)
    }

    private fun playIsInvisible(ivPlay: ImageView, ivStop: ImageView, audioWaveView: AudioWaveView) {
        ivPlay.setVisibility(View.GONE)
        ivStop.setVisibility(View.VISIBLE)
        audioWaveView.setVisibility(View.VISIBLE)
    }

    /**
     * Prefers the player's duration when this holder's message is the one playing. Otherwise it
     * uses the stored part duration. If both are 0, the label is left unchanged, for example as
     * "--:--".
     */
    private fun setFullAudioDuration(tvContent: TextView) {
        if (AudioLegalMediaPlayer.playingAudioDuration != 0L &&
                AudioLegalMediaPlayer.playingAudioMessageId == audioMessage?.id) {
            tvContent.text = formatter.format(Date(AudioLegalMediaPlayer.playingAudioDuration))
        } else if (durationFromMessagePart != 0L) {
            tvContent.text = formatter.format(Date(durationFromMessagePart))
        }
    }

    private fun fillAudioDuration(
        tvContent: TextView,
        message: LegalMessage,
        ivPlay: ImageView,
        ivStop: ImageView,
        progressBar: ProgressBar,
        audioWaveView: AudioWaveView,
        tvDuration: TextView,
        urlChunk: String?,
        onListener: OnItemLegalMessageListener?,
        attachment: MessageAttach,
        position: Int
    ) {
        // Only messages with a saved audio part get working buttons in this bind. Otherwise the
        // duration is retrieved and saved to the database, and the buttons keep the null listeners
        // set during the reset.
        val messagePartsAudio: MessagePartsAudio? = message.getMessagePartsAudio()
        if (messagePartsAudio != null) {
            durationFromMessagePart = messagePartsAudio.duration
            audioMessage = message
            tvContent.text = formatter.format(Date(durationFromMessagePart))
            ivPlay.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // Play reports the click, switches to the playing controls and starts polling.
                    // The poll itself reverts the controls if the player does not take this
                    // message's id.
                    if (view.id == com.privilix.roscongress.R.id.iv_play) {
                        onListener?.onClickMessage(attachment, position, message.id)
                        playIsInvisible(ivPlay, ivStop, audioWaveView)
                        updateProgress()
                    }
                }
            })
            ivStop.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // Stop reports the same click event, restores the idle controls and
                            // cancels polling.
                            if (view.id == R.id.iv_stop) {
                                onListener?.onClickMessage(attachment, position, message.id)
                                playIsVisible(ivPlay, ivStop, progressBar, audioWaveView, tvDuration)
                                clear()
                                setFullAudioDuration(tvDuration)
                            }
                        }
                    })
            // A playing id of -1 means nothing is playing. Rebinding a row whose message is still
            // playing resumes polling instead of showing idle controls.
            if (AudioLegalMediaPlayer.playingAudioMessageId != -1 &&
                AudioLegalMediaPlayer.playingAudioMessageId == message.id) {
                playIsInvisible(ivPlay, ivStop, audioWaveView)
                updateProgress()
            } else {
                playIsVisible(ivPlay, ivStop, progressBar, audioWaveView, tvDuration)
            }
        } else {
            if (urlChunk == null) return
            try {
                // Any source without "http" in it is built with the extra true argument. URLs are
                // built with the single-argument constructor.
                val audioDataRetriever: AudioDataRetriever = if (!urlChunk.contains("http")) {
                    AudioDataRetriever(urlChunk, true)
                } else AudioDataRetriever(urlChunk)
                audioDataRetriever.getDuration(object : OnAudioDataRetrieverListener {
                    override fun onDurationReceived(duration: Long) {
                        DatabaseUtils.saveLegalMessagePartsAudio(message, duration)
                    }
                })
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }

    /*
    UPDATE PROGRESS BLOCK
 */
    private fun clear() {
        handler?.removeCallbacks(updateProgressRunnable)
    }

    /**
     * Each run computes a percentage from the player's static fields, updates the bar, label and
     * wave, then reposts itself only while this holder's message is still the playing one.
     */
    private val updateProgressRunnable: Runnable = object : Runnable {
        override fun run() {
            var progress = 0
            if (AudioLegalMediaPlayer.playingAudioDuration != 0L) {
                val passed: Long = AudioLegalMediaPlayer.playingAudioPassed
                val total: Long = AudioLegalMediaPlayer.playingAudioDuration
                // Percentage of time elapsed: 30000 ms passed of 120000 ms total gives 25.
                progress = (passed * 100 / total).toInt()
            }
            if (progressBar != null) {
                progressBar!!.progress = progress
                if (AudioLegalMediaPlayer.playingAudioDuration != 0L) {
                    // The label counts down the remaining time: 120000 − 30000 = 90000 ms,
                    // formatted as "01:30".
                    tvContent!!.text = formatter.format(
                        Date(AudioLegalMediaPlayer.playingAudioDuration - AudioLegalMediaPlayer.playingAudioPassed)
                    )
                } else if (durationFromMessagePart != 0L) {
                    tvContent!!.text = formatter.format(Date(durationFromMessagePart))
                }
            }
            if (progress == 0) {
                // random placeholder wave sized by the audio duration
                val rnd = Random()
                val rdmArray = ByteArray(AudioLegalMediaPlayer.playingAudioDuration.toInt())
                rnd.nextBytes(rdmArray)
                audioWaveView!!.setRawData(rdmArray)
            }
            // The wave view is expected to exist here, so polling must only start after an audio
            // attachment has been bound.
            audioWaveView!!.progress = progress
            // When this holder's message is not the one playing (-1 means none), the loop
            // restores the idle controls and does not repost.
            if (AudioLegalMediaPlayer.playingAudioMessageId != audioMessage?.id) {
                playIsVisible(ivPlay!!, ivStop!!, progressBar!!, audioWaveView!!, tvContent!!)
                clear()
                setFullAudioDuration(tvContent!!)
            } else handler!!.postDelayed(this, UPDATE_PROGRESS_DELAY.toLong())
        }
    }

    /**
     * Removing callbacks before posting keeps at most one instance of the runnable queued, so
     * repeated play taps do not speed up the polling. Handler() binds to the calling thread's
     * looper, which is the UI thread for these click and bind paths.
     */
    private fun updateProgress() {
        if (handler == null) handler = Handler()
        handler!!.removeCallbacks(updateProgressRunnable)
        handler!!.post(updateProgressRunnable)
    }

    companion object {
        /**
         * The formatter is shared by all holders. UTC keeps the local zone offset out of the
         * millisecond durations, so 65000 ms gives "01:05". Since only minutes and seconds are
         * printed, durations of an hour or more wrap around.
         */
        private val formatter: SimpleDateFormat = SimpleDateFormat("mm:ss", Locale.ENGLISH).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        /**
         * Polling interval in milliseconds.
         */
        private const val UPDATE_PROGRESS_DELAY = 100
    }

    /**
     * Hides the spinner and shows the nophoto background behind the image view.
     */
    private fun setResourcesWhenFailed(pb: ProgressBar, ivContent: ImageView) {
        pb.visibility = View.GONE
        ivContent.setBackgroundResource(R.drawable.nophoto)
    }

    /**
     * Hides the spinner and removes any leftover background so the loaded image shows by itself.
     */
    private fun setResourcesWhenSuccess(pb: ProgressBar, ivContent: ImageView) {
        pb.visibility = View.GONE
        ivContent.background = null
    }
}
