/*
 * Repairs a broken MP4 on a background thread in two stages. First, a Repairer reads the source
 * and collects its usable GOP data into tracks plus a duration. Then an Mp4Muxer writes those
 * samples, with metadata and the moov atom, to the destination path. The first stage reports
 * progress as 0–80 and the second as 80–100. Callers must set the source and destination paths
 * before start(); the formats are optional. An error or cancellation deletes the destination
 * before the run ends.
 */
package com.tordefen.screenrecorder.screen.recorder.media.repair;

import android.media.MediaFormat;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.media.source.SourceException;
import com.tordefen.screenrecorder.screen.recorder.media.track.BaseTrack;
import com.tordefen.screenrecorder.screen.recorder.media.util.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.util.List;
import java.util.Map;

public class Mp4Repairer {
    private String videoPath;
    private String destPath;
    private RepairListener listener;
    private RepairTask repairTask;
    private MediaFormat videoFormat;
    private MediaFormat audioFormat;
    private Map<String, String> metadata;

    public void setListener(RepairListener listener) {
        this.listener = listener;
    }

    public void setVideoPath(String path) {
        this.videoPath = path;
    }

    public void setDestPath(String path) {
        this.destPath = path;
    }

    /**
     * 设置音频编码format；null表示没有音轨
     * */
    public void setAudioFormat(MediaFormat format) {
        // A format is kept only if it carries sample rate, channel count and csd-0; anything less
        // is stored as null, exactly as if null had been passed.
        if (format == null ||
            !format.containsKey(MediaFormat.KEY_SAMPLE_RATE) ||
            !format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ||
            !format.containsKey("csd-0")) {
            audioFormat = null;
            return;
        }
        audioFormat = format;
    }

    /**
     * 设置视频编码format；null表示没有视轨
     * */
    public void setVideoFormat(MediaFormat format) {
        // A video format needs width, height, csd-0 and csd-1; a format missing any of them is
        // dropped to null.
        if (format == null ||
            !format.containsKey(MediaFormat.KEY_WIDTH) ||
            !format.containsKey(MediaFormat.KEY_HEIGHT) ||
            !format.containsKey("csd-0") ||
            !format.containsKey("csd-1")) {
            videoFormat = null;
            return;
        }
        videoFormat = format;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public void start() {
        // These checks run on the caller's thread and throw before any listener callback or worker
        // thread exists.
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            throw new IllegalArgumentException("The broken video <" + videoPath + "> is not exists");
        }

        if (TextUtils.isEmpty(destPath)) {
            throw new IllegalArgumentException("You must set dest video path first");
        }

        // Any task still running is stopped first, so repeated start() calls leave only the newest
        // task started on its own thread.
        if (repairTask != null) {
            repairTask.stop();
        }
        repairTask = new RepairTask(audioFormat, videoFormat, metadata);
        new Thread(repairTask, "mp4repair").start();
    }

    /**
     * Stopping does not report onCancel here; that comes later, from the stage callback that sees
     * the stopped flag.
     */
    public void cancel() {
        if (repairTask != null) {
            repairTask.stop();
        }
    }

    private void notifyStart() {
        if (listener != null) {
            listener.onStart(this);
        }
    }

    private void notifySuccess() {
        if (listener != null) {
            listener.onSuccess(this, destPath);
        }
    }

    private void notifyCancelled() {
        if (listener != null) {
            listener.onCancel(this);
        }
        // The destination is removed after the listener is told, so a cancelled run leaves no
        // partial output file.
        FileHelper.deleteRecursively(new File(destPath));
    }

    private void notifyError(Exception e) {
        if (listener != null) {
            listener.onError(this, e);
        }
        // A failure in either stage also deletes whatever was written to the destination.
        FileHelper.deleteRecursively(new File(destPath));
    }

    private void notifyProgress(int progress) {
        if (listener != null) {
            listener.onProgress(this, progress);
        }
    }

