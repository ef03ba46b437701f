package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.content.DialogInterface;

/** Leaving the stitch screen is called off: the dialog closes and editing goes on. */
final class CancelClickListener implements DialogInterface.OnClickListener {
    private final PictureCompositionActivity activity;

    CancelClickListener(PictureCompositionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
