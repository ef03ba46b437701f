/*
 * Shows a drawable through an image matrix, fitted and centered on each layout, and lets two
 * fingers pinch-zoom it about the view center. onLayout derives two scale bounds from the
 * drawable's intrinsic size and the view size and picks the start scale by ZoomType. onTouchEvent
 * then rescales the same matrix while keeping its scale within those bounds. A single finger does
 * not move the image; its motion only decides whether the gesture counts as a tap that fires the
 * click listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Zoom image
 */
public class ZoomImageView extends AppCompatImageView {
    public enum ZoomType {
        CENTER_INSIDE,
        FIT_CENTER
    }

    /**
     * The single matrix applied to the image; onLayout rebuilds it and pinch steps post-scale it,
     * so its x scale is the current zoom.
     */
    private Matrix matrix;

    private int imageWidth;
    private int imageHeight;
    private int viewWidth;
    private int viewHeight;

    private float currentScale;
    private float minScale;
    private float fillScale;

    private float lastX;
    private float lastY;

    /**
     * Spread of the first two pointers when the last zoom step was applied.
     */
    private float lastSpread;

    /**
     * moved is set by an applied pinch step and isTap is cleared by a single-finger jump; a click
     * fires only if neither happened.
     */
    private boolean moved;
    private boolean isTap;

    private ZoomType zoomType = ZoomType.CENTER_INSIDE;

    public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        matrix = new Matrix();
    }

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public void setZoomType(ZoomType type) {
        zoomType = type;
    }

    /**
     * Ignores every scale type, so the MATRIX type set in the constructor stays in effect.
     */
    @Deprecated
    @Override
    public void setScaleType(ScaleType scaleType) {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (getDrawable() != null) {
            imageWidth = getDrawable().getIntrinsicWidth();
            imageHeight = getDrawable().getIntrinsicHeight();
            viewWidth = getWidth();
            viewHeight = getHeight();

            // Example: a 100x200 drawable in a 300x300 view fits, so minScale is 1, while
            // fillScale comes from the taller side, 300/200 = 1.5.
            if (imageWidth <= viewWidth && imageHeight <= viewHeight) {
                minScale = 1;
            } else {
                minScale = Math.min(viewWidth * 1.f / imageWidth, viewHeight * 1.f / imageHeight);
            }

            if (imageWidth >= imageHeight) {
                fillScale = viewWidth * 1.f / imageWidth;
            } else {
                fillScale = viewHeight * 1.f / imageHeight;
            }

            switch (zoomType) {
                case CENTER_INSIDE:
                    currentScale = minScale;
                    break;
                case FIT_CENTER:
                    currentScale = fillScale;
                    break;
            }

            // Centers the scaled image: at scale 1 in that view, dx = 0.5 * (300 - 100) = 100 and
            // dy = 50; at 1.5 they become 75 and 0.
            float dx = Math.round(0.5f * (viewWidth - imageWidth * currentScale));
            float dy = Math.round(0.5f * (viewHeight - imageHeight * currentScale));
            matrix.setScale(currentScale, currentScale);
            matrix.postTranslate(dx, dy);

            setImageMatrix(matrix);

            Log.i("ZoomMatrixImageView", "vw:" + viewWidth + ",vh:" + viewHeight + ";dw:" + imageWidth
                    + ",dh:" + imageHeight + " \n" + getImageMatrix());
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int eventCount = event.getPointerCount();

        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger starts a pinch from the current spread; a first finger records
                // its start point.
                if (eventCount > 1) {
                    lastSpread = getPointerSpread(event);
                } else {
                    lastX = event.getX();
                    lastY = event.getY();
                }

                moved = false;
                isTap = true;
                break;
            case MotionEvent.ACTION_UP:
                // The 5-pixel test compares each move event with the previous one, not with the
                // down point.
                if (isTap && !moved) {
                    callOnClick();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (eventCount > 1) {
                    float curSpread = getPointerSpread(event);

                    float threshold = 5;
                    // Changes of 5 pixels or less leave lastSpread unchanged, so small steps add
                    // up until they pass the threshold.
                    if (Math.abs(curSpread - lastSpread) > threshold) {
                        float scale = curSpread / lastSpread;
                        // Keeps the resulting matrix scale between minScale and fillScale: at 0.5
                        // with bounds 0.5 and 1.5, spread 100 to 400 gives 4, clamped to 3, ending
                        // at 1.5.
                        scale = Math.min(fillScale / getMatrixScale(matrix), Math.max(minScale / getMatrixScale(matrix), scale));
                        matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
                        setImageMatrix(matrix);

                        lastSpread = curSpread;
                        moved = true;
                    }
                } else {
                    float x = event.getX();
                    float y = event.getY();

                    float offetX = x - lastX;
                    float offetY = y - lastY;

                    float distance = (float) Math.sqrt(offetX * offetX + offetY * offetY);
                    float threshold = 5;
                    if (distance > threshold) {
                        isTap = false;
                    }

                    lastX = x;
                    lastY = y;
                }

                break;
            default:
                break;
        }

        // Consumes every event so the later move and up events of the gesture keep arriving.
        return true;
    }

    /**
     * Reads only the x scale, which equals the zoom because every scale applied to this matrix is
     * uniform.
     */
    private float getMatrixScale(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);

        return values[Matrix.MSCALE_X];
    }

    /**
     * Distance between pointers 0 and 1; called only while at least two pointers are down.
     */
    private float getPointerSpread(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
