/*
 * Cuts one or more time ranges out of a source video and hands them to a VideoStitcher, together
 * with the audio, filter, crop and overlay settings, to write one output file. setSourcePath must
 * be called first: it reads the duration and display size and resets the range list to the whole
 * video. The range methods then replace or append clamped ranges and keep cutDuration as their
 * running total. startCut checks disk space, turns each range into a stitcher source in
 * microseconds, and starts the stitcher. Stitcher callbacks are posted to the CutListener on the
 * calling thread's Looper, and the cutting flag blocks range edits and a second start until
 * success, cancel or error.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.MixTrack;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedConfig;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.source.SourceConfig;
import com.tordefen.screenrecorder.screen.recorder.media.util.DeviceUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The tool for cutting video.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP) public class MediaCutter {
    /**
     * Created anew by each startCut; any earlier instance is detached and cancelled first.
     */
    private VideoStitcher encoder;
    private String sourcePath;
    private String outputPath;
    private CutListener listener;
    private Handler handler;
    /**
     * True from a successful startCut until a success, cancel or error notification; while set,
     * the range methods return early and startCut returns 2.
     */
    private boolean cutting = false;
    /**
     * Source length in milliseconds, read from the retriever's duration metadata.
     */
    private long duration;
    /**
     * Sum of the lengths of all accepted ranges, in milliseconds; it scales the space estimate in
     * startCut.
     */
    private long cutDuration;
    /**
     * Cut ranges as (start, end) in source milliseconds; once setSourcePath has succeeded, every
     * path that would leave the list empty falls back to the whole video.
     */
    private final List<Pair<Long, Long>> segments = new ArrayList<>();
    /**
     * Display size; swapped relative to the encoded track when the track rotation is 90 or 270
     * degrees.
     */
    private int width, height;
    private float volume = 1.0f;
    /**
     * Only hasVideo gets the true initializer; hasAudio starts false.
     */
    private boolean hasAudio, hasVideo = true;
    private final List<MixTrack> audioEffects = new ArrayList<>();
    private final List<DecorationItem> videoFilters = new ArrayList<>();
    private final List<TimedFrame> audioFilters = new ArrayList<>();
    private final List<SpeedConfig> overlays = new ArrayList<>();
    /**
     * Defaults of -1 here and in the output size are passed to the stitcher unchanged when never
     * set.
     */
    private int frameRate = -1;
    private int outWidth = -1, outHeight = -1;
    private int rotation = 0;
    private RectF cropRect;
    private boolean cropFill;
    /**
     * Optional still-image sources from createOverlay, placed before and after the cut segments in
     * startCut.
     */
    private VideoStitcher.Source startOverlay, endOverlay;

    public MediaCutter() {
        try {
            // If the external storage lookup throws, outputPath stays null until setOutputPath
            // supplies one.
            outputPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/cut.tmp";
        } catch (Exception e) {

        }
    }

    /**
     * Fills duration, width, height, hasVideo and hasAudio. MediaUtil.getTrackFormats is indexed
     * with 0 for audio and 1 for video, and null means there is no such track. Any failure, such
     * as missing duration metadata making parseInt throw, leaves hasVideo false.
     */
    private void readSourceInfo(String path) {
        int videoTrack = 1, audioTrack = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        hasVideo = true;
        hasAudio = false;
        try {
            retriever.setDataSource(path);

            duration = Integer
                .parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            MediaFormat[] formats = MediaUtil.getTrackFormats(path);
            if (formats[videoTrack] == null) {
                reportEvent("unsupport_video", "NoVideoTrack");
                hasVideo = false;
            } else {
                // Example: a track stored as 1920x1080 with rotation 90 gives width 1080 and
                // height 1920.
                int degrees = MediaFormatUtil
                    .getIntOrDefault(formats[videoTrack], MediaFormat.KEY_ROTATION, 0);
                if (degrees == 90 || degrees == 270) {
                    width = formats[videoTrack].getInteger(MediaFormat.KEY_HEIGHT);
                    height = formats[videoTrack].getInteger(MediaFormat.KEY_WIDTH);
                } else {
                    width = formats[videoTrack].getInteger(MediaFormat.KEY_WIDTH);
                    height = formats[videoTrack].getInteger(MediaFormat.KEY_HEIGHT);
                }
            }
            hasAudio = formats[audioTrack] != null;
        } catch (Exception e) {
            hasVideo = false;
        } finally {
            // Both the checked IOException and runtime exceptions from release are swallowed, so a
            // failing release does not escape the read.
            try {
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            } catch (RuntimeException e) {
            }
        }
    }

    private static void reportEvent(String name, String message) {
        Logger.logMessage("media_sdk", name, message);
    }

    public synchronized void setListener(CutListener listener) {
        this.listener = listener;
    }

    /**
     * Set source video path.
     *
     * @param path Path of the source video
     */
    public synchronized boolean setSourcePath(String path) {
        // A missing or empty path leaves the previous source, duration and ranges untouched. A
        // valid path resets the ranges to the single range 0..duration, and the return value tells
        // whether a video track was found.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            this.sourcePath = path;
            readSourceInfo(path);
            cutDuration = duration;
            segments.clear();
            segments.add(new Pair<>(0L, this.cutDuration));
            return hasVideo;
        }
        MediaLog.error("dcr", "[setSourcePath] source path<" + path + "> error");
        return false;
    }

    /**
     * Get duration of the video
     *
     * @return If no source path set, it will throw {@link RuntimeException}
     */
    public synchronized int getDuration() {
        if (this.sourcePath == null) {
            throw new IllegalStateException("You must call setSourcePath first!");
        }

        // Milliseconds, narrowed to int.
        return (int) duration;
    }

    /**
     * Get video size of the video
     *
     * @return If no source path set, it will throw {@link RuntimeException}
     */
    public synchronized Size getVideoSize() {
        if (this.sourcePath == null) {
            throw new IllegalStateException("You must call setSourcePath first!");
        }

        return new Size(width, height);
    }

    /**
     * Set result video path.
     */
    public synchronized void setOutputPath(String path) {
        // A null or empty path is ignored, so the previous or default output path is kept.
        if (!TextUtils.isEmpty(path)) {
            this.outputPath = path;
        }
    }

    /**
     * Replace the records with a single record.
     *
     * @param start Start position in source video
     * @param end   end position in source video
     * @return return current total duration
     */
    public synchronized long addTimeRange(long start, long end) {
        return addRange(new Pair<>(start, end));
    }

    /**
     * Replace the records with a single record.
     *
     * @param record contain start position and end position in source video
     * @return return current total duration
     */
    public synchronized long addRange(Pair<Long, Long> record) {
        // While cutting, the ranges are frozen and the current total is returned unchanged.
        if (cutting) {
            return cutDuration;
        }
        // Clearing first makes this a replace; if the record is rejected, clampAndAddRange falls
        // back to the whole video.
        segments.clear();
        cutDuration = 0;
        return clampAndAddRange(record);
    }

    /**
     * Add a record.
     */
    public synchronized long clampAndAddRange(Pair<Long, Long> range) {
        if (cutting) {
            return cutDuration;
        }
        // A range is accepted only if it starts at or before the source end and ends after it
        // starts. The start is clamped to 0, the end to duration, and a negative end means the
        // source end. Example with duration 10000: (-500, 12000) is stored as (0, 10000) and adds
        // 10000, while (3000, 5000) adds 2000. Overlapping or repeated ranges are each stored and
        // each counted in the total.
        if (range != null && range.first <= duration && range.first < range.second) {
            long s = Math.max(range.first, 0);
            long e = range.second < 0 ? duration : Math.min(range.second, duration);
            cutDuration += e - s;
            // A new Pair is built only when clamping changed a bound; otherwise the caller's
            // instance is stored.
            if (s != range.first || e != range.second) {
                range = new Pair<>(s, e);
            }
            segments.add(range);
        } else if (segments.isEmpty()) {
            cutDuration = duration;
            segments.add(new Pair<>(0L, cutDuration));
        }
        return cutDuration;
    }

    /**
     * @param ranges records If this value is null or empty, the entire video
     *               will be cut.
     * @return return current total duration
     */
    public synchronized long addRanges(List<? extends Pair<Long, Long>> ranges) {
        if (cutting) {
            return cutDuration;
        }
        segments.clear();
        // Null or empty input, or input whose records are all rejected, selects the whole video.
        if (ranges == null || ranges.isEmpty()) {
            cutDuration = duration;
            segments.add(new Pair<>(0L, duration));
        } else {
            cutDuration = 0;
            for (Pair<Long, Long> record : ranges) {
                // This repeats clampAndAddRange's acceptance test, and clampAndAddRange then
                // appends the range and adds it to cutDuration.
                if (record != null && record.first <= duration && record.first < record.second) {
                    clampAndAddRange(record);
                }
            }
            if (segments.isEmpty()) {
                cutDuration = duration;
                segments.add(new Pair<>(0L, duration));
            }
        }
        return cutDuration;
    }

    public synchronized void setVolume(float volume) {
        // Zero is allowed; only negative values are refused.
        if (volume < 0) {
            throw new IllegalArgumentException("Make sure volume >= 0");
        }
        this.volume = volume;
    }

    public synchronized void setAudioEffects(List<MixTrack> list) {
        audioEffects.clear();
        if (list != null && !list.isEmpty()) {
            audioEffects.addAll(list);
        }
    }

    public synchronized void setVideoFilters(List<DecorationItem> items) {
        videoFilters.clear();
        if (items != null)
            videoFilters.addAll(items);
    }

    /**
     * Appends without clearing, unlike setVideoFilters.
     */
    public synchronized void addVideoFilters(List<DecorationItem> items) {
        videoFilters.addAll(items);
    }

    public synchronized void setAudioFilters(List<TimedFrame> list) {
        audioFilters.clear();
        if (list != null) {
            audioFilters.addAll(list);
        }
    }

    public synchronized void setOverlays(List<SpeedConfig> list) {
        overlays.clear();
        if (list != null) {
            overlays.addAll(list);
        }
    }

    /**
     * These plain setters are not synchronized; startCut reads their values when it builds the
     * stitcher and its sources.
     */
    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setOutputSize(int width, int height) {
        this.outWidth = width;
        this.outHeight = height;
    }

    public void setRotation(int degrees) {
        // Only quarter turns are accepted; the value goes into each segment source that startCut
        // builds.
        if (degrees != 0 && degrees != 90 && degrees != 180 && degrees != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + degrees);
        }
        rotation = degrees;
    }

    public void setCrop(RectF rectF, boolean fill) {
        cropFill = fill;
        cropRect = rectF;
    }

    /**
     * Each overlay is timed from 0 to endTime milliseconds on its own clock; a null or non-Bitmap
     * argument yields null and clears the overlay.
     */
    public void setStartOverlay(Object bitmap, long endTime) {
        this.startOverlay = createOverlay(bitmap, 0, endTime);
    }

    public void setEndOverlay(Object bitmap, long endTime) {
        this.endOverlay = createOverlay(bitmap, 0, endTime);
    }

    /**
     * Builds a still-image source from a Bitmap. The times go from milliseconds to microseconds,
     * type is set to 16, and the bitmap replaces the sourcePath given to the constructor. Stickers
     * and text overlays are switched off, scaling is FIT_XY, and the watermark config applies
     * TransparencyChangeFilter over the range 0 to 1000000.
     */
    private VideoStitcher.Source createOverlay(Object bitmap, long startTime, long endTime) {
        VideoStitcher.Source source = null;
        if (bitmap != null) {
            if (bitmap instanceof Bitmap) {
                source = new VideoStitcher.Source(sourcePath, startTime * 1000, endTime * 1000, 1, 0, null, true,
                    null);
                source.type = 16;
            }
            if (source != null) {
                source.path = bitmap;
                source.useStickers = false;
                source.useTextOverlays = false;
                source.scaleMode = ScaleTypeUtil.ScaleType.FIT_XY;
                SourceConfig sourceConfig = new SourceConfig();
                sourceConfig.timeRange = Pair.create(0L, 1000000L);
                sourceConfig.filterName = "TransparencyChangeFilter";
                source.watermark = sourceConfig;
            }
        }
        return source;
    }

    /**
     * Start handling the video source.
     *
     * @return 0 if the task starts, otherwise an error code.
     */
    public synchronized int startCut() {
        // Returns 0 when started, 2 if already cutting, 1 if the source is missing, 4 if the space
        // request exceeds 0xFFFFFFFF bytes, 3 if space is short, and 5 if the space check throws.
        long requestSize;
        if (cutting) {
            MediaLog.error("dcr",
                "[start] source path<" + sourcePath + "> error: cut has started");
            return 2;
        } else if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            MediaLog.error("dcr", "[start] source path<" + sourcePath + "> error");
            cutting = false;
            return 1;
        } else {
            // Estimates output bytes as the source file size scaled by the share of the duration
            // kept. Example: a 100 MB file of 60000 ms with cutDuration 30000 gives about 50 MB,
            // so about 70 MB is requested once 20 MB is added. The +1 guards against a zero
            // duration.
            requestSize =
                (long) (1.0 * cutDuration / (duration + 1) * new File(sourcePath).length());
            // request extra 20MB space
            requestSize += 20 * 1024 * 1024;

            MediaLog.info("dcr", "start cut and request size (KB):" + requestSize / 1024);
            if (requestSize > 0xFFFFFFFFL) {
                return 4;
            }
            try {
                if (!DeviceUtil.hasEnoughSpace(sourcePath, requestSize)) {
                    return 3;
                }
            } catch (Exception e) {
                return 5;
            }
        }

        // Set only after every check has passed, so the early returns leave the state unchanged.
        cutting = true;

        // Callbacks for this run are posted to the Looper of the thread that called startCut, when
        // it has one.
        initHandler();
        // Any file or directory already at the output path is removed before the stitcher writes
        // there.
        FileHelper.deleteRecursively(new File(outputPath));

        // A leftover stitcher has its listener removed before it is cancelled, so it no longer
        // reports to encoderListener.
        if (encoder != null) {
            encoder.setListener(null);
            encoder.cancel();
        }
        encoder = new VideoStitcher();
        // Values are handed over as stored: audioEffects through setOverlays, videoFilters through
        // setTextOverlays, audioFilters through setStickers, and frameRate through setMaxHeight.
        encoder.setOverlays(audioEffects);
        encoder.setTextOverlays(videoFilters);
        encoder.setStickers(audioFilters);
        encoder.setMaxHeight(frameRate);
        encoder.setOutputSize(outWidth, outHeight);
        encoder.setListener(encoderListener);

        // One source per range, each sharing the same volume, rotation, crop and overlays list;
        // range bounds become microseconds.
        List<VideoStitcher.Source> list = new ArrayList<>(segments.size());
        for (Pair<Long, Long> segment : segments) {
            VideoStitcher.Source source = new VideoStitcher.Source(sourcePath, segment.first * 1000L,
                segment.second * 1000L, volume, rotation, cropRect,
                cropFill, overlays);
            list.add(source);
        }

        // The list holds at least one segment here, because setSourcePath left at least one range.
        // The first segment takes the start overlay's watermark only if it has none, then the
        // overlay image is placed in front.
        if (startOverlay != null) {
            VideoStitcher.Source firstSource = list.get(0);
            if (firstSource.watermark == null) {
                firstSource.watermark = startOverlay.watermark;
            }
            list.add(0, startOverlay);
        }
        if (endOverlay != null) {
            list.add(endOverlay);
        }

        // Progress and results come back through encoderListener.
        encoder.start(outputPath, list);
        return 0;
    }

    /**
     * Cancel current task.
     */
    public synchronized void cancel() {
        // Only an active run is cancelled: the stitcher is detached and cancelled, and onCancel is
        // posted from here.
        if (cutting) {
            cutting = false;
            if (encoder != null) {
                encoder.setListener(null);
                encoder.cancel();
                encoder = null;
                notifyCancel();
            }
        }
    }

    /**
     * Each notify method captures the listener when it posts, so a later setListener does not
     * affect a callback already posted; the success, cancel and error notifications also clear
     * cutting.
     */
    private synchronized void notifyStart() {
        if (listener != null) {
            final CutListener l = listener;
            handler.post(new Runnable() {
                @Override public void run() {
                    l.onStart();
                }
            });
        }
    }

    private synchronized void notifyProgress(final int progress) {
        if (listener != null) {
            final CutListener l = listener;
            handler.post(new Runnable() {
                @Override public void run() {
                    l.onProgress(progress);
                }
            });
        }
    }

    private synchronized void notifySuccess(final String path, final long duration) {
        cutting = false;
        if (listener != null) {
            final CutListener l = listener;
            handler.post(new Runnable() {
                @Override public void run() {
                    l.onSuccess(path, duration);
                }
            });
        }
    }

    private synchronized void notifyCancel() {
        cutting = false;
        if (listener != null) {
            final CutListener l = listener;
            handler.post(new Runnable() {
                @Override public void run() {
                    l.onCancel();
                }
            });
        }
    }

    private synchronized void notifyError(final Exception exception) {
        cutting = false;
        if (listener != null) {
            final CutListener l = listener;
            handler.post(new Runnable() {
                @Override public void run() {
                    l.onError(exception);
                }
            });
        }
    }

    /**
     * Uses the current thread's Looper and falls back to the main Looper for threads without one.
     */
    private void initHandler() {
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        } else {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Maps stitcher events onto CutListener events; the stitcher's onFinished is reported as
     * onCancel.
     */
    private VideoStitcher.StitchListener encoderListener = new VideoStitcher.StitchListener() {
        @Override public void onStarted() {
            notifyStart();
        }

        @Override public void onSuccess(String path, long time) {
            notifySuccess(path, time);
        }

        @Override public void onFinished() {
            notifyCancel();
        }

        @Override public void onError(Exception e) {
            notifyError(e);
        }

        @Override public void onProgress(int progress) {
            notifyProgress(progress);
        }
    };

    /**
     * Listener for video cutting.
     */
    public interface CutListener {
        void onStart();

        void onProgress(int progress);

        void onError(Exception exception);

        void onSuccess(String path, long duration);

        void onCancel();
    }
}
