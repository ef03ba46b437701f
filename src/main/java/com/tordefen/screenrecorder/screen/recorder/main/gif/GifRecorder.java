/*
 * Records the screen into a SurfaceImageReader by mirroring the display onto the reader's surface
 * through a MediaProjection virtual display. Callers set the frame listener, the size, the delay
 * and the top crop, which mostly go straight through to the reader, and then call startCapture.
 * When the reader reports its surface ready, a virtual display of the stored size and the screen's
 * density is created on that surface. stopCapture releases the virtual display at once and posts
 * the reader's release through ThreadUtils.
 */
package com.tordefen.screenrecorder.screen.recorder.main.gif;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class GifRecorder {
    private Context context;
    private SurfaceImageReader imageReader;

    /**
     * These stay -1 until setCaptureSize is called. startCapture's callback uses them as they
     * stand, so the size must be set before the surface becomes ready.
     */
    private int captureWidth = -1;
    private int captureHeight = -1;
    private int densityDpi;
    private VirtualDisplay virtualDisplay;

    /**
     * densityDpi is read only once, here, from the real display metrics, so later density changes
     * do not reach new virtual displays.
     */
    public GifRecorder(Context context) {
        this.context = context;
        this.imageReader = new SurfaceImageReader(context);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager mgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        mgr.getDefaultDisplay().getRealMetrics(displayMetrics);
        densityDpi = displayMetrics.densityDpi;
    }

    public void setFrameListener(SurfaceImageReader.FrameCallback listener, Handler handler) {
        imageReader.setCallback(listener, handler);
    }

    public void startCapture() {
        imageReader.start(new SurfaceImageReader.SurfaceCallback() {
            @Override
            public void onSurfaceReady(Surface surface) {
                // Without a current projection the callback returns and no virtual display is
                // created for this surface.
                if (ProjectionPermissionManager.hasProjection()) {
                    // Releasing any earlier display first keeps at most one virtual display
                    // writing into the reader's surface.
                    if (virtualDisplay != null) {
                        virtualDisplay.release();
                    }
                    // The projection is refreshed on every surface-ready event instead of being
                    // kept in a field.
                    MediaProjection projection = ProjectionPermissionManager.refreshProjection(context).projection;
                    virtualDisplay = projection.createVirtualDisplay("GIFDisplay",
                            captureWidth, captureHeight, densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                            surface, null, null);
                }
            }
        });
    }

    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
    }

    /**
     * The size is pushed to the reader at once, but it reaches the screen capture only when the
     * next virtual display is created.
     */
    public void setCaptureSize(int width, int height) {
        captureWidth = width;
        captureHeight = height;
        imageReader.setSize(captureWidth, captureHeight);
    }

    public void setDelay(int delayInMillis) {
        imageReader.setFrameInterval(delayInMillis);
    }

    public void stopCapture() {
        // The display is released first, on the calling thread, so it stops drawing into the
        // surface before the posted task releases the reader.
        releaseVirtualDisplay();
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                imageReader.release();
            }
        });
    }

    public void setCropTop(int cropTop) {
        imageReader.setCropTop(cropTop);
    }

}
