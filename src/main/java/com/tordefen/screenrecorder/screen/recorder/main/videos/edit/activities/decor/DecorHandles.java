/*
 * Draws the selection frame and three touch handles around one DecorationItem, and reports where
 * those handles sit so touch code can hit-test them. Callers attach an item with setItem, set
 * pressed flags from touch handling, and call draw each frame. draw rotates the canvas about the
 * item's centre and paints a border 10 px outside its bounds, with scale, close and colour icons
 * at three of its corners. The get*HandleRect methods compute the same corner points and rotate
 * them with a Matrix, so the returned rects follow the rotated handles on screen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

public class DecorHandles {
    private DecorationItem item;
    /**
     * Local switch only; isVisible also requires an attached item that is itself visible.
     */
    private boolean visible = true;

    /**
     * Pressed flags pick the pressed or normal bitmap for each handle on the next draw.
     */
    private boolean scalePressed = false;
    private boolean colorPressed = false;
    private boolean closePressed = false;

    private Paint borderPaint;
    private Paint bitmapPaint;

    private Resources resources;

    Bitmap scaleBitmap;
    Bitmap scalePressedBitmap;

    Bitmap closeBitmap;
    Bitmap closePressedBitmap;

    Bitmap colorBitmap;
    Bitmap colorPressedBitmap;

    /**
     * Holds the rect most recently built by handleRectAt.
     */
    private RectF transformedRect;

    public DecorHandles() {
        resources = DuRecorderApplication.getAppContext().getResources();

        borderPaint = new Paint();
        borderPaint.setColor(Color.parseColor("#ffffff"));
        borderPaint.setStyle(Paint.Style.STROKE);
        // Stroke width scales with screen density, e.g. 1.3 px at density 1.0 and 3.9 px at
        // density 3.0.
        borderPaint.setStrokeWidth(resources.getDisplayMetrics().density * 1.3f);
        borderPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);

        scaleBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.durec_focused_decor_handle_scale)).getBitmap();
        scalePressedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.durec_focused_decor_handle_scale_pressed)).getBitmap();
        closeBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.durec_focused_decor_handle_close)).getBitmap();
        closePressedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.durec_focused_decor_handle_close_pressed)).getBitmap();
        colorBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.durec_focused_decor_handle_color)).getBitmap();
        colorPressedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.durec_focused_decor_handle_color_pressed)).getBitmap();
    }

    public void setItem(DecorationItem item) {
        this.item = item;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        // draw depends on this null check before it reads item.
        return visible && item != null && item.isVisible();
    }

    public void draw(Canvas canvas) {
        if (isVisible()) {
            // Border is drawn slightly outside the item's bounds
            RectF boundsRectF = item.getBounds();
            boundsRectF.left -= 10;
            boundsRectF.top -= 10;
            boundsRectF.right += 10;
            boundsRectF.bottom += 10;

            canvas.save();
            // Rotating about the item's centre makes the border and handles follow the item's
            // rotation without computing rotated corners by hand.
            canvas.rotate(item.getRotation(), item.centerX, item.centerY);
            canvas.drawRect(boundsRectF, borderPaint);
            drawHandles(canvas, boundsRectF);
            // Restoring undoes the rotation so later drawing on this canvas is unaffected.
            canvas.restore();
        }
    }

    private void drawHandles(Canvas canvas, RectF boundsRectF) {
        float x;
        float y;
        // Centres the icon on the bottom-right corner; the halving is integer division, so a 41 px
        // wide bitmap is shifted by 20.
        x = boundsRectF.right - scaleBitmap.getWidth() / 2;
        y = boundsRectF.bottom - scaleBitmap.getHeight() / 2;
        if (scalePressed) {
            canvas.drawBitmap(scalePressedBitmap, x, y, bitmapPaint);
        } else {
            canvas.drawBitmap(scaleBitmap, x, y, bitmapPaint);
        }

        // Close icon is centred on the top-left corner.
        x = boundsRectF.left - closeBitmap.getWidth() / 2;
        y = boundsRectF.top - closeBitmap.getHeight() / 2;
        if (closePressed) {
            canvas.drawBitmap(closePressedBitmap, x, y, bitmapPaint);
        } else {
            canvas.drawBitmap(closeBitmap, x, y, bitmapPaint);
        }

        // Colour icon is centred on the top-right corner.
        x = boundsRectF.right - colorBitmap.getWidth() / 2;
        y = boundsRectF.top - colorBitmap.getHeight() / 2;
        if (colorPressed) {
            canvas.drawBitmap(colorPressedBitmap, x, y, bitmapPaint);
        } else {
            canvas.drawBitmap(colorBitmap, x, y, bitmapPaint);
        }
    }

    // Maps the point through the item's rotation and returns a handle-sized rect centred on it
    private RectF handleRectAt(float x, float y) {
        float pointTransformed[] = new float[2];
        Matrix matrix = new Matrix();
        // Uses the same rotation and pivot as the canvas in draw, so the mapped point lands where
        // that corner is drawn.
        matrix.setRotate(item.getRotation(), item.centerX, item.centerY);
        matrix.mapPoints(pointTransformed, new float[]{x, y});
        // Every handle rect takes its size from the scale bitmap, whichever handle is asked for.
        int w = scaleBitmap.getWidth();
        int h = scaleBitmap.getHeight();
        float left = pointTransformed[0] - w / 2;
        float top = pointTransformed[1] - h / 2;
        // The result is axis-aligned around the rotated centre and is not rotated itself.
        transformedRect = new RectF(left, top, left + w, top + h);
        return transformedRect;
    }

    public RectF getScaleHandleRect() {
        if (item == null) {
            // With no item an empty rect is returned.
            return new RectF();
        }
        RectF rect = item.getBounds();
        // The 10 px offset matches the border margin in draw, placing the point on the drawn
        // bottom-right corner.
        return handleRectAt(rect.right + 10, rect.bottom + 10);
    }

    public RectF getCloseHandleRect() {
        if (item == null) {
            return new RectF();
        }
        RectF rect = item.getBounds();
        // Top-left corner of the border, where the close icon is drawn.
        return handleRectAt(rect.left - 10, rect.top - 10);
    }

    public RectF getColorHandleRect() {
        if (item == null) {
            return new RectF();
        }
        RectF rect = item.getBounds();
        // Top-right corner of the border, where the colour icon is drawn.
        return handleRectAt(rect.right + 10, rect.top - 10);
    }

    public void setScalePressed(boolean scalePressed) {
        this.scalePressed = scalePressed;
    }

    public void setClosePressed(boolean closePressed) {
        this.closePressed = closePressed;
    }

    public void setColorPressed(boolean colorPressed) {
        this.colorPressed = colorPressed;
    }
}
