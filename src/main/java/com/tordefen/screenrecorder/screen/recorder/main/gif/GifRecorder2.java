/*
 * Records a GIF of fixed maximum length. Frames arrive through a SurfaceImageReader.FrameCallback
 * on a "gif" HandlerThread and are queued to a FrameWorker thread. That thread feeds them to a
 * GifEncoder and keeps a small scaled copy of the latest one. eventHandler belongs to the thread
 * that constructs the recorder; it runs a progress ticker, stops the session after durationLimit
 * milliseconds and turns worker results into Callback calls. checkState enforces the INIT, READY,
 * RUNNING order, and a stop returns the state to INIT. totalFrames and processedFrames are shared
 * by the capture, worker and handler threads and are reset once encoding ends.
 */
package com.tordefen.screenrecorder.screen.recorder.main.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.gif.encoder.GifEncodeException;
import com.tordefen.screenrecorder.screen.recorder.main.gif.encoder.GifEncoder;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedList;

public class GifRecorder2 {

    /**
     * Consumer thread between the frame callbacks and the encoder. frameQueue is the only hand-off
     * and is guarded by its own monitor. running is volatile so a stop set on another thread is
     * seen by the loop.
     */
    private class FrameWorker implements Runnable {
        final LinkedList<Bitmap> frameQueue = new LinkedList<>();
        volatile boolean running;
        GifEncoder encoder;

        FrameWorker(GifEncoder encoder) {
            this.encoder = encoder;
            this.running = true;
        }

        /**
         * Runs on the gif thread. Once running is false, new bitmaps are dropped without being
         * queued or counted. totalFrames counts every queued frame and is the denominator of the
         * progress shown after stop.
         */
        void addFrame(Bitmap bitmap) {
            if (running) {
                totalFrames++;
                synchronized (frameQueue) {
                    frameQueue.add(bitmap);
                    frameQueue.notifyAll();
                }
            }
        }

        void requestStop() {
            running = false;
        }

        // Drops the newest third of the queued frames and stops accepting new ones.
        void flushAndStop() {
            synchronized (frameQueue) {
                // Integer math: 9 queued frames keep 6 and drop 3, while a single queued frame
                // keeps 0 and is dropped too. running is cleared inside the lock, so the worker
                // sees the shortened queue and the stop together.
                int count = frameQueue.size() * 2 / 3;
                while (frameQueue.size() > count) {
                    frameQueue.removeLast();
                }
                running = false;
            }
        }

        @Override
        public void run() {
            // Exits only when the queue is empty and running is false, so frames still queued at
            // stop are encoded before finish. The timed wait re-checks running at least every 100
            // ms even when no notify arrives.
            while (true) {
                Bitmap bitmap;
                synchronized (frameQueue) {
                    if (frameQueue.size() == 0) {
                        if (!running) {
                            break;
                        }
                        try {
                            frameQueue.wait(100);
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                    Logger.info(TAG, "addFrame:" + frameQueue.size());
                    bitmap = frameQueue.removeFirst();
                }

                // The thumbnail is an unfiltered square scale to the icon size. After the loop it
                // holds the last frame taken from the queue, which onSaved receives.
                int iconSize = DuRecorderApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.durec_cn_icon_size);
                lastFrame = Bitmap.createScaledBitmap(bitmap, iconSize, iconSize, false);

                processedFrames++;

                // After stop, each drained frame posts a progress update, so the UI sees encoding
                // catch up with the frames still queued.
                if (!running) {
                    eventHandler.sendEmptyMessage(MSG_TAKE_SNAPSHOT);
                }
                // A frame the encoder rejects is only logged; it has already been counted in
                // processedFrames.
                try {
                    encoder.addFrame(bitmap);
                } catch (GifEncodeException e) {
                    Logger.info(TAG, "" + e);
                }
            }
            encoder.finish();
            GifRecorder2.this.finished = true;
            // With three or more processed frames, the GIF counts as saved and the file goes to
            // FileHelper.scanFile. With two or fewer, the partial file is deleted and onFailed is
            // reported. finished is set before either message is sent.
            if(GifRecorder2.this.processedFrames > 2) {
                GifRecorder2.this.eventHandler.sendEmptyMessage(MSG_ENCODE_FINISHED);
                FileHelper.scanFile(outputPath);
            } else {
                new File(outputPath).delete();
                GifRecorder2.this.eventHandler.sendEmptyMessage(MSG_ENCODE_FAILED);
            }
            // Counters are cleared for the next session; frameCount is reset by start instead.
            GifRecorder2.this.totalFrames = 0;
            GifRecorder2.this.processedFrames = 0;

            Logger.info(TAG, "finish");
        }
    }

