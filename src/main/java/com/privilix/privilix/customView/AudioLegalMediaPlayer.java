package com.privilix.privilix.customView;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * Plays the audio attachment of one legal chat message. The static fields tell every audio row
 * which message is playing (-1 when none), its duration and the time passed, both in
 * milliseconds; the rows poll them to draw their progress.
 */
public class AudioLegalMediaPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener {

    private static final long UPDATE_PROGRESS_DELAY = 100;

    public static int playingAudioMessageId = -1;
    public static long playingAudioDuration;
    public static long playingAudioPassed;

    private final int messageId;
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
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

    /** The message becomes the playing one at once, so its row shows the playing state. */
    public AudioLegalMediaPlayer(int messageId) {
        this.messageId = messageId;
        playingAudioMessageId = messageId;
        playingAudioDuration = 0;
        playingAudioPassed = 0;
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    /** A local path or a URL. */
    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    /** Playback starts as soon as the audio is prepared. */
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        playingAudioDuration = mp.getDuration();
        playingAudioPassed = 0;
        mp.start();
        handler.post(updateProgress);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        clearPlaying();
    }

    /** An audio that cannot be played is no longer the playing one, so its row goes back to idle. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        clearPlaying();
        return true;
    }

    /** Pauses a playing audio, resumes a paused one. */
    public void toggle() {
        if (!prepared) return;
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(updateProgress);
        } else {
            playingAudioMessageId = messageId;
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
        if (playingAudioMessageId == messageId) {
            playingAudioMessageId = -1;
            playingAudioDuration = 0;
            playingAudioPassed = 0;
        }
    }
}
