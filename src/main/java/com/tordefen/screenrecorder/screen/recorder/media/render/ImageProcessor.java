/*
 * Turns one still image into an encoded video stream that lasts a fixed time span. A ProcessFormat
 * carries the output size, encoder settings, range, scaling, crop, rotation and image source.
 * start loads the image, then drives a private handler thread through three messages: 0 builds the
 * encoder and the EditSurface pipeline, 1 repaints the same bitmap once per frame interval with
 * advancing timestamps, and 2 tears the pipeline down. Callers block on this object's monitor
 * until message 0 or 2 has run, using the initialized and stopped flags. Encoder callbacks arrive
 * on a separate thread and are forwarded through the BaseProcessor notify methods.
 */
package com.tordefen.screenrecorder.screen.recorder.media.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.MediaSdk;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.SurfaceEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.TimeRangeSelector;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.source.SourceConfig;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.gl.FrameWriter;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaSource;
import com.tordefen.screenrecorder.screen.recorder.media.transcode.BaseProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedConfig;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.util.List;

public class ImageProcessor extends BaseProcessor {

    /**
     * Settings for one run; the constructor fills the encoder and range fields, while crop,
     * mirrored, speeds, overlayConfig, source and rotation are assigned afterwards.
     */
    public static class ProcessFormat<T> {
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int profile;
        public int level;
        public long rangeStart;
        public long rangeEnd;
        public ScaleTypeUtil.ScaleType scaleType;
        public RectF crop;
        public boolean mirrored = false;
        public List<SpeedConfig> speeds;
        public SourceConfig overlayConfig;
        /**
         * A Bitmap used as is, a String file path, or an Integer resource id; any other type
         * leaves the bitmap unassigned.
         */
        public T source;
        /**
         * Degrees; only 90 and 270 swap width and height for the content size given to the
         * pipeline.
         */
        public int rotation;

        /**
         * @param rangeStart       unit: us
         * @param rangeEnd         unit: us
         */
        public ProcessFormat(int width, int height, int bitrate, int frameRate, int profile, int level, long rangeStart, long rangeEnd, ScaleTypeUtil.ScaleType scaleType) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.profile = profile;
            this.level = level;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.scaleType = scaleType;
        }

