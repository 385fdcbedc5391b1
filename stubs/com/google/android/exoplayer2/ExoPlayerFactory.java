package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: creates the player.
 */
public final class ExoPlayerFactory {

    /**
     * The context is ignored here; ExoPlayer's builds renderers with it.
     */
    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer();
    }
}
