package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Picks a time in steps of 100 ms between a minimum and a maximum, shown as "m:ss.t".
 */
public class TimePickerView extends FrameLayout {
    private static final int STEP = 100;
    private final NumberPicker picker;
    private TimePickerListener listener;

    public interface TimePickerListener {
        void onScrollStart();

        void onScrollEnd();
    }

    public TimePickerView(Context context) {
        this(context, null);
    }

    public TimePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        picker = new NumberPicker(context);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return formatTime((long) value * STEP);
            }
        });
        picker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                if (listener == null) {
                    return;
                }
                if (scrollState == SCROLL_STATE_IDLE) {
                    listener.onScrollEnd();
                } else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    listener.onScrollStart();
                }
            }
        });
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    static String formatTime(long millis) {
        long minutes = millis / 60000;
        long seconds = (millis / 1000) % 60;
        long tenths = (millis / 100) % 10;
        return String.format(Locale.US, "%d:%02d.%d", minutes, seconds, tenths);
    }

    /**
     * Sets the range and the shown time, all in ms; the time is kept inside the range.
     */
    public void setTime(int min, int max, int time) {
        int minStep = min / STEP;
        int maxStep = Math.max(minStep, max / STEP);
        picker.setMinValue(minStep);
        picker.setMaxValue(maxStep);
        picker.setValue(Math.max(minStep, Math.min(maxStep, time / STEP)));
        picker.setWrapSelectorWheel(false);
    }

    /** The picked time in ms. */
    public long getTime() {
        return (long) picker.getValue() * STEP;
    }

    public void setOnTimeScrollingListener(TimePickerListener listener) {
        this.listener = listener;
    }
}
