/*
 * Draws a swatch filled with the preview color inside the view's padding, optionally with a small
 * downward-pointing tail centred on its bottom edge. The outline path is rebuilt only in
 * onSizeChanged, so enableTail and setTailSize take effect at the next size change. The edge
 * stroke uses edgeColor only when the fill is exactly white and is transparent otherwise.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;

public class ColorPreviewView extends View {
    private Paint fillPaint;
    private Paint edgePaint;
    private float margin;
    private Path path;
    private int edgeColor;

    private boolean showTail = false;
    private int tailSize;

    public ColorPreviewView(Context context) {
        super(context);
        init(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorPreviewView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        Resources res = getResources();
        tailSize = res.getDimensionPixelSize(R.dimen.durec_color_preview_tail_size);
        margin = res.getDimension(R.dimen.durec_color_preview_margin);
        edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        edgePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setEdgeLineWidth(int width) {
        edgePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setEdgeLineColor(int color) {
        edgeColor = color;
        invalidate();
    }

    public void setPreviewColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void enableTail() {
        showTail = true;
    }

    public void setTailSize(int tailSize) {
        this.tailSize = tailSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        path = createPath();
    }

    /**
     * With the tail enabled, the box is inset by tailSize on every side, and the tail leaves the
     * bottom edge at centre ± tailSize and reaches tailSize below it. For example, with width 100,
     * height 60, no padding and tailSize 6, the box runs from (6,6) to (94,54) and the tail passes
     * through (56,54), (50,60) and (44,54).
     */
    private Path createPath() {
        int gapSize = showTail ? tailSize : 0;
        int x0 = getPaddingLeft() + gapSize;
        int y0 = getPaddingTop() + gapSize;
        int x1 = getWidth() - getPaddingRight() - gapSize;
        int y1 = getHeight() - getPaddingBottom() - gapSize;

        Path path = new Path();
        path.moveTo(x0, y0);
        path.lineTo(x1, y0);
        path.lineTo(x1, y1);
        if (showTail) {
            path.lineTo(getWidth() / 2 + gapSize, y1);
            path.lineTo(getWidth() / 2, y1 + gapSize);
            path.lineTo(getWidth() / 2 - gapSize, y1);
        }
        path.lineTo(x0, y1);
        path.lineTo(x0, y0);
        return path;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, fillPaint);
        // The edge colour is chosen on every draw, so changing the preview colour alone switches
        // the outline on or off.
        if (fillPaint.getColor() == Color.WHITE) {
            edgePaint.setColor(edgeColor);
        } else {
            edgePaint.setColor(Color.TRANSPARENT);
        }
        canvas.drawPath(path, edgePaint);
    }
}
