package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

/**
 * Progress overlay: a full ring, a rotating arc sized by progress, and centred percentage text.
 */
public class CircleProgressView extends FrameLayout {
    private int progress = 0;
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int radius = 0;
    /**
     * In Canvas angles, -90 is the top of the circle.
     */
    private int startAngle = -90;
    private Paint circlePaint;
    private Paint arcPaint;
    private RectF arcRect;
    private TextView percentText;

    /**
     * No invalidate here. onDraw already redraws every frame and picks up the new value.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A layout skips its own onDraw unless told it draws, and the ring and text come from onDraw.
        setWillNotDraw(false);
        initTextView(context);
        invalidate();
    }

    private void initTextView(Context context) {
        percentText = new TextView(context);
        percentText.setTextSize(47);
        percentText.setTextColor(Color.WHITE);
        LayoutParams textLayoutParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textLayoutParams.gravity = Gravity.CENTER;
        this.addView(percentText, textLayoutParams);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateSize();
    }

    private void updateSize() {
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Ninety percent of the shorter side, halved. For 400x300: 300 * 9 / 10 / 2 = 135.
        radius = Math.min(viewWidth, viewHeight) * 9 / 10 / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        updateSize();
        updateText();
        drawCircle(canvas);
        drawProgressArc(canvas);
        // Calling invalidate from onDraw redraws continuously. The arc start moves back one degree
        // per frame, so it rotates counter-clockwise.
        invalidate();
        startAngle--;
    }

    private void updateText() {
        percentText.setText(this.getResources().getString(R.string.durec_common_progress, progress));
    }

    private void drawCircle(Canvas canvas) {
        initCirclePaint();
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, radius, circlePaint);
    }

    private void initCirclePaint() {
        if (circlePaint == null) {
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.WHITE);
            circlePaint.setStyle(Paint.Style.STROKE);
            // The stroke width is fixed at the first draw from that width, using integer division.
            // Widths under 90 px give 0, which Paint draws as a hairline.
            circlePaint.setStrokeWidth(viewWidth / 90);
        }
    }

    private void drawProgressArc(Canvas canvas) {
        initArcPaint();
        if (arcRect == null) {
            arcRect = new RectF();
        }
        arcRect.left = (viewWidth / 2 - radius);
        arcRect.right = (viewWidth / 2 + radius);
        arcRect.top = (viewHeight / 2 - radius);
        arcRect.bottom = (viewHeight / 2 + radius);
        // A negative sweep draws counter-clockwise: progress 25 gives -90, and progress 100 gives
        // a full -360 circle.
        int sweepAngle = -progress * 360 / 100;
        // keep a minimal arc visible when there is no progress
        if (sweepAngle == 0) {
            sweepAngle = -1;
        }
        canvas.drawArc(arcRect, startAngle, sweepAngle, false, arcPaint);
    }

    private void initArcPaint() {
        if (arcPaint == null) {
            arcPaint = new Paint();
            arcPaint.setAntiAlias(true);
            arcPaint.setColor(Color.WHITE);
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setStrokeWidth(viewWidth / 35);
        }
    }
}
