package com.tordefen.screenrecorder.screen.recorder.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.HeadsUpWindowManager;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * Full-width, wrap-height window that dismisses itself after autoDismissDelay. It can also be
 * swiped sideways off the screen or swiped upward to close. Each show() registers it with
 * HeadsUpWindowManager under windowId.
 */
public abstract class BaseFloatingWindow extends FloatingWindow {
    public int screenWidth;
    protected int windowId;
    private float rawX = 0;
    private float rawY = 0;
    private float downX = 0;
    private float downY = 0;
    private int dragOffset;
    private SwipeDirection swipeDirection = SwipeDirection.NONE;
    private VelocityTracker velocityTracker;
    private int pointerId;
    private float swipeThreshold;
    private View touchedView;
    private int maxFlingVelocity;

    enum SwipeDirection {
        VERTICAL,
        HORIZONTAL,
        NONE
    }

    public BaseFloatingWindow(Context context) {
        super(context);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The default is 5000 ms. The field declaration below has no initialiser, so this value
        // holds.
        autoDismissDelay = 5000;
        maxFlingVelocity = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // The threshold equals the screen width in pixels, so alpha reaches 0 when the content is
        // dragged one full screen width.
        swipeThreshold = screenWidth;
    }

    @Override
    public void setContentView(View view) {
        // The touch listener goes on the caller's view, and the swipe animations move the content
        // container.
        touchedView = view;
        touchedView.setOnTouchListener(touchListener);
        super.setContentView(touchedView);
    }

    private Runnable dismissRunnable = new Runnable() {
        public void run() {
            dismiss();
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            rawX = event.getRawX();
            rawY = event.getRawY();
            trackVelocity(event);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    cancelAutoDismiss();
                    downX = event.getRawX();
                    downY = event.getRawY();
                    pointerId = event.getPointerId(0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    switch (swipeDirection) {
                        case NONE:
                            // Slop is 20 px. Horizontal is tested first, so a move past 20 px on
                            // both axes counts as horizontal. Vertical triggers only for upward
                            // movement.
                            if (Math.abs(rawX - downX) > 20) {
                                swipeDirection = SwipeDirection.HORIZONTAL;
                            } else if (downY - rawY > 20) {
                                swipeDirection = SwipeDirection.VERTICAL;
                            }
                            break;
                        case HORIZONTAL:
                            swipeTo((int) (rawX - downX));
                            break;
                        case VERTICAL:
                            // Once the gesture is vertical, any further upward move past 20 px
                            // dismisses the window at once.
                            if (downY - rawY > 20) {
                                finishSwipe();
                            }
                            break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Velocity is in px/s and capped at the platform's maximum fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int pointerVelocity = (int) velocityTracker.getXVelocity(pointerId);
                    if (swipeDirection == SwipeDirection.NONE) {
                        // A tap without a swipe clicks the view and dismisses the window.
                        // Returning false leaves the event unconsumed.
                        touchedView.performClick();
                        finishSwipe();
                        return false;
                    }
                    // The velocity magnitude extends the offset in its own direction. With
                    // threshold 1080, offset 300 and speed 900, flyApart is 1200, so the content
                    // flies out to 1090 and is dismissed. With speed 200, flyApart is 500, so it
                    // snaps back to 0.
                    int flyApart = dragOffset > 0 ? (dragOffset + Math.abs(pointerVelocity)) : (dragOffset - Math
                            .abs(pointerVelocity));
                    if (flyApart <= -swipeThreshold) {
                        float alpha = 1 - Math.abs(dragOffset) / swipeThreshold;
                        alpha = alpha >= 0 ? alpha : 0;
                        animateSwipe(dragOffset, -(swipeThreshold + 10), alpha, 0);
                    } else if (flyApart <= swipeThreshold) {
                        float alpha = 1 - Math.abs(dragOffset) / swipeThreshold;
                        alpha = alpha >= 0 ? alpha : 0;
                        animateSwipe(dragOffset, 0, alpha, 1);
                    } else {
                        float alpha = 1 - Math.abs(dragOffset) / swipeThreshold;
                        alpha = alpha >= 0 ? alpha : 0;
                        animateSwipe(dragOffset, swipeThreshold + 10, alpha, 0);
                    }
                    // Drag state is reset for the next gesture.
                    dragOffset = 0;
                    swipeDirection = SwipeDirection.NONE;
                    break;
                default:
                    return false;
            }
            return true;
        }
    };
    private int autoDismissDelay;
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the window.
     */
    private Handler handler = new Handler();

    public void showWithGravity(int inGravity) {
        switch (inGravity) {
            case Gravity.BOTTOM:
                layoutParams.windowAnimations = R.style.durec_bottom_sheet_window_anim;
                setPosition(0, DeviceUtils.getScreenHeight(context));
                show();
                break;
            default:
                layoutParams.windowAnimations = R.style.durec_heads_up_window_anim;
                show();
                break;
        }
        Logger.info("HeadsUpFloatingWindow", "Heads up window show:" + isShowing());
        // The auto-dismiss timer starts whether or not the window was attached.
        scheduleAutoDismiss(autoDismissDelay);
    }

    public void setAutoDismissDelay(int delay) {
        this.autoDismissDelay = delay;
    }

    @Override
    public void show() {
        // The window is registered after every show() call, including updates to a window that is
        // already visible.
        super.show();
        registerWindow();
    }

    @Override
    public void dismiss() {
        boolean wasShowing = isShowing();
        super.dismiss();
        Logger.info("HeadsUpFloatingWindow", "Heads up window dismiss:" + isShowing());
        if (wasShowing) {
            resetView();
            handler.removeCallbacks(dismissRunnable);
            HeadsUpWindowManager.getInstance().remove(windowId);
        }
    }

    private void registerWindow() {
        HeadsUpWindowManager.WindowEntry entry = new HeadsUpWindowManager.WindowEntry();
        entry.id = windowId;
        entry.window = this;
        HeadsUpWindowManager.getInstance().add(entry);
    }

    private void resetView() {
        if (content != null) {
            content.setX(0);
            content.setY(0);
            content.setAlpha(1);
        }
    }

    private void scheduleAutoDismiss(int delayMillis) {
        handler.postDelayed(dismissRunnable, delayMillis);
    }

    private void cancelAutoDismiss() {
        handler.removeCallbacks(dismissRunnable);
    }

    /**
     * The tracker is created on first use and released after a dismissing swipe, so the next
     * gesture gets a fresh one.
     */
    private void trackVelocity(MotionEvent e) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
    }