    /**
     * Each task owns its own remuxer and muxer, so a replaced task's stop() cannot affect the new
     * task's instances.
     */
    private class RepairTask implements Runnable{
        private boolean stopped = false;
        private Mp4Muxer sampleWriter = new Mp4Muxer();
        private Repairer remuxer = new Repairer();
        private MediaFormat videoFormat;
        private MediaFormat audioFormat;
        private Map<String, String> metadata;

        RepairTask(MediaFormat video, MediaFormat audio, Map<String, String> metadata) {
            this.videoFormat = video;
            this.audioFormat = audio;
            this.metadata = metadata;
        }

        void stop() {
            // The flag is set before the workers are told to stop, so their completion callbacks
            // report cancellation instead of success or the next stage.
            stopped = true;
            remuxer.cancel();
            sampleWriter.stop();
        }

        @Override
        public void run() {
            // These first notifications run on the mp4repair thread, not the thread that called
            // start().
            notifyStart();
            notifyProgress(0);

            try {
                if (audioFormat == null) {
                    throw new SourceException("No video format found!");
                }
                MediaLog.info("mre", "vFormat:" + videoFormat);
                MediaLog.info("mre", "aFormat:" + audioFormat);
                remux(videoFormat, audioFormat);
            } catch (Exception e) {
                // This catch only covers exceptions thrown synchronously while starting the first
                // stage; later failures arrive through the completion callbacks.
                notifyError(e);
            }
        }

        /**
         * 1. remux原文件的有效的gop数据到新视频中
         * */
        private void remux(MediaFormat videoFormat, MediaFormat audioFormat) {
            remuxer.repair(videoPath, videoFormat, audioFormat, new Repairer.Listener() {
                // Starting at -1 guarantees the first progress value is always forwarded; later
                // values are sent only when the scaled number changes.
                int lastProgress = -1;
                @Override
                public void onComplete(Repairer repairer, Exception e, List<BaseTrack> tracks, long durationUs) {
                    // An error wins over cancellation, and the second stage runs only when neither
                    // happened.
                    if (e != null) {
                        notifyError(e);
                    } else if (stopped) {
                        Mp4Repairer.this.notifyCancelled();
                    } else {
                        writeSamples(tracks, durationUs);
                    }
                }

                @Override
                public void onProgress(Repairer repairer, int progress) {
                    // Integer scaling maps stage one onto 0–80; for example, 50 becomes 40, and 1
                    // becomes 0, which is skipped if 0 was already sent.
                    int realProgress = progress * 80 / 100;
                    if (realProgress != lastProgress) {
                        lastProgress = realProgress;
                        notifyProgress(lastProgress);
                    }
                }
            });
        }

        /**
         * 2. 给已remux的新视频添加meta（metadata和moovatom）信息
         * */
        private void writeSamples(List<BaseTrack> tracks, long duration) {
            sampleWriter.start(tracks, metadata, videoPath, duration, destPath, new Mp4Muxer.MuxListener() {
                int lastProgress = -1;
                @Override
                public void onFinished(Mp4Muxer muxer, Exception e) {
                    if (e != null) {
                        notifyError(e);
                    } else if (stopped) {
                        Mp4Repairer.this.notifyCancelled();
                    } else {
                        notifySuccess();
                    }
                }

                @Override
                public void onProgress(Mp4Muxer muxer, int progress) {
                    // Stage two is mapped onto 80–100; for example, 0 becomes 80, 50 becomes 90
                    // and 100 becomes 100.
                    int realProgress = progress * 20 / 100 + 80;
                    if (realProgress != lastProgress) {
                        lastProgress = realProgress;
                        notifyProgress(lastProgress);
                    }
                }
            });
        }
    }

    /**
     * Callers get exactly one terminal callback per completed run: onError, onSuccess or onCancel.
     */
    public interface RepairListener {
        void onStart(Mp4Repairer repairer);
        void onProgress(Mp4Repairer repairer, int progress);
        void onError(Mp4Repairer repairer, Exception e);
        void onSuccess(Mp4Repairer repairer, String destPath);
        void onCancel(Mp4Repairer repairer);
    }
}
