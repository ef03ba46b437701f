/*
 * Playback controls that accept every update from the player (play state, times, progress, button
 * enablement) and drop it, so the live room player shows no control UI.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.player;

import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.PlaybackControls;

public class AthenaPlayerController implements PlaybackControls {

    @Override
    public void setPlaying(boolean isPlay) {

    }

    @Override
    public void setDurationTime(String durationText) {

    }

    @Override
    public void setCurrentTime(String currentText) {

    }

    @Override
    public void updateProgress(int progress, int bufferProgress) {

    }

    @Override
    public void setControllerButtonsEnabled(boolean enabled) {

    }
}
