package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.view.View;

/** The stitch screen's back button asks before leaving. */
final class BackClickListener implements View.OnClickListener {
    private final PictureCompositionActivity activity;

    BackClickListener(PictureCompositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showExitDialog();
    }
}
