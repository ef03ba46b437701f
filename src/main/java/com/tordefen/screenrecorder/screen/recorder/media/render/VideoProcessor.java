/*
 * Turns a source video track into samples for a downstream sink in one of three ways. It copies
 * compressed samples unchanged when the source already matches the requested format. Otherwise it
 * decodes, draws each frame through a GL renderer and re-encodes it. A hybrid mode re-encodes only
 * the frames up to the next sync point and copies the rest. Setup, rendering and teardown run on a
 * private handler thread, while callers post a message and block on this object's monitor until
 * the prepared or finished flag changes. Decoded frames go from the decoder listener through that
 * handler to processSample. Encoded output and copied samples both reach the sink through
 * notifyBufferReady and share one timestamp chain in adjustTimestamp, so output times stay
 * continuous.
 */
package com.tordefen.screenrecorder.screen.recorder.media.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.video.VideoDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.SurfaceEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.TimeRangeSelector;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.source.SourceConfig;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.gl.FrameWriter;
import com.tordefen.screenrecorder.screen.recorder.media.h264.sps.SeqParamSet;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaSource;
import com.tordefen.screenrecorder.screen.recorder.media.transcode.BaseProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.transcode.SampleExtractor;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedConfig;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedHelper;
import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.util.AvcConfigUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.CodecProfileUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;

public class VideoProcessor extends BaseProcessor {

    private int width;
    private int height;
    private String mimeType;
    private int srcProfile;
    private int srcLevel;
    /**
     * Parsed SPS of the source; when the source format has none, profile and level become -1,
     * which forces re-encoding.
     */
    private SeqParamSet srcSps;

    /**
     * Non-null only in copy or hybrid mode, where it passes compressed samples through without
     * decoding.
     */
    private SampleExtractor extractor;
    private VideoDecoder decoder;
    private SurfaceEncoder encoder;
    private FrameWriter muxer;
    private EditSurface renderer;

    /**
     * Pixels of the last rendered frame, captured only for the end-of-stream frame and read by
     * getPreviewFrame.
     */
    private ByteBuffer pixelBuffer;

    private SpeedHelper frameTimeMapper;
    private FrameRateController frameSkipper;
    private MediaFormat sourceFormat;

    /**
     * Handshake flags between caller threads and the handler thread; prepared and finished are
     * waited on under this object's monitor, and finished is cleared only by a successful setup.
     */
    private boolean prepared = false;
    private boolean processing = false;
    private boolean finished = false;

    private String path;
    private VideoProcessFormat config;

    private DecorationTimeline cutFilter;
    private FrameTimeline trimFilter;
    private TimeRangeSelector watermarkFilter;

    /**
     * Output time in microseconds given to the next frame: it starts at the seekTo value and grows
     * by each input frame's duration.
     */
    private long timeOffset = 0;
    /**
     * Last mapped input time seen, or -1 before the first frame, so the first frame is stamped
     * with timeOffset exactly.
     */
    private long lastPtsUs = -1;

    private ProcessHandler handler;
    private HandlerThread encoderThread;

    public VideoProcessor(String path, VideoProcessFormat outputFormat, DecorationTimeline cutFilter, FrameTimeline trimFilter) {
        this.path = path;
        this.config = outputFormat;
        this.cutFilter = cutFilter;
        this.trimFilter = trimFilter;
        if (outputFormat.watermarkConfig != null) {
            this.watermarkFilter = new TimeRangeSelector(outputFormat.watermarkConfig);
        }
        // Pipeline setup, sample rendering and teardown all run on this thread, so the GL context
        // made current there during setup is still current when frames are drawn.
        HandlerThread thread = new HandlerThread("VideoProcessor");
        thread.start();
        handler = new ProcessHandler(thread.getLooper());
    }

    @Override
    protected boolean isAudio() {
        return false;
    }

