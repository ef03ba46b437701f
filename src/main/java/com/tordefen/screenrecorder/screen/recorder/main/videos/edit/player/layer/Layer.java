package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;

/**
 * Base class for all layers.
 */

public class Layer {

    /**
     * The video editing project to play.
     */
    protected VideoEditInfo project;
    /**
     * Reference to the VideoEditPlayer.
     */
    protected VideoEditPlayer2 player;
    /**
     * False by default, so every layer ignores projects until setEnabled(true).
     */
    protected boolean enabled;

    /**
     * Construct a layer.
     * @param player The video editor.
     */
    public Layer(VideoEditPlayer2 player) {
        this.player = player;
    }

    /**
     * Sets the current project to play.
     * @param project The project to be played.
     */
    public final void setProject(VideoEditInfo project) {
        // A disabled layer ignores the call and keeps its previous project. Enable the layer
        // before setting the project.
        if (this.enabled) {
            this.project = project;
            onProjectChanged(project);
        }

    }

    /**
     * Force the layer to reload its state.
     */
    public final void refresh() {
        // Runs whether or not the layer is enabled.
        onRefresh();
    }

    /**
     * Callback when the playing project changed.
     * @param project The project to be played.
     */
    protected void onProjectChanged(VideoEditInfo project) {}

    /**
     * Callback when the player refresh.
     */
    protected void onRefresh() {}

    public void setEnabled(boolean enabled) {
        // Only stores the flag. The current project is not reapplied when the layer is enabled.
        this.enabled = enabled;
    }
}
