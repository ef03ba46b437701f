/*
 * Holds the recording settings and, on start, builds one of two pipelines chosen by the encoder
 * level. Level 2 hands the projection to a StableRecorder that records through MediaRecorder;
 * other levels build a MediaMuxerWrapper fed by a GL or plain screen encoder plus an optional
 * AudioEncoder. Each pipeline reports through its own listener object, and both funnel into the
 * notify methods, which forward to the RecordStateListener and ElapsedListener. The recording flag
 * guards start, stop and finish. The notify methods for save, stop and error clear the overlay
 * list, so each recording begins with overlays added afresh.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.audio.AudioEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.DecorationTimeline;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen.GLScreenEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.screen.ScreenEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaMuxerWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制引擎.
 */
final class RecordEngine {
    private Context context;

    /**
     * Read at start by both pipelines. While a muxer recording runs, setAudioEnabled also applies
     * changes live through setAudioOn.
     */
    private boolean audioEnabled = false;
    private String outputPath;
    private int audioSource;
    /**
     * Set by a start on the muxer path and cleared by stopRecord, finish or release.
     * stableRecorder follows the same rule for level 2.
     */
    private MediaMuxerWrapper recorder;
    private int bitRate;
    private int width;
    private int height;
    private int frameRate;
    private boolean recording = false;
    private boolean filterEnabled;
    private RecordController.RecordStateListener stateListener;
    private RecordController.ElapsedListener elapsedListener;
    /**
     * Start offset in milliseconds, handed to the muxer as its source option. It is reset to 0 on
     * stop or finish, and held at 0 whenever speedPercent is not 100.
     */
    private int elapsedMs = 0;
    private List<DecorationItem> overlays = new ArrayList<>();
    private int speedPercent = 100;
    // 0: advanced, 1: default, 2: stable
    private int encoderLevel = 0;
    private StableRecorder stableRecorder;

    /**
     * Has no overrides. It is attached to the GL encoder only when an AdvancedCallback has been
     * set.
     */
    private GLScreenEncoder.Callback encoderCallback = new GLScreenEncoder.Callback() {
    };

    /**
     * Maps StableRecorder events onto the notify methods. The stable path never reports onStop,
     * and onSaved passes 0 as the duration because StableRecorder gives none.
     */
    private StableRecorder.StableRecordListener stableListener = new StableRecorder.StableRecordListener() {
        @Override
        public void onStart(StableRecorder source) {
            notifyStarted();
        }

        @Override
        public void onSaved(StableRecorder source) {
            notifySaved(outputPath, 0L);
        }

        @Override
        public void onPause(StableRecorder source) {
            notifyPaused();
        }

        @Override
        public void onResume(StableRecorder source) {
            notifyResumed();
        }

        @Override
        public void onError(StableRecorder source, Exception e) {
            notifyError(e);
        }

        @Override
        public void onElapsed(long elapsedMillis) {
            notifyElapsed(elapsedMillis);
        }
    };

    /**
     * onAllEnded is ignored. onProgress reaches the ElapsedListener only when speedEnabled is
     * false, so a speed-changed recording gets no elapsed updates from here.
     */
    private MediaMuxerWrapper.MediaMuxerListener advancedListener = new MediaMuxerWrapper.MediaMuxerListener() {

        @Override
        public void onStarted() {
            notifyStarted();
        }

        @Override
        public void onAllEnded() {
        }

        @Override
        public void onSaved(String outputPath, long elapsedMillis) {
            notifySaved(outputPath, elapsedMillis);
        }

        @Override
        public void onStopped() {
            notifyStopped();
        }

        @Override
        public void onPaused() {
            notifyPaused();
        }

        @Override
        public void onResumed() {
            notifyResumed();
        }

        @Override
        public void onError(Exception e) {
            notifyError(e);
        }

        @Override
        public void onProgress(long recordMillis, boolean speedEnabled) {
            if (!speedEnabled) {
                notifyElapsed(recordMillis);
            }
        }
    };
    private RecordController.AdvancedCallback advancedCallback;

    public RecordEngine(Context context) {
        this.context = context;
    }

