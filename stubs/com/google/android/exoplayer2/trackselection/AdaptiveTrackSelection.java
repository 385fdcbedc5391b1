package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: adaptive track selection, kept plain
 * as MediaPlayer picks its own tracks.
 */
public final class AdaptiveTrackSelection {

    /**
     * Builds no track selections here, unlike ExoPlayer's factory.
     */
    public static final class Factory {
    }
}
