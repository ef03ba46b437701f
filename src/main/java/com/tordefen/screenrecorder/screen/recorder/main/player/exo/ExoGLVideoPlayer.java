/*
 * Wraps a DuExoGLVideoView and an ExoGLMediaController from an inflated layout as a
 * PlayerController. Callbacks from the video view pass through handlers here, which update the
 * controller or the inherited state field and then forward to listeners set by the client. Seek
 * bar drags seek the video, and updateProgress reads position, duration and buffer from the video
 * view. The inherited state is set to 2 on start, 3 on completion and 4 on a seek after
 * completion, and while it is 3 the position is reported as the full duration.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player.exo;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.playup.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerController;
import com.tordefen.screenrecorder.screen.recorder.main.player.controller.ExoGLMediaController;

public class ExoGLVideoPlayer extends PlayerController {
    protected ExoPlayerWrapper.OnPreparedListener preparedListener;
    protected ExoPlayerWrapper.CompletionListener completionListener;
    protected ExoPlayerWrapper.OnVideoSizeChangedListener videoSizeListener;
    protected DuExoGLVideoView.VideoViewSizeListener videoViewSizeListener;
    protected ExoPlayerWrapper.OnErrorListener errorListener;
    protected View.OnClickListener playClickListener;
    private DuExoGLVideoView videoView;
    private ExoGLMediaController controller;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    private ExoPlayerWrapper.OnPreparedListener preparedHandler = new ExoPlayerWrapper.OnPreparedListener() {
        // The seek bar's max becomes the duration, and the controller is made visible and shown
        // before the client listener runs.
        @Override
        public void onPrepared(ExoPlayerWrapper wrapper) {
            if (controller != null) {
                controller.setMax((int) wrapper.getDuration());
                controller.setVisibility(VISIBLE);
            }
            showController(0);

            if (preparedListener != null) {
                preparedListener.onPrepared(wrapper);
            }
        }
    };
    private ExoPlayerWrapper.CompletionListener completionHandler = new ExoPlayerWrapper.CompletionListener() {
        @Override
        public void onCompletion(ExoPlayerWrapper wrapper) {
            // State 3 makes getCurrentPosition report the full duration until a seek or a new
            // start.
            state = 3;
            if (completionListener != null) {
                completionListener.onCompletion(wrapper);
            }
        }
    };
    private ExoPlayerWrapper.OnVideoSizeChangedListener sizeHandler = new ExoPlayerWrapper.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(ExoPlayerWrapper wrapper, int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
            if (videoSizeListener != null) {
                videoSizeListener.onVideoSizeChanged(wrapper, width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
            }
        }
    };
    private DuExoGLVideoView.VideoViewSizeListener videoViewSizeHandler = new DuExoGLVideoView.VideoViewSizeListener() {
        @Override
        public void onSizeChanged(int width, int height) {
            if (videoViewSizeListener != null) {
                videoViewSizeListener.onSizeChanged(width, height);
            }
        }
    };
    private ExoPlayerWrapper.OnErrorListener errorHandler = new ExoPlayerWrapper.OnErrorListener() {
        @Override
        public boolean onError(ExoPlayerWrapper wrapper, Exception e) {
            // Reports the error as handled only if the client listener does; a false return lets
            // the video view show its own dialog.
            return errorListener != null && errorListener.onError(wrapper, e);
        }
    };

    public ExoGLVideoPlayer(Context context) {
        this(context, null);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExoGLVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {
        // Requires the layout to contain a video view and a controller with these ids; all of the
        // video view's callbacks are routed through this class's handlers.
        View.inflate(getContext(), R.layout.durec_exo_gl_video_player, this);
        videoView = findViewById(com.tordefen.screenrecorder.editor.R.id.local_player_video_view);
        videoView.setOnPreparedListener(preparedHandler);
        videoView.setOnCompletionListener(completionHandler);
        videoView.setOnVideoSizeChangedListener(sizeHandler);
        videoView.setOnVideoViewSizeChangedListener(videoViewSizeHandler);
        videoView.setOnErrorListener(errorHandler);
        controller = findViewById(com.tordefen.screenrecorder.editor.R.id.local_player_controller);
        controller.setOnPauseClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play clicks are ignored while the inherited animator is missing or still
                // running.
                if (animator == null || animator.isRunning()) {
                    return;
                }
                if (playClickListener != null) {
                    playClickListener.onClick(v);
                }
            }
        });
        controller.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek; progress pushed by updateProgress is forwarded to the
                // client but not seeked.
                if (fromUser) {
                    seekToPosition(progress);
                }
                if (seekBarListener != null) {
                    seekBarListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                showController(0);
                seeking = true;
                // Pending messages with what 2 are dropped from the inherited handler while
                // dragging; stopPlayback drops the same ones.
                handler.removeMessages(2);
                if (seekBarListener != null) {
                    seekBarListener.onStartTrackingTouch(seekBar);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
                // Passes 3000 when playing after the drag and 0 when paused.
                showController(isPlaying() ? 3000 : 0);
                if (seekBarListener != null) {
                    seekBarListener.onStopTrackingTouch(seekBar);
                }
            }
        });
    }

    public void setVideoPath(String path) {
        // A null or empty path is ignored and the current source is kept.
        if (!TextUtils.isEmpty(path)) {
            videoView.setVideoPath(path);
        }
    }

    public void startPlayback() {
        // State becomes 2 before starting; videoView.start seeks back to 0 only when playback is
        // at its end.
        state = 2;
        videoView.start();
        scheduleHide();
    }

    public void pausePlayback() {
        videoView.pause();
        showController(0);
    }

    public void stopPlayback() {
        handler.removeMessages(2);
        // Pausing before release clears the video view's play intent, so a later prepare does not
        // start playback.
        videoView.pause();
        videoView.release();
    }

    /** After the end the play button shows play again and the controls stay up. */
    public void handleCompletion() {
        refreshUi();
        showController(0);
    }

    public void prepareOnly() {
        videoView.prepare();
        // pause after prepare clears the play intent, so the prepared player stays paused.
        videoView.pause();
    }

    public int getCurrentPosition() {
        int currentPosition = videoView.getCurrentPosition();
        // While state is 3 the duration is returned, so the bar stays full; before readiness the
        // duration is -1 and the position is 0.
        return state == 3 ? getDuration() : currentPosition;
    }

    public int getDuration() {
        return videoView.getDuration();
    }

    public void seekToPosition(int position) {
        videoView.seekTo(position);
        // A seek after completion moves state to 4, so the real position is reported again, and
        // the bar is refreshed at once.
        if (state == 3) {
            state = 4;
        }
        updateProgress();
    }

    @Override
    public void refreshUi() {
        controller.setPlayState(isPlaying());
    }

    @Override
    protected void updateProgress() {
        int progress = getCurrentPosition();
        int max = getDuration();
        // The bar is filled from the clamped position, the duration (-1 before readiness) and the
        // buffer percentage (0 without a player).
        int bufferPercentage = videoView.getBufferPercentage();

        controller.updateProgress(progress, max, bufferPercentage);
    }

    @Override
    protected View getMediaController() {
        return controller;
    }

    @Override
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    public void setOnPreparedListener(ExoPlayerWrapper.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnCompletionListener(ExoPlayerWrapper.CompletionListener listener) {
        completionListener = listener;
    }

    public void setOnVideoSizeChangedListener(ExoPlayerWrapper.OnVideoSizeChangedListener listener) {
        videoSizeListener = listener;
    }

    public void setOnVideoViewSizeChangedListener(DuExoGLVideoView.VideoViewSizeListener listener) {
        videoViewSizeListener = listener;
    }

    public void setOnErrorLietener(ExoPlayerWrapper.OnErrorListener listener) {
        errorListener = listener;
    }

    public void setOnPlayBtnClickListener(View.OnClickListener listener) {
        playClickListener = listener;
    }

    @Override
    protected int getUpdatePlayTime() {
        return 20;
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        seekBarListener = listener;
    }
}
