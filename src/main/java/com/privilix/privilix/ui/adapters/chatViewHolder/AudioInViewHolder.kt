/*
 * Binds an incoming audio message row, with play and stop buttons, a time label and a waveform, to
 * the shared AudioMediaPlayer. That player's static fields tell which message is playing, its
 * duration and how much of it has played. setMessage cancels polling and detaches the buttons;
 * fillAudioDuration then either reads the duration from the message's audio part and wires the
 * buttons, or looks up the duration from the content URL and saves it. Play calls the base onClick
 * and starts a Handler loop that refreshes the label and waveform every 100 ms until the player's
 * message ID no longer matches. Stop and rebinding cancel that loop.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.privilix.privilix.R
import com.privilix.privilix.customView.AudioMediaPlayer
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.utils.AudioDataRetriever
import com.privilix.privilix.utils.DatabaseUtils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import rm.com.audiowave.AudioWaveView

class AudioInViewHolder(itemView: View, service: Service?, tariff: Tariff?) : ChatViewHolder(itemView, service, tariff) {

    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val tvContent: TextView = itemView.findViewById(R.id.tv_content)
    /**
     * This uses R from com.privilix.roscongress. The id check in onPlayClick must use the same
     * class.
     */
    private val ivPlay: ImageView = itemView.findViewById(com.privilix.roscongress.R.id.iv_play)
    private val ivStop: ImageView = itemView.findViewById(R.id.iv_stop)
    private val audioWaveView: AudioWaveView = itemView.findViewById(R.id.wave)

    /**
     * Passed to Date as milliseconds, so 65000 is shown as 01:05.
     */
    private var durationFromMessagePart: Long = 0
    /**
     * Compared with AudioMediaPlayer.playingAudioMessageId to decide whether this row is the one
     * playing.
     */
    private var messageId: String? = null
    private var handler: Handler? = null
    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            Log.d("AudioInViewHolder", "updateProgressRunnable")
            var progress = 0
            // Percent played: 3000 passed of 12000 gives 3000*100/12000 = 25. A zero duration
            // leaves progress at 0 and skips the division.
            if (AudioMediaPlayer.playingAudioDuration != 0L) progress = (AudioMediaPlayer.playingAudioPassed * 100 / AudioMediaPlayer.playingAudioDuration).toInt()
            // Counts down the remaining time, so 12000-3000 = 9000 shows "00:09". Until the player
            // reports a duration, the label shows the full duration from the message part.
            if (AudioMediaPlayer.playingAudioDuration != 0L) tvContent.text = formatter.format(Date(AudioMediaPlayer.playingAudioDuration - AudioMediaPlayer.playingAudioPassed))
            else if (durationFromMessagePart != 0L) tvContent.text = formatter.format(Date(durationFromMessagePart))

            // At zero progress the waveform gets random bytes, one per unit of the player's
            // duration, so its shape is not taken from the audio itself.
            if (progress == 0) {
                val rnd = Random()
                val bytes = ByteArray(AudioMediaPlayer.playingAudioDuration.toInt())
                rnd.nextBytes(bytes)
                audioWaveView.setRawData(bytes)
            }
            audioWaveView.progress = progress
            // Once the player plays no message, or another one, the row resets to the play state.
            if (AudioMediaPlayer.playingAudioMessageId != messageId) {
                // Taking this branch ends the loop, because nothing is reposted; the other branch
                // reposts the runnable every UPDATE_PROGRESS_DELAY ms.
                playIsVisible()
                clear()
                setFullAudioDuration()
            } else handler!!.postDelayed(this, UPDATE_PROGRESS_DELAY.toLong())
        }
    }

    override fun setMessage(message: Message, showDate: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showDate, position, onItemMessageListener)
        tvDate.text = message.time
        // Placeholder kept until a duration is known; it stays when the message has no audio part
        // yet.
        tvContent.text = "--:--"
        // Detached so a recycled row without an audio part has no working buttons;
        // fillAudioDuration attaches them again only when the part exists.
        ivPlay.setOnClickListener(null)
        ivStop.setOnClickListener(null)
        // Stops any polling left over from the message this row showed before.
        clear()
        fillAudioDuration(tvContent, message)
    }

    /**
     * Uses super.onClick because this class overrides onClick with an empty body; the ID check
     * uses the same R class as ivPlay.
     */
    private val onPlayClick = View.OnClickListener { view ->
        when (view.id) {
            com.privilix.roscongress.R.id.iv_play -> {
                super.onClick(view)
                playIsInvisible()
                updateProgress()
            }
        }
    }

    private val onStopClick = View.OnClickListener { view ->
        when (view.id) {
            R.id.iv_stop -> {
                super.onClick(view)
                playIsVisible()
                clear()
                setFullAudioDuration()

            }
        }
    }

    /**
     * Left empty so that clicks sent to this holder as a plain listener do nothing; play and stop
     * reach the base behaviour through super.onClick.
     */
    override fun onClick(view: View) {
    }

    private fun fillAudioDuration(tvTimer: TextView?, message: Message) {
        if (message.messagePartsAudio != null) {
            durationFromMessagePart = message.messagePartsAudio.duration
            messageId = message.id
            tvTimer!!.text = formatter.format(Date(durationFromMessagePart))
            ivPlay.setOnClickListener(onPlayClick)
            ivStop.setOnClickListener(onStopClick)
            // When this message is already playing at bind time, e.g. after scrolling back to it,
            // the row returns to the stop state and polling resumes.
            if (AudioMediaPlayer.playingAudioMessageId != null && AudioMediaPlayer.playingAudioMessageId == message.id) {
                playIsInvisible()
                updateProgress()
            } else {
                playIsVisible()
            }
        } else {
            try {
                // Content without "http" is skipped, while null content goes on to the retriever.
                // The looked-up duration is saved to the database, and this row keeps "--:--"
                // until it is bound again. Exceptions are only printed.
                if (message.content != null && !message.content.contains("http")) return
                val mmr = AudioDataRetriever(message.content)
                mmr.getDuration { sec -> DatabaseUtils.saveMessagePartsAudio(message, sec) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    private fun clear() {
        if (handler != null) handler!!.removeCallbacks(updateProgressRunnable)
    }

    private fun updateProgress() {
        // Created lazily on first use; the no-argument constructor binds to the calling thread's
        // Looper.
        if (handler == null) handler = Handler()
        // Removing before posting keeps at most one copy of the runnable queued, so repeated plays
        // do not speed up the refresh.
        handler!!.removeCallbacks(updateProgressRunnable)
        handler!!.post(updateProgressRunnable)
    }

    private fun playIsVisible() {
        ivPlay.visibility = View.VISIBLE
        ivStop.visibility = View.GONE
        audioWaveView.visibility = View.GONE
        // Also resets the label to the full duration.
        setFullAudioDuration()
    }

    private fun playIsInvisible() {
        ivPlay.visibility = View.GONE
        ivStop.visibility = View.VISIBLE
        audioWaveView.visibility = View.VISIBLE
    }

    private fun setFullAudioDuration() {
        // Uses the player's duration only while it belongs to this message, then the message
        // part's duration. If both are zero, the label is left as it is.
        if (AudioMediaPlayer.playingAudioDuration != 0L && AudioMediaPlayer.playingAudioMessageId == messageId) tvContent.text = formatter.format(Date(AudioMediaPlayer.playingAudioDuration))
        else if (durationFromMessagePart != 0L) tvContent.text = formatter.format(Date(durationFromMessagePart))
    }

    companion object {
        /**
         * A UTC zone makes Date(ms) format as an elapsed time, so Date(65000) gives "01:05"
         * whatever the device's time zone.
         */
        private val formatter = SimpleDateFormat("mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
        /**
         * Refresh interval in milliseconds, about ten updates a second.
         */
        private const val UPDATE_PROGRESS_DELAY = 100
    }
}
