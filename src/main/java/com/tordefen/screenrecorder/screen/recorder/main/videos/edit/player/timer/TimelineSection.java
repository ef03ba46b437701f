/*
 * Playback timer that advances progress by real elapsed time. A handler on the main looper ticks
 * every 50 ms: it adds the time since the previous tick to progress, caps it at duration and
 * reports to the listener. When progress reaches duration, it marks itself stopped and reports
 * completion. start and pause control the tick chain and the reference time.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

public class TimelineSection implements PlaybackTimer {
    private boolean running;
    private int duration;
    private int progress;
    private long lastTickTime = -1;
    private Handler handler;
    private TimerListener listener;

    public TimelineSection(int duration) {
        this.duration = duration;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    // Dropping any queued tick keeps a single pending tick chain even if a tick
                    // was posted twice.
                    removeMessages(1);
                    if (lastTickTime > 0) {
                        progress += SystemClock.elapsedRealtime() - lastTickTime;
                    }
                    lastTickTime = SystemClock.elapsedRealtime();
                    // Example: duration 1000, progress 980 and a 60 ms gap give 1040, which is
                    // clamped to 1000; with a listener set, completion is then reported.
                    if (progress > TimelineSection.this.duration) {
                        progress = TimelineSection.this.duration;
                    }
                    if (listener != null) {
                        listener.onProgress(progress);
                        if (progress == TimelineSection.this.duration) {
                            running = false;
                            listener.onCompleted();
                        } else {
                            sendEmptyMessageDelayed(1, 50);
                        }
                    }
                }
            }
        };
    }

    /** 设置当前播放进度. */
    @Override
    public void setProgress(int progress) {
        this.progress = progress;
    }

    /** 用以获得所驱动的播放器的播放总时长. */
    @Override
    public int getDuration() {
        return duration;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public void start() {
        running = true;
        // Resetting the reference time here means time spent paused is not added on the next tick.
        lastTickTime = SystemClock.elapsedRealtime();
        handler.removeMessages(1);
        handler.sendEmptyMessage(1);
    }

    @Override
    public void pause() {
        lastTickTime = -1;
        handler.removeMessages(1);
        running = false;
    }

    @Override
    public void reset() {
        progress = 0;
        handler.removeMessages(1);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setListener(TimerListener listener) {
        this.listener = listener;
    }
}
