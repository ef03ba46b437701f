/*
 * A horizontal color strip that lets the user pick a color by touch and reports it through
 * ColorPickListener. On each non-zero size change, the palette from resources is painted as
 * equal-width rectangles into an offscreen bitmap, and touches read the pixel under the finger
 * from that bitmap. onColorChanged fires on every touch event, but onColorCommitted fires only on
 * up or cancel. setColor and each rebuild fire both with fromTouching false. A color passed to
 * setColor before the first layout is stored and placed once the palette exists.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class ColorView extends View {

    private boolean showCursor = false;
    private Paint cursorPaint;

    private Paint bitmapPaint;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private int strokeWidth;
    private int radius;
    private int innerRadius;
    private int selectedX;
    private float stepWidth;
    private float offsetX;
    /**
     * Palette colors and their rectangles in bitmap coordinates, matched by index; both are null
     * until the first non-zero size.
     */
    private int[] colors;
    private Rect[] colorRects;
    /**
     * Rectangle of the last white swatch in the palette, outlined on every draw.
     */
    private Rect selectedRect;
    private int borderColor;
    private Paint borderPaint;
    private int colorCount;
    private TouchListener pressListener;
    private float cursorX;
    private int selectedColor;
    private ColorPickListener colorPickListener;

    public interface ColorPickListener {
        void onColorChanged(int color, boolean fromTouching);
        void onColorCommitted(int color, boolean fromTouching);
    }

    public ColorView(Context context) {
        super(context);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {

        Resources res = getResources();
        strokeWidth = res.getDimensionPixelSize(R.dimen.durec_color_view_stroke_width);

        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(com.tordefen.screenrecorder.editor.R.color.durec_colorPrimary));
        borderColor = res.getColor(com.tordefen.screenrecorder.editor.R.color.durec_gray_bright_dark);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(getResources().getColor(com.tordefen.screenrecorder.editor.R.color.durec_cloud_video_item_disabled_color));
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

    }

    public void setColor(int color) {
        selectedColor = color;
        if (colors != null) {
            cursorX = findCursorX(color);
            if (colorPickListener != null) {
                colorPickListener.onColorChanged(selectedColor, false);
                colorPickListener.onColorCommitted(selectedColor, false);
            }
        }

        invalidate();
    }

    /**
     * Returns the centre of the matching swatch in view coordinates: the rectangle's centre in the
     * bitmap plus offsetX, which is where the bitmap is drawn. If the color appears more than
     * once, the last match wins because the loop does not stop.
     */
    private float findCursorX(int color) {
        float cx = colorCount - 1;
        for (int i = 0; i < colorCount; i++) {
            if (color == colors[i]) {
                cx = (colorRects[i].left + colorRects[i].right) / 2 + offsetX;
            }
        }
        return cx;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w == 0 || h == 0) {
            return;
        }

        // The geometry is rebuilt on every non-zero size, so it always matches the current size.
        if (bitmap == null || w != oldw || h != oldh) {
            radius = h / 2;
            innerRadius = radius - strokeWidth;
            selectedX = radius;

            colors = getResources().getIntArray(com.tordefen.screenrecorder.editor.R.array.dugif_color_picker_array);
            colorCount = colors.length;
            // stepWidth spreads the swatches so that their centres run from radius to w - radius.
            // For example, with w 400, h 40 and 11 colors: radius is 20, stepWidth is 360 / 10 =
            // 36, offsetX is 20 - 18 = 2, and swatch i is centred at 2 + 36i + 18 = 20 + 36i.
            stepWidth = (w - radius * 2f) / (colorCount - 1f);
            offsetX = radius - stepWidth / 2f;
            // The bitmap is exactly colorCount steps wide, since w - 2 * offsetX equals colorCount
            // * stepWidth (396 in the example), and innerRadius * 2 tall.
            bitmap = Bitmap.createBitmap((int) (w - offsetX * 2f), innerRadius * 2, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);

        /*fill color*/
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            colorRects = new Rect[colorCount];
            for (int i = 0; i < colorCount; i++) {
                paint.setColor(colors[i]);
                if (i == colorCount - 1) {
                    //the last one
                    colorRects[i] = new Rect((int) (i * stepWidth), 0, bitmap.getWidth() - strokeWidth, innerRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                } else {
                    colorRects[i] = new Rect((int) (i * stepWidth), 0, (int) ((i + 1) * stepWidth), innerRadius * 2);
                    bitmapCanvas.drawRect(colorRects[i], paint);
                }
                if (colors[i] == Color.WHITE) {
                    selectedRect = colorRects[i];
                }
            }


            // The cursor position is recomputed because the swatch positions have moved, and
            // listeners receive the current color again.
            cursorX = findCursorX(selectedColor);
            if (colorPickListener != null) {
                colorPickListener.onColorChanged(selectedColor, false);
                colorPickListener.onColorCommitted(selectedColor, false);
            }
        }

        invalidate();
    }

    private void drawBorder(Canvas c, Rect rect) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(borderColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        c.drawRect(rect, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapPaint == null) {
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        // Drawing the bitmap offsetX from the left matches the offset added in findCursorX and
        // subtracted in the touch lookup.
        canvas.drawBitmap(bitmap, offsetX, strokeWidth, bitmapPaint);
        // outline the white swatch on the palette bitmap
        if (selectedRect != null) {
            drawBorder(bitmapCanvas, selectedRect);
        }
        if (showCursor) {
            drawCursor(canvas);
        }
    }

    /**
     * Draws a filled circle in the selected color inside a ring. Integer division applies, so with
     * strokeWidth 4 the fill radius is cy - 1 and the ring radius is innerRadius + 2.
     */
    private void drawCursor(Canvas canvas) {
        int cy = getHeight() / 2;
        cursorPaint.setColor(selectedColor);
        canvas.drawCircle(cursorX, cy, cy - strokeWidth / 3, cursorPaint);

        borderPaint.setColor(borderColor);
        canvas.drawCircle(cursorX, cy, innerRadius + strokeWidth / 3 * 2, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Clamps x to the range of swatch centres, radius to width - radius, and clamps y to the
        // bitmap's rows.
        if (x < radius) {
            x = radius;
        }
        if (x >= getWidth() - radius) {
            x = getWidth() - radius;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        }

        selectedX = x;
        cursorX = selectedX;

        Log.d("ColorView", "onTouchEvent: bitmap w = " + bitmapCanvas.getWidth());
        Log.d("ColorView", "onTouchEvent: x = " + x);
        if (pressListener != null) {
            // Any action other than down or move, including cancel, is reported as a release.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    pressListener.onPress(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                    pressListener.onMove(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                default:
                    pressListener.onRelease(x, y);
                    break;
            }
        }
        // The pixel is read at bitmap x = selectedX - offsetX, in row radius. In the example
        // above, a touch at 20 reads bitmap x 18, the middle of the first swatch.
        int pixel = bitmap.getPixel((int) (selectedX - offsetX), radius);
        Logger.info("ColorView", "You select color is:" + pixel);

        selectedColor = pixel;
        if (colorPickListener != null) {
            colorPickListener.onColorChanged(pixel, true);
            int actionId = event.getAction();
            if (actionId == MotionEvent.ACTION_CANCEL || actionId == MotionEvent.ACTION_UP) {
                colorPickListener.onColorCommitted(pixel, true);
            }
        }
        postInvalidate();
        return true;
    }

    public void setOnColorPickListener(ColorPickListener listener) {
        colorPickListener = listener;
    }

    public void setShowCursor(boolean showCursor) {
        this.showCursor = showCursor;
    }

    public interface TouchListener {
        void onPress(int x, int y);
        void onMove(int x, int y);
        void onRelease(int x, int y);
    }
    public void setOnPressDownListener(TouchListener listener) {
        pressListener = listener;
    }

}
