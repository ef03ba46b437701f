/*
 * Layer that applies the project's crop rectangle to the player while enabled. It passes null when
 * there is no project or no crop info.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;

/**
 * Layer for video clipping.
 */
public class CropLayer extends Layer {
    public CropLayer(VideoEditPlayer2 player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditInfo info) {
        if (enabled) {
            // Reads the project field, which Layer.setProject sets to the same value as info
            // before this callback.
            if (project != null && project.cropInfo != null) {
                player.setCropRect(project.cropInfo.rect);
            } else {
                player.setCropRect(null);
            }
        }
    }
}
