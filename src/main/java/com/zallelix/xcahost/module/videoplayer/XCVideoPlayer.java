/*
 * Shows a full-screen ExoPlayer video view inside the activity's main_view layout and reports its
 * life cycle to a Listener. init builds the player, its PlayerView and the custom controls on the
 * UI thread, and it must finish before any play call, because the play methods read those views
 * and the player. Each of playHLS, playFLV and playMP4 records the expected duration in
 * milliseconds, prepares a network media source and can start a one-second progress poll on a
 * main-looper handler. Player state events and that poll drive a small state machine in _state,
 * whose transitions update the center button and notify the listener. The center button toggles
 * pause or asks for a replay, and the close button or close() releases everything.
 */
package com.zallelix.xcahost.module.videoplayer;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.zallelix.xcahost.R;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One instance owns one player and one view. The two integer ids are only stored here and handed
 * back through the getters.
 */
public class XCVideoPlayer {

    /**
     * Values of _state. Each _onX transition method acts only when _state differs from its own
     * value. So repeated events for the same state update the UI once and, for end and error,
     * notify the listener once.
     */
    private static final int PLAYER_STATE_NONE = 0;
    private static final int PLAYER_STATE_PLAYING = 1;
    private static final int PLAYER_STATE_PAUSE = 2;
    private static final int PLAYER_STATE_END = 3;
    private static final int PLAYER_STATE_ERROR = 4;
    private static final int PLAYER_STATE_BUFFERING = 5;

    private Activity _activity;
    /**
     * Set once by the constructor. _playerID is assigned later through setPlayerID.
     */
    private int _callbackID = 0;
    /**
     * Bound to the main looper in the constructor, so the progress poll posted on it runs on the
     * UI thread and may touch views directly.
     */
    private Handler _handler;
    private int _playerID;
    /**
     * Written on the UI thread by player callbacks, button clicks and the poll, and on the
     * caller's thread by the play methods through _onBuffering.
     */
    private int _state = PLAYER_STATE_NONE;
    /**
     * Expected length in milliseconds from the last play call. 0 hides the progress bar. -1, which
     * only playMP4 polls for, means the length is read from the player once known. Any positive
     * value drives the forced-end and near-end error checks.
     */
    private int _duration = 0;
    /**
     * Last playback position in milliseconds, written only by the progress poll and reset to 0 by
     * each play call.
     */
    private int _currentTime = 0;
    /**
     * Keeps the one-second poll rescheduling itself and is cleared by end, error and close. It is
     * atomic because play methods may set it on the caller's thread while the poll reads it on the
     * UI thread.
     */
    private AtomicBoolean _pollProgress = new AtomicBoolean(false);

    private SimpleExoPlayer _player;
    private PlayerView _playerView;
    private ImageButton _centerButton = null;
    private ImageButton _closeButton = null;
    private LinearLayout _playerBar = null;

    private TextView _videoPosition = null;
    private TextView _videoDuration = null;
    private DefaultTimeBar _timeBar = null;

    private Listener _listener;

    public XCVideoPlayer(Activity _activity, int _callbackID) {
        this._activity = _activity;
        this._callbackID = _callbackID;
        _handler = new Handler(_activity.getMainLooper());
    }

    public int getCallbackID() {
        return _callbackID;
    }

    public int getPlayerID() {
        return _playerID;
    }

    public void setPlayerID(int playerID) {
        this._playerID = playerID;
    }

