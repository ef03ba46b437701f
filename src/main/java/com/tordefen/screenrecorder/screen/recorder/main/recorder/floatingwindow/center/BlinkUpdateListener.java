package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.center;

import android.animation.ValueAnimator;

/**
 * Drives the red dot of a LittleFloatingView: each animated value becomes the dot's alpha.
 */
class BlinkUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    private final LittleFloatingView view;

    BlinkUpdateListener(LittleFloatingView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        if (view.redDot != null) {
            view.redDot.setAlpha((Float) animation.getAnimatedValue());
        }
    }
}
