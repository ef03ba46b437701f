/*
 * Holds the geometry of one on-screen decoration, namely center, size, padding, rotation and
 * visibility, and draws it and hit-tests touches against its rotated rectangle. draw() rotates the
 * canvas about the center, moves the origin to the padded top-left corner and calls drawContent.
 * Subclasses can override drawContent; the base version fills the bounds with a transparent paint.
 * DecorationLayer reads and writes the package-private fields directly.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

public class DecorationItem {
    long id;
    float centerX;
    float centerY;
    float width;
    float height;
    float scaleX;
    float scaleY;
    float rotation;

    private float padding;
    private Paint paint;

    boolean visible = true;

    public DecorationItem(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setAntiAlias(true);
        // Width and height start at 0 and are only assigned through the fields; padding starts at
        // a dimension resource value.
        padding = DuRecorderApplication.getAppContext().getResources().getDimension(R.dimen.durec_text_decor_default_space_size);
    }

    public DecorationItem(DecorationItem item) {
        this.id = item.id;
        this.centerX = item.getCenterX();
        this.centerY = item.getCenterY();
        this.width = item.width;
        this.height = item.height;
        this.scaleX = item.scaleX;
        this.scaleY = item.scaleY;
        this.rotation = item.rotation;
        this.visible = item.visible;
        // The paint is copied, so changing one item's paint does not affect the other.
        this.paint = new Paint(item.paint);
        this.padding = item.getPadding();
    }

    public float getPadding() {
        return padding;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float x) {
        this.centerX = x;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float y) {
        this.centerY = y;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /**
     * Scales size and padding together while the center stays fixed, and leaves scaleX and scaleY
     * untouched. Example: 100x40 with padding 8 at a ratio of 1.5 becomes 150x60 with padding 12.
     */
    public void scale(float ratio) {
        width *= ratio;
        height *= ratio;
        padding *= ratio;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void draw(Canvas canvas) {
        canvas.save();
        // Example: center (200,100), size 100x40 and padding 8 give a local origin of (158,88),
        // applied after rotating about the center.
        float x = centerX - width / 2 + padding;
        float y = centerY - height / 2 + padding;
        canvas.rotate(getRotation(), centerX, centerY);
        canvas.translate(x, y);
        drawContent(canvas);
        canvas.restore();
    }

    protected void drawContent(Canvas canvas) {
        canvas.drawRect(getBounds(), paint);
    }

    /**
     * Returns the unrotated box around the center as a new RectF on each call, so callers may
     * change it freely.
     */
    public RectF getBounds() {
        float left = centerX - width / 2;
        float right = centerX + width / 2;
        float top = centerY - height / 2;
        float bottom = centerY + height / 2;
        return new RectF(left, top, right, bottom);
    }

    /**
     * A point can be rotated to the left by 'θ' to make it unrotated.
     */
    boolean containsPoint(float x, float y) {
        // Example: center (100,100), size 40x20, rotation 90; a touch at (100,115) maps to
        // (115,100), which is inside the 80..120 by 90..110 box, so it counts as a hit.
        RectF bounds = getBounds();
        Matrix m = new Matrix();
        m.setRotate(-getRotation(), bounds.centerX(), bounds.centerY());
        float[] points = new float[2];
        m.mapPoints(points, new float[]{x, y});
        return bounds.contains(points[0], points[1]);
    }
}
