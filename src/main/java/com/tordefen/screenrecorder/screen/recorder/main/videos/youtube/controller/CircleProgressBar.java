/*
 * Draws a circular progress ring: a track arc, a round-capped progress arc over part of it, an
 * optional inner drawable and a filled inner circle. Colors, stroke width, max, progress and
 * starting angle come from layout attributes and can be changed with setters. The paints hold the
 * colors and the width, so each change is followed by rebuilding the paints, either directly or
 * through the overridden invalidate. onDraw turns progress / max into a sweep angle and splits the
 * full circle between the progress arc and the track.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.attrs.StrokeTextViewStyleable;

public class CircleProgressBar extends View {

    private Paint progressPaint;
    private Paint backgroundPaint;
    private Paint innerBackgroundPaint;

    private RectF progressBounds = new RectF();
    private RectF backgroundBounds = new RectF();
    private Drawable innerBackgroundDrawable;

    /**
     * 进度条
     */
    private float progress = 0f;
    /**
     * This is the divisor for the sweep angle in onDraw. setMax ignores values that are not above
     * zero.
     */
    private int max;
    private int progressColor = Color.WHITE;
    private int progressBackgroundColor = Color.TRANSPARENT;
    /**
     * Measured in degrees as Canvas.drawArc uses them: 0 is at three o'clock and angles grow
     * clockwise, so the default of 270 starts the ring at the top.
     */
    private int startingDegree = 270;
    private float progressWidth = 20f;
    private int innerBackgroundColor = Color.TRANSPARENT;


    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(context, attrs);
        initPaints();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Entries are read by index from the CircleProgressBar styleable array, so each number
        // must match that array's order.
        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, StrokeTextViewStyleable.CircleProgressBar);
        progressColor = styledAttributes.getColor(5, Color.WHITE);
        progressBackgroundColor = styledAttributes.getColor(0, Color.TRANSPARENT);
        innerBackgroundColor = styledAttributes.getColor(1, Color.TRANSPARENT);
        innerBackgroundDrawable = styledAttributes.getDrawable(2);
        max = styledAttributes.getInt(3, 100);
        // Progress is read from XML as an int, although it is held as a float.
        progress = styledAttributes.getInt(4, 0);
        // The default stroke width is 20 raw pixels, not density-scaled.
        progressWidth = styledAttributes.getDimensionPixelOffset(6, 20);
        startingDegree = styledAttributes.getInt(7, 270);
        styledAttributes.recycle();
    }

    protected void initPaints() {
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(progressWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(progressBackgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(progressWidth);

        innerBackgroundPaint = new Paint();
        innerBackgroundPaint.setColor(innerBackgroundColor);
        innerBackgroundPaint.setAntiAlias(true);
    }

    @Override
    public void invalidate() {
        // Paints are rebuilt on each invalidate, so a new progressWidth set through
        // setProgressWidth reaches the stroke on the next draw.
        initPaints();
        super.invalidate();
    }

    /**
     * Set progress circle stroke width
     * 设置进度圆圈宽度
     *
     * @param width 宽度
     */
    public void setProgressWidth(float width) {
        this.progressWidth = width;
        invalidate();
    }

    /**
     * Get current progress
     * 获取当前进度值
     *
     * @return 当前进度值
     */
    public float getProgress() {
        return progress;
    }

    /**
     * Set current progress
     * 设置当前进度值
     *
     * @param progress 进度值，例如 20
     */
    public void setProgress(float progress) {
        this.progress = progress;

        // Values above max wrap around: with max 100, a progress of 130 becomes 30. A value
        // exactly equal to max is kept, which draws a full ring.
        if (this.progress > max) {
            this.progress %= max;
        }
        invalidate();
    }

    /**
     * Get the max value of this progress bar
     * 获取进度条最大值
     *
     * @return 进度条最大值
     */
    public int getMax() {
        return max;
    }

    /**
     * Set the max value for the progress bar
     * 设置进度条最大值
     *
     * @param max 进度条最大值
     */
    public void setMax(int max) {
        // A zero or negative max keeps the old value, because max divides progress in onDraw.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    /**
     * Set color of the progress circle
     * 设置进度圆圈的颜色
     *
     * @param color 颜色
     */
    public void setProgressColor(int color) {
        progressColor = color;
        initPaints();
        postInvalidate();
    }

    /**
     * Set color of the background of the progress circle
     * 设置进度圆圈的背景的颜色
     *
     * @param color 颜色
     */
    public void setProgressBackgroundColor(int color) {
        progressBackgroundColor = color;
        initPaints();
        postInvalidate();
    }

    /**
     * Set color inside the circle
     * 设置进度圆圈内部的颜色
     *
     * @param color 颜色
     */
    public void setInnerBackgroundColor(int color) {
        innerBackgroundColor = color;
        initPaints();
        postInvalidate();
    }

    /**
     * Set background inside the progress circle
     * 设置进度圆圈内部背景，若 resId 不大于 0，则为移除内部背景。
     *
     * @param resId resource id of the drawable
     */
    public void setInnerBackground(int resId) {
        // A resource id of zero or below clears the inner drawable instead of loading one.
        if (resId > 0) {
            innerBackgroundDrawable = getResources().getDrawable(resId);
        } else {
            innerBackgroundDrawable = null;
        }
        postInvalidate();
    }

    /**
     * Set the degree where the progress start
     * 设置进度开始时的起点角度
     *
     * @param startingDegree 开始角度，关于此参数的正确性不作判断，请使用者注意
     */
    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = measureSize(widthMeasureSpec);
        int h = measureSize(heightMeasureSpec);

        setMeasuredDimension(w, h);
    }

    /**
     * EXACTLY uses the given size, AT_MOST takes the smaller of 100 and the limit, and UNSPECIFIED
     * gives 100 px. For example, AT_MOST 60 gives 60, and AT_MOST 300 gives 100.
     */
    private int measureSize(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int specW = MeasureSpec.getSize(measureSpec);
        int defaultW = 100;
        if (mode == MeasureSpec.EXACTLY) {
            defaultW = specW;
        } else if (mode == MeasureSpec.AT_MOST) {
            defaultW = Math.min(defaultW, specW);
        }
        return defaultW;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // draw inner background
        // 画内部背景
        if (innerBackgroundDrawable != null) {
            // The drawable is stretched over the whole view and drawn first, underneath the ring.
            innerBackgroundDrawable.setBounds(0, 0, width, height);
            innerBackgroundDrawable.draw(canvas);
        }

        // Both ovals are inset by the full stroke width. The sweep is progress / max × 360, so
        // progress 25 of max 100 gives 90°, a quarter ring. The track arc then starts at
        // startingDegree + sweep and covers 360 − sweep, so together the two arcs close the circle
        // without overlapping. The inner circle's radius, (width − stroke) / 2, comes from the
        // width alone.
        float stroke = progressWidth;

        // Set oval shaped rect
        // 设置椭圆区域
        progressBounds.set(stroke, stroke, width - stroke, height - stroke);
        backgroundBounds.set(stroke, stroke, width - stroke, height - stroke);

        // sweep angle of the progress
        float sweepAngle = progress / max * 360;

        // draw inner background of the progress
        canvas.drawCircle(width / 2f, height / 2f, (width - stroke) / 2f, innerBackgroundPaint);

        // draw progress
        canvas.drawArc(progressBounds, startingDegree, sweepAngle, false, progressPaint);

        // draw background
        canvas.drawArc(backgroundBounds, startingDegree + sweepAngle, 360 - sweepAngle, false, backgroundPaint);
    }
}
