/*
 * Shows a countdown as a circular arc around the view centre that shrinks while a linear animator
 * runs, with the remaining whole seconds drawn in the middle. Colours, radius, stroke, text size
 * and duration come from styled attributes in the constructor and can be changed by setters. The
 * animator's update listener writes the shared sweepAngle and timerText fields and requests a
 * redraw, and onDraw reads them after moving the origin to the centre. start() calls reset()
 * before running the animator, and an optional TimerListener hears when the animation starts and
 * ends.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.tordefen.screenrecorder.screen.recorder.R;

public class CircleTimerView extends View {

    public interface TimerListener {
        void onTimerStart();

        void onTimerEnd();
    }

    /**
     * Optional; while null, start and end are not reported.
     */
    private TimerListener timerListener;
    private ValueAnimator animator;

    private Path arcPath;
    private TextPaint textPaint;
    private Paint circlePaint;

    private int viewWidth;
    private int viewHeight;

    private int circleColor;
    private int textColor;

    private int textSize;
    private int circleStrokeWidth;

    private int circleRadius;

    /**
     * Sweep passed to Path.addArc from the 12 o'clock position; negative values draw
     * counterclockwise.
     */
    private float sweepAngle = 360f;
    /**
     * Countdown length in seconds; the animator runs for this times 1000 milliseconds.
     */
    private int duration = 10;

    private String timerText = "";

    public CircleTimerView(Context context) {
        this(context, null);
    }

    public CircleTimerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleTimerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        readAttributes(attrs);
        initPaints();
        initPath();
        initAnimator();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CircleTimerView);
        // Dimension defaults here are raw pixels, because getDimensionPixelSize returns the
        // default unchanged when the attribute is absent.
        this.circleColor = array.getColor(0, 0xFFFF782F);
        this.circleRadius = array.getDimensionPixelSize(1, 45);
        this.circleStrokeWidth = array.getDimensionPixelSize(2, 6);
        this.textColor = array.getColor(4, 0xFFFF782F);
        this.textSize = array.getDimensionPixelSize(5, 30);
        this.duration = array.getInt(3, 10);
        // Recycling hands the TypedArray back to the system, so it must not be read after this.
        array.recycle();
    }

    private void initPaints() {
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(circleStrokeWidth);
        circlePaint.setColor(circleColor);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);
        textPaint.setAntiAlias(true);
    }

    private void initPath() {
        arcPath = new Path();
    }

    private void initAnimator() {
        animator = ValueAnimator.ofFloat(360);
        // The animator length starts from the attribute value. setDuration later updates it
        // along with the text that reset() shows.
        animator.setDuration(duration * 1000);
        animator.setInterpolator(new LinearInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            float angle = 0f;
            int remainingSeconds = 0;
            int elapsedSeconds = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                angle = (float) animation.getAnimatedValue();

                // Whole seconds elapsed, truncated: at 3400 ms of play time this is 3, so with a
                // duration of 10 the text shows 7.
                elapsedSeconds = (int) (animation.getCurrentPlayTime() / 1000);

                remainingSeconds = duration - elapsedSeconds;
                timerText = remainingSeconds + "";
                // Maps the animated value to a shrinking arc: at 90 the sweep is -270, and at 360
                // it is 0 and nothing is drawn.
                sweepAngle = angle - 360f;

                // postInvalidate requests a redraw without requiring the caller to be on the UI
                // thread.
                postInvalidate();
            }
        });

        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (timerListener != null) {
                    timerListener.onTimerStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Android also calls onAnimationEnd after a cancel, so reset() or detaching during
                // a run reports the timer as ended too.
                if (timerListener != null) {
                    timerListener.onTimerEnd();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int maximumSize = 200;

        int widthWithoutPadding = View.MeasureSpec.getSize(widthMeasureSpec);
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightWithoutPadding = View.MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);

        int width = widthWithoutPadding;
        int height = heightWithoutPadding;

        // Wrap-content sides get a fixed 200 px: AT_MOST by AT_MOST measures 200 by 200, and an
        // EXACTLY side keeps its given size; any other mode pair keeps both spec sizes.
        if (widthMode == View.MeasureSpec.AT_MOST && heightMode == View.MeasureSpec.AT_MOST) {
            width = maximumSize;
            height = maximumSize;
        } else if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.AT_MOST) {
            height = maximumSize;
        } else if (widthMode == View.MeasureSpec.AT_MOST && heightMode == View.MeasureSpec.EXACTLY) {
            width = maximumSize;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Moving the origin to the centre lets drawArc and drawText use coordinates centred on
        // zero.
        canvas.translate(viewWidth / 2, viewHeight / 2);
        drawArc(canvas);
        drawText(canvas);
        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator.isRunning()) {
            animator.cancel();
            // Cancelling stops further updates and fires onTimerEnd; the arc is left at the same
            // three-quarter sweep that reset() sets.
            sweepAngle = 270f;
        }
    }

    private void drawArc(Canvas canvas) {
        // The oval is centred on the translated origin, so circleRadius sets the circle size
        // directly; a new RectF is built on every draw.
        RectF oval = new RectF(-circleRadius, -circleRadius, circleRadius, circleRadius);
        arcPath.reset();
        arcPath.addArc(oval, 270, sweepAngle);
        canvas.drawPath(arcPath, circlePaint);
    }

    private void drawText(Canvas canvas) {
        Rect bounds = new Rect();
        textPaint.getTextBounds(timerText, 0, timerText.length(), bounds);
        // Centres the text on the origin: bounds 40 wide and 30 high start the text at (-20, 15).
        int x = -(bounds.width() / 2);
        int y = bounds.height() / 2;

        canvas.drawText(timerText, x, y, textPaint);
    }

    public void setDuration(int duration) {
        this.duration = duration;
        // Keeps the animator length in step with the seconds used for the countdown text;
        // ValueAnimator throws on a negative length.
        animator.setDuration(duration * 1000);
    }

    public void setCircleColor(int color) {
        // Takes a colour resource id, not a colour value, and resolves it through the context's
        // resources.
        this.circleColor = getContext().getResources().getColor(color);
        circlePaint.setColor(this.circleColor);
    }

    public void setCircleRadius(int radius) {
        // Only stored; the new radius is used on the next draw.
        this.circleRadius = radius;
    }

    public void setCircleWidth(int strokeWidth) {
        this.circleStrokeWidth = strokeWidth;
        circlePaint.setStrokeWidth(strokeWidth);
    }

    public void setTextColor(int color) {
        this.textColor = getContext().getResources().getColor(color);
        textPaint.setColor(this.textColor);
    }

    public void setTextSize(int size) {
        this.textSize = size;
        textPaint.setTextSize(size);
    }

    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public void setOnTimerListener(TimerListener timerListener) {
        this.timerListener = timerListener;
    }

    public void start() {
        // reset() cancels any run first, so start() always restarts the countdown from the full
        // duration.
        reset();
        animator.start();
    }

    public void reset() {
        if (animator.isRunning()) {
            animator.cancel();
        }
        // Shows a three-quarter arc and the full duration as text until the animator's first
        // update.
        sweepAngle = 270f;
        timerText = duration + "";
    }
}
