package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: an error of playback.
 */
public final class ExoPlaybackException extends Exception {

    /**
     * Carries only a message and cause here; ExoPlayer's also records an error type.
     */
    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