        @Override
        public String toString() {
            return "VideoProcessFormat:" + hashCode() + " <" +
                    "width:" + width +
                    " height:" + height +
                    " bitrate:" + bitrate +
                    " frameRate:" + frameRate +
                    " profile:" + profile +
                    " level:" + level +
                    " range:" + rangeStart + "~" + rangeEnd +
                    " scaleType:" + scaleType +
                    " crop:" + crop +
                    " speeds:" + speeds + ">";
        }
    }

    private SurfaceEncoder encoder;
    private FrameWriter surfaceWriter;
    private EditSurface pipeline;
    private Surface surface;
    private ProcessorHandler handler;
    /**
     * Volatile because startEncoder replaces it on the handler thread while release reads it from
     * the caller's thread.
     */
    private volatile HandlerThread encoderThread;
    private ProcessFormat config;
    private int frameRate;
    private Bitmap bitmap;
    private DecorationTimeline frameSink;
    private String tag;
    private FrameTimeline filter;

    private TimeRangeSelector selector;
    /**
     * Span of frames to draw, in microseconds, set by startEncoder and compared with the loop
     * timestamp in message 1.
     */
    private long duration;
    /**
     * initialized and stopped are written on the handler thread and waited on by callers under
     * this object's monitor.
     */
    private boolean initialized = false;
    private boolean running = false;
    private boolean stopped = false;
    /**
     * timeOffset and lastTimestamp turn loop timestamps into output frame times; see
     * accumulateTime and seekTo.
     */
    private long timeOffset = 0;
    private long lastTimestamp = -1;

    public ImageProcessor(String tag, ProcessFormat format, DecorationTimeline sink, FrameTimeline filter) {
        this.tag = tag;
        this.config = format;
        this.frameSink = sink;
        this.filter = filter;
        // Without an overlay config the selector stays null and the pipeline gets a null overlay
        // source.
        if (format.overlayConfig != null) {
            this.selector = new TimeRangeSelector(format.overlayConfig);
        }
        // All messages run on this single thread, so they are handled strictly in the order they
        // are posted.
        HandlerThread thread = new HandlerThread("ImageProcessor");
        thread.start();
        handler = new ProcessorHandler(thread.getLooper());
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Loads the bitmap, then has the handler thread rebuild the encoder while this thread blocks.
     * Returns false without touching any thread when there is no config, no source or no decodable
     * bitmap.
     */
    private boolean prepareImage() {
        boolean prepared = false;
        if (config == null || config.source == null) {
            return prepared;
        }
        if (config.source instanceof Bitmap) {
            bitmap = (Bitmap) config.source;
        } else if (config.source instanceof String) {
            bitmap = BitmapFactory.decodeFile((String) config.source);
        } else if (config.source instanceof Integer) {
            bitmap = BitmapFactory.decodeResource(MediaSdk.getContext().getResources(), (Integer) config.source);
        }

        if (bitmap != null) {
            // Tears down any earlier pipeline first; stop returns only after message 2 has set
            // stopped.
            stop();
            config.rangeStart = Math.max(config.rangeStart, 0);
            synchronized (this) {
                // Reset before posting message 0 so the wait below cannot see a flag left from a
                // previous run; lastTimestamp is reset so the first frame adds nothing to
                // timeOffset.
                initialized = false;
                lastTimestamp = -1;
            }
            handler.sendEmptyMessage(0);
            synchronized (this) {
                try {
                    while (!initialized) {
                        // An interrupt ends the wait without rethrowing.
                        wait();
                    }
                } catch (InterruptedException ie) {

                }
            }
            prepared = (encoder != null);
        }
        return prepared;
    }

    /**
     * Runs on the handler thread. Example: a range of 1,000,000 to 4,000,000 gives a duration of
     * 3,000,000 us; an empty or reversed range falls back to 2,000,000 us.
     */
    private boolean startEncoder() {
        duration = config.rangeEnd - config.rangeStart;
        duration = duration <= 0 ? 2000000L : duration;
        config.rangeStart = Math.max(config.rangeStart, 0);
        // A negative end becomes the duration; otherwise the end is capped at the duration, so the
        // example above ends at 3,000,000.
        config.rangeEnd = config.rangeEnd < 0 ? duration : Math.min(duration, config.rangeEnd);

        // A non-positive frame rate becomes 25, which gives a 40,000 us frame interval in message
        // 1.
        frameRate = config.frameRate > 0 ? config.frameRate : 25;
        encoder = new SurfaceEncoder(config.width, config.height, config.bitrate,
                frameRate, config.profile, config.level);
        // A thread left from an earlier run is quit before its replacement is created.
        if (encoderThread != null) {
            encoderThread.quitSafely();
        }
        HandlerThread thread = new HandlerThread("VideoProcessorEnc");
        thread.start();
        encoderThread = thread;
        encoder.setListenerWithHandler(encoderListener, new Handler(thread.getLooper()));

        try {
            if (encoder.prepare()) {
                surfaceWriter = new FrameWriter(encoder.getSurface());
                surfaceWriter.makeCurrent();
                Size size = encoder.getSize();
                // For 90 and 270 degrees the content size is passed with width and height swapped,
                // while the output size comes from the encoder.
                boolean scale = config.rotation == 90 || config.rotation == 270;
                pipeline = new EditSurface(size.getWidth(), size.getHeight(),
                        scale ? config.height : config.width,
                        scale ? config.width : config.height);

                pipeline.setImageSource(frameSink);
                pipeline.setBackgroundSource(filter);
                pipeline.setOverlaySource(selector);
                pipeline.setScaleType(config.scaleType);
                pipeline.setRotation(config.rotation);
                pipeline.setCrop(config.crop, config.mirrored);
                // Input surface that message 1 paints the bitmap onto with a Canvas.
                surface = pipeline.getSurface();
                return true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Waits for the encoder to stop, then releases and clears the writer and pipeline so a later
     * run starts from null.
     */
    private void releasePipeline() {
        if (encoder != null) {
            encoder.stopAndWait();
        }
        if (surfaceWriter != null) {
            surfaceWriter.release();
            surfaceWriter = null;
        }
        if (pipeline != null) {
            pipeline.release();
            pipeline = null;
        }
    }

    private MediaSource.MediaSourceListener encoderListener = new MediaSource.MediaSourceListener() {
        @Override
        public void onStarted(MediaSource source, boolean audio) {

        }

        @Override
        public void onStopped(MediaSource source, boolean audio) {
            notifyStopped();
        }

        @Override
        public void onError(MediaSource source, boolean audio, Exception e) {
            notifyError(e);
        }

        @Override
        public void onFormatChanged(MediaSource source, boolean audio, MediaFormat format) {

        }

        @Override
        public int onFormatRequested(MediaSource source, boolean audio, MediaFormat format) {
            notifyFormatChanged(format);
            return 0;
        }

        @Override
        public void onSample(MediaSource source, boolean audio, MediaBuffer buffer) {
            // notifyListener is called whenever the buffer is not passed on, either because the
            // processor is no longer running or because notifyBufferReady returned false.
            if (!running) {
                buffer.notifyListener();
            } else if (!notifyBufferReady(buffer)) {
                buffer.notifyListener();
            }
        }

        @Override
        public void onEnded(MediaSource source, boolean audio) {
            MediaLog.info("imso", "encoder finish finding key frame!");
            // Only a running processor is stopped here, so an end that follows an explicit stop
            // posts no further teardown.
            if (running) {
                stop();
            }
        }
    };

    /**
     * Returns false if the image could not be loaded or the pipeline not built; on success the
     * encoder is begun and message 1 is posted with arg1 0 so the draw loop runs.
     */
    public boolean start() {
        boolean run = true;
        boolean prepared = prepareImage();
        if (prepared) {
            if (encoder != null) {
                encoder.begin();
                handler.obtainMessage(1, 0, 0).sendToTarget();
            }
            running = true;
        } else {
            run = false;
        }
        return run;
    }

    /**
     * Blocks until message 2 has run, so it must not be called from the handler thread itself. The
     * draw loop of message 1 runs inside one handleMessage call and never reads running, so
     * message 2 is handled only after that loop ends.
     */
    @Override
    public void stop() {
        running = false;
        handler.sendEmptyMessage(2);
        synchronized (this) {
            try {
                while (!stopped) {
                    wait();
                }
            } catch (InterruptedException ie) {

            }
        }
    }

    @Override
    public void release() {
        super.release();
        // quitSafely lets messages that are already due run before each looper stops.
        handler.getLooper().quitSafely();
        if (encoderThread != null) {
            encoderThread.quitSafely();
        }
    }

    /**
     * Tears down the pipeline before passing the stop on, so listeners are told only after message
     * 2 has run.
     */
    @Override
    protected boolean notifyStopped() {
        stop();
        return super.notifyStopped();
    }

    /**
     * Advances timeOffset by the gap between successive loop timestamps and returns it. The first
     * call after a reset only records the time, and a timestamp below the last one changes
     * nothing. Example: after seekTo(500000), timestamps 0, 40000 and 80000 give 500000, 540000
     * and 580000.
     */
    private synchronized long accumulateTime(long time) {
        if (time >= lastTimestamp) {
            if (lastTimestamp >= 0) {
                timeOffset += (time - lastTimestamp);
            }
            lastTimestamp = time;
        }
        return timeOffset;
    }

    /**
     * Takes effect only while not running and sets the base that accumulateTime adds to.
     */
    @Override
    public synchronized void seekTo(long pos) {
        if (!running) {
            timeOffset = pos;
        }
    }

    private class ProcessorHandler extends Handler {
        ProcessorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // set up the encoder and the drawing surface
                case 0:
                    if (startEncoder()) {
                        stopped = false;
                    }
                    synchronized (ImageProcessor.this) {
                        initialized = true;
                        ImageProcessor.this.notifyAll();
                    }
                    break;

                // draw the still image frame by frame until the range is covered
                case 1:
                    // arg1 of 1 skips the loop and goes straight to shouldSendEos.
                    boolean quit = msg.arg1 == 1;
                    long timestamp = 0;
                    // Frame interval in microseconds; it hides the duration field, which is
                    // reached through ImageProcessor.this.
                    long duration = 1000000 / frameRate;
                    // The bitmap is stretched over the full width by height area, whatever its
                    // aspect ratio; scale type and crop are applied later by the pipeline.
                    Rect dest = new Rect(0, 0, ImageProcessor.this.config.width,
                            ImageProcessor.this.config.height);

                    while (!quit) {
                        long frameTime = accumulateTime(timestamp);
                        try {
                            if (pipeline != null && surfaceWriter != null) {
                                // Each frame repaints the bitmap over black, the pipeline renders
                                // it at the frame time, and the writer swaps the result out with
                                // that time multiplied by 1000.
                                Canvas canvas = surface.lockCanvas(null);
                                canvas.drawColor(Color.BLACK);
                                canvas.drawBitmap(bitmap, null, dest, null);
                                surface.unlockCanvasAndPost(canvas);

                                pipeline.prepareFrame();
                                pipeline.renderFrame(frameTime);

                                surfaceWriter.setPresentationTime(frameTime * 1000);
                                surfaceWriter.swapBuffers();
                                encoder.reservePendingOutput();

                                timestamp = timestamp + duration;
                                // The end is inclusive: with 3,000,000 us at 25 fps, frames at 0
                                // through 3,000,000 are drawn, 76 in all.
                                quit = timestamp > ImageProcessor.this.duration;
                            } else {
                                quit = true;
                            }
                        } catch (Exception ex) {
                            // A failure is reported and ends the loop, which still reaches
                            // shouldSendEos.
                            notifyError(ex);
                            quit = true;
                        }
                    }

                    encoder.shouldSendEos();
                    break;

                // release the encoder and surfaces
                case 2:
                    // A repeated stop request does nothing here, and its waiting caller returns at
                    // once because stopped is already true.
                    if (!stopped) {
                        releasePipeline();
                        synchronized (ImageProcessor.this) {
                            stopped = true;
                            ImageProcessor.this.notifyAll();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }
}
