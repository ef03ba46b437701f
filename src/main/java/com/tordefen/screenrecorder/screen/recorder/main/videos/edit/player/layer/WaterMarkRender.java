/*
 * Shows or removes a watermark overlay on the edit player as the project changes. It also tracks
 * the player's laid-out size so the overlay view can be sized to match. The layout listener stores
 * the latest width and height in overlaySize and passes them to the current overlay.
 * onProjectChanged reuses that stored size when it creates a new overlay.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.EditOverlayView;

public class WaterMarkRender extends Layer {
    private EditOverlayView overlayView;
    /**
     * Width and height of the player from its last layout; both stay 0 until the first layout
     * callback.
     */
    private int[] overlaySize = new int[2];

    public WaterMarkRender(VideoEditPlayer2 player) {
        super(player);
        player.addLayoutChangedListener(new VideoEditPlayer2.OnLayoutChangedListener() {

            @Override
            public void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                overlaySize[0] = right - left;
                overlaySize[1] = bottom - top;
                if (overlayView != null) {
                    overlayView.setOverlaySize(overlaySize[0], overlaySize[1]);
                }
            }
        });
    }

    @Override
    protected void onProjectChanged(VideoEditInfo projectInfo) {
        if (enabled) {
            if (projectInfo.watermark != null && projectInfo.watermark.enabled) {
                // Any previous overlay is removed first, so only one watermark view from this
                // layer is attached to the player.
                if (overlayView != null) {
                    player.removeOverlayView(overlayView);
                }
                overlayView = new EditOverlayView(player.getContext());
                overlayView.setBorderVisible(false);
                if (overlaySize[0] > 0 && overlaySize[1] > 0) {
                    overlayView.setOverlaySize(overlaySize[0], overlaySize[1]);
                }
                player.addOverlayView(overlayView);
            } else if (overlayView != null) {
                player.removeOverlayView(overlayView);
                overlayView = null;
            }
        }
    }
}
