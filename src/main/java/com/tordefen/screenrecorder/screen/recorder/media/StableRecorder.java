/*
 * Records the screen with MediaRecorder. prepare configures it for H.264 video, plus microphone
 * AAC when audio is enabled, writing to a temp file in a .recording folder next to the output.
 * start mirrors the projection into a virtual display drawn onto the recorder's surface, and stop
 * releases everything and renames the temp file to the output path. Calls go prepare, start,
 * optional pause and resume, then stop. notifyError reports only the first error and marks the
 * recording failed so stop skips the rename, while a MessagePoller task reports elapsed time in
 * 1000 ms steps during recording.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.text.TextUtils;
import android.view.Surface;

import com.tordefen.screenrecorder.screen.recorder.media.util.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.MessagePoller;

import java.io.File;
import java.io.IOException;

/**
 * 基于 MediaRecorder 的屏幕录制, 先写入临时文件, 停止后重命名为输出文件.
 */
public class StableRecorder {
    private MediaProjection projection;
    private VirtualDisplay virtualDisplay;
    private Surface surface;
    private MediaRecorder mediaRecorder;
    private int width;
    private int height;
    private int frameRate;
    private int bitRate;
    private int densityDpi;

    private boolean audioEnabled = false;
    private boolean recording = false;
    private String outputPath;
    private String tempPath;
    /**
     * Counted by the tick task in 1000 ms steps rather than read from the recorder. Paused time is
     * not counted because pause cancels the ticker.
     */
    private long elapsedMs = 0;
    /**
     * Set by the first error. It stops further error reports and makes stop skip the rename,
     * leaving the temp file in place.
     */
    private boolean failed;

    private StableRecordListener listener;
    /**
     * volatile because RecordEngine.isPaused can read it from the caller's thread while pause and
     * resume run on the record thread.
     */
    private volatile boolean paused;


    public StableRecorder(MediaProjection projection, int width, int height,
                          int densityDpi, int bitRate, int frameRate) {
        this.projection = projection;
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
        this.bitRate = bitRate;
        this.frameRate = frameRate;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        // true to enable audio
        this.audioEnabled = audioEnabled;
    }

