/*
 * Not a view here, unlike ExoPlayer's layout.
 */
package com.google.android.exoplayer2.ui;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the resize modes of the video, of
 * which there is no surface here.
 */
public final class AspectRatioFrameLayout {

    public static final int RESIZE_MODE_FIT = 0;
}
