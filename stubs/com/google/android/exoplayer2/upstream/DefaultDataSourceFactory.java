/*
 * Keeps neither argument, unlike ExoPlayer's factory.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the data source factory, kept plain
 * as MediaPlayer loads the media itself.
 */
public final class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, DefaultHttpDataSourceFactory baseDataSourceFactory) {
    }
}
