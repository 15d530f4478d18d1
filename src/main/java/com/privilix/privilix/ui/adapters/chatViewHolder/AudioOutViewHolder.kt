/*
 * Binds one outgoing audio message row in the chat list and keeps it in step with the shared
 * AudioMediaPlayer state. setMessage resets whatever a recycled row still holds, then
 * fillAudioDuration either shows the stored duration and wires the play and stop buttons, or asks
 * AudioDataRetriever for the length and saves it through DatabaseUtils. Play and stop clicks go to
 * the base class onClick and then switch the visible controls. While this row's message is
 * playing, a Handler re-posts a runnable every 100 ms that reads the player's passed and total
 * time to update the countdown text and the wave progress.
 */
package com.privilix.privilix.ui.adapters.chatViewHolder

import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.privilix.privilix.R
import com.privilix.privilix.customView.AudioMediaPlayer
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.interfaces.OnAudioDataRetrieverListener
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.utils.AudioDataRetriever
import com.privilix.privilix.utils.DatabaseUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import rm.com.audiowave.AudioWaveView

class AudioOutViewHolder(
        itemView: View,
        service: Service?,
        tariff: Tariff?)
    : ChatViewHolder(itemView, service, tariff) {

    private val tvDate: TextView = itemView.findViewById(R.id.tv_date)
    private val tvContent: TextView = itemView.findViewById(R.id.tv_content)

    private val ivPlay: ImageView = itemView.findViewById(R.id.iv_play)
    private val ivStop: ImageView = itemView.findViewById(R.id.iv_stop)
    private val audioWaveView: AudioWaveView = itemView.findViewById(R.id.wave)
    private val linearLayout: LinearLayout = itemView.findViewById(R.id.rl_content)

    /**
     * Length in ms taken from the stored audio part; 0 means it is not known.
     */
    private var durationFromMessagePart: Long = 0
    /**
     * Set only when an audio part exists; compared with AudioMediaPlayer.playingAudioMessageId to
     * decide whether this row is the one playing.
     */
    private var messageId: String? = null
    /**
     * Created on the first updateProgress call; the no-argument Handler posts to the calling
     * thread's Looper.
     */
    private var handler: Handler? = null

    companion object {
        /**
         * UTC keeps a millisecond count from being shifted by the local offset, so Date(75000)
         * renders as "01:15"; one instance is shared by every row.
         */
        private val formatter = SimpleDateFormat("mm:ss", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }
        private const val UPDATE_PROGRESS_DELAY = 100
    }

    override fun setMessage(message: Message, showDate: Boolean, position: Int, onItemMessageListener: OnItemMessageListener) {
        super.setMessage(message, showDate, position, onItemMessageListener)

        if (message.isNotDelivered) {
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_notdelivered)
        } else {
            linearLayout.setBackgroundResource(R.drawable.balloon_bg_message_client_sended)
        }

        tvDate.text = message.time
        tvContent.text = "--:--"
        // The previous message's length is dropped, so a message without stored audio parts
        // keeps "--:--".
        durationFromMessagePart = 0
        messageId = null

        // Listeners are dropped here and set again only for messages with an audio part, so other
        // rows ignore taps.
        ivPlay.setOnClickListener(null)
        ivStop.setOnClickListener(null)

        playIsVisible()
        // Stops any polling still queued from the message this holder showed before.
        clear()
        fillAudioDuration(tvContent, message)
    }

    private fun fillAudioDuration(view: TextView, message: Message) {
        val messagePartsAudio = message.messagePartsAudio
        if (messagePartsAudio != null) {
            durationFromMessagePart = messagePartsAudio.duration
            messageId = message.id
            view.text = formatter.format(Date(durationFromMessagePart))

            ivPlay.setOnClickListener(onPlayClick)
            ivStop.setOnClickListener(onStopClick)

            val playingAudioMessageId = AudioMediaPlayer.playingAudioMessageId
            // A row rebound while its message is still playing, such as after scrolling back,
            // shows the stop state and resumes polling.
            if (playingAudioMessageId != null && playingAudioMessageId == message.id) {
                playIsInvisible()
                updateProgress()
            } else {
                playIsVisible()
            }
        } else {
            try {
                if (message.content == null) {
                    return
                }
                // The AudioDataRetriever constructor is chosen by whether content contains "http".
                if (message.content.contains("http")) {
                    AudioDataRetriever(message.content)
                } else {
                    AudioDataRetriever(message.content, true)
                }.getDuration(object : OnAudioDataRetrieverListener {
                    override fun onDurationReceived(duration: Long) {
                        // The callback only stores the duration and does not touch this row's
                        // views.
                        DatabaseUtils.saveMessagePartsAudio(message, duration)
                    }
                })
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun clear() {
        if (handler != null)
            handler!!.removeCallbacks(updateProgressRunnable)
    }

    private fun updateProgress() {
        if (handler == null)
            handler = Handler()

        // Removing before posting keeps at most one chain of the runnable queued, so repeated play
        // taps do not multiply the update rate.
        handler!!.removeCallbacks(updateProgressRunnable)
        handler!!.post(updateProgressRunnable)
    }

    private val updateProgressRunnable = object : Runnable {
        override fun run() {
            // Percent played, computed in Long before toInt: 30000 ms passed of 120000 gives 25; a
            // zero duration gives 0 instead of dividing by zero.
            val progress: Int = if (AudioMediaPlayer.playingAudioDuration != 0L)
                (AudioMediaPlayer.playingAudioPassed * 100 / AudioMediaPlayer.playingAudioDuration).toInt()
            else
                0

            if (AudioMediaPlayer.playingAudioDuration != 0L)
                // Shows time remaining, e.g. 120000 − 30000 = 90000 → "01:30".
                tvContent.text = formatter.format(Date(AudioMediaPlayer.playingAudioDuration - AudioMediaPlayer.playingAudioPassed))
            else if (durationFromMessagePart != 0L)
                tvContent.text = formatter.format(Date(durationFromMessagePart))

            if (progress == 0) {
                // fill the wave with random bytes as a placeholder shape
                val random = Random()
                // The array length is the player's duration in ms, so it is empty when that is 0,
                // and new bytes are drawn on every tick while progress rounds down to 0.
                val data = ByteArray(AudioMediaPlayer.playingAudioDuration.toInt())
                random.nextBytes(data)
                audioWaveView.setRawData(data)
            }

            audioWaveView.progress = progress

            // Polling stops once the player no longer plays this row's message (none, or another
            // one). Otherwise it repeats every UPDATE_PROGRESS_DELAY ms.
            if (AudioMediaPlayer.playingAudioMessageId != messageId) {
                playIsVisible()
                clear()
                setFullAudioDuration()
            } else {
                // handler is non-null here because the runnable is only ever posted through it.
                handler!!.postDelayed(this, UPDATE_PROGRESS_DELAY.toLong())
            }
        }
    }

    private val onPlayClick = View.OnClickListener { v ->
        if (v.id == R.id.iv_play) {
            // The id check ignores clicks from other views; the base class handles the click
            // before the row switches to the stop state and starts polling.
            super@AudioOutViewHolder.onClick(v)
            playIsInvisible()
            updateProgress()
        }
    }

    private val onStopClick = View.OnClickListener { v ->
        if (v.id == R.id.iv_stop) {
            super@AudioOutViewHolder.onClick(v)
            playIsVisible()
            clear()
            setFullAudioDuration()
        }
    }

    private fun playIsVisible() {
        ivPlay.visibility = View.VISIBLE
        ivStop.visibility = View.GONE
        audioWaveView.visibility = View.GONE

        // Restores the full length in the text when the row returns to the idle state.
        setFullAudioDuration()
    }

    private fun playIsInvisible() {
        ivPlay.visibility = View.GONE
        ivStop.visibility = View.VISIBLE
        audioWaveView.visibility = View.VISIBLE
    }

    private fun setFullAudioDuration() {
        // The player's duration wins over the stored one when it is non-zero and this message is
        // the one playing. If both are zero, the text is left unchanged.
        if (AudioMediaPlayer.playingAudioDuration != 0L && AudioMediaPlayer.playingAudioMessageId == messageId)
            tvContent.text = formatter.format(Date(AudioMediaPlayer.playingAudioDuration))
        else if (durationFromMessagePart != 0L)
            tvContent.text = formatter.format(Date(durationFromMessagePart))
    }
}
