/*
 * Runs the screen capture loop on its own thread. A MediaProjection virtual display renders into a
 * GLFrameRenderer surface; the loop waits out the frame interval, awaits a new display frame,
 * draws it and notifies the listener. Control calls from other threads set volatile flags and wake
 * the loop through a shared lock, so stop, pause and resume take effect during a wait. Sources and
 * the filter flag are read once when run builds the renderer, while rotation and output pause are
 * read on every frame. On exit the task releases the renderer and display, clears both sources and
 * reports onStop only if no error was reported.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.SystemClock;

import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

/**
 * 在独立线程中捕获虚拟 display 的画面，按帧间隔交给渲染器绘制
 */
class ScreenCaptureTask implements Runnable {

    public interface CaptureListener {
        void onStart(ScreenCaptureTask task);
        void onStop(ScreenCaptureTask task);
        void onError(ScreenCaptureTask task, Exception e);
        void onFrame(ScreenCaptureTask task);
    }

    private CaptureListener listener;
    private MediaProjection mediaProjection;
    private final int dpi;
    private int width;
    private int height;
    private long frameIntervalMs;
    private int frameRate = -1;
    private final Object lock = new Object();
    /**
     * Upper bound on the wait between frames, also used as the timeout budget when awaiting a new
     * display frame.
     */
    private long maxFrameIntervalMs = 200;

    private FrameTimeline textSource;
    private DecorationTimeline bitmapSource;
    private boolean filterEnabled = false;
    private int rotation = 0;
    private volatile boolean stopped = false;
    private volatile boolean paused = false;
    private volatile boolean outputPaused = false;
    private long lastFrameTimeMs = -1;

    ScreenCaptureTask(MediaProjection mediaProjection, int width, int height, int dpi, int captureFrameRate) {
        this.mediaProjection = mediaProjection;
        this.dpi = dpi;
        this.width = width;
        this.height = height;
        frameRate = captureFrameRate;
        // For example, 30 fps gives 33 ms and 2 fps gives 500 ms, which is capped to 200. A frame
        // rate of 0 gives infinity, which casts to Long.MAX_VALUE and is also capped to 200.
        frameIntervalMs = (long) (1000f / frameRate);
        frameIntervalMs = Math.min(frameIntervalMs, maxFrameIntervalMs);
    }

    // region control

    public void start() {
        // stopped is cleared before the thread starts, so a task that was stopped can run again.
        stopped = false;
        new Thread(this, "ScreenCaptureTask").start();
    }

    public void stop() {
        // Notifying under the lock wakes the loop out of a pause or a frame wait, so it sees the
        // flag at once.
        synchronized (lock) {
            stopped = true;
            lock.notifyAll();
        }
    }


