package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.PlaybackControls;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;

/**
 * Base player view: holds a YouTubePlayerView, turns its callbacks into a PlayState and the
 * listeners below, and feeds time and progress to the controls that the subclass creates.
 * play() starts initialization, loadVideo() loads (now or once initialized), resume() and
 * pause() control playback, stop() releases the player.
 */
public abstract class YouTubePlayerListeners extends FrameLayout {
    private static final String DEVELOPER_KEY = "YOUR_YOUTUBE_API_KEY";
    private static final int PROGRESS_INTERVAL_MS = 500;

    public enum PlayState {
        IDLE, PLAYING, PAUSED, STOP, ERROR
    }

    public interface InitialResultListener {
        void onInitialResult(YouTubeInitializationResult result);
    }

    public interface VideoLoadedListener {
        void onVideoLoaded();
    }

    public interface VideoErrorListener {
        void onVideoError(String error);
    }

    public interface PlayStateListener {
        void onPlayStateChanged(PlayState state);
    }

    public interface FullscreenChangedListener {
        void onFullscreenChanged(boolean fullscreen);
    }

    public interface VideoCompletedListener {
        void onVideoCompleted();
    }

    protected YouTubePlayer youTubePlayer;
    protected PlaybackControls controls;
    private YouTubePlayerView playerView;
    private PlayState playState;
    private boolean autoPlay;
    private boolean completed;
    private boolean initializing;
    private boolean controlsShown;
    private String videoId;

    private InitialResultListener initialResultListener;
    private VideoLoadedListener videoLoadedListener;
    private VideoErrorListener videoErrorListener;
    private PlayStateListener playStateListener;
    private VideoCompletedListener videoCompletedListener;

