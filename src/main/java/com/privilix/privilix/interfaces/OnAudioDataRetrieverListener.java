package com.privilix.privilix.interfaces;

/**
 * Receives the duration, in milliseconds, that AudioDataRetriever read from an audio file.
 */
public interface OnAudioDataRetrieverListener {

    void onDurationReceived(long duration);
}
