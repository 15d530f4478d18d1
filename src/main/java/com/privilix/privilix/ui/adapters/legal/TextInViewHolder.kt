/*
 * Binds an incoming legal-chat message into a list row: its text with card masks applied, its
 * time, and one child view per attachment, chosen by attachment type (document, image, video
 * preview or audio). Audio rows read the static playback state in AudioLegalMediaPlayer: the
 * playing message id, its duration and the elapsed time. A Handler-posted runnable polls that
 * state to move the progress bar and wave and show remaining time, and it stops itself once
 * another message or none is playing. Audio duration comes from the message's stored audio part,
 * or is otherwise fetched from the file and saved through DatabaseUtils.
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
import com.bumptech.glide.request.target.Target
import com.privilix.privilix.R
import com.privilix.privilix.customView.AudioLegalMediaPlayer
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.customView.chatViews.ChatLegalTextViews
import com.privilix.privilix.entities.legal.LegalMessage
import com.privilix.privilix.entities.legal.MessageAttach
import com.privilix.privilix.entities.message.MessageImage
import com.privilix.privilix.helpers.MaskCardHelper
import com.privilix.privilix.helpers.NetworkHelper
import com.privilix.privilix.helpers.Utils
import com.privilix.privilix.interfaces.OnAudioDataRetrieverListener
import com.privilix.privilix.interfaces.OnItemLegalMessageListener
import com.privilix.privilix.utils.AudioDataRetriever
import com.privilix.privilix.utils.DatabaseUtils
import com.privilix.privilix.utils.PreviewVideoLoader
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import rm.com.audiowave.AudioWaveView

class TextInViewHolder(itemView: View) : ChatViewHolder(itemView) {
    private val mvText: MoreView
    private val tvDate: TextView
    private val llContent: LinearLayout
    private var ivPlay: ImageView? = null
    private var ivStop: ImageView? = null
    private var progressBar: ProgressBar? = null
    private var audioWaveView: AudioWaveView? = null
    private var tvContent: TextView? = null
    /**
     * Duration taken from the message's audio part, in milliseconds; it stays 0 when the part is
     * absent, and then setFullAudioDuration leaves the text unchanged.
     */
    private var durationFromMessagePart: Long = 0
    /**
     * Message bound to the audio views, compared against
     * AudioLegalMediaPlayer.playingAudioMessageId to tell whether this row is the one playing.
     */
    private var audioMessage: LegalMessage? = null
    /**
     * Created lazily by updateProgress on the thread that calls it, so clear() does nothing until
     * playback has first been started from this holder.
     */
    private var handler: Handler? = null
    /**
     * Reposts itself every UPDATE_PROGRESS_DELAY ms while this row's message is the playing one,
     * and stops once it is not.
     */
    private val updateProgressRunnable: Runnable = object : Runnable {
        override fun run() {
            var audioProgress = 0
            // Percentage of elapsed time, guarded against a zero duration; e.g. 30000 of 90000 ms
            // gives 33.
            if (AudioLegalMediaPlayer.playingAudioDuration != 0L) audioProgress = (AudioLegalMediaPlayer.playingAudioPassed * 100 / AudioLegalMediaPlayer.playingAudioDuration).toInt()
            if (progressBar != null) {
                progressBar!!.setProgress(audioProgress)
                if (AudioLegalMediaPlayer.playingAudioDuration != 0L) {
                    // Shows the remaining time, e.g. 90000 - 30000 = 60000 ms formats as "01:00".
                    tvContent!!.setText(formatter.format(Date(AudioLegalMediaPlayer.playingAudioDuration - AudioLegalMediaPlayer.playingAudioPassed)))
                } else if (durationFromMessagePart != 0L) {
                    tvContent!!.setText(formatter.format(Date(durationFromMessagePart)))
                }
            }
            // At zero progress the wave is refilled with random bytes, one per unit of the
            // player's duration value.
            if (audioProgress == 0) {
                val random = Random()
                val bytes = ByteArray(AudioLegalMediaPlayer.playingAudioDuration.toInt())
                random.nextBytes(bytes)
                audioWaveView!!.setRawData(bytes)
            }
            audioWaveView!!.setProgress(audioProgress)
            // Playback ended or moved to another message: restore the play button and duration,
            // then stop polling by not reposting.
            if (AudioLegalMediaPlayer.playingAudioMessageId == -1 ||
                    AudioLegalMediaPlayer.playingAudioMessageId != audioMessage?.id) {
                playIsVisible(ivPlay, ivStop, progressBar, audioWaveView, tvContent)
                clear()
                setFullAudioDuration(tvContent)
            } else {
                handler!!.postDelayed(this, UPDATE_PROGRESS_DELAY.toLong())
            }
        }
    }

    init {
        mvText = itemView.findViewById(R.id.mv_text)
        tvDate = itemView.findViewById(R.id.tv_date)
        llContent = itemView.findViewById(R.id.ll_files_content)
    }
    override fun setMessage(message: LegalMessage, isFirst: Boolean,
                            onItemMessageListener: OnItemLegalMessageListener, position: Int) {
        super.setMessage(message, isFirst, onItemMessageListener, position)
        // Card masks from resources rewrite the text before display; empty or null content hides
        // the text view.
        if (message.content != null && message.content.length > 0) {
            val masks = tvDate.resources.getStringArray(R.array.card_mask)
            mvText.setText(MaskCardHelper.transformByMasks(message.content, masks))
            mvText.visibility = View.VISIBLE
        } else {
            mvText.visibility = View.GONE
        }
        tvDate.text = message.time
        // Views are recycled, so earlier attachment children are removed before the current
        // message's are added.
        llContent.removeAllViews()
        if (message.attachments.size > 0) run {
            for (attachment in message.attachments) {
                val type = attachment.type
                val content = attachment.url
                // The type checks are separate ifs, but each attachment has one type, so it
                // produces at most one child view.
                if (type == "application") {
                    val view = ChatLegalTextViews.addOperatorContentFile(llContent.context)
                    val tvSign = view.findViewById<TextView>(R.id.tv_sign)
                    val tvSignSize = view.findViewById<TextView>(R.id.tv_sign_size)
                    // Default label is the url part after the last slash, e.g. "a/b/c.pdf" gives
                    // "c.pdf".
                    var signName = content.substring(content.lastIndexOf("/") + 1)
                    tvSign.text = signName
                    val messagePartDocument = message.messagePartsDoc
                    if (messagePartDocument != null) {
                        if (messagePartDocument.name != null && messagePartDocument.name.length > 0) {
                            signName = messagePartDocument.name
                        }
                        // Width holds the size in bytes here; integer division gives whole kB,
                        // e.g. 5120 gives "(5) kB" and anything under 1024 gives "(0) kB". The
                        // stored name replaces the url-derived label only inside this branch.
                        if (messagePartDocument.width != 0) {
                            val sign = "(" + (messagePartDocument.width / 1024).toString() + ") kB"
                            tvSign.text = signName
                            tvSignSize.text = sign
                        }
                    } else {
                        // Without a stored document part, the listener is asked to fetch the
                        // message details, but only when the network is available.
                        if (NetworkHelper.isNetworkAvailable(context)) {
                            onItemMessageListener.onScreenMessage(message.id, content)
                        }
                    }
                    view.setOnClickListener { onItemMessageListener.onClickMessage(attachment, position, message.id) }
                    llContent.addView(view)
                }
                if (type == "image") {
                    val view = ChatLegalTextViews.addClientContentMedia(llContent.context)
                    val ivContent: ImageView = view.findViewById(R.id.iv_content)
                    val progressBar: ProgressBar = view.findViewById(R.id.pb_download)
                    progressBar.visibility = View.VISIBLE
                    val requestOptions = Utils.getGlideOptions(true, true)
                    // Both callbacks return false, so Glide still applies the result or error to
                    // the target; they only hide the spinner and set or clear the placeholder
                    // background.
                    val listener: RequestListener<Drawable> =
                            object : RequestListener<Drawable> {
                                override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                    setResourcesWhenFailed(progressBar, ivContent)
                                    return false
                                }

                                override fun onResourceReady(resource: Drawable?, model: Any, target: Target<Drawable>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                    setResourcesWhenSuccess(progressBar, ivContent)
                                    return false
                                }
                            }
                    if (message.messagePartsImage != null) {
                        val imagePartDocument = message.messagePartsImage
                        val images: List<MessageImage> = imagePartDocument.images
                        for (image in images) {
                            // Each local_content entry is tried in order: an existing local file
                            // is loaded and ends the loop, otherwise the url itself is loaded and
                            // the loop continues.
                            if (image.type == "local_content") {
                                if ("" != content) {
                                    // Drops the first six characters of the url to form a
                                    // filesystem path.
                                    val path = content.substring(6)
                                    val file = File(path)
                                    if (file.exists()) {
                                        Utils.loadImageWithListener(ivContent, file, requestOptions, listener)
                                        break
                                    }
                                    Utils.loadImageWithListener(ivContent, content, requestOptions, listener)
                                }
                            }
                        }
                    } else {
                        Utils.loadImageWithListener(ivContent, content, requestOptions, listener)
                    }
                    view.setOnClickListener { onItemMessageListener.onClickMessage(attachment, position, message.id) }
                    llContent.addView(view)
                }
                if (type == "video") {
                    val view = ChatLegalTextViews.addClientContentMedia(llContent.context)
                    val ivContent: ImageView = view.findViewById(R.id.iv_content)
                    val ivVideo: ImageView = view.findViewById(R.id.iv_video)
                    val progressBar: ProgressBar = view.findViewById(R.id.pb_download)
                    progressBar.visibility = View.VISIBLE
                    // The frame loader receives the spinner, play overlay and fallback drawable,
                    // so it is left to update them itself.
                    PreviewVideoLoader.loadFrameFromVideo(content, ivContent, progressBar, ivVideo, false, R.drawable.bg_legal_no_photo)
                    view.setOnClickListener { onItemMessageListener.onClickMessage(attachment, position, message.id) }
                    llContent.addView(view)
                }
                if (type == "audio") {
                    val view = ChatLegalTextViews.addOperatorAudioFile(llContent.context)
                    ivPlay = view.findViewById(com.privilix.roscongress.R.id.iv_play)
                    ivStop = view.findViewById(R.id.iv_stop)
                    tvContent = view.findViewById(R.id.tv_content)
                    progressBar = view.findViewById(R.id.pb_play_audio)
                    audioWaveView = view.findViewById(R.id.wave)
                    // The audio fields point only at the last audio attachment bound, so a message
                    // with several audio files tracks only the last one.
                    audioMessage = message
                    tvContent!!.setText("--:--")
                    // Listeners from the view's previous binding are cleared; fillAudioDuration
                    // sets new ones only when a stored duration exists.
                    ivPlay!!.setOnClickListener(null)
                    ivStop!!.setOnClickListener(null)
                    progressBar!!.setProgress(0)
                    progressBar!!.max = 100
                    playIsVisible(ivPlay, ivStop, progressBar, audioWaveView, tvContent)
                    // Stops any polling left from a previous binding before deciding below whether
                    // this message is the one playing.
                    clear()
                    fillAudioDuration(tvContent, message, ivPlay, ivStop, progressBar, audioWaveView, tvContent, content, onItemMessageListener, attachment, position)
                    llContent.addView(view)
                }
            }
        }
    }

    /**
     * Idle state: play button shown, stop button, progress bar and wave hidden, with the full
     * duration text restored.
     */
    private fun playIsVisible(ivPlay: ImageView?, ivStop: ImageView?, progressBar: ProgressBar?,
                              audioWaveView: AudioWaveView?, tvContent: TextView?) {
        ivPlay!!.visibility = View.VISIBLE
        ivStop!!.visibility = View.GONE
        progressBar!!.visibility = View.GONE
        audioWaveView!!.visibility = View.GONE
        setFullAudioDuration(tvContent)
    }

    /**
     * Playing state; the progress bar's visibility is left unchanged here.
     */
    private fun playIsInvisible(ivPlay: ImageView?, ivStop: ImageView?, audioWaveView: AudioWaveView?) {
        ivPlay!!.visibility = View.GONE
        ivStop!!.visibility = View.VISIBLE
        audioWaveView!!.visibility = View.VISIBLE
    }

    /**
     * Prefers the player's duration when this message is the one playing, otherwise the stored
     * duration; with both 0 the text is unchanged.
     */
    private fun setFullAudioDuration(tvContent: TextView?) {
        if (AudioLegalMediaPlayer.playingAudioDuration != 0L &&
                AudioLegalMediaPlayer.playingAudioMessageId == audioMessage?.id) {
            tvContent!!.setText(formatter.format(Date(AudioLegalMediaPlayer.playingAudioDuration)))
        } else if (durationFromMessagePart != 0L) {
            tvContent!!.setText(formatter.format(Date(durationFromMessagePart)))
        }
    }

    /**
     * With a stored audio part it shows the duration, wires play and stop, and restores playing
     * state if this message is already playing. Without one it only starts a duration lookup whose
     * result is saved, so a later bind can show it.
     */
    private fun fillAudioDuration(view: TextView?, message: LegalMessage, ivPlay: ImageView?,
                                  ivStop: ImageView?, progressBar: ProgressBar?,
                                  audioWaveView: AudioWaveView?, tvContent: TextView?,
                                  content: String?, onItemMessageListener: OnItemLegalMessageListener?,
                                  attachment: MessageAttach?, position: Int) {
        val audioPartsDocument = message.messagePartsAudio
        if (audioPartsDocument != null) {
            // The duration in ms is formatted in UTC as minutes and seconds, so 3725000 ms shows
            // "02:05" because hours are not displayed.
            durationFromMessagePart = audioPartsDocument.duration
            view!!.setText(formatter.format(Date(durationFromMessagePart)))
            ivPlay!!.setOnClickListener { v ->
                if (v.id == com.privilix.roscongress.R.id.iv_play) {
                    onItemMessageListener?.onClickMessage(attachment, position, message.id)
                    playIsInvisible(ivPlay, ivStop, audioWaveView)
                    updateProgress()
                }
            }
            ivStop!!.setOnClickListener { v ->
                if (v.id == R.id.iv_stop) {
                    onItemMessageListener?.onClickMessage(attachment, position, message.id)
                    playIsVisible(ivPlay, ivStop, progressBar, audioWaveView, tvContent)
                    clear()
                    setFullAudioDuration(tvContent)
                }
            }
            // A rebinding row whose message is already playing resumes polling instead of showing
            // the play button.
            if (AudioLegalMediaPlayer.playingAudioMessageId != -1 &&
                    AudioLegalMediaPlayer.playingAudioMessageId == message.id) {
                playIsInvisible(ivPlay, ivStop, audioWaveView)
                updateProgress()
            } else {
                playIsVisible(ivPlay, ivStop, progressBar, audioWaveView, tvContent)
            }
        } else {
            // Exceptions from creating the retriever or requesting the duration are printed and
            // ignored, so the row shows "--:--".
            try {
                if (content != null) {
                    // A url containing "http" uses the one-argument constructor; anything else is
                    // passed with the extra true flag.
                    val audioDataRetriever = if (content.contains("http")) {
                        AudioDataRetriever(content)
                    } else {
                        AudioDataRetriever(content, true)
                    }
                    audioDataRetriever.getDuration(object : OnAudioDataRetrieverListener {
                                override fun onDurationReceived(duration: Long) {
                                    DatabaseUtils.saveLegalMessagePartsAudio(message, duration)
                                }
                            })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Safe before updateProgress has ever run, because the handler may still be null.
     */
    private fun clear() {
        handler?.removeCallbacks(updateProgressRunnable)
    }

    /**
     * Removing pending callbacks before posting keeps one polling loop per holder even if play is
     * tapped repeatedly.
     */
    private fun updateProgress() {
        if (handler == null) {
            handler = Handler()
        }
        handler!!.removeCallbacks(updateProgressRunnable)
        handler!!.post(updateProgressRunnable)
    }

    /**
     * Hides the spinner and shows the no-photo background when the image fails to load.
     */
    private fun setResourcesWhenFailed(progressBar: ProgressBar, ivContent: ImageView) {
        progressBar.visibility = View.GONE
        ivContent.setBackgroundResource(R.drawable.bg_legal_no_photo)
    }

    /**
     * Hides the spinner and removes the placeholder background once the image is ready.
     */
    private fun setResourcesWhenSuccess(progressBar: ProgressBar, ivContent: ImageView) {
        progressBar.visibility = View.GONE
        ivContent.background = null
    }

    companion object {
        /**
         * Period of time for update audio progress
         */
        private const val UPDATE_PROGRESS_DELAY = 100
        /**
         * Formatted in UTC so a duration in milliseconds given to Date reads as elapsed minutes
         * and seconds without a local offset.
         */
        private val formatter = SimpleDateFormat("mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
}