    private boolean prepare() {
        // Precondition: a non-empty path to an existing file and a config; nothing is started
        // otherwise.
        if (TextUtils.isEmpty(path) || !new File(path).exists() || config == null) {
            return false;
        }
        // Tears down any earlier pipeline first; on the first call finished is still false, so the
        // handler runs the release step on empty fields and sets finished.
        stop();
        config.rangeStart = Math.max(config.rangeStart, 0);
        prepared = false;
        // Setup runs on the handler thread; the caller blocks until prepared is set, which happens
        // whether setup succeeded or not.
        handler.sendEmptyMessage(MSG_PROCESSOR_PREPARE);
        synchronized (this) {
            try {
                while (!prepared) {
                    wait();
                }
            } catch (InterruptedException ignore) {
            }
        }
        // && binds tighter than ||, so success means either a full decoder and encoder pair or at
        // least an extractor for copying.
        return decoder != null && encoder != null || extractor != null;
    }

    /**
     * Opens the source, picks copy, hybrid or transcode mode, and builds the matching parts;
     * returns false only when neither a transcode pipeline nor an extractor is left.
     */
    private boolean setupPipeline() {
        long rangeEnd = config.rangeEnd;
        extractor = new SampleExtractor(path, false);
        sourceFormat = extractor.prepare();
        if (sourceFormat == null) {
            extractor.stop();
            extractor = null;
            return false;
        }
        frameTimeMapper = new SpeedHelper(config.speeds);
        frameSkipper = new FrameRateController(config.frameRate);

        width = sourceFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT);
        mimeType = sourceFormat.getString(MediaFormat.KEY_MIME);
        srcSps = AvcConfigUtil.parseAvcConfig(sourceFormat);
        if (srcSps != null) {
            srcProfile = CodecProfileUtil.avcProfileToFlag(srcSps.profileIdc);
            srcLevel = CodecProfileUtil.avcLevelToFlag(srcSps.levelIdc);
        } else {
            srcProfile = -1;
            srcLevel = -1;
        }
        MediaLog.info("vpsr", "mSrcProfile:" + srcProfile + " mSrcLevel:" + srcLevel);
        MediaLog.info("vpsr", "mSrcSPS:" + srcSps);
        // Durations and ranges are in microseconds; a negative rangeEnd means to the end, e.g.
        // rangeEnd -1 with a 10_000_000 track becomes 10_000_000.
        long duration = MediaFormatUtil.getLongOrDefault(sourceFormat, MediaFormat.KEY_DURATION, 0);
        config.rangeStart = Math.max(config.rangeStart, 0);
        config.rangeEnd = config.rangeEnd >= 0 ? Math.min(duration, config.rangeEnd) : duration;
        boolean needProcess = needToProcess();

        MediaLog.info("vpsr", "This video need" + (needProcess ? " " : " not ") + "process");

