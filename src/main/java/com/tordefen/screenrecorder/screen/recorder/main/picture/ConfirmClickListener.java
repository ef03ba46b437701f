package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.content.DialogInterface;

/** Leaving the stitch screen is confirmed: the stitch is dropped. */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final PictureCompositionActivity activity;

    ConfirmClickListener(PictureCompositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.trackStitchCancel();
        activity.finish();
    }
}