    public interface Callback {
        void onStart();

        void onFrameAdded(int frame);

        void onSaved(String outputPath, Bitmap lastFrame);

        void onFailed(int errorMessage);

        void onStop();

        void onProgress(int progress);
    }

    private static final String TAG = "GifRecorder";
    private static final int STATE_NONE = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_RUNNING = 3;

    private static final int MSG_CAPTURE = 2;
    private static final int MSG_STOP = 1;
    private static final int MSG_TAKE_SNAPSHOT = 4;
    private static final int MSG_ENCODE_FINISHED = 5;
    private static final int MSG_ENCODE_FAILED = 6;

    private int state = STATE_NONE;
    private int frameCount;
    private String outputPath;
    private GifEncoder encoder;
    private int frameDelay = 300;
    private int durationLimit = 10000; // 10 s
    private int statusBarHeight = 12;
    private GifRecorder recorder;
    private Handler workHandler;
    private FrameWorker frameWorker;
    private Callback callback;
    private Handler eventHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A ticker, not the capture itself: it reports the tick count and schedules 100
                // ticks on an absolute timeline over durationLimit. With 10000 ms, tick 3 is due
                // at startTime + 3 * 10000 / 100 = startTime + 300 ms. Timing from startTime keeps
                // handler lateness from adding up, and a due time already past becomes a 5 ms
                // delay.
                case MSG_CAPTURE: {
                    if (callback != null) {
                        callback.onFrameAdded(frameCount);
                    }
                    frameCount++;

                    long now = System.currentTimeMillis();
                    long nextCaptureTime = (startTime + frameCount * durationLimit / 100);
                    int delay = (int) (nextCaptureTime - now);
                    sendEmptyMessageDelayed(MSG_CAPTURE, delay >= 5 ? delay : 5);
                    break;
                }
                // Both pending message kinds are removed first, so a manual stop and the timed
                // stop do not both run. quitSafely still delivers messages already due on the gif
                // thread. The worker only gets requestStop, so it keeps encoding what is queued.
                case MSG_STOP: {
                    removeMessages(MSG_CAPTURE);
                    removeMessages(MSG_STOP);
                    if (recorder != null) {
                        recorder.stopCapture();
                    }
                    if (workHandler != null) {
                        workHandler.getLooper().quitSafely();
                    }
                    if (frameWorker != null) {
                        frameWorker.requestStop();
                    }
                    state = STATE_INIT;
                    if (callback != null) {
                        callback.onStop();
                    }
                    break;

                }
                // Processed over queued frames, capped at 99. With 40 queued and 10 processed, it
                // reports 25.
                case MSG_TAKE_SNAPSHOT:
                    if(callback != null) {
                        if(totalFrames != 0) {
                            int progress = processedFrames * 100 / totalFrames;
                            callback.onProgress(Math.min(progress, 99));
                        } else {
                            callback.onProgress(0);
                        }
                    }
                    break;
                case MSG_ENCODE_FINISHED:
                    if (callback != null) {
                        callback.onSaved(outputPath, lastFrame);
                    }
                    break;

