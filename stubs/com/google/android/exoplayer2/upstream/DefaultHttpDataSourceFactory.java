/*
 * Drops all four settings, which ExoPlayer applies to connections.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the HTTP data source factory, kept
 * plain as MediaPlayer loads the media itself with its own timeouts.
 */
public final class DefaultHttpDataSourceFactory {

    public DefaultHttpDataSourceFactory(String userAgent, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
    }
}
