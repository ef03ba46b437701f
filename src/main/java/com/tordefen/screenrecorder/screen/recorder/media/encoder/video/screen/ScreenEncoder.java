/*
 * Records the screen without OpenGL by pointing a MediaProjection virtual display straight at the
 * AVC encoder's input surface. canPrepare creates the codec surface and the display and then
 * starts the codec. A HandlerThread ticks every frame interval and reserves one pending output per
 * tick while recording runs. Pausing stops the ticks and tells the codec to drop input frames, and
 * encoded buffers are restamped with System.nanoTime minus the paused duration.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.BaseEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ScreenEncoder extends BaseEncoder {

    public ScreenEncoder(MediaProjection mediaProjection, int width, int height, int dpi, int frameRate, int bitrate, int outWidth, int outHeight) {
        super(width, height, frameRate, bitrate);
        // The short constructor passes -1 for the output size, and that value goes to startEncoder
        // as is.
        this.outWidth = outWidth;
        this.outHeight = outHeight;
        this.mediaProjection = mediaProjection;
        this.dpi = dpi;
    }

    public ScreenEncoder(MediaProjection mediaProjection, int width, int height, int dpi, int frameRate, int bitrate) {
        this(mediaProjection, width, height, dpi, frameRate, bitrate, -1, -1);
    }

    @Override
    protected boolean usesInputThread() {
        return false;
    }

    private HandlerThread captureThread;
    private CaptureHandler captureHandler;

    private MediaProjection mediaProjection;
    private Surface inputSurface;
    private VirtualDisplay virtualDisplay;
    private final int dpi; // 虚拟屏幕渲染所用的dpi
    private int outWidth = -1;
    private int outHeight = -1;

    private long frameIntervalMs;
    private long lastPresentationUs = 0;

    @Override
    protected void onFinish() {
        super.onFinish();
        // super.onFinish runs first; the display is released before the surface it renders into.
        if(virtualDisplay != null) {
            virtualDisplay.release();
        }
        if(inputSurface != null) {
            inputSurface.release();
        }
    }

    @Override
    protected boolean canPrepare() {
        logMessage("prepare: ");
        try {
            // The display renders at width x height while the encoder surface uses the output
            // size. A null surface fails preparation before any display is created.
            inputSurface = startEncoder("video/avc", outWidth, outHeight);
            if (inputSurface == null) {
                MediaLog.info("MediaScreenEncoder", "prepare error");
                return false;
            } else {
                virtualDisplay = mediaProjection.createVirtualDisplay("Capturing Display",
                        width, height, dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        inputSurface, null, null);
                this.codec.start();
                // The interval is not capped here; for example, 30 fps gives 33 ms.
                frameIntervalMs = (long) (1000f / frameRate);
                logMessage("prepare finishing");
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logMessage("prepare error");
            return false;
        }
    }

    @Override
    protected void onRecordingStarted() {
        captureThread = new HandlerThread("ScreenCaptureThread");
        captureThread.start();
        // A new thread and handler are created on every start, and the first tick is posted one
        // interval later.
        captureHandler = new CaptureHandler(captureThread.getLooper());
        captureHandler.removeCallbacksAndMessages(null);
        captureHandler.sendEmptyMessageDelayed(0, frameIntervalMs);
    }

    @Override
    protected void onRecordingStopped() {
        MediaLog.info("MediaScreenEncoder", "stopRecording:");
        captureHandler.removeCallbacksAndMessages(null);
        // Ticks are removed before the looper quits, so no further reservation is made.
        captureThread.quit();
    }

    @Override
    protected void onPaused() {
        captureHandler.removeCallbacksAndMessages(null);
        // drop-input-frames is the MediaCodec suspend parameter. It makes the encoder discard
        // frames from the surface while paused, because the virtual display keeps rendering.
        setParameter("drop-input-frames", 1);
    }

    @Override
    protected void onResumed() {
        captureHandler.removeCallbacksAndMessages(null);
        captureHandler.sendEmptyMessageDelayed(0, frameIntervalMs);
        setParameter("drop-input-frames", 0);
    }

    @Override
    protected void onEncodedBuffer(int trackIndex, ByteBuffer buffer, MediaCodec.BufferInfo buffInfo) {
        // The codec's own timestamp is replaced, so output times reflect when this buffer is
        // handled rather than when the frame was captured.
        buffInfo.presentationTimeUs = nextPresentationTimeUs();
        super.onEncodedBuffer(trackIndex, buffer, buffInfo);
    }

    @Override
    protected boolean shouldSendEos() {
        // EOS is signalled only once, and later calls just return true. An IllegalStateException
        // from the codec is printed, and the flag is still set.
        if(!inputEos) {
            MediaLog.info("MediaScreenEncoder", "sending EOS to encoder");
            if(codec != null) {
                try {
                    codec.signalEndOfStream();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            inputEos = true;
        }
        return true;
    }

    // 扣除暂停时长，并保证 pts 单调递增
    private long nextPresentationTimeUs() {
        long ptsUs = 0;
        synchronized (stateLock) {
            final long nowUs = System.nanoTime() / 1000;
            // pausedDurationUs is read under stateLock together with the clock; for example, a
            // clock of 10000000 us with 2000000 us paused gives 8000000.
            long elapsedTimeUs = nowUs - pausedDurationUs;
            ptsUs = elapsedTimeUs;
        }
        if (ptsUs < lastPresentationUs) ptsUs = lastPresentationUs;
        lastPresentationUs = ptsUs;
        return ptsUs;
    }

    private class CaptureHandler extends Handler {
        CaptureHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // State is checked under stateLock, so once started, stopping or paused changes, no
            // further tick is posted.
            synchronized (stateLock) {
                if(started && !stopping && !paused) {
                    // Each tick reserves one pending output and then reposts itself, so the ticks
                    // continue at the frame interval until a state change stops the repost.
                    reservePendingOutput();
                    sendEmptyMessageDelayed(0, frameIntervalMs);
                }
            }
        }
    }
}
