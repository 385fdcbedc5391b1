package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: parameters of playback, named by Player.EventListener only.
 */
public final class PlaybackParameters {
}