    public YouTubePlayerListeners(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        playState = PlayState.IDLE;
        playerView = new YouTubePlayerView(context);
        addView(playerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        controls = createController(context);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsVisible(!controlsShown);
            }
        });
    }

    protected abstract PlaybackControls createController(Context context);

    protected abstract void onPlayStateChanged(PlayState state);

    protected abstract void onControlsVisibilityChanged(boolean isShow);

    protected abstract void onPlayerReset();

    protected void onPlayerError(YouTubePlayer.ErrorReason reason) {
        if (videoErrorListener != null) {
            videoErrorListener.onVideoError(reason == null ? null : reason.name());
        }
    }

    protected void setControlsVisible(boolean show) {
        controlsShown = show;
        onControlsVisibilityChanged(show);
    }

    /**
     * Starts the player initialization; a video given to loadVideo before it finishes is loaded
     * once the player is ready.
     */
    public void play() {
        if (youTubePlayer != null || initializing) {
            return;
        }
        initializing = true;
        playerView.initialize(DEVELOPER_KEY, initializedListener);
    }

    public void loadVideo(String videoId) {
        this.videoId = videoId;
        completed = false;
        if (youTubePlayer != null) {
            youTubePlayer.loadVideo(videoId);
        }
    }

    public void resume() {
        if (youTubePlayer != null) {
            youTubePlayer.play();
        }
    }

    public void pause() {
        if (youTubePlayer != null && youTubePlayer.isPlaying()) {
            youTubePlayer.pause();
        }
    }

    /**
     * Releases the player; play() must be called again before the next load.
     */
    public void stop() {
        removeCallbacks(progressUpdater);
        initializing = false;
        if (youTubePlayer != null) {
            YouTubePlayer player = youTubePlayer;
            youTubePlayer = null;
            player.release();
        }
        setPlayState(PlayState.STOP);
    }

    /**
     * Clears what the controls show of the previous video, before another one is loaded.
     */
    public void reset() {
        removeCallbacks(progressUpdater);
        completed = false;
        controls.setPlaying(false);
        controls.setCurrentTime(TimeUtil.formatDuration(0));
        controls.setDurationTime(TimeUtil.formatDuration(0));
        controls.updateProgress(0, 0);
        onPlayerReset();
    }

    public void seekTo(int positionMs) {
        if (youTubePlayer != null) {
            youTubePlayer.seekToMillis(positionMs);
        }
    }

    public int getCurrentTimeMs() {
        return youTubePlayer == null ? 0 : youTubePlayer.getCurrentTimeMillis();
    }

    public int getDurationMs() {
        return youTubePlayer == null ? 0 : youTubePlayer.getDurationMillis();
    }

    public boolean isPlaying() {
        return playState == PlayState.PLAYING;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setOnInitialResultListener(InitialResultListener listener) {
        initialResultListener = listener;
    }

    public void setOnVideoLoadedListener(VideoLoadedListener listener) {
        videoLoadedListener = listener;
    }

    public void setOnVideoErrorListener(VideoErrorListener listener) {
        videoErrorListener = listener;
    }

    public void setOnPlayStateChangedListener(PlayStateListener listener) {
        playStateListener = listener;
    }

    public void setOnVideoCompletedListener(VideoCompletedListener listener) {
        videoCompletedListener = listener;
    }

    private void setPlayState(PlayState state) {
        playState = state;
        controls.setPlaying(state == PlayState.PLAYING);
        removeCallbacks(progressUpdater);
        if (state == PlayState.PLAYING) {
            post(progressUpdater);
        }
        onPlayStateChanged(state);
        if (playStateListener != null) {
            playStateListener.onPlayStateChanged(state);
        }
    }

    private void updateProgress() {
        int current = getCurrentTimeMs();
        int duration = getDurationMs();
        controls.setCurrentTime(TimeUtil.formatDuration(current));
        controls.setDurationTime(TimeUtil.formatDuration(duration));
        controls.updateProgress(current, duration);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (youTubePlayer != null) {
                updateProgress();
                if (playState == PlayState.PLAYING) {
                    postDelayed(this, PROGRESS_INTERVAL_MS);
                }
            }
        }
    };

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(progressUpdater);
    }

    private YouTubePlayer.OnInitializedListener initializedListener = new YouTubePlayer.OnInitializedListener() {
        @Override
        public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            if (!initializing) {
                // stop() came first: this player is no longer wanted.
                player.release();
                return;
            }
            initializing = false;
            youTubePlayer = player;
            player.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS);
            player.setPlayerStateChangeListener(stateChangeListener);
            player.setPlaybackEventListener(playbackEventListener);
            controls.setControllerButtonsEnabled(false);
            if (initialResultListener != null) {
                initialResultListener.onInitialResult(YouTubeInitializationResult.SUCCESS);
            }
            if (videoId != null) {
                player.loadVideo(videoId);
            }
        }

        @Override
        public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
            initializing = false;
            if (initialResultListener != null) {
                initialResultListener.onInitialResult(result);
            }
            setPlayState(PlayState.ERROR);
        }
    };

    private YouTubePlayer.PlayerStateChangeListener stateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onLoading() {
            setPlayState(PlayState.IDLE);
        }

        @Override
        public void onLoaded(String id) {
            controls.setControllerButtonsEnabled(true);
            updateProgress();
            if (videoLoadedListener != null) {
                videoLoadedListener.onVideoLoaded();
            }
        }

        @Override
        public void onAdStarted() {
        }

        @Override
        public void onVideoStarted() {
            if (!autoPlay) {
                pause();
            }
        }

        @Override
        public void onVideoEnded() {
            completed = true;
            setPlayState(PlayState.STOP);
            if (videoCompletedListener != null) {
                videoCompletedListener.onVideoCompleted();
            }
        }

        @Override
        public void onError(YouTubePlayer.ErrorReason reason) {
            setPlayState(PlayState.ERROR);
            onPlayerError(reason);
        }
    };

    private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onPlaying() {
            setPlayState(PlayState.PLAYING);
        }

        @Override
        public void onPaused() {
            setPlayState(PlayState.PAUSED);
        }

        @Override
        public void onStopped() {
            setPlayState(PlayState.STOP);
        }

        @Override
        public void onBuffering(boolean isBuffering) {
        }

        @Override
        public void onSeekTo(int newPositionMillis) {
            updateProgress();
        }
    };
}