    /**
     * The listener is stored at once, but the player and views are built later on the UI thread.
     * onInit reports the outcome, with a null error on success.
     */
    public void init(Listener listener) {
        this._listener = listener;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    _player = ExoPlayerFactory.newSimpleInstance(_activity);
                    // Maps ExoPlayer playback states onto this class's state machine. The other
                    // callbacks only log.
                    _player.addListener(new Player.EventListener() {

                        @Override
                        public void onLoadingChanged(boolean isLoading) {
                            Log.i("HLS_Player", "onLoadingChanged:" + isLoading);
                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                            Log.i("HLS_Player", "onPlaybackParametersChanged:" + playbackParameters);
                        }

                        @Override
                        public void onRepeatModeChanged(int repeatMode) {
                            Log.i("HLS_Player", "onRepeatModeChanged:" + repeatMode);
                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            String state = "";
                            switch (playbackState) {
                                case Player.STATE_IDLE: {
                                    state = "IDLE";
                                    break;
                                }
                                case Player.STATE_BUFFERING: {
                                    state = "BUFFERING";
                                    break;
                                }
                                case Player.STATE_READY: {
                                    state = "READY";
                                    break;
                                }
                                case Player.STATE_ENDED: {
                                    state = "END";
                                    break;
                                }
                            }
                            Log.i("HLS_Player", "onPlayerStateChanged - playWhenReady:" + playWhenReady + " playbackState:" + state);
                            // IDLE changes nothing. READY splits on playWhenReady: true means
                            // frames are advancing, so the controls may hide and the pause icon
                            // shows; false means paused.
                            switch (playbackState) {
                                case Player.STATE_IDLE: {
                                    break;
                                }
                                case Player.STATE_BUFFERING: {
                                    _onBuffering();
                                    break;
                                }
                                case Player.STATE_READY: {
                                    if (playWhenReady) {
                                        _onPlaying();
                                    } else {
                                        _onPause();
                                    }
                                    break;
                                }
                                case Player.STATE_ENDED: {
                                    // ENDED takes the same path as the poll's forced end. The END
                                    // guard in _onEnd keeps the listener from hearing it twice.
                                    _onEnd();
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            // Uses the values last written by the progress poll. With _duration
                            // 60000 and _currentTime 56000 the gap is 4000, so playback ends
                            // normally. At 50000 the gap is 10000 and the error goes to _onError.
                            // With _duration 0 or -1, every error takes the _onError path.
                            Log.i("HLS_Player", "onPlayerError:" + error.getMessage() + " gap:" + (_duration - _currentTime));
                            // 距离预期结束不足5秒的错误视为正常结束
                            if (_duration > 0 && _duration - _currentTime <= 5000) {
                                _onEnd();
                            } else {
                                _onError(error);
                            }
                        }

                        @Override
                        public void onPositionDiscontinuity(int reason) {
                            Log.i("HLS_Player", "onPositionDiscontinuity:" + reason);
                        }

                        @Override
                        public void onSeekProcessed() {
                            Log.i("HLS_Player", "onSeekProcessed");
                        }
                    });
                    // Set here and again by each play call, so each starts playback as soon as the
                    // player is ready, even after the center button paused an earlier source.
                    _player.setPlayWhenReady(true);
                    // The track selector is built with default parameters and handed to the
                    // EventLogger analytics listener, which logs player and track events.
                    DefaultTrackSelector trackSelector;
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
                    DefaultTrackSelector.Parameters trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
                    trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                    trackSelector.setParameters(trackSelectorParameters);
                    _player.addAnalyticsListener(new EventLogger(trackSelector));

                    // The dark grey shows behind letterboxing and before the first frame is
                    // rendered. RESIZE_MODE_FIT keeps the whole frame visible at its aspect ratio,
                    // and the buffering indicator appears whenever the player buffers.
                    _playerView = new PlayerView(_activity);
                    _playerView.setBackgroundColor(Color.parseColor("#262626"));
                    _playerView.setShutterBackgroundColor(Color.parseColor("#262626"));
                    _playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                    _playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                    _playerView.setPlayer(_player);

                    // These controls are looked up inside the PlayerView's inflated layout. If one
                    // is missing, the null dereference on the next call lands in the catch and
                    // onInit receives that exception.
                    _centerButton = _playerView.findViewById(R.id.exo_centerbutton);
                    _centerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _onCenterButtonClick();
                        }
                    });
                    _playerBar = _playerView.findViewById(R.id.exo_playerbar);
                    _closeButton = _playerView.findViewById(R.id.exo_close);
                    _closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _close();
                        }
                    });
                    _videoPosition = _playerView.findViewById(R.id.exo_video_position);
                    _videoDuration = _playerView.findViewById(R.id.exo_video_duration);
                    _timeBar = _playerView.findViewById(R.id.exo_timebar);
                    _timeBar.setPlayedColor(Color.parseColor("#3090C7"));
                    _timeBar.setBufferedColor(Color.GRAY);

                    // onInit runs before the view is attached. So if the attach steps below throw,
                    // the catch calls onInit a second time, now with the error.
                    if (_listener != null) {
                        _listener.onInit(XCVideoPlayer.this, null);
                    }

                    // The view fills the activity's main_view container and, being added last,
                    // draws above the children already in it.
                    RelativeLayout layout = _activity.findViewById(R.id.main_view);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    _playerView.setLayoutParams(params);
                    layout.addView(_playerView);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (_listener != null) {
                        _listener.onInit(XCVideoPlayer.this, e);
                    }
                }
            }
        });
    }

    /**
     * Plays an HLS stream and needs init to have finished. duration is in milliseconds: 0 hides
     * the bar, and a positive value shows it and starts polling.
     */
    public void playHLS(String url, int duration) {
        _duration = duration;
        // Until the first progress tick overwrites it, _currentTime is 0, so an error in that
        // window goes to _onError unless the whole duration is within 5000. The same holds in
        // playFLV and playMP4.
        _currentTime = 0;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_duration == 0) {
                        // 没有录音时间，隐藏进度条，不处理任何进度条数据
                        _playerBar.setVisibility(View.INVISIBLE);
                        _videoDuration.setText("00:00");
                        _videoPosition.setText("00:00");
                        _timeBar.setDuration(0);
                    } else {
                        _playerBar.setVisibility(View.VISIBLE);
                        // Integer division truncates. For example, 125000 ms gives 2 and 5 and
                        // shows as 02:05.
                        // Minutes are not wrapped into hours, so 3600000 shows as 60:00.
                        long minute = _duration / 60000;
                        long second = (_duration % 60000) / 1000;
                        _videoDuration.setText(String.format("%02d:%02d", minute, second));
                        _videoPosition.setText("00:00");
                        _timeBar.setDuration(_duration);
                    }
                    Uri uri = Uri.parse(url);
                    String userAgent = Util.getUserAgent(_activity, "");
                    // Connect and read timeouts are 20000 ms each, and the final true allows
                    // redirects that switch between http and https. DefaultDataSourceFactory wraps
                    // this so that non-network URIs such as local files also resolve.
                    DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, 20000, 20000, true);
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(_activity, httpDataSourceFactory);
                    // Chunkless preparation lets the player finish preparing from playlist
                    // information alone when it can, without first downloading media segments.
                    MediaSource videoSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(uri);
                    // The Handler is created on the UI thread this runnable runs on, so these
                    // callbacks arrive there. They only log load progress.
                    videoSource.addEventListener(new Handler(), new MediaSourceEventListener() {
                        @Override
                        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onMediaPeriodCreated:" + windowIndex);
                        }

                        @Override
                        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onMediaPeriodReleased:" + windowIndex);
                        }

                        @Override
                        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadStarted:" + windowIndex);
                        }

                        @Override
                        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadCompleted:" + windowIndex);
                        }

                        @Override
                        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadCanceled:" + windowIndex);
                        }

                        @Override
                        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                            Log.i("HLS_MediolaSource", "onLoadError:" + windowIndex + " error:" + error.getMessage());
                        }

                        @Override
                        public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onReadingStarted:" + windowIndex);
                        }

                        @Override
                        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onUpstreamDiscarded:" + windowIndex);
                        }

                        @Override
                        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onDownstreamFormatChanged:" + windowIndex);
                        }
                    });
                    // Clears any custom error message on the view before the new source is
                    // prepared.
                    _playerView.setCustomErrorMessage(null);
                    // prepare replaces whatever source the player held before, so one player
                    // serves successive play calls.
                    _player.prepare(videoSource);
                    _player.setPlayWhenReady(true);
                    // onStart fires as soon as prepare has been called, not when the first frame
                    // plays. Playback itself begins because playWhenReady is set to true.
                    _start();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (_listener != null) {
                        _listener.onError(XCVideoPlayer.this, e);
                    }
                }
            }
        });
        // Here polling starts only for a positive duration. Otherwise the position stays at 00:00.
        // The first tick runs 1000 ms later on the main-looper handler.
        if (duration > 0) {
            _pollProgress.set(true);
            updateProgress();
        }
        // Runs on the calling thread. Moving _state to buffering means the next READY event passes
        // the guard in _onPlaying or _onPause even if the previous source left _state at PLAYING,
        // so the center button is refreshed for the new source.
        _onBuffering();
    }

    /**
     * Same flow as playHLS, but the URL is read progressively through an extractor source instead
     * of as an HLS playlist. Progress polls only for a positive duration.
     */
    public void playFLV(String url, int duration) {
        _duration = duration;
        _currentTime = 0;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_duration == 0) {
                        // 没有录音时间，隐藏进度条，不处理任何进度条数据
                        _playerBar.setVisibility(View.INVISIBLE);
                        _videoDuration.setText("00:00");
                        _videoPosition.setText("00:00");
                        _timeBar.setDuration(0);
                    } else {
                        _playerBar.setVisibility(View.VISIBLE);
                        long minute = _duration / 60000;
                        long second = (_duration % 60000) / 1000;
                        _videoDuration.setText(String.format("%02d:%02d", minute, second));
                        _videoPosition.setText("00:00");
                        _timeBar.setDuration(_duration);
                    }
                    Uri uri = Uri.parse(url);
                    String userAgent = Util.getUserAgent(_activity, "");
                    DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, 20000, 20000, true);
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(_activity, httpDataSourceFactory);
                    // ExtractorMediaSource picks a container extractor by sniffing the stream and
                    // reads the file or stream progressively rather than as segments.
                    MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                    videoSource.addEventListener(new Handler(), new MediaSourceEventListener() {
                        @Override
                        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onMediaPeriodCreated:" + windowIndex);
                        }

                        @Override
                        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onMediaPeriodReleased:" + windowIndex);
                        }

                        @Override
                        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadStarted:" + windowIndex);
                        }

                        @Override
                        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadCompleted:" + windowIndex);
                        }

                        @Override
                        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadCanceled:" + windowIndex);
                        }

                        @Override
                        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                            Log.i("HLS_MediolaSource", "onLoadError:" + windowIndex + " error:" + error.getMessage());
                        }

                        @Override
                        public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onReadingStarted:" + windowIndex);
                        }

                        @Override
                        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onUpstreamDiscarded:" + windowIndex);
                        }

                        @Override
                        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onDownstreamFormatChanged:" + windowIndex);
                        }
                    });
                    _playerView.setCustomErrorMessage(null);
                    _player.prepare(videoSource);
                    _player.setPlayWhenReady(true);
                    _start();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (_listener != null) {
                        _listener.onError(XCVideoPlayer.this, e);
                    }
                }
            }
        });
        if (duration > 0) {
            _pollProgress.set(true);
            updateProgress();
        }
        _onBuffering();
    }

    /**
     * Same flow and source type as playFLV. Unlike the other two methods, it also accepts -1 as
     * duration, meaning the length is taken from the player during polling.
     */
    public void playMP4(String url, int duration) {
        _duration = duration;
        _currentTime = 0;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With duration -1 the else branch runs: -1 / 60000 and (-1 % 60000) / 1000
                    // both truncate to 0. So the text reads 00:00 and the time bar gets -1 until
                    // the poll replaces both with the player's own duration.
                    if (_duration == 0) {
                        // 没有录音时间，隐藏进度条，不处理任何进度条数据
                        _playerBar.setVisibility(View.INVISIBLE);
                        _videoDuration.setText("00:00");
                        _videoPosition.setText("00:00");
                        _timeBar.setDuration(0);
                    } else {
                        _playerBar.setVisibility(View.VISIBLE);
                        long minute = _duration / 60000;
                        long second = (_duration % 60000) / 1000;
                        _videoDuration.setText(String.format("%02d:%02d", minute, second));
                        _videoPosition.setText("00:00");
                        _timeBar.setDuration(_duration);
                    }
                    Uri uri = Uri.parse(url);
                    String userAgent = Util.getUserAgent(_activity, "");
                    DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(userAgent, 20000, 20000, true);
                    DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(_activity, httpDataSourceFactory);
                    MediaSource videoSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                    videoSource.addEventListener(new Handler(), new MediaSourceEventListener() {
                        @Override
                        public void onMediaPeriodCreated(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onMediaPeriodCreated:" + windowIndex);
                        }

                        @Override
                        public void onMediaPeriodReleased(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onMediaPeriodReleased:" + windowIndex);
                        }

                        @Override
                        public void onLoadStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadStarted:" + windowIndex);
                        }

                        @Override
                        public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadCompleted:" + windowIndex);
                        }

                        @Override
                        public void onLoadCanceled(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onLoadCanceled:" + windowIndex);
                        }

                        @Override
                        public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
                            Log.i("HLS_MediolaSource", "onLoadError:" + windowIndex + " error:" + error.getMessage());
                        }

                        @Override
                        public void onReadingStarted(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId) {
                            Log.i("HLS_MediolaSource", "onReadingStarted:" + windowIndex);
                        }

                        @Override
                        public void onUpstreamDiscarded(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onUpstreamDiscarded:" + windowIndex);
                        }

                        @Override
                        public void onDownstreamFormatChanged(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData) {
                            Log.i("HLS_MediolaSource", "onDownstreamFormatChanged:" + windowIndex);
                        }
                    });
                    _playerView.setCustomErrorMessage(null);
                    _player.prepare(videoSource);
                    _player.setPlayWhenReady(true);
                    _start();
                } catch (Exception e) {
                    e.printStackTrace();
                    if (_listener != null) {
                        _listener.onError(XCVideoPlayer.this, e);
                    }
                }
            }
        });
        // -1 polls too, since only the poll can learn the real length from the player.
        if (duration > 0 || duration == -1) {
            _pollProgress.set(true);
            updateProgress();
        }
        _onBuffering();
    }

    /**
     * Public entry to the same shutdown the close button triggers.
     */
    public void close() {
        _close();
    }

    /**
     * Keeps the controller shown, even on touch, and hides the center button while data loads.
     */
    private void _onBuffering() {
        if (_state != PLAYER_STATE_BUFFERING) {
            _state = PLAYER_STATE_BUFFERING;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _playerView.setControllerHideOnTouch(false);
                    _playerView.showController();
                    _centerButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Lets a touch hide the controls and shows the pause icon, which a click turns into a pause.
     */
    private void _onPlaying() {
        if (_state != PLAYER_STATE_PLAYING) {
            _state = PLAYER_STATE_PLAYING;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _playerView.setControllerHideOnTouch(true);
                    _playerView.hideController();
                    _centerButton.setVisibility(View.VISIBLE);
                    _centerButton.setBackgroundResource(R.drawable.videoplayer_pause);
                }
            });
        }
    }

    /**
     * Reached when the player is ready but playWhenReady is false. After a center-button pause,
     * _state is already PAUSE, so this does nothing.
     */
    private void _onPause() {
        if (_state != PLAYER_STATE_PAUSE) {
            _state = PLAYER_STATE_PAUSE;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _playerView.setControllerHideOnTouch(false);
                    _playerView.showController();
                    _centerButton.setVisibility(View.VISIBLE);
                    _centerButton.setBackgroundResource(R.drawable.videoplayer_play);
                }
            });
        }
    }

    /**
     * Polling stops before the state check, so a repeated end still halts it. stop moves the
     * player to idle, which the state callback ignores, so _state stays at END until the next play
     * call.
     */
    private void _onEnd() {
        _pollProgress.set(false);
        if (_state != PLAYER_STATE_END) {
            _state = PLAYER_STATE_END;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _player.stop();
                    _playerView.setControllerHideOnTouch(false);
                    _playerView.showController();
                    _centerButton.setVisibility(View.VISIBLE);
                    _centerButton.setBackgroundResource(R.drawable.videoplayer_replay);
                    // Only with a known positive length: the position text copies the duration
                    // text and the bar moves to the end. So a near-end error also shows as
                    // complete.
                    if (_duration > 0) {
                        _videoPosition.setText(_videoDuration.getText());
                        _videoPosition.invalidate();
                        _timeBar.setPosition(_duration);
                        _timeBar.invalidate();
                    }
                }
            });
            // Called once per entry into END. The UI update queued above may still be pending when
            // it runs.
            _listener.onEnd(this);
        }
    }

    /**
     * The listener hears the error before the UI changes are queued. Further errors while already
     * in ERROR are dropped. Clearing _pollProgress stops rescheduling, but a tick already posted
     * still runs once and can turn a near-end error into an end.
     */
    private void _onError(final Exception e) {
        _pollProgress.set(false);
        if (_state != PLAYER_STATE_ERROR) {
            _state = PLAYER_STATE_ERROR;
            _listener.onError(this, e);
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _playerView.setControllerHideOnTouch(false);
                    _playerView.showController();
                    _centerButton.setVisibility(View.VISIBLE);
                    _centerButton.setBackgroundResource(R.drawable.videoplayer_error);
                }
            });
        }
    }

    /**
     * Acts only in three states; clicks while buffering, in error or before any state are ignored.
     * _state is set before the player call, so the READY event that setPlayWhenReady triggers
     * finds the state unchanged and _onPlaying or _onPause does nothing. At END only the listener
     * is told, and this class starts nothing itself.
     */
    private void _onCenterButtonClick() {
        if (_state == PLAYER_STATE_PLAYING) {
            _state = PLAYER_STATE_PAUSE;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _player.setPlayWhenReady(false);
                    _playerView.setControllerHideOnTouch(false);
                    _playerView.showController();
                    _centerButton.setVisibility(View.VISIBLE);
                    _centerButton.setBackgroundResource(R.drawable.videoplayer_play);
                }
            });
        } else if (_state == PLAYER_STATE_PAUSE) {
            _state = PLAYER_STATE_PLAYING;
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _player.setPlayWhenReady(true);
                    _playerView.setControllerHideOnTouch(true);
                    _playerView.hideController();
                    _centerButton.setVisibility(View.VISIBLE);
                    _centerButton.setBackgroundResource(R.drawable.videoplayer_pause);
                }
            });
        } else if (_state == PLAYER_STATE_END) {
            _listener.onReplay(this);
        }
    }

    /**
     * Schedules one tick 1000 ms ahead on the main-looper handler. Each tick reschedules itself
     * while _pollProgress is true, unless it ends playback.
     */
    private void updateProgress() {
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getDuration stays negative until the player knows the length. So the text and
                // bar are replaced only once it is known, and only when the caller passed -1.
                long duration = _player.getDuration();
                if (duration > 0 && _duration == -1) {
                    long minute = duration / 60000;
                    long second = (duration % 60000) / 1000;
                    _videoDuration.setText(String.format("%02d:%02d", minute, second));
                    _timeBar.setDuration(duration);
                }
                long position = 0;
                if (_player != null) {
                    position = _player.getCurrentPosition();
                }
                _timeBar.setPosition(position);
                // Stored as an int, which onPlayerError and the end checks below read.
                _currentTime = Math.round(position);
                Log.i("HLS_Player", "current time:" +_currentTime + " duration:" + (_duration != -1 ? _duration : duration));
                // Same mm:ss arithmetic as the duration text: 61500 ms gives 1 and 1 and shows as
                // 01:01.
                long minute = _currentTime / 60000;
                long second = (_currentTime % 60000) / 1000;
                _videoPosition.setText(String.format("%02d:%02d", minute, second));
                // 播放至尾帧后强行进入FINISHED状态
                if (_state == PLAYER_STATE_PLAYING && _duration > 0 && _currentTime - _duration >= 1000) {
                    // The forced end needs the position to be at least 1000 ms past the expected
                    // length. With _duration 60000, a position of 61000 ends playback, while 60999
                    // keeps polling.
                    _onEnd();
                } else if (_state == PLAYER_STATE_ERROR && _duration > 0 && _duration - _currentTime <= 5000) {
                    // 距离预期结束不足5秒的错误视为正常结束
                    _onEnd();
                } else {
                    // Every other case lands here, including ERROR farther than 5000 ms from the
                    // end. The poll then continues only if nothing has cleared _pollProgress.
                    if (_pollProgress.get()) {
                        updateProgress();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Stops polling and tells the listener first, so onClose runs before the queued release. On
     * the UI thread the player is then released and its view detached from main_view.
     */
    private void _close() {
        _pollProgress.set(false);
        _listener.onClose(this);
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _player.release();
                RelativeLayout layout = _activity.findViewById(R.id.main_view);
                layout.removeView(_playerView);
            }
        });
    }

    private void _start() {
        _listener.onStart(this);
    }

    /**
     * Callbacks to the owner. onInit carries null on success. onError comes either from an
     * exception while building a source or from a player error not treated as an end. onReplay
     * comes only from a center-button click at END.
     */
    public interface Listener {

        void onInit(XCVideoPlayer player, Exception error);

        void onClose(XCVideoPlayer player);

        void onStart(XCVideoPlayer player);

        void onEnd(XCVideoPlayer player);

        void onError(XCVideoPlayer player, Exception e);

        void onReplay(XCVideoPlayer player);

    }

}
