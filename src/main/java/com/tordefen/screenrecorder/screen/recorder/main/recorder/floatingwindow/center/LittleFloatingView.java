/*
 * Small floating view with a red dot and a white dot that can blink. Blinking drives a value from
 * 1.0 down to 0.2 and back, each way in 800 ms, with no end. Each frame goes to
 * BlinkUpdateListener. The blinking flag records that blinking was asked for, so visibility
 * changes can pause it and resume it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.center;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;

/**
 * 漂浮在其他APP之上的小窗口
 */
public class LittleFloatingView extends FrameLayout {

    View redDot;
    private View contentView;
    private View whiteDot;

    public LittleFloatingView(Context context) {
        super(context);
        initView();
    }

    public LittleFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView();
    }

    private void initView() {
        // Inflated without attaching, then added, so the layout's root takes layout params
        // generated for this FrameLayout.
        contentView = LayoutInflater.from(getContext()).inflate(R.layout.durec_float_little_view, this, false);
        redDot = contentView.findViewById(R.id.durec_float_little_view_dot_red);
        whiteDot = contentView.findViewById(R.id.durec_float_little_view_dot_white);
        addView(contentView);
    }

    private ValueAnimator blinkAnimator;
    private boolean blinking;

    public void stopBlink() {
        blinking = false;
        if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }
    }

    public void startBlink() {
        // Any earlier animator is cancelled first, so only one blink animation runs at a time.
        stopBlink();
        blinking = true;
        blinkAnimator = ValueAnimator.ofFloat(1.0f, 0.2f);
        blinkAnimator.setDuration(800);
        blinkAnimator.addUpdateListener(new BlinkUpdateListener(this));
        // A repeat count of -1 is ValueAnimator.INFINITE. With REVERSE, each cycle runs 1.0 to 0.2
        // and then 0.2 back to 1.0.
        blinkAnimator.setRepeatCount(-1);
        blinkAnimator.setRepeatMode(ValueAnimator.REVERSE);
        blinkAnimator.start();
    }

    /**
     * Blinking follows visibility while it is on: VISIBLE starts it again after startBlink, while
     * INVISIBLE and GONE both halt it. Only stopBlink turns it off.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            if (blinking) {
                // Restarting builds a fresh animator, so the blink resumes from 1.0 and not from
                // where it stopped.
                startBlink();
            }
        } else if (blinkAnimator != null) {
            blinkAnimator.cancel();
        }
    }
}