                case MSG_ENCODE_FAILED:
                    if(callback != null) {
                        callback.onFailed(1);
                    }
                    break;
            }
        }
    };
    private long startTime;
    private boolean finished;
    private Bitmap lastFrame;
    private int totalFrames = 0;
    private int processedFrames = 0;

    /**
     * Starts in STATE_INIT. The expected order is setStatusBarHeight, then prepare, then start.
     */
    public GifRecorder2(Context context) {
        encoder = new GifEncoder();
        encoder.setRepeat(0);
        this.recorder = new GifRecorder(context);
        this.state = STATE_INIT;
    }

    /**
     * Encoder height is the capture height minus statusBarHeight, so setStatusBarHeight must come
     * first; with 1280 rows and the default 12, the GIF has 1268. The same GifPreferences delay
     * goes to both the encoder and the recorder.
     */
    public void prepare(String outputPath, int width, int height) {
        checkState(STATE_INIT);
        this.outputPath = outputPath;
        this.recorder.setCaptureSize(width, height);
        encoder.setSize(width, height - statusBarHeight);
        this.frameDelay = GifPreferences.getDelay();
        encoder.setDelay(frameDelay);
        encoder.setQuality(GifPreferences.getQuality());
        this.recorder.setDelay(frameDelay);
        this.state = STATE_READY;
    }

    /**
     * If the encoder cannot open outputPath, the state falls back to INIT and a
     * FileNotFoundException is thrown unchecked before any thread is started.
     */
    public void start() {
        checkState(STATE_READY);
        if (!encoder.start(outputPath)) {
            finished = true;
            this.state = STATE_INIT;
            throw sneakyThrow(new FileNotFoundException());
        }
        HandlerThread handlerThread = new HandlerThread("gif");
        handlerThread.start();

        workHandler = new Handler(handlerThread.getLooper());
        finished = false;
        frameWorker = new FrameWorker(encoder);
        new Thread(frameWorker, "Gif Recorder").start();

        // Frame callbacks are delivered on workHandler, so addFrame and the out-of-memory path run
        // on the gif thread. On out-of-memory the queue is trimmed before the stop is requested.
        recorder.setFrameListener(new SurfaceImageReader.FrameCallback() {
            @Override
            public void onFrame(Bitmap bitmap) {
                frameWorker.addFrame(bitmap);
            }

            @Override
            public void onOutOfMemory() {
                frameWorker.flushAndStop();
                stop();
                Logger.info(TAG, "oom, stop");
            }
        }, workHandler);
        // Capture begins 200 ms after the threads are up. The ticker and the duration timer below
        // count from now, not from the start of capture.
        workHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recorder.startCapture();
            }
        }, 200);
        this.state = STATE_RUNNING;
        if (callback != null) {
            callback.onStart();
        }
        frameCount = 0;
        startTime = System.currentTimeMillis();
        eventHandler.sendEmptyMessage(MSG_CAPTURE);
        eventHandler.sendEmptyMessageDelayed(MSG_STOP, durationLimit);
    }

    public void setStatusBarHeight(int statusBarHeight) {
        checkState(STATE_INIT);
        this.statusBarHeight = statusBarHeight;
        recorder.setCropTop(statusBarHeight);
    }

    /**
     * Ignored unless running. The stop itself is handled on eventHandler's thread, so this may be
     * called from any thread, including the gif thread on out-of-memory.
     */
    public void stop() {
        if (state == STATE_RUNNING) {
            eventHandler.sendEmptyMessage(MSG_STOP);
        }
    }

    /**
     * False before the first start and once the stop message has told the worker to stop, even
     * while queued frames are still being encoded; isFinished reports the end of encoding.
     */
    public boolean isRecording() {
        return frameWorker == null ? false : frameWorker.running;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Throws IllegalStateException naming the current and the required state numbers.
     */
    private void checkState(int desiredState) {
        if (this.state != desiredState) {
            throw new IllegalStateException("Current status is:" + state + " which not match " + desiredState);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The unchecked cast is erased at run time, so any Throwable passes through. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) throwable;
    }
}