    public void setOutputPath(String output) {
        this.outputPath = output;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
        if (this.recorder != null) {
            this.recorder.setAudioOn(audioEnabled);
        }
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    /**
     * updateResolution overwrites both fields, so getSize returns the adjusted size rather than
     * the pair passed in.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        updateResolution();
    }

    public Size getSize() {
        return new Size(width, height);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setFilterEnabled(boolean enabled) {
        this.filterEnabled = enabled;
    }

    public void startRecord(MediaProjection projection, AudioRecordWrapper callback) {
        // A start while already recording is ignored, and its audio wrapper is released.
        if (recording) {
            if (callback != null) callback.release();
            return;
        }
        startRecordInternal(projection, callback);
    }

    public void stop() {
        stopRecord();
    }

    /**
     * Unlike stopRecord, the muxer recording is cancelled rather than stopped. The stable recorder
     * is still stopped, which can rename its file and report onSaved. Nothing happens when no
     * recording runs.
     */
    public void finish() {
        if (recording) {
            recording = false;
            elapsedMs = 0;
            if (recorder != null) {
                recorder.cancel();
                recorder = null;
            }
            if (stableRecorder != null) {
                stableRecorder.stop();
                stableRecorder = null;
            }
        }
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Checks both pipelines because only one of them is built for a given recording.
     */
    public boolean isPaused() {
        if (!recording) return false;
        return (recorder != null && recorder.isPaused())
                || (stableRecorder != null && stableRecorder.isPaused());
    }

    /**
     * A no-op when neither pipeline exists. The stable recorder only pauses on API 24 and later.
     */
    public void pause() {
        if (recorder != null) recorder.pause();
        if (stableRecorder != null) stableRecorder.pause();
    }

    public void resume() {
        if (recorder != null) recorder.resume();
        if (stableRecorder != null) stableRecorder.resume();
    }

    /**
     * Synchronized with setStartOffset because the controller calls this from the caller's thread
     * and the offset from its record thread. Any speed other than 100, say 50, zeroes the offset,
     * and a later setStartOffset(3000) is also turned into 0.
     */
    public synchronized void setSpeedPercent(int speedPercent) {
        this.speedPercent = speedPercent;
        if (this.speedPercent != 100) {
            this.elapsedMs = 0;
        }
    }

    /**
     * Also pushed to a running muxer recording. The stable recorder has no offset and ignores it.
     */
    public synchronized void setStartOffset(int startOffset) {
        if (speedPercent != 100) startOffset = 0;
        this.elapsedMs = startOffset;
        if (recorder != null) {
            recorder.setSourceOption(startOffset);
        }
    }

    /**
     * Stops rather than cancels the muxer. It leaves the recording flag untouched and sends no
     * notification.
     */
    public void release() {
        MediaLog.info("CaptureEngine", "release");
        if (recorder != null) {
            recorder.stop();
            recorder = null;
        }
        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    /**
     * For example, level 3 matches no entry in supportedLevels, so it throws and the previous
     * level stays.
     */
    public void setEncoderLevel(int level) {
        for (int supportedLevel : RecordController.supportedLevels) {
            if (level == supportedLevel) {
                this.encoderLevel = level;
                return;
            }
        }
        throw new IllegalArgumentException("unsupported encoder level " + level);
    }

    /**
     * Keeps the shorter requested side and derives the other from the real screen's long-to-short
     * ratio. It then rounds both up to a multiple of 16 by adding 15 and clearing the low four
     * bits. On a 2340x1080 screen, a request of 1280x720 keeps 720, gives 720*2340/1080 = 1560 for
     * the width, and rounds to 1568x720; a request of 720x1280 becomes 720x1568.
     */
    private void updateResolution() {
        // 计算新的大小
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        int screenWidth = Math.max(metrics.widthPixels, metrics.heightPixels);
        int screenHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (width >= height) {
            // 按屏幕宽高比, 由高度计算宽度
            width = (int) (height * (screenWidth * 1f / screenHeight));
        } else {
            // 按屏幕宽高比, 由宽度计算高度
            height = (int) (width * (screenWidth * 1f / screenHeight));
        }
        // 向上取16的倍数
        width = (width + 0xf) & 0xfffffff0;
        height = (height + 0xf) & 0xfffffff0;
        MediaLog.info("CaptureEngine", "resize to [" + width + "x" + height + "]"
                + " based on screen size [" + screenWidth + "x" + screenHeight + "]");
    }

    /**
     * recording is set first so that a failure can run notifyError, whose stopRecord tears down
     * whatever was built. Any exception, or a prepare that returns false, ends in one
     * RuntimeException passed to notifyError after the audio wrapper is released.
     */
    private void startRecordInternal(MediaProjection projection, AudioRecordWrapper audioRecord) {
        recording = true;
        RuntimeException error;
        try {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            if (encoderLevel == 2) {
                // stop audio recorder first
                MediaLog.info("CaptureEngine", "start stable recording");
                // The wrapper is released before the StableRecorder is built. Its presence only
                // decides whether MediaRecorder also records audio, and only when audioEnabled is
                // true.
                boolean enableAudio = audioRecord != null;
                if (audioRecord != null) audioRecord.release();
                stableRecorder = new StableRecorder(
                        projection, width, height, densityDpi, bitRate, frameRate);
                stableRecorder.setOutputPath(outputPath);
                stableRecorder.setAudioEnabled(audioEnabled && enableAudio);
                stableRecorder.setListener(stableListener);
                if (stableRecorder.prepare()) {
                    stableRecorder.start();
                    return;
                }
            } else {
                recorder = new MediaMuxerWrapper(advancedListener);
                recorder.setOutputPath(outputPath);
                if (encoderLevel == 0) {
                    MediaLog.info("CaptureEngine", "start advanced recording");
                    GLScreenEncoder glScreenEncoder = new GLScreenEncoder(
                            projection, width, height, densityDpi, bitRate, frameRate);
                    glScreenEncoder.setBitmapSource(new DecorationTimeline(overlays));
                    glScreenEncoder.setFilterEnabled(filterEnabled);
                    if (advancedCallback != null) {
                        glScreenEncoder.setListener(encoderCallback);
                    }
                    recorder.addSource(glScreenEncoder);
                } else {
                    MediaLog.info("CaptureEngine", "start default recording");
                    ScreenEncoder screenEncoder = new ScreenEncoder(
                            projection, width, height, densityDpi, bitRate, frameRate);
                    recorder.addSource(screenEncoder);
                }
                // Audio is muxed only when enabled and a wrapper was given. Otherwise the wrapper
                // is released here, since nothing else takes it.
                if (audioEnabled && audioRecord != null) {
                    recorder.addSource(new AudioEncoder(audioRecord));
                } else {
                    if (audioRecord != null) audioRecord.release();
                }
                // A stored offset, for example 5000 from setStartOffset, reaches the muxer before
                // prepare; 0 is not sent.
                if (elapsedMs != 0) {
                    recorder.setSourceOption(elapsedMs);
                }
                if (recorder.prepare()) {
                    recorder.setAudioOn(audioEnabled);
                    recorder.start();
                    return;
                }
            }
            // Reached only when prepare returned false on either path.
            error = new RuntimeException("startRecord fail");
        } catch (Exception e) {
            MediaLog.error("CaptureEngine", "startScreenRecord:", e);
            error = new RuntimeException("startRecord fail", e);
        }
        if (audioRecord != null) audioRecord.release();
        notifyError(error);
    }

    public void addOverlay(DecorationItem overlay) {
        overlays.add(overlay);
    }

    public void removeAllOverlays() {
        overlays.clear();
    }

    /**
     * 释放录制资源
     */
    private void stopRecord() {
        // Guarded by recording, so repeat calls, such as notifyError after a stop, do nothing.
        // Both pipeline fields are nulled so later pause and resume become no-ops.
        if (recording) {
            Log.i("CaptureEngine", "stopRecord");
            recording = false;
            elapsedMs = 0;
            if (recorder != null) {
                recorder.stop();
                recorder = null;
            }
            if (stableRecorder != null) {
                stableRecorder.stop();
                stableRecorder = null;
            }
        }
    }

    private void clearOverlays() {
        overlays.clear();
    }

    private void notifyStarted() {
        if (stateListener != null) {
            stateListener.onStart();
        }
    }

    private void notifySaved(String outputPath, long elapsedMillis) {
        if (stateListener != null) {
            stateListener.onSaved(outputPath, elapsedMillis);
        }
        clearOverlays();
    }

    private void notifyStopped() {
        if (stateListener != null) {
            stateListener.onStop();
        }
        clearOverlays();
    }

    private void notifyPaused() {
        if (stateListener != null) {
            stateListener.onPause();
        }
    }

    private void notifyResumed() {
        if (stateListener != null) {
            stateListener.onResume();
        }
    }

    /**
     * stopRecord runs before the listener, so onError sees isRecording false and the pipeline
     * already stopped.
     */
    private void notifyError(Exception e) {
        stopRecord();
        if (stateListener != null) {
            stateListener.onError(e);
        }
        clearOverlays();
    }

    private void notifyElapsed(long elapsed) {
        if (elapsedListener != null) {
            elapsedListener.onElapsed(elapsed);
        }
    }

    public void setStateListener(RecordController.RecordStateListener listener) {
        this.stateListener = listener;
    }

    public void setElapsedListener(RecordController.ElapsedListener listener) {
        this.elapsedListener = listener;
    }

    public void setAdvancedCallback(RecordController.AdvancedCallback callback) {
        this.advancedCallback = callback;
    }
}
