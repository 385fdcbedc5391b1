package com.google.android.exoplayer2;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.util.EventLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.9, which Maven Central does not serve: the player, handing playback on to
 * android.media.MediaPlayer, with no video surface. prepare reports BUFFERING, then READY when
 * prepared and ENDED on completion; a failure to open or play reaches onPlayerError.
 */
public class SimpleExoPlayer implements Player {
    /* Duration while the length is not known */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final List<Player.EventListener> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    /* Position kept once the media player is stopped */
    private long position;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /**
     * The analytics listener is dropped here, so it never receives events.
     */
    public void addAnalyticsListener(EventLogger eventLogger) {
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
            // READY is reported on every call while prepared, even after ENDED; ExoPlayer reports
            // only when the flag changes, and with its current state.
            reportState(STATE_READY);
        }
    }

    public void prepare(MediaSource mediaSource) {
        stop();
        position = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                if (playWhenReady) {
                    mp.start();
                }
                reportState(STATE_READY);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                reportState(STATE_ENDED);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                reportError(new ExoPlaybackException("Playback failed (" + what + ", " + extra + ")", null));
                return true;
            }
        });
        reportState(STATE_BUFFERING);
        try {
            mediaPlayer.setDataSource(mediaSource.getUri().toString());
            mediaPlayer.prepareAsync();
        } catch (final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    reportError(new ExoPlaybackException("Source failed: " + e.getMessage(), e));
                }
            });
        }
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : position;
    }

    /**
     * Releases the media player and tells listeners nothing here, where ExoPlayer's stop moves to
     * STATE_IDLE and reports it.
     */
    public void stop() {
        if (mediaPlayer != null) {
            position = getCurrentPosition();
            prepared = false;
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void release() {
        stop();
    }

    private void reportState(int state) {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void reportError(ExoPlaybackException error) {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
