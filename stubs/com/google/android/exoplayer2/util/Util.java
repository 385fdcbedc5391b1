/*
 * The user agent omits the app and ExoPlayer versions that ExoPlayer's includes.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: utilities.
 */
public final class Util {

    public static String getUserAgent(Context context, String applicationName) {
        return applicationName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
