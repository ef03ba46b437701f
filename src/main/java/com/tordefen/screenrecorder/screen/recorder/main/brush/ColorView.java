/*
 * A horizontal color strip that the user touches to choose a color. onSizeChanged renders a white
 * band, a hue gradient and a black band into a bitmap the size of the view. onDraw only copies
 * that bitmap, and onTouchEvent reads the pixel under the finger from it. The listener gets a
 * preview on every touch event and a final pick when the gesture ends or is cancelled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class ColorView extends View {

    private Paint gradientPaint;
    private Paint drawPaint;

    private Bitmap bitmap;
    private Canvas canvas;

    private ColorPickListener listener;

    private Rect rect;

    public ColorView(Context context) {
        super(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        int orientation = getResources().getConfiguration().orientation;
        Logger.info("jdoe", "constructor, orientation = " + orientation);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size is skipped; on every real resize the bitmap is rebuilt and the old one
        // recycled.
        if (w != 0 && h != 0) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }

            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);

            if (gradientPaint == null) {
                gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }

            // 12 gradient stops: white, ten hues, then black.
            int num = 12;
            int len = num;
            int[] colors = new int[len];
            float[] positions = new float[len];

            colors[0] = Color.WHITE;
            positions[0] = 0.0f;

            for (int i = 1; i < len - 1; i++) {
                // Integer math gives hue (i-1)*40, so i=1..10 yields 0, 40, ..., 360 degrees at
                // full saturation and value; the matching positions are i/11.
                colors[i] = Color.HSVToColor(new float[]{(i - 1) * 360 / (num - 2 - 1), 1.0f, 1.0f});
                positions[i] = 1.0f * i / (len - 1);
            }

            colors[len - 1] = Color.BLACK;
            positions[len - 1] = 1.0f;

            // The gradient spans the full width, but only the middle rectangle below is filled
            // with it.
            Shader shader = new LinearGradient(
                    0, 0,
                    w, 0,
                    colors, positions,
                    Shader.TileMode.CLAMP);
            gradientPaint.setShader(shader);

            // With len 12 the strip is cut into 24ths: for w=240 the gradient fills x 10 to 230,
            // white fills 0 to 10 and black fills 230 to 240.
            rect = new Rect(w / (len * 2), 0, w * (len * 2 - 1) / (len * 2), h);
            canvas.drawRect(rect, gradientPaint);
            // The shader is removed so the solid colors set next are what fill the end bands.
            gradientPaint.setShader(null);

            rect = new Rect(0, 0, w / (len * 2), h);
            gradientPaint.setColor(Color.WHITE);
            canvas.drawRect(rect, gradientPaint);

            rect = new Rect(w * (len * 2 - 1) / (len * 2), 0, w, h);
            gradientPaint.setColor(Color.BLACK);
            canvas.drawRect(rect, gradientPaint);

            invalidate();
        }
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (drawPaint == null) {
            drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        // Assumes onSizeChanged has already created the bitmap.
        canvas.drawBitmap(bitmap, 0, 0, drawPaint);
    }

    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        // Coordinates are clamped to the bitmap, so dragging past an edge keeps picking the edge
        // color and getPixel stays in range.
        if (x < 0) {
            x = 0;
        }

        if (x >= bitmap.getWidth()) {
            x = bitmap.getWidth() - 1;
        }
        if (y < 0) {
            y = 0;
        }

        if (y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        }

        // The color is read from the rendered pixels, so gradient interpolation and anti-aliasing
        // decide the exact value.
        int pixel = bitmap.getPixel(x, y);

        Logger.info("ColorView", "You select color is:" + pixel);

        if (listener != null) {
            listener.onColorPreview(pixel);
            int action = event.getAction();
            // Only the end of the gesture commits the color; all earlier events are previews.
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                listener.onColorPicked(pixel);
            }
        }

        return true;
    }

    public void setOnColorPickListener(ColorPickListener colorPickListener){
        this.listener = colorPickListener;
    }

    public interface ColorPickListener {
        void onColorPreview(int selectedColor);
        void onColorPicked(int selectedColor);
    }
}
