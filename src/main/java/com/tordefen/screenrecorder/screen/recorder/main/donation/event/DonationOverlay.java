/*
 * A decoration item that repaints a Widget into pooled bitmaps on a background timer. The
 * constructor copies the normalized center and size into the inherited fields, creates a
 * BitmapPool of the given pixel size, and starts a timer that calls drawFrame every 50 ms. Each
 * tick checks the Toggle and tells the pool whether it counts as released. When the Toggle is
 * enabled, the tick clears a bitmap, lets the widget draw and returns the bitmap to the pool.
 * release stops the timer and then the widget.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.Toggle;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.Widget;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.decoration.util.BitmapPool;

import java.util.Timer;
import java.util.TimerTask;

public class DonationOverlay extends DecorationItem<BitmapPool> {
    private final Widget renderer;
    private final Toggle condition;
    private Canvas canvas;
    private final Timer timer;
    private boolean released;

    /**
     * width and height are fractions of the screen, while poolWidth and poolHeight are the bitmap
     * size in pixels.
     */
    public DonationOverlay(float centerX, float centerY, int poolWidth, int poolHeight,
                           float width, float height, Toggle condition, Widget renderer) {
        this.renderer = renderer;
        this.condition = condition;
        this.enabled = true;
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
        this.canvas = new Canvas();
        this.source = new BitmapPool(poolWidth, poolHeight);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        timer = new Timer();
        // Scheduled last, so every field the timer thread reads is already set when the first tick
        // runs immediately.
        timer.schedule(timerTask, 0, 50);
    }

    /**
     * Synchronized with release, so a frame in progress finishes before release takes effect, and
     * any later tick returns at once.
     */
    private synchronized void drawFrame() {
        if (released) {
            return;
        }
        source.setReleased(!this.condition.isEnabled());
        if (this.condition.isEnabled()) {
            Bitmap bitmap = source.obtainBitmap();
            if (bitmap != null) {
                canvas.setBitmap(bitmap);
                // Clearing to transparent keeps the previous frame's pixels from showing under the
                // new drawing.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                renderer.draw(canvas);
                canvas.save();
                source.recycleBitmap(bitmap);
            }
        }
    }

    public synchronized void release() {
        released = true;
        timer.cancel();
        renderer.release();
    }
}
