/*
 * Layer that passes the project's rotation to player.getVideoRect whenever the project changes
 * while enabled. It passes 0 when there is no project or no rotation info.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;

public class RotationLayer extends Layer {

    public RotationLayer(VideoEditPlayer2 player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditInfo project) {
        if (enabled) {
            if (this.project != null && this.project.rotateInfo != null) {
                player.getVideoRect(this.project.rotateInfo.rotation);
            } else {
                player.getVideoRect(0);
            }
        }
    }
}