        if (!needToProcess()) {
            extractor.setListener(extractorListener);
            long s = config.rangeStart;
            long nearest = extractor.seekTo(s, config.rangeEnd, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            // A sync point within 0.5 s of the requested start becomes the new start, e.g. a
            // request for 2_300_000 with a sync at 2_000_000 gives a pure copy from 2_000_000.
            if (Math.abs(nearest - s) <= 500 * 1000) {
                config.rangeStart = nearest;
                return true;
            }
            MediaLog.info("vpsr", "need precise seek");
            // Frames before the next sync point are decoded and re-encoded; the rest is copied.
            nearest = extractor.seekTo(s, config.rangeEnd, MediaExtractor.SEEK_TO_NEXT_SYNC);
            // With a sync at 4_000_000 inside 2_300_000..10_000_000, the decoder covers
            // 2_300_000..4_000_000 and the extractor later copies from 4_000_000.
            if (nearest > s && nearest < config.rangeEnd) {
                rangeEnd = nearest;
            } else {
                rangeEnd = config.rangeEnd;
                // No sync point after the start means nothing can be copied, so the whole range is
                // re-encoded.
                if (nearest <= s) {
                    needProcess = true;
                }
            }
        }
        // A full transcode needs no extractor; dropping it also selects transcode-only handling in
        // the encoder and decoder callbacks.
        if (needProcess) {
            extractor.setListener(null);
            extractor.stop();
            extractor = null;
        }
        encoder = new SurfaceEncoder(config.width, config.height, config.bitrate, config.frameRate, config.profile, config.level);
        // Replaces any encoder thread from an earlier setup so encoder callbacks run on a fresh
        // looper.
        if (encoderThread != null) {
            encoderThread.quitSafely();
        }
        encoderThread = new HandlerThread("VideoProcessorEnc");
        encoderThread.start();
        encoder.setListenerWithHandler(encoderListener, new Handler(encoderThread.getLooper()));
        try {
            if (encoder.prepare()) {
                muxer = new FrameWriter(encoder.getSurface());
                // Makes the GL context bound to the encoder's input surface current on this
                // handler thread, where processSample later draws.
                muxer.makeCurrent();
                decoder = new VideoDecoder();
                decoder.setDataSource(path);
                int rotation = MediaFormatUtil.getIntOrDefault(sourceFormat, MediaFormat.KEY_ROTATION, 0);
                // For 90 or 270 degree tracks the stored width and height are swapped, so the
                // renderer's source size matches the displayed frame.
                boolean needRotate = rotation == 90 || rotation == 270;
                Size encDestSize = encoder.getSize();
                renderer = new EditSurface(encDestSize.getWidth(), encDestSize.getHeight(), needRotate ? height : width, needRotate ? width : height);
                renderer.setImageSource(cutFilter);
                renderer.setBackgroundSource(trimFilter);
                renderer.setOverlaySource(watermarkFilter);
                renderer.setScaleType(config.scaleType);
                renderer.setRotation(config.rotation);
                renderer.setCrop(config.crop, config.keepOriginal);
                decoder.setSurface(renderer.getSurface());
                decoder.setListener(decoderListener);
                if (decoder.createCodec()) {
                    // The decoder covers rangeStart up to rangeEnd, which in hybrid mode is the
                    // next sync point rather than the end of the range.
                    decoder.seek(config.rangeStart, rangeEnd);
                    return true;
                }
            }
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        // On any failure the partly built decoder and encoder are dropped; if an extractor is
        // still held, the range falls back to a plain copy from the closest sync point, otherwise
        // setup fails.
        if (decoder != null) {
            decoder.release();
            decoder = null;
        }
        if (encoder != null) {
            encoder.stopAndWait();
            encoder = null;
        }
        if (extractor != null) {
            config.rangeStart = extractor.seekTo(config.rangeStart, config.rangeEnd, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs on the handler thread from the stop message; only muxer and renderer references are
     * cleared here.
     */
    private void releaseResources() {
        if (decoder != null) {
            decoder.release();
        }
        if (encoder != null) {
            encoder.stopAndWait();
        }
        if (extractor != null) {
            extractor.stop();
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    public boolean startProcessing() {
        if (prepare()) {
            // before the decoder starts: its listener drops the frames that come while not processing
            processing = true;
            // Hybrid mode also takes this branch; its extractor is started later, from the
            // encoder's onEnded.
            if (encoder != null && decoder != null) {
                encoder.begin();
                decoder.start();
            } else {
                // Copy mode: only the extractor runs.
                extractor.start();
            }
        } else {
            return false;
        }
        return true;
    }

    @Override
    public void stop() {
        // Cleared first so callbacks still in flight drop their buffers, then waits for the
        // handler thread to release everything; returns at once when finished is already set.
        processing = false;
        handler.sendEmptyMessage(MSG_PROCESSOR_STOP);
        synchronized (this) {
            try {
                while (!finished) {
                    wait();
                }
            } catch (InterruptedException ignore) {
            }
        }
    }

    @Override
    public void release() {
        // Also ends both looper threads, so no further message or encoder callback is handled
        // afterwards.
        super.release();
        if (encoderThread != null) {
            encoderThread.quitSafely();
        }
        handler.getLooper().quitSafely();
    }

    public VideoProcessFormat getConfig() {
        return config;
    }

    @Override
    protected boolean notifyStopped() {
        // Tears down the pipeline before reporting the stop upward.
        stop();
        return super.notifyStopped();
    }

    /**
     * Message codes for the handler: setup, one decoded frame to render, and teardown.
     */
    private final int MSG_PROCESSOR_PREPARE = 0;
    private final int MSG_PROCESSOR_SOURCE_AVAILABLE = 1;
    private final int MSG_PROCESSOR_STOP = 2;

    private class ProcessHandler extends Handler {

        ProcessHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PROCESSOR_PREPARE:
                    // finished is cleared only on success, so a later stop releases this pipeline;
                    // after a failed setup it keeps the value from the last stop.
                    if (setupPipeline()) {
                        finished = false;
                    }
                    synchronized (VideoProcessor.this) {
                        prepared = true;
                        VideoProcessor.this.notifyAll();
                    }
                    break;
                case MSG_PROCESSOR_SOURCE_AVAILABLE:
                    // arg1 of 1 marks the last frame to encode, and a null obj means there is no
                    // frame left, so only end of stream is requested; a frame that fails to render
                    // sends no end of stream.
                    boolean stop = msg.arg1 == 1;
                    if (!stop) {
                        processSample((MediaBuffer) msg.obj);
                    } else if (msg.obj == null || processSample((MediaBuffer) msg.obj)) {
                        encoder.shouldSendEos();
                    }
                    break;
                case MSG_PROCESSOR_STOP:
                    // Repeated stop messages do nothing once the pipeline has been released.
                    if (!finished) {
                        releaseResources();
                        synchronized (VideoProcessor.this) {
                            finished = true;
                            VideoProcessor.this.notifyAll();
                        }
                    }
                    break;
            }
        }
    }

    private boolean needToProcess() {
        // Output-time window that the range will occupy, e.g. timeOffset 0 and range
        // 2_000_000..5_000_000 gives (0, 3_000_000); the two filters are checked against it.
        Pair<Long, Long> needRange = new Pair<>(timeOffset, timeOffset + config.rangeEnd - config.rangeStart);
        boolean needRebuildFastRange = frameTimeMapper.isFastForward(config.rangeStart, config.rangeEnd);
        boolean sameSPS = srcSps != null && srcSps.equals(config.sps);
        MediaLog.info("vpsr", "needToProcess:" + "<" + width + ", " + config.width + ">, " + "<" + height + " " + config.height + ">, "
                + "<" + mimeType + ">, " + "<" + srcProfile + " " + config.profile + ">, " + "<" + srcLevel + " " + config.level + ">, "
                + "<" + config.rotation + ">, " + "<need rebuild fr:" + needRebuildFastRange + ">" + "<sps equals:" + sameSPS + ">");
        // Any one mismatch forces decoding and re-encoding; a copy needs the same size, H.264, a
        // known and equal profile, the same level group, no rotation, crop, active overlay or
        // fast-forward, and an identical SPS.
        return
                width != config.width
                        || height != config.height
                        || !TextUtils.equals(mimeType, "video/avc")
                        || srcProfile == -1
                        || srcProfile != config.profile
                        || !CodecProfileUtil.isSameLevelGroup(srcLevel, config.level)
                        || config.rotation != 0
                        || config.crop != null && config.crop.width() > 0 && config.crop.height() > 0
                        || cutFilter != null && cutFilter.containsRange(needRange)
                        || trimFilter != null && trimFilter.containsRange(needRange)
                        || needRebuildFastRange
                        || watermarkFilter != null && watermarkFilter.isActive()
                        || !sameSPS;
    }

    /**
     * Example: timeOffset 1_000_000 and mapped inputs 500_000, 533_333, 566_666 give 1_000_000,
     * 1_033_333, 1_066_666; an input earlier than the last one gets the current offset and leaves
     * the chain unchanged.
     */
    private synchronized long adjustTimestamp(long timeUs) {
        if (timeUs >= lastPtsUs) {
            if (lastPtsUs >= 0) {
                long lastFrameDuration = timeUs - lastPtsUs;
                timeOffset += lastFrameDuration;
            }
            lastPtsUs = timeUs;
        }
        return timeOffset;
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        // Ignored while processing so the running timeline is not shifted.
        if (!processing) {
            timeOffset = timeUs;
        }
    }

    private boolean processSample(MediaBuffer mediaBuffer) {
        // Empty buffers are discarded but count as success, so an empty end-of-stream buffer still
        // leads to encoder end of stream.
        if (mediaBuffer.info.size <= 0) {
            mediaBuffer.notifyListener(false);
            return true;
        }
        boolean finalFrame = (mediaBuffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        long mappedTimeUs = frameTimeMapper.mapOutputTime(mediaBuffer.timeUs);
        // Above 1x speed, frames are thinned to the output frame rate by mapped time; the final
        // frame is never skipped, so end of stream is always rendered.
        if (frameTimeMapper.getSpeed(mediaBuffer.timeUs) > 1.0f
                && frameSkipper.shouldSkip(mappedTimeUs) && !finalFrame) {
            mediaBuffer.notifyListener(false);
            return true;
        }
        // The skipper records the mapped time before the timestamp chain changes it.
        frameSkipper.recordFrame(mappedTimeUs);
        long finalTimeUs = adjustTimestamp(mappedTimeUs);
        // Passes true, unlike the drop paths that pass false, marking this frame as kept before
        // the renderer draws it.
        mediaBuffer.notifyListener(true);
        try {
            if (renderer != null && muxer != null) {
                renderer.prepareFrame();
                renderer.renderFrame(finalTimeUs);
                if (finalFrame) {
                    // Only the end-of-stream frame is read back, for getPreviewFrame.
                    pixelBuffer = renderer.captureFrame();
                }
                // The surface takes presentation time in nanoseconds, so microseconds are scaled
                // by 1000.
                muxer.setPresentationTime(finalTimeUs * 1000);
                muxer.swapBuffers();
                encoder.reservePendingOutput();
            }
        } catch (Exception e) {
            Logger.logError("edit error", e);
            notifyError(e);
            return false;
        }
        return true;
    }

    public Bitmap getPreviewFrame() {
        Bitmap bitmap = null;
        // Returns null until a final frame has been captured; pixels are read as ARGB_8888 at the
        // encoder's output size.
        if ((encoder != null) && pixelBuffer != null && pixelBuffer.remaining() > 0) {
            bitmap = Bitmap.createBitmap(encoder.getSize().getWidth(), encoder.getSize().getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixelBuffer);
        }
        return bitmap;
    }

    private BaseMediaDecoder.StateListener decoderListener = new BaseMediaDecoder.StateListener() {

        // Once set it stays set, so every later buffer message is flagged as final; it also tells
        // onDecodeReachEOS that end of stream has already been requested.
        boolean keyFrameSent = false;

        @Override
        public void onInputFormatReceived(BaseMediaDecoder decoder, boolean isVideo, MediaFormat format) {

        }

        @Override
        public void onOutputFormatReceived(BaseMediaDecoder decoder, boolean isVideo, MediaFormat format) {

        }

        @Override
        public void onBufferReady(BaseMediaDecoder decoder, boolean isVideo, MediaBuffer mediaBuffer) {
            synchronized (VideoProcessor.this) {
                if (!processing) {
                    mediaBuffer.notifyListener(false);
                    return;
                } else if (!decoder.isEndReached() && (mediaBuffer.timeUs < config.rangeStart || (extractor != null && mediaBuffer.timeUs == config.rangeStart))) {
                    mediaBuffer.notifyListener(false);
                    return;
                } else if (extractor != null && (mediaBuffer.info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 || (mediaBuffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    keyFrameSent = true;
                    decoder.pause();
                }
            }
            // Posted to the handler so rendering happens on the GL thread in the order frames were
            // decoded.
            handler.obtainMessage(MSG_PROCESSOR_SOURCE_AVAILABLE, keyFrameSent ? 1 : 0, 0, mediaBuffer).sendToTarget();
        }

        @Override
        public void onDecodeError(BaseMediaDecoder decoder, boolean isVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onDecodeStop(BaseMediaDecoder decoder, boolean isVideo) {
            notifyEndOfStream();
        }

        @Override
        public void onDecodeStart(BaseMediaDecoder decoder, boolean isVideo) {

        }

        @Override
        public void onDecodeReachEOS(BaseMediaDecoder decoder, boolean isVideo) {
            // The decoder ran out without a flagged buffer, so end of stream is requested with no
            // frame attached.
            if (!keyFrameSent) {
                MediaLog.info("vpsr", "2 found key frame!");
                decoder.pause();
                handler.obtainMessage(MSG_PROCESSOR_SOURCE_AVAILABLE, 1, 0, null).sendToTarget();
            }
        }
    };

    private MediaSource.MediaSourceListener encoderListener = new MediaSource.MediaSourceListener() {

        @Override
        public int onFormatRequested(MediaSource mediaSource, boolean isVideo, MediaFormat format) {
            // The encoder's output format is passed downstream; 0 is what this listener hands back
            // to the encoder.
            notifyFormatChanged(format);
            return 0;
        }

        @Override
        public void onFormatChanged(MediaSource mediaSource, boolean isVideo, MediaFormat format) {

        }

        @Override
        public void onSample(MediaSource mediaSource, boolean isVideo, MediaBuffer mediaBuffer) {
            // Encoded samples go downstream; when not processing or when the sink refuses one, the
            // buffer is handed back here.
            if (!processing) {
                mediaBuffer.notifyListener();
            } else if (!notifyBufferReady(mediaBuffer)) {
                mediaBuffer.notifyListener();
            }
        }

        @Override
        public void onError(MediaSource mediaSource, boolean isVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onEnded(MediaSource mediaSource, boolean isVideo) {
            MediaLog.info("vpsr", "encoder finish finding key frame!");
            // In transcode-only mode the end of encoding ends processing; in hybrid mode the
            // encoder is paused and the extractor copies from the next sync point onward.
            if (processing) {
                if (extractor == null) {
                    stop();
                } else {
                    mediaSource.pause();
                    extractor.start();
                }
            }
        }

        @Override
        public void onStarted(MediaSource mediaSource, boolean isVideo) {

        }

        @Override
        public void onStopped(MediaSource mediaSource, boolean isVideo) {
            // In hybrid mode the extractor's onFinished reports the stop instead, so it is not
            // reported twice.
            if (extractor == null) {
                notifyStopped();
            }
        }
    };

    private SampleExtractor.ExtractorListener extractorListener = new SampleExtractor.ExtractorListener() {
        @Override
        public void onSampleReady(SampleExtractor extractor, boolean isVideo, MediaBuffer mediaBuffer) {
            // Copied samples pass through the same speed mapping and timestamp chain as rendered
            // frames, so they continue right after the last re-encoded frame.
            long timeUs = frameTimeMapper.mapOutputTime(mediaBuffer.timeUs);
            timeUs = VideoProcessor.this.adjustTimestamp(timeUs);
            mediaBuffer.timeUs = timeUs;
            mediaBuffer.info.presentationTimeUs = mediaBuffer.timeUs;
            if (!notifyBufferReady(mediaBuffer)) {
                mediaBuffer.notifyListener();
            }
        }

        @Override
        public void onFinished(SampleExtractor extractor, boolean isVideo) {
            notifyStopped();
        }

        @Override
        public void onStarted(SampleExtractor extractor, boolean isVideo) {
            // Only in copy mode, where samples pass through unchanged and the source format is
            // reported as the output format.
            if (decoder == null) {
                notifyEndOfStream();
                notifyFormatChanged(sourceFormat);
            }
        }
    };

    /**
     * Requested output settings and source range; setupPipeline clamps rangeStart and rangeEnd in
     * place, so callers see the adjusted range through getConfig.
     */
    public static class VideoProcessFormat {
        public int width;
        public int height;
        public int bitrate;
        public int frameRate;
        public int profile;
        public int level;
        /**
         * Microseconds; a negative rangeEnd means to the end of the track.
         */
        public long rangeStart;
        public long rangeEnd;
        public ScaleTypeUtil.ScaleType scaleType;
        /**
         * Compared with the source SPS; any difference forces re-encoding.
         */
        public SeqParamSet sps;
        public List<SpeedConfig> speeds;
        public int rotation;
        /**
         * A crop with positive width and height forces re-encoding; keepOriginal is passed to the
         * renderer together with it.
         */
        public RectF crop;
        public SourceConfig watermarkConfig;
        public boolean keepOriginal = false;

        public VideoProcessFormat(int width, int height, int bitrate, int frameRate, int profile, int level, long rangeStart, long rangeEnd, ScaleTypeUtil.ScaleType scaleType, SeqParamSet sps) {
            this.width = width;
            this.height = height;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
            this.profile = profile;
            this.level = level;
            this.rangeStart = rangeStart;
            this.rangeEnd = rangeEnd;
            this.scaleType = scaleType;
            this.sps = sps;
        }

        @Override
        public String toString() {
            return "VideoProcessFormat:" + hashCode() + " <" +
                    "width:" + width + " " +
                    "height:" + height + " " +
                    "bitrate:" + bitrate + " " +
                    "frameRate:" + frameRate + " " +
                    "profile:" + profile + " " +
                    "level:" + level + " " +
                    "range:" + rangeStart + "~" + rangeEnd + " " +
                    "scaleType:" + scaleType + " " +
                    "crop:" + crop + " " +
                    "speeds:" + speeds + " " +
                    "sps:" + sps +
                    ">";
        }
    }
}
