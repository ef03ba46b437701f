/*
 * Contract for a timer that drives playback progress. Callers set or read a progress point within
 * a duration, start, pause or reset it, and receive progress and completion callbacks.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.timer;

/**
 * 用来驱动 PlayBack 进度的计时器.
 */
public interface PlaybackTimer {

    int getDuration();

    void setProgress(int progress);

    int getProgress();

    void start();

    void pause();

    void reset();

    boolean isRunning();

    void setListener(TimerListener listener);

    interface TimerListener {
        /** 定时器通知当前播放到的进度点. */
        void onProgress(int progress);

        void onCompleted();
    }
}
