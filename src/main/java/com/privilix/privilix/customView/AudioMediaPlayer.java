package com.privilix.privilix.customView;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the audio of one chat message. The static fields tell every audio row which message is
 * playing (null when none), its duration and the time passed, both in milliseconds; the rows poll
 * them to draw their progress.
 */
public class AudioMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final long UPDATE_PROGRESS_DELAY = 100;

    public static String playingAudioMessageId;
    public static long playingAudioDuration;
    public static long playingAudioPassed;

    private final String messageId;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable onStopListener;
    private boolean prepared;

    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (prepared && mediaPlayer.isPlaying()) {
                playingAudioPassed = mediaPlayer.getCurrentPosition();
                handler.postDelayed(this, UPDATE_PROGRESS_DELAY);
            }
        }
    };

    public AudioMediaPlayer(String messageId) {
        this.messageId = messageId;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    /** A local path or a URL. */
    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    /** Playback starts as soon as the audio is prepared. */
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    /** Runs when this player's audio ends, is paused or is released. */
    public void setOnStopListener(Runnable onStopListener) {
        this.onStopListener = onStopListener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        playingAudioMessageId = messageId;
        playingAudioDuration = mp.getDuration();
        playingAudioPassed = 0;
        mp.start();
        handler.post(updateProgress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        clearPlaying();
    }

    /** Pauses a playing audio, resumes a paused one. */
    public void toggle() {
        if (!prepared) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(updateProgress);
            if (onStopListener != null) onStopListener.run();
        } else {
            mediaPlayer.start();
            handler.post(updateProgress);
        }
    }

    public void release() {
        clearPlaying();
        mediaPlayer.release();
    }

    private void clearPlaying() {
        handler.removeCallbacks(updateProgress);
        if (messageId != null && messageId.equals(playingAudioMessageId)) {
            playingAudioMessageId = null;
            playingAudioDuration = 0;
            playingAudioPassed = 0;
        }
        if (onStopListener != null) onStopListener.run();
    }
}
