/*
 * Joins a list of sources into one AVC output file on a background thread. start checks the
 * sources, deletes any existing output and launches a StitchTask. The task first derives a single
 * output format from the longest video source. It then transcodes each source in order through its
 * own TranscodeSession, retiming samples onto one continuous timeline and feeding them to a single
 * muxer. Overlay audio, text decorations and stickers are copied at start and shared by every
 * segment. Listener callbacks are posted to a Handler; only the current task may report, and
 * success, finish and error each reset the stitcher so it can start again.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.timeline.source.SourceConfig;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.FrameTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.extractor.MediaInfoExtractor;
import com.tordefen.screenrecorder.screen.recorder.media.h264.sps.SeqParamSet;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Track;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaMuxerWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaSimpleSource;
import com.tordefen.screenrecorder.screen.recorder.media.transcode.TranscodeSession;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.AudioProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.BackgroundAudioMixer;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.MixTrack;
import com.tordefen.screenrecorder.screen.recorder.media.render.ImageProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.render.VideoProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedConfig;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.AvcConfigUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.BitmapUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.CodecProfileUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.DeviceUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.ExceptionUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.ScaleTypeUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;
import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The setters fill this object's lists, and start hands those lists to a new StitchTask, which
 * copies them. Setter calls made after start therefore do not reach a running task.
 */
public class VideoStitcher {

    private static final String TAG = "dvsr";
    /**
     * Overlay audio tracks. The task filters its own copy in prepareOverlays and mixes what
     * remains through a BackgroundAudioMixer.
     */
    private final List<MixTrack> overlays = new ArrayList<>();
    private final List<DecorationItem> textOverlays = new ArrayList<>();
    private final List<TimedFrame> stickers = new ArrayList<>();
    /**
     * Running task, or null when idle. isCurrentTask compares callbacks against it, so events from
     * a replaced task are dropped.
     */
    private StitchTask stitchTask;
    /**
     * Re-created by initHandler on every start, so callbacks follow the looper of the latest
     * caller.
     */
    private Handler handler;
    private StitchListener listener;
    /**
     * Set by start and cleared by cancel and by each terminal notify method; while it is true,
     * start returns 2.
     */
    private boolean started;

    // desired maximum height
    private int maxHeight = -1;
    // desire output size
    private int outputWidth = -1;
    private int outputHeight = -1;

    public VideoStitcher() {
        started = false;
    }

    /**
     * A null or empty argument leaves the list empty. The task then skips overlay mixing.
     */
    public synchronized void setOverlays(List<MixTrack> overlays) {
        this.overlays.clear();
        if (overlays == null || overlays.isEmpty()) {
            return;
        }
        this.overlays.addAll(overlays);
    }

    /**
     * Null clears the list. When the list is empty at start, the task builds no DecorationTimeline
     * and segments get no text overlays.
     */
    public synchronized void setTextOverlays(List<DecorationItem> overlays) {
        this.textOverlays.clear();
        if (overlays == null) {
            return;
        }
        this.textOverlays.addAll(overlays);
    }

    /**
     * Null clears the list. A non-empty list at start makes prepareOutput force FIT_CENTER and a
     * landscape width of at least height * 16 / 9.
     */
    public synchronized void setStickers(List<TimedFrame> stickers) {
        this.stickers.clear();
        if (stickers == null) {
            return;
        }
        this.stickers.addAll(stickers);
    }

    /**
     * Must call before start is called.
     */
    public void setMaxHeight(int maxHeight) {
        // A value of zero or less disables the cap. Otherwise prepareOutput scales a taller output
        // down to this height and keeps the aspect ratio.
        this.maxHeight = maxHeight;
    }

    /**
     * Takes effect only when both values are greater than zero. They then replace the size derived
     * from the sources and switch scaling to FIT_CENTER.
     */
    public void setOutputSize(int outputWidth, int outputHeight) {
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
    }

