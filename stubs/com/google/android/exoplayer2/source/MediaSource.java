package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the media to play, by its URI.
 * Its load events are not reported.
 */
public class MediaSource {
    private final Uri uri;

    /**
     * A class holding its URI here, where ExoPlayer's MediaSource is an interface with no URI
     * getter.
     */
    protected MediaSource(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
    }

    public static final class MediaPeriodId {
    }
}
