/*
 * A slider whose thumb is a filled circle with a radius between minRadius and maxRadius; the
 * progress it reports is the thumb diameter in pixels. Outlined circles of the minimum and maximum
 * radius mark the two ends, joined by a grey line. xToValue maps a horizontal position to a radius
 * and getSlideX maps a radius back to a position, so setSize and dragging place the thumb the same
 * way. Progress reaches the listener only when a touch ends or is cancelled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

/**
 * 圆半径改变的SeekBar
 */
public class ColorfulSeekBar extends View {

    private Paint endPaint;
    private Paint trackPaint;
    private Paint thumbPaint;

    /**
     * 16进制颜色
     */
    private int color;

    /**
     * -1 keeps the thumb hidden until setSize or a touch gives it a position.
     */
    private float touchX = -1f;

    private float minRadius;
    private float maxRadius;
    /**
     * Starts at -1, so getSlideX raises it to minRadius on first use.
     */
    private float thumbRadius = -1f;

    private SeekBarChangeListener listener;

    public ColorfulSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRadii();
    }

    public ColorfulSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRadii();
    }

    public ColorfulSeekBar(Context context) {
        super(context);
        initRadii();
    }

    private void initRadii() {
        this.minRadius = dpToPx(2);
        this.maxRadius = dpToPx(10);
    }

    /**
     * These values are used as pixels directly, unlike the dp defaults set in initRadii.
     */
    public void setRadiusRange(int minRadius, int maxRadius) {
        this.minRadius = minRadius;
        this.maxRadius = maxRadius;
        invalidate();
    }

    /**
     * The color is also kept in a field, because drawThumb turns the paint grey while disabled and
     * needs the real color to restore it.
     */
    public void setColor(int color) {
        initThumbPaint();
        this.color = color;
        this.thumbPaint.setColor(color);
        invalidate();
    }

    public void setSize(float progress) {
        // Progress is a diameter, so it is clamped to twice the radius range, e.g. with radii 4
        // and 20 a value of 50 becomes 40, giving radius 20.
        if (progress < minRadius * 2) {
            progress = minRadius * 2;
        } else if (progress > maxRadius * 2) {
            progress = maxRadius * 2;
        }

        this.thumbRadius = progress / 2;
        this.touchX = getSlideX();
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isEnabled()) {
            float x = event.getX();
            float y = event.getY();

            touchX = x;


            // Keeps the touch between the center of the start cap and the center of the end cap.
            if (touchX < getPaddingLeft() + minRadius) {
                touchX = getPaddingLeft() + minRadius;
            }

            if (touchX > getWidth() - getPaddingRight() - maxRadius) {
                touchX = getWidth() - getPaddingRight() - maxRadius;
            }

            switch (event.getAction()) {
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        // Reports the diameter truncated to int, e.g. radius 12.7 reports 25.
                        listener.onProgressChanged(this, (int) (thumbRadius * 2));
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Only move events change the radius; a tap without movement leaves it as it
                    // was.
                    thumbRadius = xToValue(touchX);
                    break;
                default:
                    break;
            }

            invalidate();
        }

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawStartCap(canvas);
        drawEndCap(canvas);
        drawTrack(canvas);
        drawThumb(canvas);
    }

    public static int dpToPx(float dpValue) {
        final float scale = DuRecorderApplication.getAppContext().getResources().getDisplayMetrics().density;
        // The result is truncated, e.g. 10dp at density 2.75 gives 27 px.
        return (int) (dpValue * scale);
    }

    private void drawStartCap(Canvas canvas) {
        initEndPaint();
        canvas.drawCircle(getPaddingLeft() + minRadius, getHeight() / 2, minRadius, endPaint);
    }

    private void drawEndCap(Canvas canvas) {
        initEndPaint();
        canvas.drawCircle(getWidth() - getPaddingRight() - maxRadius, getHeight() / 2, maxRadius, endPaint);
    }

    private void initEndPaint() {
        if (endPaint == null) {
            endPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            endPaint.setStyle(Paint.Style.STROKE);
            endPaint.setColor(0xffbbbbbb);
            endPaint.setStrokeWidth(3);
        }
    }

    private void drawTrack(Canvas canvas) {
        initTrackPaint();
        // The line runs from the far edge of the start cap to the near edge of the end cap.
        canvas.drawLine(getPaddingLeft() + minRadius * 2, getHeight() / 2,
                getWidth() - getPaddingRight() - maxRadius * 2, getHeight() / 2, trackPaint);
    }

    private void initTrackPaint() {
        if (trackPaint == null) {
            trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            trackPaint.setStyle(Paint.Style.STROKE);
            trackPaint.setColor(0xffbbbbbb);
            trackPaint.setStrokeWidth(4);
        }
    }

    private void drawThumb(Canvas canvas) {
        initThumbPaint();

        // touchX only decides whether the thumb is shown; the circle is placed from thumbRadius
        // through getSlideX.
        if (touchX < 0) {
            return;
        }

        if (isEnabled()) {
            thumbPaint.setColor(color);
        } else {
            thumbPaint.setColor(0xff8d8d8d);
        }

        canvas.drawCircle(getSlideX(), getHeight() / 2, thumbRadius, thumbPaint);
    }

    private void initThumbPaint() {
        if (thumbPaint == null) {
            thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            thumbPaint.setStyle(Paint.Style.FILL);
        }
    }

    private float xToValue(float x) {
        if (x < getPaddingLeft() + minRadius) {
            x = getPaddingLeft() + minRadius;
        }
        if (x > getWidth() - getPaddingRight() - maxRadius) {
            x = getWidth() - getPaddingRight() - maxRadius;
        }
        // Maps the usable span linearly onto the radius range: with width 300, no padding and
        // radii 4 and 20, x runs from 4 to 280, and x=142 gives 16*(138/276)+4 = 12.
        return (maxRadius - minRadius) * ((x - getPaddingLeft() - minRadius) /
                ((getWidth() - getPaddingRight() - getPaddingLeft() - minRadius - maxRadius))) + minRadius;
    }

    private float getSlideX() {
        if (thumbRadius < minRadius) {
            thumbRadius = minRadius;
        }
        if (thumbRadius > maxRadius) {
            thumbRadius = maxRadius;
        }
        // Inverse of xToValue: with the same numbers, radius 12 gives 276*(8/16)+4 = 142. The
        // result depends on getWidth, so it only gives a real position once the view has been laid
        // out.
        return (getWidth() - getPaddingRight() - getPaddingLeft() - minRadius - maxRadius) *
                (1.0f * (thumbRadius - minRadius) / (maxRadius - minRadius))
                + getPaddingLeft() + minRadius;
    }

    public void setOnSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public interface SeekBarChangeListener {
        void onProgressChanged(ColorfulSeekBar seekBar, int progress);
    }
}
