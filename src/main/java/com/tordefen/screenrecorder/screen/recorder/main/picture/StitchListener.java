package com.tordefen.screenrecorder.screen.recorder.main.picture;

import com.tordefen.screenrecorder.screen.recorder.main.picture.model.ImageStitchModel;
import com.tordefen.screenrecorder.screen.recorder.main.picture.ui.StitchController;

/**
 * Turns a seam drag into rows cut off the bottom of the picture above the seam.
 */
final class StitchListener implements StitchController.Listener {
    private final PictureCompositionActivity activity;
    private float pending;

    StitchListener(PictureCompositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSeamMoved(int index, float dy, boolean finished) {
        if (index < 0 || index >= activity.stitchModel.size()) {
            return;
        }
        if (finished) {
            pending = 0;
            activity.trackLineMove();
            return;
        }
        ImageStitchModel.Entry entry = activity.stitchModel.get(index);
        float scale = (float) activity.getResources().getDisplayMetrics().widthPixels / entry.width;
        pending += dy / scale;
        int rows = (int) pending;
        if (rows != 0) {
            pending -= rows;
            activity.stitchModel.moveSeam(index, rows);
            activity.stitchController.refresh(index);
        }
    }
}