    public void pause() {
        synchronized (lock) {
            paused = true;
            lock.notifyAll();
        }
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    public void pauseOutput() {
        // Not guarded by the lock; the loop only reads this flag when it hands each frame to the
        // renderer.
        outputPaused = true;
    }

    public void resumeOutput() {
        outputPaused = false;
    }

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    //endregion

    //region config

    void setBitmapSource(DecorationTimeline source) {
        this.bitmapSource = source;
    }

    void setTextSource(FrameTimeline source) {
        this.textSource = source;
    }

    void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    void setRotation(int rotation) {
        this.rotation = rotation;
    }
    //endregion

    @Override
    public void run() {
        boolean hasError = false;
        try {
            if(listener != null) {
                listener.onStart(this);
            }
        } catch (Exception e) {
            notifyError(new Exception("ScreenCaptureTask onStart error", e));
            return; // onStart 失败后不再走 resource 清理逻辑
        }

        GLFrameRenderer renderer = null;
        VirtualDisplay virtualDisplay = null;
        try {
            renderer = new GLFrameRenderer(width, height);
            // The filter flag and the sources are read only here, once per run.
            renderer.setFilterEnabled(filterEnabled);
            renderer.setBitmapSource(bitmapSource);
            renderer.setTextSource(textSource);

            // AUTO_MIRROR mirrors the default display into the renderer's surface at the capture
            // size and dpi.
            virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                    width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    renderer.getSurface(), null, null);

            MediaLog.info("sct", "screen capture loop:display=" + virtualDisplay);

        } catch (Exception e) {
            hasError = true;
            // The loop below is skipped because of hasError; cleanup still releases whatever was
            // created before the failure.
            stopped = true;
            notifyError(new Exception("ScreenCaptureTask init resource error", e));
        }

        if(!hasError) {
            boolean first = true;
            lastFrameTimeMs = -1;
            while (!stopped) {
                try {
                    if(shouldCaptureFrame()) {
                        // The first wait passes -1; later waits pass what remains of
                        // maxFrameIntervalMs since the last frame.
                        long timeoutMs = first ? -1 : remainingIdleDelayMs();
                        renderer.awaitNewFrame(timeoutMs);
                        first = false;
                        // Taken after the await, so the next interval is measured from when a
                        // frame actually arrived.
                        lastFrameTimeMs = SystemClock.elapsedRealtime();
                        renderer.updateRotation(rotation);

                        renderer.setOutputPaused(outputPaused);
                        // Rotation and output pause are applied before the frame is rendered and
                        // handed to the listener.
                        renderer.renderFrame(0);

                        if(listener != null) {
                            listener.onFrame(this);
                        }
                    }
                } catch (Exception e) {
                    hasError = true;
                    notifyError(new Exception("ScreenCaptureTask work error", e));
                    break;
                }
            }

        }

        // Reached on both the normal path and the error path once onStart has succeeded; the
        // renderer is released before the virtual display.
        if(renderer != null) {
            renderer.release();
        }
        if(virtualDisplay != null) {
            virtualDisplay.release();
        }
        if(bitmapSource != null) {
            bitmapSource.clear();
        }
        if(textSource != null) {
            textSource.clear();
        }

        try {
            // On error the listener has already received onError, so onStop is skipped.
            if (!hasError && listener != null) {
                listener.onStop(this);
            }
        } catch (Exception e) {
            notifyError(new Exception("ScreenCaptureTask onStop error", e));
        }
    }

    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(this, e);
        }
    }

    /**
     * Blocks until a frame may be taken: while paused it waits for resume or stop, then it sleeps
     * out the rest of the frame interval. It returns false if stopped, if paused again during the
     * wait, or if interrupted, and the loop then checks stopped and calls again.
     */
    private boolean shouldCaptureFrame() {
        try {
            if(stopped) {
                return false;
            }

            if (paused) {
                if(paused) {
                    // Forgetting the last frame time means the first frame after a resume is not
                    // held back by the interval.
                    lastFrameTimeMs = -1;
                }
                synchronized (lock) {
                    while (!stopped && paused) {
                        lock.wait();
                    }
                }
            }

            long frameDelayMs = remainingFrameDelayMs();
            if(stopped || frameDelayMs <= 0) {
                // 无需等待
            } else {
                synchronized (lock) {
                    while (!stopped) {
                        // The delay is recomputed after each wake, because a notifyAll from a
                        // control call or a spurious wake can end the wait early.
                        frameDelayMs = remainingFrameDelayMs();
                        if(frameDelayMs <= 0) break;
                        lock.wait(frameDelayMs);
                    }
                }
            }

            if(stopped) {
                return false;
            }
            return !paused;
        } catch (InterruptedException e) {
            return false;
        }
    }

    private long remainingFrameDelayMs() {
        // For example, with a 33 ms interval and 20 ms since the last frame this returns 13. A
        // value of -1 means no frame has been taken yet, so there is no wait.
        return lastFrameTimeMs == -1 ? 0 :
                Math.max(0, frameIntervalMs - (SystemClock.elapsedRealtime() - lastFrameTimeMs));
    }

    private long remainingIdleDelayMs() {
        // Same calculation against the 200 ms cap: 150 ms after the last frame it returns 50, and
        // it returns 0 once 200 ms have passed.
        return lastFrameTimeMs == -1 ? 0 :
                Math.max(0, maxFrameIntervalMs - (SystemClock.elapsedRealtime() - lastFrameTimeMs));
    }
}
