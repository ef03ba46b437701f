/*
 * Records the screen by rendering a MediaProjection virtual display through OpenGL into the
 * encoder's input surface. A ScreenCaptureTask thread drives the frames. Its listener makes a
 * FrameWriter for the encoder surface current, stamps each frame with a computed presentation time
 * and swaps it into the codec. The encoder lifecycle hooks map onto the task's start, stop, pause
 * and output-suspend calls, and onFinish waits on stateLock until the capture thread has released
 * its writer. Encoded buffers are counted to log a frame-rate summary and to flag timestamp jumps
 * of more than three seconds.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Build;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.SurfaceEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.gl.FrameWriter;
import com.tordefen.screenrecorder.screen.recorder.media.util.DeviceUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class GLScreenEncoder extends SurfaceEncoder {

    public GLScreenEncoder(MediaProjection mediaProjection, int width, int height, int dpi, int bitrate, int frameRate) {
        this(mediaProjection, width, height, dpi, bitrate, frameRate, -1, -1);
    }

    public GLScreenEncoder(MediaProjection mediaProjection, int width, int height, int dpi, int bitrate, int frameRate, int outWidth, int outHeight) {
        super(width, height, bitrate, frameRate, outWidth, outHeight);
        // The task gets the capture size rather than the output size, and it reports back through
        // captureListener.
        captureTask = new ScreenCaptureTask(mediaProjection, width, height, dpi, frameRate);
        captureTask.setListener(captureListener);
    }

    @Override
    protected boolean usesInputThread() {
        return false;
    }

    public void setBitmapSource(DecorationTimeline bitmapSource) {
        // Stored on the task and read only when its thread builds the renderer, so this must be
        // set before recording starts to take effect.
        captureTask.setBitmapSource(bitmapSource);
    }

    public void setTextSource(FrameTimeline textSource) {
        captureTask.setTextSource(textSource);
    }


    public void setListener(Callback listener) {
        // The callback is only stored; Callback declares no methods.
        callback = listener;
    }

    public void setFilterEnabled(boolean enabled) {
        // Like the sources, the filter flag is read once, when the capture thread starts.
        captureTask.setFilterEnabled(enabled);
    }

    public interface Callback {
    }

    private final ScreenCaptureTask captureTask;
    private Callback callback;

    /**
     * Updated in onEncodedBuffer and read by onFinish for the summary log.
     */
    private long keyFrameCount = 0;
    private long elapsedMs = 0;
    private long firstPtsUs = -1;
    private long frameCount = 0;
    private long lastBufferPtsUs = -1;
    /**
     * True while the capture thread holds its FrameWriter; onFinish waits on stateLock until this
     * turns false.
     */
    private volatile boolean rendering = false;
    private final EncodeStats stats = new EncodeStats();

    //region lifecycle
    @Override
    protected void onFinish() {
        // Stop capture first, then wait under stateLock until the capture thread reports onStop or
        // onError. This way the FrameWriter is released before the superclass finishes the codec.
        captureTask.stop();

        synchronized (stateLock) {
            // Setting stopping here makes onFrame drop any frame the capture thread delivers
            // before it leaves its loop.
            stopping = true;
            stateLock.notifyAll();
            try {
                // An interrupt ends the wait early, and the codec is then finished without waiting
                // further.
                while(rendering) {
                    stateLock.wait(); // 等待渲染结束
                }
            } catch (InterruptedException e) {

            }
        }
        super.onFinish();

        // Joins frameRate, measured fps, frame count, manufacturer, model, elapsed ms and key
        // frames with underscores. For example, 300 frames over 10000 ms give 300 / 10.0 = 30.0
        // fps, and the fps is -1.0 when no time has elapsed.
        String label = new StringBuffer().append(frameRate).append("_").append(elapsedMs != 0 ? frameCount / (elapsedMs / 1000.00f) : -1.00f).append("_").append(frameCount).append("_").append(DeviceUtil.getManufacturer())
                .append("_").append(DeviceUtil.getModel()).append("_").append(elapsedMs).append("_").append(keyFrameCount).toString();
        MediaLog.info("MediaScreenGLEncoder", "label:" + label);
        Logger.logMessage("media_sdk",
                "record_v_framerate_test", label);
    }

    @Override
    protected void onRecordingStarted() {
        // Starting the task spawns the capture thread, and its onStart creates the writer for the
        // encoder surface.
        captureTask.start();
    }

    @Override
    protected void onRecordingStopped() {
        MediaLog.info("MediaScreenGLEncoder", "stopRecording:");
        captureTask.stop();
    }

    @Override
    protected void onPaused() {
        captureTask.pause();
    }

    @Override
    protected void onResumed() {
        // Clearing the last clock reading makes computePtsUs advance the first frame after a pause
        // by one nominal frame interval, so the paused time is left out of the timestamps.
        lastNanoTimeUs = -1;
        captureTask.resume();
    }

    @Override
    protected void onSuspended() {
        // Only sets a flag that the capture loop passes to the renderer on each frame; capture and
        // timestamps keep running.
        captureTask.pauseOutput();
    }

    @Override
    protected void onUnsuspended() {
        captureTask.resumeOutput();
    }
    //endregion

    @Override
    protected void onEncodedBuffer(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo buffInfo) {
        frameCount++;
        // The first buffer's timestamp is the base, so elapsedMs spans from the first encoded
        // buffer to the latest one.
        if (firstPtsUs < 0) firstPtsUs = buffInfo.presentationTimeUs;
        elapsedMs = (buffInfo.presentationTimeUs - firstPtsUs) / 1000;
        if ((buffInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
            keyFrameCount++;
        }
        // A jump of more than 3000000 us in either direction between consecutive buffers is
        // logged, at most once per encoder.
        if (lastBufferPtsUs != -1
                && Math.abs(buffInfo.presentationTimeUs - lastBufferPtsUs) > 3000000)
            reportBufferPtsError(lastBufferPtsUs, buffInfo.presentationTimeUs);
        lastBufferPtsUs = buffInfo.presentationTimeUs;

        super.onEncodedBuffer(trackIndex, buffer, buffInfo);
    }

    @Override
    public void setOption(int rotation) {
        // The rotation code is stored on the task, and the renderer applies it at the next
        // captured frame.
        captureTask.setRotation(rotation);
    }

    @Override
    protected void applyFormat(MediaFormat format) {
        super.applyFormat(format);
    }

    private long lastFramePtsUs = -1;
    private long lastNanoTimeUs = -1;

    /**
     * Produces non-decreasing microsecond timestamps that follow the clock between frames but skip
     * paused time. The first frame gets the current clock. Each later frame adds the real time
     * since the previous frame, or 1000000 / frameRate when onResumed has cleared lastNanoTimeUs.
     * For example, at 30 fps the first frame after a resume lands 33333 us after the previous
     * frame, however long the pause lasted.
     */
    private long computePtsUs() {
        long ptsUs = 0;
        synchronized (stateLock) {
            long nowUs  = System.nanoTime() / 1000;
            // A negative reading is only logged, once, and is still used as the timestamp.
            if (nowUs < 0) {
                reportFirstFrameError(nowUs, lastFramePtsUs == -1);
            }
            if (lastFramePtsUs == -1) {
                lastFramePtsUs = nowUs;
                ptsUs = nowUs;
            } else {
                long delta = lastNanoTimeUs == -1
                        ? 1000000 / frameRate
                        : nowUs - lastNanoTimeUs;
                ptsUs = lastFramePtsUs + delta;
            }
            // On the first frame the difference is zero, so only later frames can trigger this
            // log.
            if (Math.abs(ptsUs - lastFramePtsUs) > 3000000) {
                reportCapturePtsError(lastNanoTimeUs, nowUs, lastFramePtsUs, ptsUs);
            }
            lastNanoTimeUs = nowUs;
        }
        // The clamp means a clock that steps backward repeats the last timestamp instead of going
        // back.
        if (ptsUs < lastFramePtsUs) ptsUs = lastFramePtsUs;
        lastFramePtsUs = ptsUs;
        return  ptsUs;
    }

    //region bug日志
    private boolean ptsErrorLogged = false;
    private boolean captureErrorLogged = false;
    private boolean bufferErrorLogged = false;
    /**
     * Each reporter has its own flag, so each kind of timestamp error reaches the logger at most
     * once per encoder instance.
     */
    private void reportFirstFrameError(long nowUs, boolean isFirstFrame) {
        if (!ptsErrorLogged) { // 可能多次触发
            ptsErrorLogged = true;
            Logger.logError(new ExceptionUtil.PTSErrorException("video pts " + nowUs + " error, first frame:" + isFirstFrame));
        }
    }

    private void reportCapturePtsError(long lastNanoTimeUs, long nowUs, long lastFramePtsUs, long ptsUs) {
        if (!captureErrorLogged) { // 可能多次触发
            captureErrorLogged = true;
            Logger.logError(new ExceptionUtil.PTSErrorException("video capture pts error: " +
                    lastNanoTimeUs + "/" + nowUs + " " + lastFramePtsUs + "/" + ptsUs + " " + (nowUs - lastNanoTimeUs)/1000));
        }
    }

    private void reportBufferPtsError(long lastBufferPtsUs, long ptsUs) {
        if (!bufferErrorLogged) { // 可能多次触发
            bufferErrorLogged = true;
            Logger.logError(new ExceptionUtil.PTSErrorException("video buffer pts error: " +
                    lastBufferPtsUs + "/" + ptsUs + " " + (ptsUs - lastBufferPtsUs)/1000));
        }
    }
    //endregion

    private final ScreenCaptureTask.CaptureListener captureListener = new ScreenCaptureTask.CaptureListener() {

        // Used only on the capture thread, from onStart until onStop or onError releases it.
        private FrameWriter writer;

        @Override
        public void onStart(ScreenCaptureTask task) {
            // rendering is set under stateLock so onFinish waits for onStop or onError.
            synchronized (stateLock) {
                rendering = true;
            }
            // Created on the capture thread, so the writer is current on the same thread that
            // later sets times and swaps buffers.
            writer = new FrameWriter(surface);
            writer.makeCurrent();
        }

        @Override
        public void onStop(ScreenCaptureTask task) {
            synchronized (stateLock) {
                rendering = false;
                stateLock.notifyAll();
            }
            if(writer != null) {
                writer.release();
                writer = null;
            }
        }

        @Override
        public void onError(ScreenCaptureTask task, Exception err) {
            // The encoder is told of the error first; rendering is cleared afterwards so a waiting
            // onFinish can continue.
            GLScreenEncoder.this.onError(err);
            synchronized (stateLock) {
                rendering = false;
                stateLock.notifyAll();
            }
            if(writer != null) {
                writer.release();
                writer = null;
            }
        }

        @Override
        public void onFrame(ScreenCaptureTask task) {
            if(stopping) return;
            // Frames that arrive before the writer exists, or after either end of stream, are
            // dropped without a timestamp.
            if(writer == null || inputEos || outputEos) return;

            if(writer != null) {
                long ptsUs = computePtsUs();
                // The writer takes nanoseconds, so the microsecond value is multiplied by 1000.
                writer.setPresentationTime(ptsUs * 1000);
                writer.swapBuffers();

                // Each swapped frame reserves one pending output on the encoder side.
                reservePendingOutput();
            }
        }
    };
}