    /**
     * @return
     * 0 - all right
     * 1 - source error
     * 2 - has started
     */
    public int start(String destPath, List<Source> sources) {
        // Missing arguments throw. Bad sources return 1 before the started check, so invalid input
        // reports 1 even while a task is running.
        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("[start] destPath cannot be empty");
        }
        if (sources == null || sources.isEmpty()) {
            throw new IllegalArgumentException("[start] sources cannot be empty");
        }
        if (!validateSources(sources)) {
            MediaLog.error(TAG, "[start] source error");
            return 1;
        }
        if (started) {
            MediaLog.error(TAG, "[start] has started");
            return 2;
        }
        // Set before the thread starts, so a second call returns 2 until cancel or a terminal
        // callback clears it.
        started = true;
        initHandler();
        // The old output is removed first, so a leftover file never survives into the new run.
        FileHelper.deleteRecursively(new File(destPath));
        // Reassigning stitchTask below also makes isCurrentTask reject any later callbacks from
        // the old task.
        if (stitchTask != null) {
            stitchTask.cancel();
        }
        stitchTask = new StitchTask(destPath, sources, overlays, textOverlays, stickers);
        stitchTask.setMaxHeight(maxHeight);
        stitchTask.setOutputSize(outputWidth, outputHeight);
        // Returns at once; all work and every callback happen after this point, off the calling
        // thread.
        new Thread(stitchTask, "StitchTask").start();
        return 0;
    }

    /**
     * Does nothing unless started. Clearing stitchTask makes isCurrentTask accept any task again,
     * so the cancelled task's own muxer callbacks can still deliver onFinished.
     */
    public void cancel() {
        if (started) {
            Log.i(TAG, "cancel");
            started = false;
            StitchTask task = stitchTask;
            if (task != null) {
                task.cancel();
                stitchTask = null;
            }
        }
    }

    public synchronized void setListener(StitchListener listener) {
        this.listener = listener;
    }

    /**
     * Callbacks go to the looper of the thread that called start, or to the main looper if that
     * thread has none.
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
     * A video source needs a non-empty String path to an existing file. A source where isAudio()
     * is true only needs a non-null path object. Any other type passes.
     */
    private boolean validateSources(List<Source> sources) {
        for (Source source : sources) {
            String path = source.isVideo() ? (String)source.path : null;
            if (source.isVideo() && (TextUtils.isEmpty(path) || !new File(path).exists())) {
                return false;
            }
            if (source.isAudio() && source.path == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when idle or when the caller is the registered task, so a task replaced by a newer
     * start stays silent.
     */
    private synchronized boolean isCurrentTask(StitchTask currentTask) {
        return (stitchTask == null || stitchTask == currentTask);
    }

    private synchronized void notifyStarted(final StitchTask currentTask) {
        if (!isCurrentTask(currentTask)) {
            return;
        }
        if (listener != null) {
            handler.post(new Runnable() {
                // The listener is captured when the runnable is posted, so a later setListener
                // does not redirect a callback already queued.
                final StitchListener currentListener = listener;
                @Override
                public void run() {
                    currentListener.onStarted();
                }
            });
        }
    }

    /**
     * Progress changes no state; only the current task's values are forwarded.
     */
    private synchronized void notifyProgress(final StitchTask currentTask, final int progress) {
        if (!isCurrentTask(currentTask)) {
            return;
        }
        if (listener != null) {
            handler.post(new Runnable() {
                final StitchListener currentListener = listener;
                @Override
                public void run() {
                    currentListener.onProgress(progress);
                }
            });
        }
    }

    /**
     * Success, finish and error are terminal. Each clears started and the task so start can be
     * called again.
     */
    private synchronized void notifySuccess(final StitchTask currentTask, final String outputPath, final long durationMs) {
        if (!isCurrentTask(currentTask)) {
            return;
        }
        started = false;
        stitchTask = null;
        if (listener != null) {
            handler.post(new Runnable() {
                final StitchListener currentListener = listener;
                @Override
                public void run() {
                    currentListener.onSuccess(outputPath, durationMs);
                }
            });
        }
    }

    private synchronized void notifyFinished(final StitchTask currentTask) {
        if (!isCurrentTask(currentTask)) {
            return;
        }
        started = false;
        stitchTask = null;
        if (listener != null) {
            handler.post(new Runnable() {
                final StitchListener currentListener = listener;
                @Override
                public void run() {
                    currentListener.onFinished();
                }
            });
        }
    }

    /**
     * handleError calls this after deleting the output. Clearing started and stitchTask lets start
     * run again.
     */
    private synchronized void notifyError(final StitchTask currentTask, final Exception error) {
        if (!isCurrentTask(currentTask)) {
            return;
        }
        started = false;
        stitchTask = null;
        if (listener != null) {
            handler.post(new Runnable() {
                final StitchListener currentListener = listener;
                @Override
                public void run() {
                    currentListener.onError(error);
                }
            });
        }
    }

    /**
     * Worker for one stitching run. The worker thread, the session listener and the muxer listener
     * all touch its fields. The wait loop in run and onStopped synchronize on the task instance.
     */
    private class StitchTask implements Runnable {

        /**
         * Deleted by handleError and by the muxer callbacks whenever the run does not end in
         * success.
         */
        private String destPath;
        /**
         * The list is copied, but the Source objects are shared. prepareOutput rewrites their
         * ranges and stitchSource replaces their watermark.
         */
        private final List<Source> sources;
        private final List<MixTrack> overlays;
        private DecorationTimeline textOverlayTrack;
        private FrameTimeline stickerTrack;

        /**
         * Cleared by stop and by onSaved. run stops starting new sources and stops waiting once it
         * is false.
         */
        private boolean running;
        /**
         * Makes onSaved delete the output and report finished instead of success.
         */
        private boolean cancelled;
        /**
         * Per-segment completion flags, set by onStopped. run waits for both before moving to the
         * next source.
         */
        private boolean videoDone;
        private boolean audioDone;

        // desired maximum height
        private int maxHeight = -1;
        // desire output size
        private int outputWidth = -1;
        private int outputHeight = -1;

        /**
         * Set first in handleError. Later samples are not written, and the muxer callbacks only
         * delete the file.
         */
        private boolean failed = false;

        /**
         * Session for the current segment. It is replaced for every source and released in
         * release.
         */
        private TranscodeSession segmentDecoder;

        private MediaMuxerWrapper muxer;

        /**
         * prepareOutput sums the source durations into this field, then divides it by 1000.
         * Progress and the storage estimate read the result as milliseconds.
         */
        private long totalDurationMs = 0;
        /**
         * True when the chosen format includes audio: any video source with an audio track and
         * speed above zero, or overlay mixing that prepared. Each session receives it, and
         * progress averages both tracks when it is set.
         */
        private boolean hasAudio;
        /**
         * Null unless prepareOverlays built a mixer and its prepare succeeded.
         */
        private BackgroundAudioMixer overlayFilter;

        /**
         * Task-wide default, switched to FIT_CENTER by stickers or an explicit output size. A
         * source's own scaleMode wins unless it is UNKNOWN.
         */
        private ScaleTypeUtil.ScaleType scaleMode = ScaleTypeUtil.ScaleType.FIT_XY;

        /**
         * Built once in prepareOutput and changed in place by stitchSource for each source. Each
         * session therefore receives the same objects carrying that segment's values.
         */
        private VideoProcessor.VideoProcessFormat videoParams;
        private AudioProcessor.AudioProcessFormat audioParams;
        private ImageProcessor.ProcessFormat stillParams;

        // the timeline presentationTime of video track
        private long videoTimelineUs;
        // the timeline presentationTime of audio track
        private long audioTimelineUs;
        // the last presentationTime of video track
        private long lastVideoTimeUs;
        // the last presentationTime of audio track
        private long lastAudioTimeUs;

        /**
         * Copies the source and overlay lists so the caller's later changes don't reach the
         * worker. Null or empty text overlays and stickers leave their timelines null.
         */
        public StitchTask(String destPath, List<Source> sources,
                          List<MixTrack> overlays, List<DecorationItem> textOverlays,
                          List<TimedFrame> stickers) {
            running = true;
            cancelled = false;
            videoDone = false;
            audioDone = false;

            videoTimelineUs = 0;
            audioTimelineUs = 0;

            this.destPath = destPath;

            this.sources = new ArrayList<>(sources.size());
            this.sources.addAll(sources);

            this.overlays = new ArrayList<>(overlays.size());
            this.overlays.addAll(overlays);

            if (textOverlays != null && !textOverlays.isEmpty()) {
                this.textOverlayTrack = new DecorationTimeline(textOverlays);
            }

            if (stickers != null && !stickers.isEmpty()) {
                this.stickerTrack = new FrameTimeline(stickers);
            }
        }

        public void setMaxHeight(int maxHeight) {
            this.maxHeight = maxHeight;
        }

        public void setOutputSize(int outputWidth, int outputHeight) {
            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;
        }

        /**
         * notifyAll wakes the wait in run at once instead of after its 10 ms poll.
         */
        public synchronized void stop() {
            running = false;
            notifyAll();
        }

        /**
         * cancelled is set before stop, so a muxer save that follows reports finished rather than
         * success.
         */
        public void cancel() {
            cancelled = true;
            stop();
        }

        /**
         * Can run on the worker or on listener threads. failed is set first so sample callbacks
         * stop writing. The output is then deleted, the task is cancelled and the error is
         * reported.
         */
        private void handleError(Exception cause) {
            MediaLog.error(TAG, "handleError ");
            failed = true;
            FileHelper.deleteRecursively(new File(destPath));
            cancel();

            notifyError(this, cause);
        }

        @Override
        public void run() {
            notifyStarted(this);
            try {
                // Unsupported files and a storage shortage come back as a returned exception
                // rather than a thrown one.
                Exception error = prepareOutput(sources);
                if (error == null) {
                    // create muxer
                    muxer = new MediaMuxerWrapper(muxerListener);
                    muxer.setOutputPath(destPath);

                    // Must follow prepareOutput, which creates the audioParams whose sample rate
                    // and channels the mixer uses. It must also precede stitchSource, which passes
                    // overlayFilter and hasAudio to every session.
                    prepareOverlays();

                    // stitch sources one by one
                    for (Source source : sources) {
                        if (!running) {
                            break;
                        }
                        Log.i(TAG, "stitch --- 1");
                        // The session runs asynchronously. The wait below polls every 10 ms, or
                        // wakes on stop, until onStopped has set both flags or running drops.
                        stitchSource(source);
                        synchronized (this) {
                            while (running && (!videoDone || !audioDone)) {
                                wait(10);
                            }
                        }
                        Log.i(TAG, "stitch --- 2 " + running + " " + videoDone + " " + audioDone);
                    }
                } else {
                    handleError(error);
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                handleError(e);
            }

            // No failure and a muxer that never started means nothing was written, so the file is
            // deleted and finished is reported here. A started muxer reports through muxerListener
            // instead.
            if (!failed) {
                if (muxer != null && !muxer.isMuxerStarted()) {
                    FileHelper.deleteRecursively(new File(destPath));
                    notifyFinished(this);
                }
            }
            // Runs after both normal and failed runs. It tears down the last session, the mixer,
            // the muxer and both overlay timelines.
            release();
        }

        private void release() {
            if (segmentDecoder != null) {
                segmentDecoder.setListener(null);
                segmentDecoder.release();
            }
            if (overlayFilter != null) {
                overlayFilter.release();
            }
            if (muxer != null) {
                muxer.stop();
            }
            if (textOverlayTrack != null) {
                textOverlayTrack.clear();
            }
            if (stickerTrack != null) {
                stickerTrack.clear();
            }
        }

        private void stitchSource(Source source) {
            // -1 means no sample of this segment has arrived yet. adjustTimestamp then keeps the
            // timeline value set below for the first sample.
            lastVideoTimeUs = -1;
            lastAudioTimeUs = -1;

            // audioTimeline will lag behind videoTimeline
            audioTimelineUs = Math.max(audioTimelineUs, videoTimelineUs);
            // After the first segment, one frame interval is added so the new segment never reuses
            // the previous end time. Example: video ended at 4,000,000 µs and audio at 3,980,000
            // µs, with frameRate 25. Both timelines become 4,000,000 + 40,000 = 4,040,000 µs.
            if (audioTimelineUs > 0) {
                // add frame interval timeUs
                audioTimelineUs += 1000 * 1000 / videoParams.frameRate;
            }
            // Both tracks restart from the same point, so audio and video of each segment stay
            // aligned.
            videoTimelineUs = audioTimelineUs;

            // get bitmap from the last decoder (segmentDecoder is the old one at this time)
            Bitmap watermarkBitmap = null;
            // The watermark image is the last frame of the previous segment. For the first source,
            // or when no frame is returned, the source's watermark is set to null.
            if (source.watermark != null && source.watermark.isEnabled() && segmentDecoder != null) {
                if (!segmentDecoder.usesVideoProcessor()) {
                    // The image frame is copied because the old decoder is released just below.
                    watermarkBitmap = BitmapUtil.copy(segmentDecoder.getImageFrame(), true);
                } else {
                    watermarkBitmap = segmentDecoder.getVideoFrame();
                }
            }
            if (watermarkBitmap != null) {
                source.watermark.source = watermarkBitmap;
            } else {
                source.watermark = null;
            }

            // dispose the old decoder
            if (segmentDecoder != null) {
                segmentDecoder.setListener(null);
                segmentDecoder.release();
            }

            // create new segmentDecoder
            VideoProcessor.VideoProcessFormat vParams = null;
            ImageProcessor.ProcessFormat dParams = null;
            if (source.isVideo()) {
                // videoParams is shared by all segments, so every per-source field is overwritten
                // here. Otherwise the previous source's values would carry over.
                videoParams.rangeStart = source.startUs;
                videoParams.rangeEnd = source.endUs;
                videoParams.rotation = source.rotation;
                videoParams.crop = source.cropRect;
                videoParams.keepOriginal = source.swapSize;
                videoParams.speeds = source.effects;
                videoParams.watermarkConfig = source.watermark;
                if (source.scaleMode != ScaleTypeUtil.ScaleType.UNKNOWN) {
                    videoParams.scaleType = source.scaleMode;
                } else {
                    videoParams.scaleType = scaleMode;
                }
                // video
                vParams = videoParams;
            } else if (source.isAudio()) {
                // stillParams.source receives the path object as is, not a file path.
                stillParams.rangeStart = source.startUs;
                stillParams.rangeEnd = source.endUs;
                stillParams.rotation = source.rotation;
                stillParams.crop = source.cropRect;
                stillParams.mirrored = source.swapSize;
                stillParams.speeds = source.effects;
                stillParams.source = source.path;
                stillParams.overlayConfig = source.watermark;
                if (source.scaleMode != ScaleTypeUtil.ScaleType.UNKNOWN) {
                    stillParams.scaleType = source.scaleMode;
                } else {
                    stillParams.scaleType = scaleMode;
                }
                // dynamic source
                dParams = stillParams;
            }
            // The audio settings are filled for every source type. speed also decides in
            // prepareOutput whether a source counts toward hasAudio.
            audioParams.rangeStartUs = source.startUs;
            audioParams.rangeEndUs = source.endUs;
            audioParams.volume = source.speed;
            audioParams.speeds = source.effects;
            // Text overlays and stickers are passed only when the source allows them; both flags
            // default to true in Source.
            segmentDecoder = new TranscodeSession(source.isVideo() ? (String)source.path : null, vParams, audioParams, dParams,
                    source.useTextOverlays ? textOverlayTrack : null,
                    source.useStickers ? stickerTrack : null,
                    overlayFilter, hasAudio);
            segmentDecoder.setListener(decoderListener);
            // seek to current timeline
            segmentDecoder.seekTo(audioTimelineUs);
            // start to stitch the source
            boolean startOK = segmentDecoder.start();
            // videoDone starts true when the session reports no audio, and audioDone when it
            // reports no video. The wait in run then needs onStopped only for the flags still
            // false.
            if (startOK) {
                videoDone = !segmentDecoder.isAudioEnabled();
                audioDone = !segmentDecoder.isVideoEnabled();
            }
            Log.i(TAG, "startOK:" + startOK + " " + videoDone + " " + audioDone);
            // A failed start, or a session with neither flag left open, goes to handleError. That
            // call clears running, so the wait in run returns at once.
            if (!startOK || (videoDone && audioDone)) {
                handleError(new RuntimeException("An error data: " + source.path));
            }
        }

        /**
         * Drops null tracks, tracks with volume zero or less, and tracks with an invalid range,
         * editing the task's copy in place. If the mixer fails to prepare, overlays are skipped
         * and hasAudio keeps its value from prepareOutput.
         */
        private void prepareOverlays() {
            if (overlays.isEmpty()) {
                return;
            }
            List<MixTrack> toBeRemoved = new ArrayList<>();
            for (MixTrack overlay : overlays) {
                if (overlay == null || overlay.volume <= 0 ||
                        TimeRangeUtil.isInvalid(overlay.musicRange) || TimeRangeUtil.isInvalid(overlay.videoRange)) {
                    toBeRemoved.add(overlay);
                }
            }
            overlays.removeAll(toBeRemoved);
            if (overlays.isEmpty()) {
                return;
            }
            // merge the overlay
            overlayFilter = new BackgroundAudioMixer(overlays, audioParams.sampleRate, audioParams.channels);
            if (overlayFilter.prepare()) {
                hasAudio = true;
            } else {
                overlayFilter = null;
            }
        }

        /**
         * Derives every output parameter from the longest speed-adjusted video source: size,
         * bitrate, frame rate, AVC profile and level, and audio format. Sources where isAudio() is
         * true only add their range length. Returns null when ready, or an exception for a source
         * without video, an unreadable source, or short storage.
         */
        private Exception prepareOutput(List<Source> sources) {
            hasAudio = false;
            // the longest video source decides the output format
            Source first = sources.get(0);
            MediaInfoExtractor mediaInfoExtractor = new MediaInfoExtractor();

            int srcWidth = 0;
            int srcHeight = 0;
            int destWidth = 0;
            int destHeight = 0;
            // Defaults stay in effect when the chosen source has no audio track. frameRate also
            // stays 25 when there is no video source, so the frame-interval division in
            // stitchSource has a nonzero divisor.
            int sampleRate = 16000;
            int channelCount = 1;
            int videoBitrate = 0;
            int audioBitrate = 128000;
            int profile = -1;
            int level = -1;
            int frameRate = 25;
            int audioSampleRate;
            int audioChannels;
            long duration;

            SeqParamSet sps = null;

            long maxDuration = -1;
            for (Source src : sources) {
                if (src.isAudio()) {
                    // Range length in µs, added without speed adjustment.
                    duration = src.endUs - src.startUs;
                    totalDurationMs += duration;
                    continue;
                }

                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                String path = (String)src.path;
                try {

                    // tracks[0] is read as the audio format and tracks[1] as the video format; an
                    // absent track is checked as null.
                    MediaFormat[] tracks = MediaUtil.getTrackFormats(path);
                    MediaFormat audioTrackFormat = tracks[0];
                    MediaFormat videoTrackFormat = tracks[1];
                    boolean hasVideo = videoTrackFormat != null;
                    if (!hasVideo) {
                        return new ExceptionUtil.UnsupportedFileException("The source doesn't has video track. " + path);
                    }
                    boolean hasAudio = audioTrackFormat != null;
                    // Audio from a source counts only when its speed is above zero.
                    if (hasAudio && src.speed > 0) {
                        // source has audio
                        this.hasAudio = true;
                    }
                    mmr.setDataSource(path);
                    // The container duration is in ms and is converted to µs below. Missing or
                    // non-numeric metadata makes parseInt throw, and the catch turns that into an
                    // unsupported-file error.
                    long srcEndUs = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    srcEndUs *= 1000;
                    src.startUs = Math.max(src.startUs, 0);
                    // Clamps the range in place on the Source. An end past the file, or before the
                    // start, becomes the file end. A negative end is kept and means "to the file
                    // end". Example: file of 10,000 ms gives srcEndUs = 10,000,000 µs; endUs =
                    // 12,000,000 becomes 10,000,000.
                    if (src.endUs > srcEndUs || (src.endUs >= 0 && src.endUs < src.startUs)) {
                        src.endUs = srcEndUs;
                    }
                    // srcEndUs becomes the effective end: the clamped source end when set,
                    // otherwise the file end.
                    if (src.endUs >= 0) {
                        srcEndUs = src.endUs;
                    }
                    SpeedHelper speedHelper = new SpeedHelper(src.effects);
                    // duration calculated after speed-adjusted
                    duration = speedHelper.speedAdjustedDuration(src.startUs, srcEndUs);

                    totalDurationMs += duration;

                    int srcProfile = -1;
                    int srcLevel = -1;
                    // Profile and level come from the AVC configuration in the track format and
                    // stay -1 when it can't be parsed.
                    SeqParamSet spSet = AvcConfigUtil.parseAvcConfig(videoTrackFormat);
                    if (spSet != null) {
                        srcProfile = CodecProfileUtil.avcProfileToFlag(spSet.profileIdc);
                        srcLevel = CodecProfileUtil.avcLevelToFlag(spSet.levelIdc);
                    }
                    MediaLog.info(TAG, "profile:" + srcProfile + " level:" + srcLevel);
                    int srcW = videoTrackFormat.getInteger(MediaFormat.KEY_WIDTH);
                    int srcH = videoTrackFormat.getInteger(MediaFormat.KEY_HEIGHT);

                    // Only a source strictly longer than every earlier one replaces the chosen
                    // format, so on a tie the earlier source wins.
                    if (duration > maxDuration) {
                        Track track = null;
                        try {
                            // Container parse failures are ignored; frame rate and bitrate then
                            // fall back below.
                            mediaInfoExtractor.setDataSource(path);
                            track = mediaInfoExtractor.getVideoTrack();
                        } catch (Exception e) {
                        }
                        int srcFrameRate = MediaFormatUtil.getIntOrDefault(videoTrackFormat, MediaFormat.KEY_FRAME_RATE, -1);
                        int srcBitrate = -1;
                        if (track != null) {
                            // The frame rate is estimated from sample count over track duration.
                            // Example: 750 samples in 30,000,000 µs gives 750 * 1,000,000 /
                            // 30,000,000 = 25.
                            if (srcFrameRate <= 0 && track.durationUs > 0) {
                                srcFrameRate = (int) (track.sampleTable.sampleCount * 1000000L / track.durationUs);
                            }
                            srcBitrate = track.format.bitrate > 0 ? track.format.bitrate : -1;
                        }
                        if (srcBitrate <= 0) {
                            // estimate
                            String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                            srcBitrate = bitrate != null ? Integer.parseInt(bitrate) : (2 * 1000 * 1000);
                        }
                        if (srcFrameRate <= 0) {
                            srcFrameRate = 25;
                        }
                        // A container rotation of 90 or 270 swaps the dimensions, so srcWidth and
                        // srcHeight describe the displayed frame. Example: 1920x1080 stored with
                        // rotation 90 gives 1080x1920.
                        if (videoTrackFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                            int rotation = videoTrackFormat.getInteger(MediaFormat.KEY_ROTATION);
                            if (rotation == 90 || rotation == 270) {
                                srcWidth = srcH;
                                srcHeight = srcW;
                            } else {
                                srcWidth = srcW;
                                srcHeight = srcH;
                            }
                        } else {
                            srcWidth = srcW;
                            srcHeight = srcH;
                        }
                        // The source's own rotation of 90 or 270 swaps the dimensions again for
                        // the output size.
                        if (src.rotation == 90 || src.rotation == 270) {
                            destWidth = srcHeight;
                            destHeight = srcWidth;
                        } else {
                            destWidth = srcWidth;
                            destHeight = srcHeight;
                        }
                        videoBitrate = srcBitrate;

                        maxDuration = duration;
                        profile = srcProfile;
                        level = srcLevel;
                        frameRate = srcFrameRate;
                        first = src;

                        sps = spSet;

                        // The audio format comes only from the chosen source. A missing key gives
                        // 0.
                        if (hasAudio) {
                            audioSampleRate = MediaFormatUtil.getIntOrDefault(audioTrackFormat,
                                    MediaFormat.KEY_SAMPLE_RATE, 0);
                            audioChannels = MediaFormatUtil.getIntOrDefault(audioTrackFormat,
                                    MediaFormat.KEY_CHANNEL_COUNT, 0);
                            sampleRate = audioSampleRate;
                            channelCount = audioChannels;
                        }
                    }
                } catch (Exception e) {
                    // Any failure while reading this source stops prepareOutput with an
                    // unsupported-file error, and later sources are not examined.
                    return new ExceptionUtil.UnsupportedFileException("The source is a corrupt video file. " + path, e);
                } finally {
                    try {
                        // Both a checked IOException and runtime exceptions from release are
                        // ignored, so cleanup never replaces the method's result.
                        try { mmr.release(); } catch (java.io.IOException ignored) { }
                    } catch (RuntimeException ignored) {
                    }
                }
            }

            // The crop fractions are multiplied by the frame size only when swapSize is true.
            // Example: a 0.5 by 0.5 crop of 1920x1080 with swapSize true gives 960x540. Otherwise
            // the crop width and height are used directly.
            if (first.cropRect != null) {
                destWidth = (int) (first.cropRect.width() * (first.swapSize ? destWidth : 1));
                destHeight = (int) (first.cropRect.height() * (first.swapSize ? destHeight : 1));
            }
            // Stickers force a landscape frame. Example: 1080x1920 becomes 1920 * 16 / 9 = 3413
            // wide by 1920 tall, and content is centered with FIT_CENTER.
            if (stickerTrack != null) {
                if (destWidth <= destHeight) {
                    destWidth = destHeight * 16 / 9;
                }
                scaleMode = ScaleTypeUtil.ScaleType.FIT_CENTER;
            }
            if (outputWidth > 0 && outputHeight > 0) {
                destWidth = outputWidth;
                destHeight = outputHeight;
                scaleMode = ScaleTypeUtil.ScaleType.FIT_CENTER;
            }

            // Example: 3413x1920 with maxHeight 1080 gives a ratio of about 1.7776 and a width of
            // (int)(1.7776 * 1080) = 1919.
            if (maxHeight > 0 && destHeight > maxHeight) {
                float ratio = destWidth * 1.0f / destHeight;
                // scale down
                destHeight = maxHeight;
                destWidth = (int) (ratio * destHeight);
            }
            String format = MediaFormat.MIMETYPE_VIDEO_AVC;
            // The size returned by MediaUtil.adjustVideoSize for AVC is final and used everywhere
            // below.
            Size adjustSize = MediaUtil.adjustVideoSize(format, destWidth, destHeight);
            destWidth = adjustSize.getWidth();
            destHeight = adjustSize.getHeight();
            MediaLog.info(TAG, "Finally dest size is " + destWidth + "x" + destHeight);
            // With a known source profile, a new AVC configuration is built for the final size and
            // frame rate, and its profile and level replace the source's. If it can't be built,
            // both become -1. Without a source profile no configuration is built.
            if (profile != -1) {
                sps = AvcConfigUtil.createAvcConfig(format, profile, level, destWidth, destHeight, frameRate);
                if (sps != null) {
                    profile = CodecProfileUtil.avcProfileToFlag(sps.profileIdc);
                    level = CodecProfileUtil.avcLevelToFlag(sps.levelIdc);
                } else {
                    profile = -1;
                    level = -1;
                }
            }
            MediaLog.info(TAG, "Finally dest profile&level is " + profile + "&" + level);

            this.totalDurationMs = totalDurationMs / 1000;

            // Video and image settings share size, bitrate, frame rate, profile, level and
            // scaleMode. Every segment must match, because onFormatsReady adds muxer tracks only
            // once.
            videoParams = new VideoProcessor.VideoProcessFormat(destWidth, destHeight, videoBitrate,
                    frameRate, profile, level,
                    -1, -1,
                    scaleMode, sps);
            stillParams = new ImageProcessor.ProcessFormat(destWidth, destHeight, videoBitrate,
                    frameRate, profile, level,
                    -1, -1,
                    scaleMode);
            audioParams = new AudioProcessor.AudioProcessFormat(sampleRate, channelCount,
                    -1, -1, 1);
            MediaLog.info(TAG, "prepareSources v:" + videoParams + "\na:" + audioParams);

            Logger.logMessage("media_sdk", "merge_vid_time", totalDurationMs + "ms");

            // Output audio adds 128,000 bps to the estimate only when hasAudio was set by a video
            // source above; overlays are not yet considered.
            boolean hasEnoughSpace = hasStorageFor(totalDurationMs, videoBitrate + (hasAudio ? audioBitrate: 0));
            return  !hasEnoughSpace ? new ExceptionUtil.OutOfSpaceException("Your storage space is not enough") : null;
        }

        /**
         * The estimated size is duration times bitrate plus a fixed 20 * 1024 * 1024 = 20,971,520
         * byte margin. It is checked against free space in the output's parent directory.
         */
        private boolean hasStorageFor(long durationMs, int bitrate) {
            // estimate
            long estimatedSizeInBytes = MediaUtil.bitrateToBytes(durationMs, bitrate) + 20 * 1024 * 1024;
            String parentPath = new File(destPath).getParent();
            return DeviceUtil.hasEnoughSpace(parentPath, estimatedSizeInBytes);
        }

        /**
         * Maps segment-local times onto the output timeline. Each track advances by the gap since
         * its previous sample. The first sample of a segment leaves the timeline unchanged, and an
         * earlier time gets the current value without moving it. Example: with the timeline at
         * 4,040,000, samples at 0 and 33,333 return 4,040,000 and 4,073,333. Synchronized on the
         * task, the same lock as the done flags.
         */
        private synchronized long adjustTimestamp(long time, boolean isVideo) {
            if (isVideo) {
                if (time >= lastVideoTimeUs) {
                    // update timeline
                    if (lastVideoTimeUs >= 0) {
                        videoTimelineUs += time - lastVideoTimeUs;
                    }
                    lastVideoTimeUs = time;
                }
                return videoTimelineUs;
            } else {
                if (time >= lastAudioTimeUs) {
                    // update timeline
                    if (lastAudioTimeUs >= 0) {
                        audioTimelineUs += time - lastAudioTimeUs;
                    }
                    lastAudioTimeUs = time;
                }
                return audioTimelineUs;
            }
        }

        /**
         * Receives every segment's session events. It writes samples into the one muxer and marks
         * per-track completion for the wait in run.
         */
        private TranscodeSession.SessionListener decoderListener = new TranscodeSession.SessionListener() {
            @Override
            public void onFormatsReady(TranscodeSession session, MediaFormat audioFormat, MediaFormat videoFormat) {
                // Only the first segment's formats create the muxer tracks and start the muxer;
                // later segments share those tracks.
                if (!muxer.isMuxerStarted()) {
                    // muxer not started yet, add the tracks and start it
                    try {
                        if (audioFormat != null) {
                            muxer.addSource(new MediaSimpleSource(audioFormat));
                        }
                        if (videoFormat != null) {
                            // The rotation key is zeroed before the track is added, because
                            // rotation is already handled through the size computed in
                            // prepareOutput.
                            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                                videoFormat.setInteger(MediaFormat.KEY_ROTATION, 0);
                            }
                            muxer.addSource(new MediaSimpleSource(videoFormat));
                        }
                        muxer.prepare();
                        muxer.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleError(e);
                    }
                }
            }

            @Override
            public void onSampleReady(TranscodeSession session, MediaBuffer bufferRef, boolean isVideo) {
                // After a failure, only notifyListener is called on the buffer and nothing is
                // written.
                if (failed) {
                    bufferRef.notifyListener();
                    return;
                }
                // adjust pts
                long pts = adjustTimestamp(bufferRef.timeUs, isVideo);
                bufferRef.timeUs = pts;
                // Both the buffer time and its BufferInfo presentation time carry the timeline
                // value, so the muxer sees one continuous sequence.
                bufferRef.info.presentationTimeUs = bufferRef.timeUs;
                muxer.pullSample(isVideo, bufferRef);
            }

            @Override
            public void onEndOfStream(TranscodeSession session, boolean isVideo) {

            }

            @Override
            public void onStopped(TranscodeSession session, boolean isVideo) {
                // Uses the same lock as the wait in run. No notify is issued, so run notices
                // within its 10 ms poll.
                synchronized (StitchTask.this) {
                    if (isVideo) {
                        videoDone = true;
                    } else {
                        audioDone = true;
                    }
                    // normal done
                }
            }

            @Override
            public void onError(TranscodeSession session, Exception error, boolean isVideo) {
                // A session error on either track ends the whole run.
                handleError(error);
            }
        };

        private MediaMuxerWrapper.MediaMuxerListener muxerListener = new MediaMuxerWrapper.MediaMuxerListener() {

            @Override
            public void onStarted() {

            }

            @Override
            public void onSaved(String savedPath, long durationMs) {
                running = false;
                // notify success
                if (!failed) {
                    if (cancelled) {
                        FileHelper.deleteRecursively(new File(destPath));
                        notifyFinished(StitchTask.this);
                    } else {
                        notifySuccess(StitchTask.this, destPath, durationMs);
                    }
                } else {
                    FileHelper.deleteRecursively(new File(destPath));
                }
            }

            @Override
            public void onStopped() {
                if (!failed) {
                    FileHelper.deleteRecursively(new File(destPath));
                    notifyFinished(StitchTask.this);
                } else {
                    FileHelper.deleteRecursively(new File(destPath));
                }
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onResumed() {

            }

            @Override
            public void onProgress(long timeUs, boolean isVideo) {
                int result;
                if (isVideo) {
                    videoTimeUs = timeUs;
                } else {
                    audioTimeUs = timeUs;
                }
                if (hasAudio) {
                    timeUs = (videoTimeUs + audioTimeUs) / 2;
                }
                result = (int)(((float)(timeUs)) / totalDurationMs * 100);
                result = result > 100 ? 100 : result;

                if (result != lastPercent) {
                    notifyProgress(StitchTask.this, result);
                    lastPercent = result;
                }
            }

            @Override
            public void onError(Exception e) {
                handleError(e);
            }

            // Progress state lives on this listener object, which belongs to one task, so each run
            // starts again from 0.
            private long videoTimeUs = 0;
            private long audioTimeUs = 0;
            private int lastPercent = 0;

            @Override
            public void onAllEnded() {
                // 100%
                if (lastPercent < 100) {
                    notifyProgress(StitchTask.this, 100);
                    lastPercent = 100;
                }
            }
        };
    }

    /**
     * One input with public fields that the task changes in place. path is a String file for video
     * sources and is passed unchanged to the image settings for isAudio() sources.
     */
    public static class Source<T> {
        public T path;
        /**
         * Defaults to video. Other values pass validateSources and are read as video files in
         * prepareOutput, but receive neither video nor image settings in stitchSource.
         */
        public int type = 1;

        /**
         * Range in µs. prepareOutput clamps endUs for video sources, and a negative end there
         * means up to the file end.
         */
        public long startUs;
        public long endUs;

        /**
         * Passed as the audio volume. When above zero with an audio track, it marks the output as
         * having audio.
         */
        public float speed;
        public int rotation;
        public RectF cropRect;
        /**
         * Passed as keepOriginal for video and mirrored for image settings. It also decides
         * whether cropRect is scaled by the frame size.
         */
        public boolean swapSize;

        /**
         * Given to both the video or image settings and the audio settings as speeds;
         * prepareOutput uses it for the speed-adjusted duration.
         */
        public List<SpeedConfig> effects;
        /**
         * Replaced by stitchSource with the previous segment's last frame, or set to null when
         * none is available.
         */
        public SourceConfig watermark;

        public boolean useTextOverlays;
        public boolean useStickers;

        public ScaleTypeUtil.ScaleType scaleMode;

        /**
         * type is left at its default of 1 (video). Text overlays and stickers are on, and
         * scaleMode UNKNOWN defers to the task's scaleMode.
         */
        public Source(T source, long startUs, long endUs, float speed, int rotation, RectF cropRect,
                      boolean swapSize, List<SpeedConfig> effects) {
            this.path = source;

            this.startUs = startUs;
            this.endUs = endUs;

            this.speed = speed;
            this.rotation = rotation;
            this.cropRect = cropRect;
            this.swapSize = swapSize;

            this.effects = effects;

            useStickers = true;
            useTextOverlays = true;
            scaleMode = ScaleTypeUtil.ScaleType.UNKNOWN;
        }

        public boolean isVideo() {
            return type == 1;
        }

        public boolean isAudio() {
            return type == 16;
        }
    }

    /**
     * Called on the handler's looper. onSuccess, onFinished and onError come from the notify
     * methods that reset the stitcher.
     */
    public interface StitchListener {
        void onStarted();
        void onProgress(int progress);
        void onError(Exception error);
        void onSuccess(String outputPath, long durationMs);
        void onFinished();
    }

}
