/*
 * Base for a player's control overlay that fades controls in and out, hides them after a timeout
 * and refreshes progress while playing, all through one Handler. showController fades in, posts
 * progress message 2 after 50 ms and, if auto-hide is on and the timeout is non-zero, posts hide
 * message 1. Message 2 re-posts itself every getUpdatePlayTime ms until seeking starts or playback
 * stops. fadeIn and fadeOut share one animator and ignore calls while it runs, and detaching
 * clears both the animator and the queue.
 */
package com.tordefen.screenrecorder.screen.recorder.main.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public abstract class PlayerController extends FrameLayout {
    protected ObjectAnimator animator;
    /**
     * Compared against 3 and 4 in scheduleHide to disable auto-hide.
     */
    protected int state = 2;
    protected boolean seeking;
    protected boolean controlsVisible;
    protected VisibilityListener visibilityListener;
    /**
     * When false, showController never posts the hide message, so controls stay until hidden
     * explicitly.
     */
    private boolean autoHide = true;

    public interface VisibilityListener {
        void onVisibilityChanged(int visible);
    }

    public PlayerController(Context context) {
        this(context, null);
    }

    public PlayerController(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }

    public PlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // hide the controller
                case 1:
                    hideIfVisible();
                    break;
                // refresh the progress, repeating while playing
                case 2:
                    updateProgress();
                    if(!seeking && isPlaying()) {
                        // The loop ends once seeking starts or playback stops; the next
                        // showController restarts it.
                        handler.sendEmptyMessageDelayed(2, getUpdatePlayTime());
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    protected int getUpdatePlayTime() {
        // 200 ms gives five progress refreshes per second; subclasses may override it.
        return 200;
    }

    protected abstract void refreshUi();
    protected abstract void updateProgress();
    protected abstract boolean isPlaying();
    protected abstract View getMediaController();

    /**
     * Uses the navigation bar height for the bottom margin when the device reports a bar, and
     * otherwise for the right margin, for example 126 px at the bottom. Nothing changes if the
     * controls view has no layout params.
     */
    public void updateLayoutMargins() {
        final int navigationBarHeight = DeviceUtils.getNavigationBarSize(DuRecorderApplication.getAppContext()).y;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getMediaController().getLayoutParams();
        if (params != null) {
            if (DeviceUtils.hasNavigationBar(getContext())) {
                params.setMargins(0, 0, 0, navigationBarHeight);
            } else {
                params.setMargins(0, 0, navigationBarHeight, 0);
            }
        }
    }

    public void scheduleHide() {
        // no auto-hide in states 3 and 4 or while not playing
        int hideDelay = (state == 3 || state == 4 || !isPlaying()) ? 0 : 3000;
        showController(hideDelay);
    }

    public void showController(int timeout) {
        if (!controlsVisible) {
            fadeIn();
        }
        refreshUi();
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 50L);
        // Any earlier hide timer is dropped first, so only the latest timeout can hide the
        // controls.
        handler.removeMessages(1);
        if (autoHide && timeout != 0) {
            Message msg = handler.obtainMessage(1);
            handler.sendMessageDelayed(msg, timeout);
        }
    }

    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    public void hideIfVisible() {
        if (controlsVisible) {
            fadeOut();
        }
    }

    protected void fadeIn() {
        // A fade-in requested while any fade is running is dropped, including during a fade-out.
        if(animator != null && animator.isRunning()) {
            return;
        }
        if (getMediaController() == null) {
            return;
        }

        controlsVisible = true;
        getMediaController().setVisibility(VISIBLE);
        animator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 1f);
        animator.setDuration(300);
        animator.start();
    }

    protected void fadeOut() {
        if(animator != null && animator.isRunning()) {
            return;
        }
        // Marked hidden immediately, but the view becomes INVISIBLE only when the fade ends.
        controlsVisible = false;
        animator = ObjectAnimator.ofFloat(getMediaController(), "alpha", 0f);
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                getMediaController().setVisibility(INVISIBLE);
            }
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();
    }

    private void cancelAnimator() {
        if (animator != null) {
            // Listeners are removed before end so that fadeOut's end callback does not run during
            // teardown.
            animator.removeAllListeners();
            animator.end();
            animator.cancel();
            animator = null;
        }
    }

    public void setOnControllerVisibilityChangeListener(VisibilityListener visibilityChangeListener) {
        this.visibilityListener = visibilityChangeListener;
    }
}
