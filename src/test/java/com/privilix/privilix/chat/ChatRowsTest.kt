/*
 * Binds two chat row view holders directly in a Robolectric activity, without a list, to check
 * state that outlives a single bind. The audio test sets the static playing id and duration on
 * AudioMediaPlayer before and between binds. It idles the main looper so that work the row posted
 * can react, then rebinds the same holder with another message. The legal test sets the static
 * search text on ChatViewHolder before binding. Both statics are process-wide, so the @After
 * method resets them.
 */
package com.privilix.privilix.chat

import android.app.Activity
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.JsonObject
import com.privilix.privilix.R
import com.privilix.privilix.customView.AudioMediaPlayer
import com.privilix.privilix.customView.MoreView
import com.privilix.privilix.entities.Service
import com.privilix.privilix.entities.Tariff
import com.privilix.privilix.entities.message.Message
import com.privilix.privilix.entities.message.MessagePartsAudio
import com.privilix.privilix.entities.message.MessagePartsLegal
import com.privilix.privilix.interfaces.OnItemMessageListener
import com.privilix.privilix.ui.adapters.chatViewHolder.AudioOutViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.ChatViewHolder
import com.privilix.privilix.ui.adapters.chatViewHolder.LegalViewHolder
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Chat rows as the list binds and rebinds them: audio playback state and search highlighting. */
@RunWith(RobolectricTestRunner::class)
class ChatRowsTest {

    /**
     * Built and set up per test instance, since JUnit creates a new instance for each test; it
     * gives inflation a real context and theme.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * A dynamic proxy whose handler returns null for every call, so rows can be bound without
     * reacting to taps; this only suits listener methods whose return type accepts null.
     */
    private val listener = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OnItemMessageListener::class.java)) { _, _, _ -> null } as OnItemMessageListener

    /**
     * The throwaway FrameLayout parent lets the layout's own layout params be resolved, while
     * attachToRoot false leaves the row detached, as an adapter would receive it.
     */
    private fun inflate(layout: Int): View = LayoutInflater.from(activity).inflate(layout, FrameLayout(activity), false)

    /**
     * The playing id, duration and search text are static, so without this reset a value set in
     * one test would carry into the next test in the same process.
     */
    @After
    fun nothingPlaysOrIsSearched() {
        AudioMediaPlayer.playingAudioMessageId = null
        AudioMediaPlayer.playingAudioDuration = 0
        ChatViewHolder.setSearchText(null)
    }

    @Test
    fun audioRowLeavesThePlayingStateWhenAnotherMessagePlaysAndForgetsItsLengthOnRebind() {
        val row = AudioOutViewHolder(inflate(R.layout.message_audio_out), null, null)
        val time = row.itemView.findViewById<TextView>(R.id.tv_content)
        val play = row.itemView.findViewById<View>(R.id.iv_play)
        // The message's own audio length is 61000 ms, which the row must show again after another
        // message starts playing.
        val own = Message("audio", "file:///voice.m4a", "m1", Date()).apply { messagePartsAudio = MessagePartsAudio().apply { duration = 61000 } }
        // Marking m1 as playing before the bind makes the row bind into its playing state, which
        // hides the play button.
        AudioMediaPlayer.playingAudioMessageId = "m1"
        AudioMediaPlayer.playingAudioDuration = 61000
        row.setMessage(own, false, 0, listener)
        assertEquals(View.GONE, play.visibility)

        // Another message starts: this row shows play and its own length again.
        AudioMediaPlayer.playingAudioMessageId = "m2"
        AudioMediaPlayer.playingAudioDuration = 5000
        // Advancing the main looper 300 ms lets anything the row posted on the main thread run;
        // only then is the switch to m2 expected to show.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(View.VISIBLE, play.visibility)
        // 61000 ms is 61 s, one minute and one second, so "01:01", taken from this row's message
        // and not from the 5000 ms now playing.
        assertEquals("01:01", time.text.toString())

        // Recycled for a message whose audio length is not known yet.
        row.setMessage(Message("audio", null, "m3", Date()), false, 1, listener)
        // m3 has no MessagePartsAudio, so the rebind must replace the old "01:01" with the
        // unknown-length placeholder rather than keep it.
        assertEquals("--:--", time.text.toString())
    }

    @Test
    fun legalRowHighlightsTheSearchedTextInItsContent() {
        // Set before the bind, because the row reads the static search text while binding.
        ChatViewHolder.setSearchText("иск")
        val row = LegalViewHolder(inflate(R.layout.message_legal_in), Service(JsonObject()), Tariff(JsonObject()))
        val legal = Message("legal", "", "l1", Date()).apply {
            ownerType = "operator"
            messagePartsLegal = MessagePartsLegal().apply { title = "Аренда"; content = "Подготовим иск к арендатору" }
        }
        row.setMessage(legal, false, 0, listener)
        // The text stays the plain content, but the match of the searched word must leave at least
        // one BackgroundColorSpan on it.
        val text = row.itemView.findViewById<MoreView>(R.id.mv_text).textView.text as Spanned
        assertEquals("Подготовим иск к арендатору", text.toString())
        assertTrue(text.getSpans(0, text.length, BackgroundColorSpan::class.java).isNotEmpty())
    }
}
