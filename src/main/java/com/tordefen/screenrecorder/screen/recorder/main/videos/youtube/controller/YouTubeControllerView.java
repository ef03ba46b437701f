/*
 * An overlay of player controls: play/pause, a seek bar, time labels, back and full-screen
 * buttons, and, in some layouts, an auto-next panel with a countdown ring and previous/next
 * buttons. setContentLayout inflates the layout and binds the child views. The setters dereference
 * those views, so it must run first. onClick first reports each click to the interact listener,
 * then calls the back, full-screen, auto-next-cancel or video-switch listener. The countdown posts
 * a tick every 20 ms that adds 20 to the ring until it reaches 5000, then asks to switch to the
 * next video. Switch reasons are 1 for a previous tap, 2 for a next tap, 3 for a ring tap and 4
 * when the countdown runs out.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;

public class YouTubeControllerView extends FrameLayout implements PlaybackControls, View.OnClickListener {

    private View contentView;

    private ImageView pauseButton;
    private ImageView fullScreenButton;
    private SeekBar progressSeekBar;
    private TextView curTimeView;
    private TextView totalTimeView;
    private View playingContainer;
    private View autoNextTipContainer;
    private CircleProgressBar countdownProgress;
    private View lastButton;
    private View nextButton;
    private TextView nextTitleView;
    private ImageView nextThumbView;

    public YouTubeControllerView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (contentView != null) {
            bindViews();
        }
    }

    public void setContentLayout(int resId) {
        // Old children are removed before inflating, so calling this again replaces the layout
        // instead of adding a second copy inside this view.
        removeAllViews();
        inflate(getContext(), resId, this);
        bindViews();
    }

    private void bindViews() {
        pauseButton = findViewById(R.id.media_controller_pause);
        fullScreenButton = findViewById(R.id.media_controller_full_screen);
        progressSeekBar = findViewById(R.id.media_controller_progress);
        curTimeView = findViewById(R.id.media_controller_cur_time);
        totalTimeView = findViewById(R.id.media_controller_total_time);
        playingContainer = findViewById(R.id.media_controller_playing_container);
        autoNextTipContainer = findViewById(R.id.media_controller_auto_next_tip_container);
        // Auto-next views exist only in some content layouts
        if (autoNextTipContainer != null) {
            // When the container is present, the countdown ring, previous and next buttons, title,
            // thumbnail and cancel button are all expected; each is used without a null check.
            countdownProgress = findViewById(R.id.media_controller_countdown_progress);
            lastButton = findViewById(R.id.media_controller_last);
            nextButton = findViewById(R.id.media_controller_next);
            nextTitleView = findViewById(R.id.next_video_title);
            nextThumbView = findViewById(R.id.next_video_thumb);

            lastButton.setOnClickListener(this);
            nextButton.setOnClickListener(this);
            countdownProgress.setOnClickListener(this);
            findViewById(R.id.media_controller_cancel_btn).setOnClickListener(this);

            autoNextTipContainer.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true consumes every touch on the panel, so taps don't fall through
                    // to the controls or player beneath it.
                    return true;
                }
            });
        }
        // The full-screen button, back button and seek bar are required in every layout; they are
        // dereferenced here without a null check.
        fullScreenButton.setOnClickListener(this);
        findViewById(R.id.media_controller_back).setOnClickListener(this);
        // The seek bar works in thousandths of the duration; updateProgress converts to this
        // scale.
        progressSeekBar.setMax(1000);
    }

    @Override
    public void setPlaying(boolean playing) {
        pauseButton.setImageResource(playing ? R.drawable.durec_media_controller_pause_selector : R.drawable.durec_media_controller_play_selector);
    }

    public void setFullscreenIcon(boolean setFullscreen) {
        fullScreenButton.setImageResource(setFullscreen ? R.drawable.durec_youtube_player_full_screen_reverse_selector : R.drawable.durec_youtube_player_full_screen_selector);
    }

    /**
     * Set play button visible or not
     * 设置播放按钮是否可见
     *
     * @param show 显示或隐藏播放按钮
     */
    public void setPlayButtonVisible(boolean show) {
        pauseButton.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setPlayClickListener(OnClickListener onClickListener) {
        // This listener goes straight on the button and bypasses onClick, so play taps are not
        // reported to the interact listener.
        pauseButton.setOnClickListener(onClickListener);
    }

    private View.OnClickListener fullscreenListener;

    public void setFullscreenClickListener(View.OnClickListener listener) {
        fullscreenListener = listener;
    }

    public boolean show() {
        setVisibility(VISIBLE);
        return true;
    }

    public boolean hide() {
        setVisibility(GONE);
        return true;
    }

    public interface OnVideoSwitchListener {

        void onSwitch(boolean next, int reason);
    }

    private OnVideoSwitchListener switchListener;

    public void setOnVideoSwitchListener(OnVideoSwitchListener listener) {
        switchListener = listener;
    }

    private OnClickListener autoNextCancelListener;

    public void setOnAutoNextCancelClickListener(View.OnClickListener listener) {
        autoNextCancelListener = listener;
    }

    @Override
    public void setDurationTime(String time) {
        totalTimeView.setText(time);
    }

    @Override
    public void setCurrentTime(String time) {
        curTimeView.setText(time);
    }

    @Override
    public void updateProgress(int progress, int duration) {
        // Example: progress 30 with duration 120 gives 0.25 × 1000 = 250. A progress or duration
        // of zero or below gives 0.
        int newProgress = progress > 0 && duration > 0 ? (int) ((progress * 1.0f / duration) * 1000.0f) : 0;
        progressSeekBar.setProgress(newProgress);
    }

    public void setNextControls(boolean hasPrevious, boolean hasNext) {
        // Does nothing in layouts without the auto-next panel.
        if (autoNextTipContainer != null) {
            lastButton.setVisibility(hasPrevious ? VISIBLE : GONE);
            nextButton.setVisibility(hasNext ? VISIBLE : GONE);
        }
    }

    public void showAutoNext(String title, String nextThumb) {
        if (autoNextTipContainer != null) {
            playingContainer.setVisibility(GONE);

            // Progress is reset before the new max is set. The ring then counts from 0 to 5000 in
            // steps of 20 every 20 ms, which is about 250 ticks, or five seconds plus scheduling
            // delay.
            countdownProgress.setProgress(0);
            countdownProgress.setMax(5000);

            nextTitleView.setText(title);
            ImageLoader.with(getContext())
                    .load(nextThumb)
                    .placeholder(R.color.durec_black)
                    .error(R.color.durec_black)
                    .into(nextThumbView);

            autoNextTipContainer.setVisibility(VISIBLE);
            // The first tick runs 20 ms after the panel appears.
            postDelayed(progressUpdater, 20);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (autoNextTipContainer == null) {
                return;
            }
            float current = countdownProgress.getProgress();

            // A tick reschedules itself only while the panel is visible, so hiding the panel also
            // ends the loop.
            if (autoNextTipContainer.getVisibility() == VISIBLE) {
                // Steps of 20 land exactly on 5000, and setProgress keeps that value because it
                // wraps only values above max.
                if (current >= 5000) {
                    if (switchListener != null) {
                        switchListener.onSwitch(true, 4);
                    }
                    hideAutoNext();
                } else {
                    countdownProgress.setProgress(current + 20);
                    postDelayed(this, 20);
                }
            }
        }
    };

    public void hideAutoNext() {
        if (autoNextTipContainer != null) {
            playingContainer.setVisibility(VISIBLE);
            autoNextTipContainer.setVisibility(GONE);
            // Removing the pending tick stops a hidden panel from firing the switch later.
            removeCallbacks(progressUpdater);
        }
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        progressSeekBar.setOnSeekBarChangeListener(listener);
    }

    @Override
    public void setControllerButtonsEnabled(boolean enabled) {
        pauseButton.setEnabled(enabled);
        progressSeekBar.setEnabled(enabled);
    }

    private OnClickListener backListener;

    public void setOnBackClickListener(OnClickListener onBackClickListener) {
        backListener = onBackClickListener;
    }

    public void setInteractListener(OnClickListener interactListener) {
        this.interactListener = interactListener;
    }

    private OnClickListener interactListener;

    protected void notifyInteract(View view) {
        if (interactListener != null) {
            interactListener.onClick(view);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the countdown, so no tick runs after the view leaves its window.
        hideAutoNext();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is handled on key up. If no back listener is set, the event goes to the default
        // dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (backListener != null) {
                // Receives a null view here, whereas the on-screen back button passes itself.
                backListener.onClick(null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        // Each click is reported first, including next or previous taps that the throttle then
        // drops.
        notifyInteract(v);
        switch (v.getId()) {
            case R.id.media_controller_cancel_btn:
                if (autoNextCancelListener != null) {
                    autoNextCancelListener.onClick(v);
                }
                hideAutoNext();
                break;
            case R.id.media_controller_countdown_progress:
                if (switchListener != null) {
                    switchListener.onSwitch(true, 3);
                }
                hideAutoNext();
                break;

            case R.id.media_controller_next:
                // Next and previous share one throttle, so a tap on either within a second of the
                // last accepted tap is ignored.
                if (tapThrottle.tryAcquire()) {
                    if (switchListener != null) {
                        switchListener.onSwitch(true, 2);
                    }
                    hideAutoNext();
                }
                break;
            case R.id.media_controller_last:
                if (tapThrottle.tryAcquire()) {
                    if (switchListener != null) {
                        switchListener.onSwitch(false, 1);
                    }
                    hideAutoNext();
                }
                break;
            case R.id.media_controller_back:
                if (backListener != null) {
                    backListener.onClick(v);
                }
                break;
            case R.id.media_controller_full_screen:
                if (fullscreenListener != null) {
                    fullscreenListener.onClick(v);
                }
                break;
        }
    }

    private TapThrottle tapThrottle = new TapThrottle();

    private class TapThrottle {
        /**
         * A value of -1 means no tap has been accepted yet.
         */
        private long lastTapTime = -1;

        private boolean tryAcquire() {
            long now = System.currentTimeMillis();
            // Example: after a tap is accepted at 1,000 ms, a tap at 1,800 is refused and one at
            // 2,000 is accepted. Refused taps don't move lastTapTime.
            if (lastTapTime == -1 || now - lastTapTime >= 1000) {
                lastTapTime = now;
                return true;
            }
            return false;
        }
    }
}