    /**
     * Alpha and translationX are animated together on the container. An end alpha of 0 dismisses
     * the window. An end alpha of 1 means a snap-back, so the timer cancelled on ACTION_DOWN is
     * restarted. Other end alphas leave state unchanged.
     */
    private void animateSwipe(float from, float to, final float fromA, final float endA) {
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(content, View.ALPHA, fromA, endA);
        ObjectAnimator translateAnim = ObjectAnimator.ofFloat(content, View.TRANSLATION_X, from, to);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(alphaAnim, translateAnim);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (endA == 0) {
                    dismiss();
                    if (velocityTracker != null) {
                        velocityTracker.clear();
                        try {
                            velocityTracker.recycle();
                        } catch (IllegalStateException ignore) {                               // the tracker may already have been recycled
                        }
                        velocityTracker = null;
                    }
                } else if (endA == 1) {
                    scheduleAutoDismiss(autoDismissDelay);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    private void swipeTo(int x) {
        // Alpha falls linearly with offset. With threshold 1080, an offset of 540 gives 0.5, and
        // anything at or beyond 1080 gives 0. That zero then dismisses the window when this step's
        // animation ends.
        float currentAlpha = 1 - Math.abs(dragOffset) / swipeThreshold;
        float targetAlpha = 1 - Math.abs(x) / swipeThreshold;
        currentAlpha = currentAlpha >= 0 ? currentAlpha : 0;
        targetAlpha = targetAlpha >= 0 ? targetAlpha : 0;
        animateSwipe(dragOffset, x, currentAlpha, targetAlpha);
        dragOffset = x;
    }

    /**
     * This dismisses immediately, without animation.
     */
    private void finishSwipe() {
        dismiss();
        if (velocityTracker != null) {
            velocityTracker.clear();
            try {
                velocityTracker.recycle();
            } catch (IllegalStateException ignore) {
            }
            velocityTracker = null;
        }
    }

}
