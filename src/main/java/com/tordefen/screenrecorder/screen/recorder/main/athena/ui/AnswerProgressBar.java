/*
 * Draws a horizontal pill-shaped bar whose left part, sized by a ratio from 0 to 1, is filled in a
 * front colour over a background colour, with a rounded outline. Setters store a value and call
 * invalidate. onDraw rebuilds the picture from the padded view bounds each time: a rounded mask in
 * an offscreen layer, then both fills clipped to that mask, then the outline on top.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AnswerProgressBar extends View {
    /**
     * Fraction of the inner width drawn in the front colour; setRatio keeps it within 0 to 1.
     */
    private float ratio = 0.5f;
    private int strokeColor = Color.BLACK;
    private int frontColor = Color.LTGRAY;
    private int backgroundColor = Color.WHITE;
    /**
     * Reused for every shape in onDraw, so it is set again before each one.
     */
    private RectF bounds = new RectF();

    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

    public AnswerProgressBar(Context context) {
        super(context);
    }

    public AnswerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnswerProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRatio(float ratio) {
        // Clamps out-of-range input, so 1.4 becomes 1 and -0.2 becomes 0.
        this.ratio = ratio < 0 ? 0 : (ratio > 1 ? 1 : ratio);
        invalidate();
    }

    public void setProgressStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        invalidate();
    }

    public void setProgressFrontColor(int bgColor) {
        this.frontColor = bgColor;
        invalidate();
    }

    public void setProgressBackgroundColor(int bgColor) {
        this.backgroundColor = bgColor;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float height = bottom - top;
        // Half the inner height as the corner radius gives fully round ends; a 40 px inner height
        // gives a radius of 20.
        float corner = height / 2;

        bounds.set(left, top, right, bottom);
        // Drawing into a separate layer lets the SRC_IN fills below take their shape from the mask
        // drawn in this layer only, not from what is already on the canvas.
        canvas.saveLayer(bounds, fillPaint);

        /* Set mask */
        maskPaint.setColor(Color.WHITE);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setAntiAlias(true);
        maskPaint.setDither(true);
        canvas.drawRoundRect(bounds, corner, corner, maskPaint);

        /* Fill background */
        fillPaint.setXfermode(xfermode);
        fillPaint.setColor(backgroundColor);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setDither(true);
        bounds.set(left, top, right, bottom);
        canvas.drawRect(bounds, fillPaint);

        /* Draw front */
        fillPaint.setColor(frontColor);
        fillPaint.setStyle(Paint.Style.FILL);
        // The right edge is left plus inner width times ratio; with no padding, a width of 200 and
        // a ratio of 0.25, the front covers x from 0 to 50.
        bounds.set(left, top, left + (right - left) * ratio, bottom);
        canvas.drawRect(bounds, fillPaint);

        // The xfermode is cleared before the layer is restored so the outline below draws normally
        // over the finished bar.
        fillPaint.setXfermode(null);
        canvas.restore();

        /* Draw stroke */
        fillPaint.setColor(strokeColor);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(3.0f);
        bounds.set(left, top, right, bottom);
        // Drawn after restore, outside the layer, so the outline is not clipped by the mask.
        canvas.drawRoundRect(bounds, corner, corner, fillPaint);
    }

}
