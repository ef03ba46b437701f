package com.tordefen.screenrecorder.screen.recorder.main.picture.crop;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Holds the crop rectangle of a CropImageView in view coordinates, kept inside the image bounds.
 * It tells which edge or corner a touch hits, moves or grows the rectangle by drag increments, and
 * draws the dimmed outside, the frame and the corner handles.
 */
public class CropRectController {

    public enum HandleLocation {
        // handles centred on the corners
        Out,
        // handles drawn inside the corners
        In
    }

    public static final int GROW_NONE = 1;
    public static final int GROW_LEFT_EDGE = 2;
    public static final int GROW_RIGHT_EDGE = 4;
    public static final int GROW_TOP_EDGE = 8;
    public static final int GROW_BOTTOM_EDGE = 16;
    public static final int MOVE = 32;

    private final CropImageView view;
    private final float density;
    private Rect drawRect = new Rect();
    private RectF imageBounds = new RectF();
    private RectF cropRect = new RectF();
    private boolean maintainAspectRatio;
    private float aspectRatio;
    private boolean limitSize;
    private HighlightMode mode;
    private HandleLocation handleLocation = HandleLocation.Out;

    private final Paint outsidePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropRectController(CropImageView view) {
        this.view = view;
        this.density = view.getResources().getDisplayMetrics().density;
        this.mode = view.isEnabled() ? HighlightMode.Grow : HighlightMode.None;
        outsidePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        handlePaint.setColor(Color.WHITE);
        handlePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * drawRect is the area that is dimmed outside the crop; the crop starts as the whole image and
     * may not leave it. With maintainAspectRatio the image's aspect ratio is kept while growing.
     */
    public void setup(Rect drawRect, RectF imageBounds, boolean maintainAspectRatio) {
        this.drawRect = new Rect(drawRect);
        this.imageBounds = new RectF(imageBounds);
        this.cropRect = new RectF(imageBounds);
        this.maintainAspectRatio = maintainAspectRatio;
        this.aspectRatio = imageBounds.height() > 0 ? imageBounds.width() / imageBounds.height() : 1f;
    }

    public void setCropRect(RectF rect) {
        cropRect = new RectF(rect);
        if (!cropRect.intersect(imageBounds)) {
            cropRect = new RectF(imageBounds);
        }
        view.invalidate();
    }

    public Rect getCropRect() {
        return new Rect(Math.round(cropRect.left), Math.round(cropRect.top),
                Math.round(cropRect.right), Math.round(cropRect.bottom));
    }

    /** True once the crop no longer covers the whole image. */
    public boolean isChanged() {
        return !getCropRect().equals(new Rect(Math.round(imageBounds.left), Math.round(imageBounds.top),
                Math.round(imageBounds.right), Math.round(imageBounds.bottom)));
    }

    public void setMode(HighlightMode mode) {
        this.mode = mode;
    }

    public void setHandleLocation(HandleLocation location) {
        this.handleLocation = location;
        view.invalidate();
    }

    /** With the limit the crop cannot shrink below a fifth of the image's sides. */
    public void setLimitSize(boolean limitSize) {
        this.limitSize = limitSize;
    }

    private float handleRadius() {
        return 12 * density;
    }

    private float minWidth() {
        float min = 4 * handleRadius();
        return limitSize ? Math.max(min, imageBounds.width() / 5) : Math.min(min, imageBounds.width());
    }

    private float minHeight() {
        float min = 4 * handleRadius();
        return limitSize ? Math.max(min, imageBounds.height() / 5) : Math.min(min, imageBounds.height());
    }

    /**
     * Edges within the touch slop of (x, y) are or-ed together; inside the rectangle otherwise
     * means MOVE, and anywhere else GROW_NONE.
     */
    public int getHit(float x, float y) {
        if (mode == HighlightMode.None) {
            return GROW_NONE;
        }
        float slop = 2 * handleRadius();
        int hit = 0;
        boolean vertical = y >= cropRect.top - slop && y < cropRect.bottom + slop;
        boolean horizontal = x >= cropRect.left - slop && x < cropRect.right + slop;
        if (Math.abs(cropRect.left - x) < slop && vertical) {
            hit |= GROW_LEFT_EDGE;
        }
        if (Math.abs(cropRect.right - x) < slop && vertical) {
            hit |= GROW_RIGHT_EDGE;
        }
        if (Math.abs(cropRect.top - y) < slop && horizontal) {
            hit |= GROW_TOP_EDGE;
        }
        if (Math.abs(cropRect.bottom - y) < slop && horizontal) {
            hit |= GROW_BOTTOM_EDGE;
        }
        if (hit == 0) {
            hit = cropRect.contains(x, y) ? MOVE : GROW_NONE;
        }
        return hit;
    }

    public void handleMotion(int edge, float dx, float dy) {
        if (mode == HighlightMode.None || edge == GROW_NONE) {
            return;
        }
        if (edge == MOVE) {
            float offsetX = Math.max(imageBounds.left - cropRect.left, Math.min(dx, imageBounds.right - cropRect.right));
            float offsetY = Math.max(imageBounds.top - cropRect.top, Math.min(dy, imageBounds.bottom - cropRect.bottom));
            cropRect.offset(offsetX, offsetY);
        } else {
            RectF r = new RectF(cropRect);
            if ((edge & GROW_LEFT_EDGE) != 0) {
                r.left = Math.max(imageBounds.left, Math.min(r.left + dx, r.right - minWidth()));
            }
            if ((edge & GROW_RIGHT_EDGE) != 0) {
                r.right = Math.min(imageBounds.right, Math.max(r.right + dx, r.left + minWidth()));
            }
            if ((edge & GROW_TOP_EDGE) != 0) {
                r.top = Math.max(imageBounds.top, Math.min(r.top + dy, r.bottom - minHeight()));
            }
            if ((edge & GROW_BOTTOM_EDGE) != 0) {
                r.bottom = Math.min(imageBounds.bottom, Math.max(r.bottom + dy, r.top + minHeight()));
            }
            if (maintainAspectRatio && aspectRatio > 0) {
                // the height follows the width, anchored at the edge that is not dragged
                float height = r.width() / aspectRatio;
                if ((edge & GROW_TOP_EDGE) != 0) {
                    r.top = Math.max(imageBounds.top, r.bottom - height);
                } else {
                    r.bottom = Math.min(imageBounds.bottom, r.top + height);
                }
                float width = r.height() * aspectRatio;
                if ((edge & GROW_LEFT_EDGE) != 0) {
                    r.left = r.right - width;
                } else {
                    r.right = r.left + width;
                }
            }
            cropRect = r;
        }
        view.invalidate();
    }

    public void draw(Canvas canvas) {
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(new RectF(drawRect), Path.Direction.CW);
        outside.addRect(cropRect, Path.Direction.CW);
        canvas.drawPath(outside, outsidePaint);
        canvas.drawRect(cropRect, framePaint);
        if (mode == HighlightMode.Grow) {
            float r = handleRadius();
            float inset = handleLocation == HandleLocation.In ? r : 0;
            canvas.drawCircle(cropRect.left + inset, cropRect.top + inset, r, handlePaint);
            canvas.drawCircle(cropRect.right - inset, cropRect.top + inset, r, handlePaint);
            canvas.drawCircle(cropRect.left + inset, cropRect.bottom - inset, r, handlePaint);
            canvas.drawCircle(cropRect.right - inset, cropRect.bottom - inset, r, handlePaint);
        }
    }
}
