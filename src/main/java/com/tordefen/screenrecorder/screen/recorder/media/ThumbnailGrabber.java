/*
 * Decodes single video frames at requested times and returns them as Bitmaps, optionally scaled to
 * a target size. The grab-size setters can be called before or after a source is set. Before, they
 * only record a pending setting. After, they compute a 16-aligned grabWidth/grabHeight and rebuild
 * the output surface. setupDecoder opens a VideoDecoder, reads size and rotation, replays the
 * pending settings in onVideoSizeKnown, and renders into a DrawWrapper whose own thread owns a
 * BaseSurface. getThumbnailBitmapAt seeks, blocks on stateLock until decoderListener reports a
 * frame, end of stream, error or release, and then asks the DrawWrapper thread for the pixels.
 * lock guards the decoder, wrapper and size fields, stateLock guards the handshake state, and
 * thumbLock lets only one grab run at a time.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.video.VideoDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.extractor.MediaInfoExtractor;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Track;
import com.tordefen.screenrecorder.screen.recorder.media.gl.BaseSurface;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.io.FileDescriptor;
import java.io.IOException;

@TargetApi(21)
public class ThumbnailGrabber {
    /**
     * Replaced on every setupDecoder and set to null by release.
     */
    private VideoDecoder videoDecoder;
    private DrawWrapper drawWrapper;
    private String videoPath;
    private FileDescriptor videoFd;
    /**
     * Display size after rotation. It is null until the first successful onVideoSizeKnown, and
     * each setter uses that null to decide between storing a setting and applying it.
     */
    private Size videoSize;

    /**
     * Pending settings, with -1 or null meaning unset. A setter called before the source is open
     * clears the others, so only the last one is replayed at open.
     */
    private float grabScale = -1f;
    private int maxSmallWidth = -1;
    private int maxSize = -1;
    private Size grabSize = null;
    private ScaleTypeUtil.ScaleType grabMode = ScaleTypeUtil.ScaleType.UNKNOWN;
    /**
     * Size of the output surface, always rounded up to a multiple of 16 except where it is copied
     * from the video size in onVideoSizeKnown.
     */
    private int grabWidth = -1;
    private int grabHeight = -1;
    private final Object lock = new Object();

    /**
     * Handshake values between waitForFrame and decoderListener. STATE_RELEASE is sticky:
     * notifyState ignores every change once it is set, and only the direct assignment in
     * setupDecoder returns to STATE_IDLE.
     */
    private static final int STATE_IDLE = -1;
    private static final int STATE_RESULT = 1;
    private static final int STATE_RELEASE = 2;
    private static final int STATE_REOPEN = 3;
    private static final int STATE_EOS_RESET = 0;

    private int state = STATE_IDLE;
    private final Object stateLock = new Object();

    private boolean skipFrameIndex = false;

    /**
     * Microsecond times that findSyncBefore scans assuming ascending order. It stays null when the
     * index is skipped.
     */
    private long[] frameIndex;

    private final Object thumbLock = new Object();
    /**
     * Written from the decoder callback and read in seekAndDecode to decide whether decoding can
     * continue forward without a flush.
     */
    private long lastSampleTime = -1;

    /**
     * When set, the sync frame index is not parsed before the decoder is set up.
     */
    public void setSkipFrameIndex(boolean skipFrameIndex) {
        this.skipFrameIndex = skipFrameIndex;
    }

    /**
     * The fd is cleared so openSource and setupDecoder pick the path. Throws IOException when the
     * source cannot be indexed or decoded.
     */
    public void setVideoPath(String videoPath) throws IOException {
        synchronized (lock) {
            this.videoPath = videoPath;
            videoFd = null;
            openSource();
        }
    }

    public void setVideoFd(FileDescriptor videoFd) throws IOException {
        synchronized (lock) {
            this.videoFd = videoFd;
            videoPath = null;
            openSource();
        }
    }

    /**
     * The frame index is parsed first unless skipped, then the decoder is built. Failure at either
     * step becomes one IOException naming the source.
     */
    private void openSource() throws IOException {
        boolean b = false;
        if (skipFrameIndex || parseFrameIndex()) {
            if (setupDecoder()) {
                b = true;
            }
        }

        if (!b) {
            throw new IOException("Video "
                    + (videoPath != null ? videoPath : videoFd)
                    + " cannot be parsed.");
        }
    }

    /**
     * Non-positive scales are ignored. Example: a 1080x1920 video at 0.25 gives 270x480, which is
     * aligned to 272x480.
     */
    public void setGrabScale(float grabScale) throws IOException {
        if (grabScale <= 0) return;

        synchronized (lock) {
            if (videoSize == null) {
                this.grabScale = grabScale;
                grabWidth = -1;
                grabHeight = -1;
                maxSmallWidth = -1;
                maxSize = -1;
                grabSize = null;
                return;
            }

            int width = (int) (videoSize.getWidth() * grabScale);
            int height = (int) (videoSize.getHeight() * grabScale);

            // align to multiples of 16
            grabWidth = (width + 0xf) & ~0xf;
            grabHeight = (height + 0xf) & ~0xf;

            // Rebuilding runs only when a decoder already exists. When reached from
            // onVideoSizeKnown inside setupDecoder, videoDecoder has just been nulled, so no
            // rebuild happens there.
            if (videoDecoder != null
                    && !updateDecoderSurface()) {
                throw new IOException("Scale " + grabScale
                        + " cannot be set");
            }

            MediaLog.info("dtgr", "[setGrabScale]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * The size is reduced only when the short side exceeds the limit. Example: 1920x1080 with 720
     * gives height 720 and width 1920/1080*720 = 1280, so 1280x720. A short side already within
     * the limit leaves grabWidth/grabHeight as they were.
     */
    public void setGrabMaxSmallWidth(int maxSmallWidth) throws IOException {
        if (maxSmallWidth < 0) return;

        synchronized (lock) {
            if (videoSize == null) {
                this.maxSmallWidth = maxSmallWidth;
                maxSize = -1;
                grabScale = -1f;
                grabWidth = -1;
                grabHeight = -1;
                grabSize = null;
                return;
            }

            int width = videoSize.getWidth();
            int height = videoSize.getHeight();
            int minSize = Math.min(width, height);
            if (minSize > maxSmallWidth) {
                computeGrabSize(width, height, maxSmallWidth, width > height);

                if (videoDecoder != null
                        && !updateDecoderSurface()) {
                    throw new IOException("Max small width "
                            + maxSmallWidth + " cannot be set");
                }
            }
            MediaLog.info("dtgr", "[setGrabMaxSmallWidth]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * The size is reduced only when the long side exceeds maxSize. For a portrait video,
     * scaleWidth is true, so the height is clamped. Example: 1080x1920 with 960 gives h = 960 and
     * w = 540, which aligns to 544x960.
     */
    public void setGrabMaxSize(int maxSize) throws IOException {
        if (maxSize < 0) return;

        synchronized (lock) {
            if (videoSize == null) {
                this.maxSize = maxSize;
                maxSmallWidth = -1;
                grabScale = -1f;
                grabWidth = -1;
                grabHeight = -1;
                grabSize = null;
                return;
            }

            int width = videoSize.getWidth();
            int height = videoSize.getHeight();
            int longSide = Math.max(width, height);
            if (longSide > maxSize) {
                computeGrabSize(width, height, maxSize, width < height);

                if (videoDecoder != null
                        && !updateDecoderSurface()) {
                    throw new IOException("Max size " + maxSize
                            + " cannot be set");
                }
            }

            MediaLog.info("dtgr", "[setGrabMaxSize]: " + grabWidth + "x" + grabHeight);
        }
    }

    /**
     * Fits the frame into a width x height box using scaleType; non-positive sizes are ignored. A
     * video that already fits inside the box keeps its current grab size and uses ScaleType
     * UNKNOWN.
     */
    public void grabInto(int width, int height, ScaleTypeUtil.ScaleType scaleType) throws IOException {
        if (width <= 0 || height <= 0) return;

        synchronized (lock) {
            if (videoSize == null) {
                grabSize = new Size(width, height);
                grabMode = scaleType;
                maxSize = -1;
                maxSmallWidth = -1;
                grabScale = -1f;
                grabWidth = -1;
                grabHeight = -1;
                return;
            }

            int videoWidth = videoSize.getWidth();
            int videoHeight = videoSize.getHeight();
            if (videoWidth <= width && videoHeight <= height) {
                // no need to scale up if video is smaller than the grab size
                grabMode = ScaleTypeUtil.ScaleType.UNKNOWN;
                MediaLog.info("dtgr", "[grabInto]: " + grabWidth + "x" + grabHeight
                        + " " + width + "x" + height);
                return;
            }

            // The box is rounded up; for example, 100x100 becomes 112x112.
            grabWidth = (width + 0xf) & ~0xf;
            grabHeight = (height + 0xf) & ~0xf;
            grabMode = scaleType;

            if (videoDecoder != null
                    && !updateDecoderSurface()) {
                throw new IOException("Grab into " + width + "x" + height
                        + " cannot be set");
            }

            MediaLog.info("dtgr", "[grabInto]: " + grabWidth + "x" + grabHeight + " " + width + "x" + height);
        }
    }

    /**
     * Returns null when no frame arrives, for example at end of stream, after a decode error,
     * after release, or on interrupt. The sufficient flag is forwarded to seekAndDecode.
     */
    public Bitmap getThumbnailBitmapAt(long timeUs, boolean sufficient) {
        long startTime = System.currentTimeMillis();
        Bitmap bitmap = null;
        synchronized (thumbLock) {
            if (waitForFrame(timeUs, sufficient)) {
                bitmap = getBitmap();
                MediaLog.info("dtgr", "getThumbnailBitmapAt cost " + (System.currentTimeMillis() - startTime) + "ms");
            }
        }
        return bitmap;
    }

    /**
     * Setting STATE_RELEASE first wakes a thread blocked in waitForFrame. Because that state is
     * sticky, later grabs return null until setupDecoder runs again.
     */
    public void release() {
        notifyState(STATE_RELEASE);
        synchronized (lock) {
            MediaLog.info("dtgr", "release video decoder and draw wrapper");
            if (videoDecoder != null) {
                videoDecoder.release();
                videoDecoder = null;
            }

            if (drawWrapper != null) {
                drawWrapper.stop();
                drawWrapper = null;
            }
        }
    }

    public void releaseThumbGrabber() {
        MediaLog.info("dtgr", "release thumb grabber");
        release();
    }

    /**
     * When scaleWidth is true, the height is clamped to maxSize and the width follows the aspect
     * ratio; otherwise it is the reverse. Float division is truncated to int, then both sides are
     * rounded up to 16.
     */
    private void computeGrabSize(int width, int height, int maxSize, boolean scaleWidth) {
        int w;
        int h;

        if (scaleWidth) {
            h = height <= maxSize ? height : maxSize;
            w = (int) ((float) width / height * h);
        } else {
            w = width <= maxSize ? width : maxSize;
            h = (int) ((float) height / width * w);
        }

        w = (w + 0xf) & ~0xf;
        h = (h + 0xf) & ~0xf;

        grabWidth = w;
        grabHeight = h;
    }

    /**
     * Prefers the sync-sample times and falls back to all sample timestamps. It returns true
     * whenever a video track exists, even if neither array is usable, leaving frameIndex
     * unchanged. It returns false on IOException or when there is no video track.
     */
    private boolean parseFrameIndex() {
        try {
            MediaInfoExtractor parser = new MediaInfoExtractor();
            if (videoPath != null) {
                parser.setDataSource(videoPath);
            } else {
                parser.setDataSource(videoFd);
            }
            Track track = parser.getVideoTrack();
            if (track != null) {
                long[] syncs = track.sampleTable.syncSampleTimes;
                long[] frames = track.sampleTable.timestamps;
                if (syncs != null && syncs.length > 0) {
                    MediaLog.info("dtgr", "syncs.length:" + syncs.length + " frames.length:"
                            + (frames != null ? frames.length : 0));
                    frameIndex = syncs;
                } else if (frames != null && frames.length > 0) {
                    frameIndex = frames;
                    MediaLog.info("dtgr", "frames.length:" + frames.length);
                }
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Rotations of 90 or 270 swap the sides, so 1920x1080 rotated 90 becomes 1080x1920. The
     * pending settings are then replayed in a fixed order, so a later one overwrites the size from
     * an earlier one.
     */
    private void onVideoSizeKnown(int width, int height, int rotationDegrees) throws IOException {
        if (rotationDegrees == 0 || rotationDegrees == 180 || rotationDegrees == -1) /**
         * If rotation was not set,rotationDegrees
         * default value is -1;
         */ {
            videoSize = new Size(width, height);
        } else {
            videoSize = new Size(height, width);
        }

        Log.i("dtgr", "video size:" + videoSize + " rotationDegree:" + rotationDegrees);

        // Starts from the full video size; the stored grab settings below may change it.
        grabWidth = videoSize.getWidth();
        grabHeight = videoSize.getHeight();

        if (grabScale > 0f) {
            setGrabScale(grabScale);
        }

        if (maxSmallWidth > 0) {
            setGrabMaxSmallWidth(maxSmallWidth);
        }

        if (maxSize > 0) {
            setGrabMaxSize(maxSize);
        }

        if (grabSize != null) {
            grabInto(grabSize.getWidth(), grabSize.getHeight(), grabMode);
        }

        Log.i("dtgr", "grab size:" + grabWidth + "x" + grabHeight);
    }

    /**
     * Setting STATE_RELEASE first wakes any waiter before the old wrapper and decoder are torn
     * down. Returns false if the source cannot be opened, width or height is missing from the
     * format, or the codec cannot be created. In that last case releaseThumbGrabber also stops the
     * freshly created wrapper.
     */
    public boolean setupDecoder() {
        notifyState(STATE_RELEASE);

        synchronized (lock) {
            if (drawWrapper != null)
                drawWrapper.stop();

            Log.i("dtgr", "setupDecoder videoSize:" + videoSize + " grabSize:"
                    + grabWidth + "x" + grabHeight);

            if (videoDecoder != null) {
                videoDecoder.setListener(null);
                videoDecoder.release();
                videoDecoder = null;
            }

            VideoDecoder decoder = new VideoDecoder();
            boolean b = videoPath != null ? decoder.setDataSource(videoPath)
                    : decoder.setDataSource(videoFd);

            if (!b) {
                decoder.release();
                return false;
            }

            MediaFormat format = decoder.getFormat();
            try {
                onVideoSizeKnown(format.getInteger(MediaFormat.KEY_WIDTH),
                        format.getInteger(MediaFormat.KEY_HEIGHT),
                        MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_ROTATION, -1));
            } catch (Exception e) {
                decoder.release();
                return false;
            }

            decoder.setListener(decoderListener);

            // The video's width and height go into the wrapper's bitRate and frameRate parameters.
            // getSurface blocks until the wrapper thread has built its BaseSurface, and returns
            // null if that failed.
            drawWrapper = DrawWrapper.create(grabWidth, grabHeight,
                    videoSize.getWidth(), videoSize.getHeight(), grabMode);
            decoder.setSurface(drawWrapper.getSurface());
            decoder.setKeepReading(false);

            if (!decoder.createCodec()) {
                decoder.release();
                releaseThumbGrabber();
                return false;
            }

            // Assigned directly rather than through notifyState, because notifyState would ignore
            // any change after the STATE_RELEASE set at the top.
            state = STATE_IDLE;
            videoDecoder = decoder;

            return true;
        }
    }

    /**
     * Swaps in a wrapper at the current grab size and recreates the codec onto its surface.
     * Returns false when there is no decoder.
     */
    private boolean updateDecoderSurface() {
        synchronized (lock) {
            if (videoDecoder == null)
                return false;

            if (drawWrapper != null)
                drawWrapper.stop();

            drawWrapper = DrawWrapper.create(grabWidth, grabHeight,
                    videoSize.getWidth(), videoSize.getHeight(), grabMode);
            videoDecoder.setSurface(drawWrapper.getSurface());

            return videoDecoder.recreateCodec();
        }
    }

    /**
     * With sufficient set, a flush is avoided when the last decoded sample lies between the
     * preceding index entry and timeUs. Example: index [0, 2000000, 4000000], last sample 2500000,
     * request 3000000 finds sync 2000000, so decoding continues without a flush. A request for
     * 1000000 finds sync 0, but the last sample is not earlier than the target, so a full seek is
     * done.
     */
    private boolean seekAndDecode(long timeUs, boolean sufficient) {
        boolean b = false;

        synchronized (lock) {
            if (videoDecoder != null) {
                boolean flush = true;
                if (sufficient) {
                    long syncTimeUs = findSyncBefore(timeUs);
                    if (syncTimeUs < 0
                            || lastSampleTime < syncTimeUs
                            || lastSampleTime >= timeUs) {
                        videoDecoder.seek(timeUs, -1, true);
                    } else {
                        videoDecoder.seek(timeUs, -1, true, false);
                        flush = false;
                    }
                } else
                    videoDecoder.seek(timeUs, -1, false);

                // The listener pauses the decoder after each frame, so later requests resume it.
                // Only the first request after setup starts it.
                if (videoDecoder.isPaused()) {
                    if (flush)
                        videoDecoder.flush();
                    videoDecoder.resume();
                } else {
                    videoDecoder.start();
                }

                b = true;
            }
        }

        return b;
    }

    /**
     * The wait ends on any state other than STATE_IDLE. After a decode error, STATE_REOPEN
     * rebuilds the decoder for later calls. The current request still returns false, because
     * setupDecoder leaves the state at STATE_IDLE. An interrupt also ends with false.
     */
    private boolean waitForFrame(long timeUs, boolean sufficient) {
        boolean isResult = false;
        // Set before the decoder is started, so a frame it reports at once is not overwritten.
        notifyState(STATE_IDLE);
        if (seekAndDecode(timeUs, sufficient)) {
            synchronized (stateLock) {
                if (state != STATE_RELEASE) {
                    try {
                        while (state == STATE_IDLE) {
                            stateLock.wait();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (state == STATE_REOPEN) {
                        release();
                        setupDecoder();
                    }

                    if (state == STATE_RESULT) {
                        isResult = true;
                    }
                }
            }
        }

        return isResult;
    }

    /**
     * Returns the last index entry at or before timeUs, or -1 when none exists or no index was
     * parsed. Example: [0, 2000000, 4000000] with 3000000 gives 2000000.
     */
    private long findSyncBefore(long timeUs) {
        long result = -1;

        if (frameIndex != null && frameIndex.length > 0) {
            for (long t : frameIndex) {
                if (t > timeUs)
                    break;
                result = t;
            }
        }

        return result;
    }

    private BaseMediaDecoder.StateListener decoderListener = new BaseMediaDecoder.StateListener() {
        @Override
        public void onDecodeStart(BaseMediaDecoder decoder, boolean audio) {
        }

        @Override
        public void onDecodeStop(BaseMediaDecoder decoder, boolean audio) {
        }

        // Pausing stops further output, and STATE_REOPEN makes the waiting thread rebuild the
        // decoder.
        @Override
        public void onDecodeError(BaseMediaDecoder decoder, boolean audio, Exception e) {
            decoder.pause();
            notifyState(STATE_REOPEN);
        }

        @Override
        public void onInputFormatReceived(BaseMediaDecoder decoder, boolean audio,
                                         MediaFormat format) {
        }

        @Override
        public void onOutputFormatReceived(BaseMediaDecoder decoder, boolean audio,
                                          MediaFormat format) {
        }

        @Override
        public void onBufferReady(BaseMediaDecoder decoder, boolean audio,
                                  MediaBuffer buffer) {
            // Pausing after every buffer delivers exactly one frame per request. A buffer that
            // carries the end-of-stream flag with size 0 has no picture, so it does not count as a
            // result.
            lastSampleTime = buffer.timeUs;
            buffer.notifyListener(true);
            decoder.pause();
            if ((buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0 || buffer.info.size > 0) {
                notifyState(STATE_RESULT);
            }
        }

        @Override
        public void onDecodeReachEOS(BaseMediaDecoder decoder, boolean audio) {
            // A STATE_RESULT already reported for this request is kept. Otherwise STATE_EOS_RESET
            // ends the wait with no bitmap.
            decoder.flush();
            if (state != STATE_RESULT)
                notifyState(STATE_EOS_RESET);
        }
    };

    /**
     * After STATE_RELEASE, calls do nothing. notify() wakes one thread, which is enough because
     * only waitForFrame waits here and thumbLock lets only one grab wait at a time.
     */
    private void notifyState(int newState) {
        synchronized (stateLock) {
            if (state != STATE_RELEASE) {
                state = newState;
                stateLock.notify();
            }
        }
    }

    /**
     * The wrapper is read under lock, but the wait happens outside it, so release or setupDecoder
     * can take lock meanwhile and stop the wrapper, which ends the wait with null.
     */
    private Bitmap getBitmap() {
        DrawWrapper wrapper;
        synchronized (lock) {
            wrapper = drawWrapper;
            if (wrapper == null)
                return null;
        }
        return wrapper.awaitBitmap();
    }

    /**
     * 获取视频缩略图
     * 调用该方法时需要在worker thread
     *
     * @param videoFd         视频文件描述
     * @param timeUs          时间点
     * @param thumbnailWidth  缩略图宽度，传0或小于0时使用视频原始尺寸
     * @param thumbnailHeight 缩略图高度，传0或小于0时使用视频原始尺寸
     * @return 缩略图，失败时返回null
     */
    public static Bitmap grabThumbnail(FileDescriptor videoFd, long timeUs,
                                       int thumbnailWidth, int thumbnailHeight) {
        // grabInto runs before setVideoFd, so the box is stored and then applied when the source
        // opens; non-positive sizes keep the full video size. Any exception yields null, and the
        // finally block always releases the decoder and wrapper.
        ThumbnailGrabber grabber = new ThumbnailGrabber();
        try {
            grabber.setSkipFrameIndex(true);
            grabber.grabInto(thumbnailWidth, thumbnailHeight, ScaleTypeUtil.ScaleType.CENTER_CROP);
            grabber.setVideoFd(videoFd);
            return grabber.getThumbnailBitmapAt(timeUs, false);
        } catch (Exception ignored) {
        } finally {
            grabber.releaseThumbGrabber();
        }
        return null;
    }

    /**
     * Runs a thread that creates a BaseSurface and then serves bitmap requests one at a time. It
     * coordinates through its own lock using surfaceReady, requestPending and bitmapReady.
     */
    private static class DrawWrapper implements Runnable {
        private final Object lock = new Object();
        /**
         * Cleared by stop; every wait loop in this class exits once it is false.
         */
        boolean running = true;
        private BaseSurface encoder;
        private boolean surfaceReady = false;
        private boolean requestPending = false;
        private Bitmap bitmap = null;
        private boolean bitmapReady = false;

        private int width, height;
        private int bitRate, frameRate;
        private ScaleTypeUtil.ScaleType grabMode;

        /**
         * ThumbnailGrabber passes the video's width and height in the bitRate and frameRate slots,
         * and run() hands them to setInputSize.
         */
        private DrawWrapper(int width, int height, int bitRate, int frameRate,
                            ScaleTypeUtil.ScaleType grabMode) {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.frameRate = frameRate;
            this.grabMode = grabMode;
        }

        public static DrawWrapper create(int width, int height, int bitRate, int frameRate,
                                         ScaleTypeUtil.ScaleType grabMode) {
            DrawWrapper wrapper = new DrawWrapper(width, height,
                    bitRate, frameRate,
                    grabMode);
            new Thread(wrapper, "draw wrapper").start();
            return wrapper;
        }

        /**
         * Waits for setup, posts one request, and waits for the worker to mark it done. Returns
         * null if the wrapper was stopped or setup failed, and also returns the null bitmap when
         * grabBitmap threw.
         */
        public Bitmap awaitBitmap() {
            try {
                synchronized (lock) {
                    while (running && !surfaceReady) {
                        lock.wait();
                    }

                    if (!running || !surfaceReady || encoder == null)
                        return null;

                    // The previous result is cleared so a stale bitmap from an earlier request
                    // cannot be returned.
                    bitmap = null;
                    bitmapReady = false;
                    requestPending = true;
                    lock.notifyAll();

                    while (running && !bitmapReady) {
                        lock.wait();
                    }
                    requestPending = false;
                    if (!running || !bitmapReady)
                        return null;

                    return bitmap;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Wakes every waiter. The worker thread releases the encoder itself after leaving its
         * loop.
         */
        public void stop() {
            synchronized (lock) {
                if (encoder != null) {
                    encoder.quit();
                }
                running = false;
                lock.notifyAll();
            }
        }

        public Surface getSurface() {
            synchronized (lock) {
                while (running && !surfaceReady) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // This loop returns on its first pass, so it acts as a single check.
                while (running && surfaceReady && encoder != null) {
                    return encoder.getSurface();
                }
            }
            return null;
        }

        /**
         * A setup failure leaves encoder null but still marks surfaceReady, so getSurface and
         * awaitBitmap wake and return null instead of blocking.
         */
        @Override
        public void run() {
            try {
                encoder = new BaseSurface(width, height);
                encoder.setup(true);
                encoder.setInputSize(bitRate, frameRate, grabMode);
            } catch (Exception e) {
                if (encoder != null) {
                    encoder.release();
                    encoder = null;
                }
            }

            synchronized (lock) {
                surfaceReady = true;
                lock.notify();
            }

            if (encoder != null) {
                while (running) {
                    try {
                        synchronized (lock) {
                            while (running && !requestPending) {
                                lock.wait();
                            }
                            if (!running)
                                break;
                        }

                        if (running && requestPending) {
                            // grabBitmap runs outside the lock, so stop() and other callers are
                            // not blocked during the grab. The result is published by the
                            // synchronized block below.
                            bitmap = encoder.grabBitmap();
                        }
                    } catch (Exception e) {
                        bitmap = null;
                    }

                    // Marks the request done even when grabBitmap threw, leaving bitmap null.
                    synchronized (lock) {
                        requestPending = false;
                        bitmapReady = true;
                        lock.notifyAll();
                    }
                }

                MediaLog.info("dtgr", "DrawWrapper break while");
                // The encoder is released on the thread that created it.
                encoder.release();
            }
        }
    }
}
