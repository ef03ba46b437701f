/*
 * Rebuilds a broken recording by giving an Mp4Repairer worker its audio and video track formats
 * and then starting it. repair first fits the requested size to the screen's aspect ratio. It then
 * searches the added reference files for formats that match the requested parameters and carry
 * codec config data, and falls back to newly created AVC and AAC formats when no file satisfies
 * both tracks. Progress 0 to 20 covers this preparation, and the worker's own 0 to 100 is mapped
 * onto 20 to 100. The class listens to the worker, clears running on every end event, and forwards
 * events to its own listener, dropping repeated progress values.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.content.Context;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.tordefen.screenrecorder.screen.recorder.media.repair.Mp4Repairer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaRepairer implements Mp4Repairer.RepairListener {

    private Mp4Repairer.RepairListener listener;
    private final List<File> files = new ArrayList<>();
    /**
     * Real screen size in pixels, stored as longer and shorter side so orientation does not
     * matter.
     */
    private int longSide, shortSide;
    private final RepairParams params = new RepairParams();
    /**
     * Set by repair and cleared by cancel or by any end callback; the format search checks it
     * before each file.
     */
    private boolean running = false;
    /**
     * Last progress value sent, used to drop repeats.
     */
    private int lastProgress = -1;
    /**
     * True when a reference file supplied the video format, so the default video format is not
     * checked over it.
     */
    private boolean videoMatched = false;
    private Mp4Repairer worker = new Mp4Repairer();

    public MediaRepairer(Context context) {
        worker.setListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(displayMetrics);
        longSide = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        shortSide = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }

    public void setListener(Mp4Repairer.RepairListener listener) {
        this.listener = listener;
    }

    public void setSourcePath(String path) {
        worker.setVideoPath(path);
    }

    public void setOutputPath(String path) {
        worker.setDestPath(path);
    }

    /**
     * Reference files are appended and never removed, so they accumulate across calls.
     */
    public void addFiles(List<File> files) {
        this.files.addAll(files);
    }

    public void setParams(RepairParams params) {
        // Values are copied, so later changes to the caller's object have no effect; null is
        // ignored.
        this.params.copyFrom(params);
    }

    public void repair() {
        // A second call while a repair is running does nothing.
        if (running) {
            return;
        }
        String videoPath = worker.getVideoPath();
        // A missing source is thrown to the caller; failures during preparation go to the listener
        // instead.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            throw new IllegalArgumentException(
                "The broken video <" + videoPath + "> is not exists");
        }

        running = true;
        notifyStarted(worker);
        notifyProgress(worker, 0);
        try {
            // Preparation runs on the calling thread and can stop early if cancel clears running.
            repairFile(videoPath);
            notifyProgress(worker, 20);
            // If cancel ran during preparation, the worker is not started and the listener gets
            // onCancel.
            if (running) {
                worker.start();
            } else {
                notifyFinished(worker);
            }
        } catch (Exception e) {
            running = false;
            notifyError(worker, e);
        }
    }

    public void cancel() {
        worker.cancel();
        running = false;
    }

    private void repairFile(String brokenVideo) {
        resizeParams();
        selectFormat(brokenVideo);
    }

    private void resizeParams() {
        int targetLong = longSide;
        int targetShort = shortSide;

        int width = params.width;
        int height = params.height;
        // The shorter requested side is kept, the longer one is recomputed from the screen ratio,
        // and both are rounded up to a multiple of 16. Example: a 2340x1080 screen with params
        // 1280x720 gives width 720 * 2.1667 = 1560, which rounds to 1568, and height 720.
        if (width >= height) {
            width = (int) (height * (1.0f * targetLong / targetShort));
        } else {
            height = (int) (width * (1.0f * targetLong / targetShort));
        }
        // make sure width and height are 16 multiple
        params.width = (width + 15) & ~15;
        params.height = (height + 15) & ~15;

        MediaLog.info("dmre", "resize to [" + params.width + "x" + params.height
            + "] based on screen size ["
            + targetLong + "x" + targetShort + "]");
    }

    private void selectFormat(String brokenVideo) {
        // The _basic_ marker only changes the log message; both kinds go through the same search.
        boolean basic = brokenVideo.contains("_basic_");
        if (!prepareMediaFormat(basic)) {
            createDefaultFormat();
        }
    }

    private boolean prepareMediaFormat(boolean basic) {
        MediaLog.info("dmre",
            "prepare media format from " + (basic ? "basic" : "advanced") + " recorded videos");
        try {
            // A track whose parameters are not all positive counts as already selected and needs
            // no match.
            boolean audioTrackChecked = params.sampleRate > 0 && params.channelCount > 0;
            boolean videoTrackChecked = params.width > 0 && params.height > 0 && params.frameRate > 0;

            boolean isAudioSelected = !audioTrackChecked;
            boolean isVideoSelected = !videoTrackChecked;
            videoMatched = false;
            MediaFormat[] formats;
            int progress = 0;
            for (File file : files) {
                if (!running) {
                    return false;
                }
                progress++;
                // Progress rises evenly to 20 over the files; with 4 files it reports 5, 10, 15
                // and 20.
                notifyProgress(worker, progress * 20 / files.size());
                formats = MediaUtil.getTrackFormats(file.getPath());
                // Each track is checked only until some file matches; a mismatch sets the worker's
                // format to null, and a later match replaces it.
                if (videoTrackChecked && !isVideoSelected) {
                    isVideoSelected = checkVideoFormat(params, formats[1]);
                    videoMatched = isVideoSelected;
                }
                if (audioTrackChecked && !isAudioSelected) {
                    isAudioSelected = checkAudioFormat(params, formats[0]);
                }
                if (isAudioSelected && isVideoSelected) {
                    return true;
                }
            }
            // Reached when no file satisfies both tracks, including when the list is empty.
            return false;
        } catch (Exception e) {
            // maybe not selected
            return false;
        }
    }

    private void createDefaultFormat() {
        MediaFormat video = MediaUtil
            .createVideoFormatForEncode("video/avc", -1, -1, params.width,
                params.height, params.frameRate);
        MediaFormat audio = MediaUtil
            .createAacFormat("audio/mp4a-latm", params.sampleRate, params.channelCount,
                128000);
        if (video != null) {
            video.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
            // Size and audio settings are read back from the created formats, so the checks below
            // compare against the values actually stored in them.
            params.width = video.getInteger(MediaFormat.KEY_WIDTH);
            params.height = video.getInteger(MediaFormat.KEY_HEIGHT);
        }
        if (audio != null) {
            params.sampleRate = audio.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            params.channelCount = audio.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        // Audio is checked against the default format even if a reference file matched, while
        // video is checked only if none did; a format reaches the worker only if it passes,
        // including its codec config keys.
        checkAudioFormat(params, audio);
        if (!videoMatched) {
            checkVideoFormat(params, video);
        }
    }

    /**
     * A match needs an equal sample rate and channel count plus a csd-0 entry; a non-null mismatch
     * clears the worker's audio format, and a null format changes nothing.
     */
    private boolean checkAudioFormat(RepairParams params, MediaFormat audioFormat) {
        boolean ret = false;
        if (audioFormat != null) {
            if (params.sampleRate == MediaFormatUtil
                .getIntOrDefault(audioFormat, MediaFormat.KEY_SAMPLE_RATE, -1)
                && params.channelCount == MediaFormatUtil
                .getIntOrDefault(audioFormat, MediaFormat.KEY_CHANNEL_COUNT, -1)
                && audioFormat.containsKey("csd-0")) {
                ret = true;
                worker.setAudioFormat(audioFormat);
            } else {
                worker.setAudioFormat(null);
            }
        }
        return ret;
    }

    /**
     * A match needs equal width and height plus csd-0 and csd-1; on a match, the frame rate from
     * params is written into the format before the worker gets it.
     */
    private boolean checkVideoFormat(RepairParams params, MediaFormat videoFormat) {
        boolean ret = false;
        if (videoFormat != null) {
            if (params.width == MediaFormatUtil
                .getIntOrDefault(videoFormat, MediaFormat.KEY_WIDTH, -1)
                && params.height == MediaFormatUtil
                .getIntOrDefault(videoFormat, MediaFormat.KEY_HEIGHT, -1)
                && videoFormat.containsKey("csd-0") && videoFormat.containsKey("csd-1")) {
                ret = true;
                videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, params.frameRate);
                worker.setVideoFormat(videoFormat);
            } else {
                worker.setVideoFormat(null);
            }
        }
        return ret;
    }

    private void notifyStarted(final Mp4Repairer repairer) {
        if (listener != null) {
            listener.onStart(repairer);
        }
    }

    private void notifyProgress(final Mp4Repairer repairer, final int progress) {
        if (progress != lastProgress) {
            lastProgress = progress;
        } else {
            return;
        }
        if (listener != null) {
            listener.onProgress(repairer, progress);
        }
    }

    private void notifyFileReady(final Mp4Repairer repairer, final String result) {
        if (listener != null) {
            listener.onSuccess(repairer, result);
        }
    }

    /**
     * Reports a stop without a result through the listener's onCancel.
     */
    private void notifyFinished(final Mp4Repairer repairer) {
        if (listener != null) {
            listener.onCancel(repairer);
        }
    }

    private void notifyError(final Mp4Repairer repairer, final Exception e) {
        MediaLog.info("dmre", "notifyError: " + e);
        if (listener != null) {
            listener.onError(repairer, e);
        }
    }

    @Override
    public void onStart(Mp4Repairer repairer) {

    }

    @Override
    public void onProgress(Mp4Repairer repairer, int progress) {
        // Maps the worker's 0 to 100 onto 20 to 100; for example, 50 becomes 20 + 40 = 60.
        notifyProgress(repairer, 20 + progress * 80 / 100);
    }

    @Override
    public void onSuccess(Mp4Repairer repairer, String path) {
        // Each end event clears running so that repair can be called again.
        running = false;
        notifyFileReady(repairer, path);
    }

    @Override
    public void onError(Mp4Repairer repairer, Exception e) {
        running = false;
        notifyError(repairer, e);
    }

    @Override
    public void onCancel(Mp4Repairer repairer) {
        running = false;
        notifyFinished(repairer);
    }

    /**
     * Requested output parameters; a track whose values are zero or negative is not matched
     * against reference files.
     */
    public static class RepairParams {
        public int width, height;
        public int frameRate;
        public int sampleRate;
        public int channelCount;

        public void copyFrom(RepairParams params) {
            if (params != null) {
                setValues(params.width, params.height, params.frameRate, params.sampleRate,
                    params.channelCount);
            }
        }

        public void setValues(int width, int height, int frameRate, int sampleRate,
            int channelCount) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        @Override
        public String toString() {
            return ">>RepairParams[width:" + width + " height:" + height + " frameRate:" + frameRate
                + " sampleRate:" + sampleRate + " channelCount:" + channelCount + "]";
        }
    }
}
