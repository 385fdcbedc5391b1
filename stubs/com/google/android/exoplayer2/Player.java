package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the player's states and its listener.
 */
public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    /**
     * Lacks onTimelineChanged, onTracksChanged and onShuffleModeEnabledChanged, which ExoPlayer's
     * listener has.
     */
    interface EventListener {

        default void onLoadingChanged(boolean isLoading) {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        default void onRepeatModeChanged(int repeatMode) {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }

        default void onPositionDiscontinuity(int reason) {
        }

        default void onSeekProcessed() {
        }
    }
}
