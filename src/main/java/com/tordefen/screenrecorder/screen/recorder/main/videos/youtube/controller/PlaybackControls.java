package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller;

/**
 * Player-side view of the controller: play state, button enabling, time labels and progress.
 */
public interface PlaybackControls {

    /**
     * Mark the player is playing or paused
     * 由[play]按钮变为[pause]，或由[pause]按钮变为[play]都会调用此方法
     *
     * @param playing whether the player is playing
     */
    void setPlaying(boolean playing);

    void setControllerButtonsEnabled(boolean enabled);

    void setCurrentTime(String time);

    void setDurationTime(String time);

    /**
     * The two values only need the same unit; the view shows their ratio.
     */
    void updateProgress(int progress, int duration);
}
