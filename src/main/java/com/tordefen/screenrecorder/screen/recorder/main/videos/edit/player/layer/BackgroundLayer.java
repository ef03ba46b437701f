/*
 * Layer that shows the project's background bitmap behind the video. When a bitmap exists, it
 * reuses or builds a full-size ImageView and gives it to the player. When there is no project,
 * background or bitmap, it passes null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.layer;

import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;

public class BackgroundLayer extends Layer {
    private ImageView backgroundView;

    public BackgroundLayer(VideoEditPlayer2 player) {
        super(player);
    }

    @Override
    protected void onProjectChanged(VideoEditInfo project) {
        // While disabled, the player's background is left as it was.
        if (enabled) {
            if (this.project == null || this.project.background == null || this.project.background.bitmap == null) {
                this.player.setBackgroundView(null);
            } else {
                // The view is built once and reused across project changes, with only its bitmap
                // swapped.
                if (backgroundView == null) {
                    backgroundView = createBackgroundView();
                }
                backgroundView.setImageBitmap(this.project.background.bitmap);
                this.player.setBackgroundView(backgroundView);
            }
        }

    }

    private ImageView createBackgroundView() {
        ImageView view = new ImageView(player.getContext());
        // MATCH_PARENT with FIT_XY stretches the bitmap to fill the player, ignoring its aspect
        // ratio.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        view.setLayoutParams(lp);
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        return view;
    }
}
