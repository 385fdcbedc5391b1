package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the track selector, kept plain as
 * MediaPlayer picks its own tracks.
 */
public class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    /**
     * The parameters are dropped here; ExoPlayer's selector selects tracks by them.
     */
    public void setParameters(Parameters parameters) {
    }

    public static final class Parameters {
    }

    public static final class ParametersBuilder {

        public Parameters build() {
            return new Parameters();
        }
    }
}