    /**
     * Needs an output path. If the first recorder yields no surface, or getSurface throws, it
     * waits 300 ms, lowers the frame rate by one (30 becomes 29, which also changes the temp file
     * name) and rebuilds once; a second failure propagates to the caller. The error and info
     * listeners route recorder errors and the max-duration and max-file-size limits to
     * notifyError.
     */
    public boolean prepare() throws IOException, InterruptedException {
        if (TextUtils.isEmpty(outputPath)) {
            throw new IllegalStateException("You must set path first!");
        }
        configureRecorder();
        // 第一次创建 recorder 可能无法获取到 surface
        try {
            surface = mediaRecorder.getSurface();
        } catch (Exception e) {
            // 获取失败时下面重试
        }
        if (surface == null) {
            Thread.sleep(300);
            // 降低帧率后重新创建 recorder
            frameRate--;
            configureRecorder();
            surface = mediaRecorder.getSurface();
        }
        mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mr, int what, int extra) {
                notifyError(new RuntimeException(
                        "MediaRecorder error " + what + " " + extra));
            }
        });
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    notifyError(new RuntimeException("MediaRecorder reach max duration."));
                }
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    notifyError(new RuntimeException("MediaRecorder reach max file size."));
                }
            }
        });
        return true;
    }

    /**
     * Any previous recorder is released first. Setters follow MediaRecorder's required order:
     * sources, then output format, then encoders and sizes, then output file and prepare. Audio is
     * 128 kbps AAC at 44100 Hz mono, and an existing temp file at the same path is deleted before
     * recording.
     */
    private void configureRecorder() throws IOException {
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        mediaRecorder.reset();
        // set audio
        if (audioEnabled) {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        }
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        if (audioEnabled) {
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioEncodingBitRate(128000);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioChannels(1);
        }
        mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        mediaRecorder.setVideoFrameRate(frameRate);
        mediaRecorder.setVideoSize(width, height);
        mediaRecorder.setVideoEncodingBitRate(bitRate);
        // 记录到临时文件
        tempPath = buildTempPath(outputPath);
        File file = new File(tempPath);
        FileHelper.ensureDirectory(file.getParent());
        FileHelper.deleteRecursively(file);
        mediaRecorder.setOutputFile(tempPath);
        mediaRecorder.prepare();
    }

    /**
     * The name's last four characters are cut off as the extension, and a suffix built from size,
     * frame rate and audio settings is added. For output videos/clip.mp4 at 1280x720 and 30 fps
     * with audio, the result is videos/.recording/clip_basic_vi_1280_720_30_au_44100_1.rec.
     */
    private String buildTempPath(String outputPath) {
        StringBuilder builder = new StringBuilder("");
        builder.append("_basic");
        builder.append("_vi_").append(width).append("_").append(height).append("_").append(frameRate);
        if (audioEnabled) {
            builder.append("_au_").append(44100).append("_").append(1);
        }
        File file = new File(outputPath);
        String tempDir = file.getParent() + File.separator + ".recording";
        FileHelper.ensureDirectory(tempDir);
        String name = file.getName();
        String tmpName = name.substring(0, name.length() - ".mp4".length()) + builder + ".rec";
        return tempDir + File.separator + tmpName;
    }

    /**
     * A start failure, including a temp file still missing right after start, goes to notifyError
     * and returns without onStart, leaving recording false. onStart is sent before recording
     * becomes true, and the ticker is scheduled with no delay so onElapsed(0) comes first.
     */
    public void start() {
        if (mediaRecorder == null) {
            throw new IllegalStateException("You must prepare first!");
        }
        if (recording) return;
        elapsedMs = 0;
        paused = false;
        virtualDisplay = projection.createVirtualDisplay("ScreenSharingDemo",
                width, height, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        // 启动失败时 onError 回调, 不再回调 onStart
        try {
            mediaRecorder.start();
            if (!FileHelper.exists(tempPath)) {
                MediaLog.info("CaptureStable", "record start, file not exist");
                throw new Exception("error_file_not_exist");
            }
        } catch (Exception e) {
            notifyError(new Exception("MediaRecorder start failed", e));
            return;
        }
        if (listener != null) listener.onStart(this);
        recording = true;
        tickTask.setDelay(0);
        ticker.schedule(tickTask);
    }

    /**
     * Resources are released even when start never succeeded, but the file steps run only for a
     * recording that started. A stop failure marks the recording failed, so the old output is
     * deleted and the temp file is not renamed. On a successful rename onSaved fires and the temp
     * path is deleted; a failed rename is reported along with whether the temp file still exists.
     */
    public void stop() {
        ticker.cancel(tickTask);
        if (mediaRecorder != null) {
            try {
                // 可能出现异常
                mediaRecorder.stop();
            } catch (Exception e) {
                notifyError(new Exception("MediaRecorder stop failed", e));
            }
            mediaRecorder.release();
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (surface != null) {
            surface.release();
        }
        if (!recording) return;
        recording = false;
        // release resource, delete exist file
        if (TextUtils.isEmpty(outputPath) || TextUtils.isEmpty(tempPath)) return;
        FileHelper.deleteRecursively(new File(outputPath));
        if (failed) return;
        if (FileHelper.renameFile(tempPath, outputPath)) {
            if (listener != null) listener.onSaved(this);
            // 停止后，删除 Temp 文件
            FileHelper.deleteRecursively(new File(tempPath));
        } else {
            notifyError(new IOException("MediaRecorder error renameFile failed. "
                    + "<tmp file(" + tempPath + ")"
                    + (new File(tempPath).exists() ? "" : " not")
                    + " exists>"));
        }
    }

    /**
     * Below API 24 nothing changes and paused stays false. Otherwise the ticker is cancelled, and
     * onPause fires only when a recorder exists.
     */
    public void pause() {
        // pause/resume supported from API24
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            paused = true;
            if (mediaRecorder != null) {
                mediaRecorder.pause();
                if (listener != null) listener.onPause(this);
            }
            ticker.cancel(tickTask);
        }
    }

    /**
     * The ticker is rescheduled before paused is cleared, so elapsed reports continue from the
     * count reached at pause.
     */
    public void resume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (mediaRecorder != null) {
                mediaRecorder.resume();
                if (listener != null) listener.onResume(this);
            }
            ticker.schedule(tickTask);
            paused = false;
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * After the first error, a temp file shorter than 1024 * 5 = 5120 bytes is deleted, while
     * larger ones stay on disk.
     */
    private void notifyError(Exception e) {
        // 只通知第一次错误
        if (!failed) {
            failed = true;
            if (listener != null) {
                listener.onError(this, e);
            }
            // 删除过小的临时文件
            if (!TextUtils.isEmpty(tempPath)) {
                File file = new File(tempPath);
                if (file.length() < 1024 * 5) {
                    FileHelper.deleteRecursively(new File(tempPath));
                }
            }
        }
    }

    private MessagePoller ticker = new MessagePoller();
    /**
     * Each tick reports the current count and then adds 1000, so reports run 0, 1000, 2000. It
     * returns true only once recording is false, and every later run uses the 1000 ms delay set by
     * setDelay.
     */
    private MessagePoller.PollTask tickTask = new MessagePoller.PollTask(1000, 200) {
        @Override
        public boolean onPoll(Object argument) {
            setDelay(1000);
            boolean stopPolling = true;
            if (recording) {
                if (listener != null) listener.onElapsed(elapsedMs);
                elapsedMs += 1000;
                stopPolling = false;
            }
            return stopPolling;
        }
    };

    public void setListener(StableRecordListener listener) {
        this.listener = listener;
    }

    /**
     * onElapsed carries no recorder argument, unlike the other callbacks.
     */
    public interface StableRecordListener {

        void onStart(StableRecorder recorder);

        void onSaved(StableRecorder recorder);

        void onPause(StableRecorder recorder);

        void onResume(StableRecorder recorder);

        void onError(StableRecorder recorder, Exception e);

        void onElapsed(long elapsedMillis);
    }
}
