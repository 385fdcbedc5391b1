package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: an HLS stream, which MediaPlayer
 * plays from its playlist URI.
 */
public final class HlsMediaSource extends MediaSource {

    private HlsMediaSource(Uri uri) {
        super(uri);
    }

    public static final class Factory {

        public Factory(DefaultDataSourceFactory dataSourceFactory) {
        }

        /**
         * Ignored here; ExoPlayer's lets preparation use playlist information without loading
         * media chunks.
         */
        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            return this;
        }

        public MediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri);
        }
    }
}
