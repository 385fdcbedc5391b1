/*
 * Logs nothing, unlike ExoPlayer's logger.
 */
package com.google.android.exoplayer2.util;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the analytics logger, kept plain.
 */
public class EventLogger {

    public EventLogger(DefaultTrackSelector trackSelector) {
    }
}
