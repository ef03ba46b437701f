package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;

/**
 * Reports which share type the user chose from the win share dialog. Dismissal is not reported.
 */
class AthenaLiveActivity$2$3$1 implements ShareDialog.ShareDialogListener {
    final AthenaLiveActivity$2$3 this$2;

    AthenaLiveActivity$2$3$1(AthenaLiveActivity$2$3 tipWinListener) {
        this.this$2 = tipWinListener;
    }

    @Override
    public void onShared(String shareType, String target) {
        AthenaEventReporter.clickShare(shareType);
    }

    @Override
    public void onDismissed() {
    }
}
