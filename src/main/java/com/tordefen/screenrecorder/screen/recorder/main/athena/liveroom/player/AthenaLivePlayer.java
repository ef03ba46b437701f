/*
 * Live room video player built on the shared YouTube player view; it plugs in
 * AthenaPlayerController as its controls and leaves the play state, controls visibility and reset
 * callbacks empty.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.player;

import android.content.Context;
import android.util.AttributeSet;

import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.PlaybackControls;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.player.YouTubePlayerListeners;

public class AthenaLivePlayer extends YouTubePlayerListeners {

    public AthenaLivePlayer(Context context) {
        // Both shorter constructors chain to the three-argument one, with null attributes and
        // style 0 where not given.
        this(context, null);
    }

    public AthenaLivePlayer(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public AthenaLivePlayer(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    protected PlaybackControls createController(Context context) {
        return new AthenaPlayerController();
    }

    /**
     * Empty: this player does not react to play state, controls visibility or reset events.
     */
    @Override
    protected void onPlayStateChanged(PlayState state) {

    }

    @Override
    protected void onControlsVisibilityChanged(boolean isShow) {

    }

    @Override
    protected void onPlayerReset() {

    }
}
