package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.PlaybackControls;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.YouTubeControllerView;

/**
 * Player with a YouTubeControllerView. The controller lives in a panel window laid over the
 * player (nothing may cover a YouTube player view inside its own window), so its layout params
 * are WindowManager.LayoutParams. Tapping the player or the controller shows or hides the
 * controls, and shown controls hide again after a few seconds of playback.
 */
public class DuYouTubePlayer extends YouTubePlayerListeners {
    private static final int AUTO_HIDE_DELAY_MS = 3000;

    public interface ControllerVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    private ControllerVisibilityListener controllerVisibilityListener;
    private FullscreenChangedListener fullscreenChangedListener;
    private boolean controllerAdded;

    public DuYouTubePlayer(Context context) {
        this(context, null);
    }

    public DuYouTubePlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DuYouTubePlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Subclasses return their own controller; this runs while the base constructor runs.
     */
    protected YouTubeControllerView createController() {
        YouTubeControllerView controller = new YouTubeControllerView(getContext());
        controller.setContentLayout(com.tordefen.screenrecorder.editor.R.layout.durec_youtube_player_controller_layout);
        return controller;
    }

    @Override
    protected PlaybackControls createController(Context context) {
        final YouTubeControllerView controller = createController();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        controller.setLayoutParams(params);
        controller.setInteractListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                scheduleAutoHide();
            }
        });
        controller.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setControlsVisible(false);
            }
        });
        controller.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    scheduleAutoHide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                removeCallbacks(autoHider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar counts parts per thousand of the duration.
                seekTo((int) ((long) getDurationMs() * seekBar.getProgress() / seekBar.getMax()));
                scheduleAutoHide();
            }
        });
        return controller;
    }

    private YouTubeControllerView getController() {
        return (YouTubeControllerView) controls;
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getController().getLayoutParams();
        params.token = getWindowToken();
        placeController(params);
        getWindowManager().addView(getController(), params);
        controllerAdded = true;
        setControlsVisible(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(autoHider);
        if (controllerAdded) {
            controllerAdded = false;
            getWindowManager().removeViewImmediate(getController());
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            updateControllerWindow();
        }
    }

    private void placeController(WindowManager.LayoutParams params) {
        int[] location = new int[2];
        getLocationInWindow(location);
        params.x = location[0];
        params.y = location[1];
        if (getWidth() > 0 && getHeight() > 0) {
            params.width = getWidth();
            params.height = getHeight();
        }
    }

    private void updateControllerWindow() {
        if (controllerAdded) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) getController().getLayoutParams();
            placeController(params);
            getWindowManager().updateViewLayout(getController(), params);
        }
    }

    /**
     * Lets the controller window take key input (true) or pass it to the activity (false).
     */
    protected void setControllerFocusable(boolean focusable) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getController().getLayoutParams();
        if (focusable) {
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        updateControllerWindow();
    }

    /**
     * Called when the controls show (true) or hide (false).
     */
    protected void onControllerFocusChanged(boolean wantFocus) {
    }

    @Override
    protected void onControlsVisibilityChanged(boolean isShow) {
        boolean changed = isShow ? getController().show() : getController().hide();
        if (!changed) {
            return;
        }
        onControllerFocusChanged(isShow);
        if (isShow) {
            scheduleAutoHide();
        } else {
            removeCallbacks(autoHider);
        }
        if (controllerVisibilityListener != null) {
            controllerVisibilityListener.onVisibilityChanged(isShow);
        }
    }

    @Override
    protected void onPlayStateChanged(PlayState state) {
        getController().setPlayButtonVisible(state != PlayState.IDLE);
        if (state == PlayState.PLAYING) {
            scheduleAutoHide();
        } else {
            removeCallbacks(autoHider);
        }
    }

    @Override
    protected void onPlayerReset() {
        getController().hideAutoNext();
    }

    private void scheduleAutoHide() {
        removeCallbacks(autoHider);
        if (isPlaying()) {
            postDelayed(autoHider, AUTO_HIDE_DELAY_MS);
        }
    }

    private Runnable autoHider = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(false);
        }
    };

    public void setFullscreen(boolean fullscreen) {
        getController().setFullscreenIcon(fullscreen);
        if (fullscreenChangedListener != null) {
            fullscreenChangedListener.onFullscreenChanged(fullscreen);
        }
    }

    public void setOnFullscreenChangedListener(FullscreenChangedListener listener) {
        fullscreenChangedListener = listener;
    }

    public void setOnControllerVisibilityListener(ControllerVisibilityListener listener) {
        controllerVisibilityListener = listener;
    }

    public void setOnFullscreenClickListener(OnClickListener listener) {
        getController().setFullscreenClickListener(listener);
    }

    public void setOnPlayClickListener(OnClickListener listener) {
        getController().setPlayClickListener(listener);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        getController().setOnBackClickListener(listener);
    }

    public void setNextControls(boolean hasPrevious, boolean hasNext) {
        getController().setNextControls(hasPrevious, hasNext);
    }

    public void showAutoNext(String title, String thumbUrl) {
        setControlsVisible(true);
        getController().showAutoNext(title, thumbUrl);
    }

    public void setOnVideoSwitchListener(YouTubeControllerView.OnVideoSwitchListener listener) {
        getController().setOnVideoSwitchListener(listener);
    }

    public void setOnAutoNextCancelClickListener(OnClickListener listener) {
        getController().setOnAutoNextCancelClickListener(listener);
    }
}
