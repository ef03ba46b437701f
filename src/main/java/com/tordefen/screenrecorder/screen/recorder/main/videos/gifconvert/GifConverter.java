/*
 * Turns a time range of a video into an animated GIF file. Callers use the methods in this order:
 * setSourcePath, initEncoder, setRange, startConversion, then startEncoding. startConversion
 * starts a worker thread that builds an offscreen surface and points the decoder at it. The
 * decoder callback drops frames closer together than the GIF delay and passes the rest through a
 * bounded queue. The worker grabs a bitmap per queued buffer, adds it to the encoder and reports
 * progress, and finish releases everything and fires exactly one outcome callback.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Pair;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.main.gif.GifPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifSizeHelper;
import com.tordefen.screenrecorder.screen.recorder.main.gif.encoder.GifEncodeException;
import com.tordefen.screenrecorder.screen.recorder.main.gif.encoder.GifEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.video.VideoDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.gl.BaseSurface;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class GifConverter {

    private static final String TAG = "GifConverter";

    private VideoDecoder videoDecoder;
    private GifEncoder gifEncoder;
    private int outputWidth;
    private int outputHeight;
    private String outputPath;

    /**
     * Starts at 100 and is replaced by the preference delay in initEncoder. It serves both as the
     * GIF frame delay and as the minimum spacing between kept decoded frames.
     */
    private int frameIntervalMs = 100;
    /**
     * The range bounds are in milliseconds. If start equals end, the worker fails at once, and
     * their difference is the divisor for progress.
     */
    private long rangeStartMs;
    private long rangeEndMs;
    private SurfaceDrawingTask drawingTask;

    private ConvertCallback callback;

    //a list of videoframes waiting to be dealt with
    private BlockingQueue<MediaBuffer> frameQueue = new LinkedBlockingDeque<MediaBuffer>(10);


    /**
     * Each call creates a new decoder. It must come before setRange and startConversion, since
     * both use videoDecoder.
     */
    public void setSourcePath(String sourcePath) {
        videoDecoder = new VideoDecoder();
        videoDecoder.setDataSource(sourcePath);
    }

    /**
     * Stores the preference delay in frameIntervalMs as well as in the encoder, so frame dropping
     * in onBufferReady matches the GIF timing. It must run before startConversion, because
     * configureOutputSize writes the size into gifEncoder.
     */
    public void initEncoder(String outputPath) {
        gifEncoder = new GifEncoder();
        gifEncoder.setRepeat(0);
        frameIntervalMs = GifPreferences.getDelay();
        gifEncoder.setDelay(frameIntervalMs);
        gifEncoder.setQuality(GifPreferences.getQuality());
        this.outputPath = outputPath;
    }

    /**
     * Uses 240x240 when the decoder has no format, and otherwise the video's own width and height.
     * GifSizeHelper maps that size to the GIF size, which is set on the encoder and later used for
     * the offscreen surface.
     */
    private void configureOutputSize() {
        MediaFormat format = videoDecoder.getFormat();
        int width = 240;
        int height = 240;
        if (format != null) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
        Pair<Integer, Integer> gifSize = GifSizeHelper.computeGifSize(width, height);
        this.outputWidth = gifSize.first;
        this.outputHeight = gifSize.second;
        gifEncoder.setSize(outputWidth, outputHeight);
    }

    /**
     * Requires setSourcePath first. The stored bounds feed the empty-range check and the progress
     * math in the worker.
     */
    public void setRange(long startTimeMs, long endTimeMs) {
        this.rangeStartMs = startTimeMs;
        this.rangeEndMs = endTimeMs;
        // The decoder takes microseconds, so 1500 ms becomes 1,500,000. It starts at the key frame
        // before the range; the frames before the range start are dropped.
        videoDecoder.seek(rangeStartMs * 1000, rangeEndMs * 1000, true);
    }

    /**
     * prepare for video convert
     */
    public void startConversion() {
        Logger.info(TAG, "prepare");
        // The size must be computed before the task runs, because run builds the surface from
        // outputWidth and outputHeight.
        configureOutputSize();
        drawingTask = new SurfaceDrawingTask();
        // Returns without waiting. Results arrive through the callback on the worker thread.
        new Thread(drawingTask, "Gif Convert").start();
    }

    /**
     * config the decoder, add decode callback listener
     */
    private boolean configureDecoder(final Surface surface) {
        // A fresh listener is made each time, so the frame-dropping state below starts over for
        // each conversion.
        videoDecoder.setStateListener(new BaseMediaDecoder.StateListener() {
            private long lastFrameMs = 0;
            private boolean frameKept = false;

            @Override
            public void onDecodeStart(BaseMediaDecoder decoder, boolean isAIDL) {
                Logger.info(TAG, "onDecodeStart");
            }

            @Override
            public void onDecodeStop(BaseMediaDecoder decoder, boolean isAIDL) {
                Logger.info(TAG, "onDecodeStop");
            }

            @Override
            public void onDecodeError(BaseMediaDecoder decoder, boolean isAIDL, Exception e) {
                Logger.info(TAG, "onDecodeError");
                // abort sets both aborted and canceled. The worker loop exits at its next check
                // and finish reports failure.
                drawingTask.abort();
            }

            @Override
            public void onInputFormatReceived(BaseMediaDecoder decoder, boolean isAIDL, MediaFormat mediaFormat) {
                Logger.info(TAG, "onInputFormatReceived");
            }

            @Override
            public void onOutputFormatReceived(BaseMediaDecoder decoder, boolean isAIDL, MediaFormat mediaFormat) {
                Logger.info(TAG, "onOutputFormatReceived");
            }

            @Override
            public void onBufferReady(BaseMediaDecoder decoder, boolean isAIDL, MediaBuffer buffer) {
                // The end-of-stream buffer is handed back without being queued. The worker learns
                // of the end from onDecodeReachEOS instead.
                if ((buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    buffer.notifyListener();
                    return;
                }
                // After EOS or cancel, any further buffers are handed straight back.
                if (drawingTask != null && drawingTask.inputDone) {
                    buffer.notifyListener();
                    return;
                }

                // drop frames closer than the GIF frame interval
                if (!frameKept) {
                    // No frame kept yet, so the first buffer seeds the time and is
                    // kept.
                    frameKept = true;
                    lastFrameMs = buffer.timeUs / 1000;
                } else {
                    // With an interval of 100 and a first frame at 0, a frame at 350 is kept and
                    // lastFrameMs becomes 100, not 350. A frame at 380 then gives 280, which is at
                    // least 100, so it is also kept and lastFrameMs becomes 200.
                    long frameMs = buffer.timeUs / 1000 - lastFrameMs;
                    if (frameMs >= frameIntervalMs) {
                        lastFrameMs += frameIntervalMs;
                    } else {
                        buffer.notifyListener();
                        return;
                    }
                }

                // The queue holds 10 buffers. When it is full, the frame is dropped and handed
                // back rather than blocking the decoder's thread.
                if (!frameQueue.offer(buffer)) {
                    buffer.notifyListener();
                }
            }

            @Override
            public void onDecodeReachEOS(BaseMediaDecoder decoder, boolean isAIDL) {
                Logger.info(TAG, "onDecodeReachEOS");
                // This lets the worker loop end once the queue has drained.
                drawingTask.markInputDone();
            }
        });
        videoDecoder.setSurface(surface);
        // A false result makes run finish with an error before onReady fires.
        return videoDecoder.createCodec();
    }

    /**
     * Opens the output file, starts the encoder writing to it, then starts the decoder. The codec
     * is created on the worker thread before onReady. If the file cannot be opened, abort makes
     * the worker end as a failure, but only if startConversion has already created the task.
     */
    public void startEncoding() {
        Logger.info(TAG, "start");
        try {
            FileOutputStream outputStream = new FileOutputStream(outputPath);
            gifEncoder.start(outputStream);
            videoDecoder.start();
        } catch (FileNotFoundException e) {
            Logger.info(TAG, "" + e);
            if (drawingTask != null) {
                drawingTask.abort();
            }
        }
    }

    public void cancel() {
        if (drawingTask != null) {
            drawingTask.cancel();
        }
    }

    public void setCallback(ConvertCallback callback) {
        this.callback = callback;
    }

    /**
     * call back for convert
     */
    public interface ConvertCallback {
        void onReady();

        void onProgress(int progress);

        void onCancelled();

        void onFinished();

        void onFailed();
    }

    /**
     * thread for decoding and encoding
     */
    class SurfaceDrawingTask implements Runnable {
        /**
         * These flags are written from the caller's and decoder's threads and read by the worker,
         * which is why they are volatile.
         */
        private volatile boolean inputDone = false;
        private volatile boolean canceled = false;
        private volatile boolean aborted = false;
        private BaseSurface outputSurface;

        public void markInputDone() {
            inputDone = true;
        }

        /**
         * Setting inputDone also makes the decoder callback stop queuing. canceled without aborted
         * leads finish to report cancellation.
         */
        public void cancel() {
            inputDone = true;
            canceled = true;
            if (gifEncoder != null) {
                gifEncoder.cancel();
            }
        }

        /**
         * Sets canceled as well, so the worker leaves at the same checks it uses for cancel.
         * aborted turns the result into a failure.
         */
        public void abort() {
            aborted = true;
            canceled = true;
        }

        @Override
        public void run() {
            Logger.info(TAG, "SurfaceDrawingTask start.");
            // An empty range fails immediately. This also keeps the progress division below from
            // dividing by zero.
            if (rangeEndMs == rangeStartMs) {
                Logger.info(TAG, "range error");
                finish(0, true);
                return;
            }
            try {
                outputSurface = new BaseSurface(outputWidth, outputHeight);
                outputSurface.setup(true);
            } catch (Exception e) {
                Logger.info(TAG, "init OutputSurface error");
                finish(0, true);
                return;
            }
            Surface surface = outputSurface.getSurface();
            if (surface == null) {
                Logger.info(TAG, "surface is null");
                finish(0, true);
                return;
            }

            if (!configureDecoder(surface)) {
                finish(0, true);
                return;
            }
            if (callback != null) {
                callback.onReady();
            }

            int addedBitMapCount = 0;
            // The loop keeps running until input is done and the queue is empty. The 500 ms poll
            // timeout means cancel is noticed within about half a second even when no frames
            // arrive.
            while (!inputDone || frameQueue.size() != 0) {
                if (canceled) {
                    break;
                }
                MediaBuffer buffer;
                try {
                    buffer = frameQueue.poll(500, TimeUnit.MILLISECONDS);
                    if (buffer == null) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    if (canceled) {
                        break;
                    }
                    continue;
                }
                Logger.info(TAG, "buffer is taken");
                // The timestamp is read before the buffer is handed back, and only frameTimeMs is
                // used after that.
                long frameTimeMs = buffer.timeUs / 1000;
                buffer.notifyListener(true);
                if (canceled) {
                    break;
                }
                Bitmap bitmap = outputSurface.grabBitmap();
                // no frame rendered, wait for the next buffer
                if (bitmap == null) {
                    continue;
                }
                addedBitMapCount++;
                Logger.info(TAG, "bitmap:" + bitmap);

                if (canceled) {
                    break;
                }

                try {
                    gifEncoder.addFrame(bitmap);
                } catch (GifEncodeException e) {
                    Logger.info(TAG, "" + e);
                    if (!canceled) {
                        abort();
                    }
                    break;
                }
                if (canceled) {
                    break;
                }
                if (callback != null) {
                    if (rangeEndMs != rangeStartMs) {
                        // For a range of 1000 to 5000 and a frame at 3000, progress is 2000 × 100
                        // / 4000 = 50.
                        callback.onProgress((int) ((frameTimeMs - rangeStartMs) * 100 / (rangeEndMs - rangeStartMs)));
                    } else {
                        Logger.info(TAG, "range error");
                        break;
                    }

                }
            }
            // The non-short-circuit & evaluates every operand. A final 100 is sent only when the
            // conversion was not cancelled and at least one frame was encoded.
            if (!canceled & addedBitMapCount > 0 & callback != null) {
                callback.onProgress(100);
            }
            // Buffers left in the queue after a break are handed back before the queue is cleared,
            // so the decoder does not wait on them.
            if (frameQueue.size() > 0) {
                for (MediaBuffer buff : frameQueue) {
                    buff.notifyListener();
                }
            }
            frameQueue.clear();
            // An aborted run counts as an error. Plain cancellation and normal completion are told
            // apart in finish.
            finish(addedBitMapCount, aborted);
            Logger.info(TAG, "SurfaceDrawingTask end.");
        }

        /**
         * Releases the surface if it was made, then the decoder and the encoder, then picks one
         * outcome in this order. An error deletes the file and reports failure. A cancel deletes
         * the file and reports cancellation. At least one frame scans the file and reports
         * success. Zero frames deletes the file and reports failure.
         */
        private void finish(int imageCount, boolean error) {
            Logger.info(TAG, "onSurfaceDrawingFinish");
            if (outputSurface != null) {
                outputSurface.release();
            }
            videoDecoder.release();
            gifEncoder.finish();

            if (callback != null) {
                if (error) {
                    FileHelper.deleteRecursively(new File(outputPath));
                    callback.onFailed();
                } else if (canceled) {
                    FileHelper.deleteRecursively(new File(outputPath));
                    callback.onCancelled();
                } else if (imageCount > 0) {
                    FileHelper.scanFile(outputPath);
                    callback.onFinished();
                } else {
                    FileHelper.deleteRecursively(new File(outputPath));
                    callback.onFailed();
                }
            }
        }
    }
}
