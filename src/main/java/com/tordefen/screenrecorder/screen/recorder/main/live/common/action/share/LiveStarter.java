/*
 * Opens the live-platform chooser dialog, unless a recording is running or the login-prompt
 * setting sends the user to the guide screen. A static field holds the open chooser so that
 * repeated calls do not stack dialogs.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.action.share;

import android.content.Context;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.guide.LiveGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class LiveStarter {

    /**
     * Non-null while a chooser is on screen. Its dismiss callback clears it, which lets the next
     * start call open a new one.
     */
    private static PlatformChooser chooser;

    public static void start(Context context) {
        AppSettings.markDismissLogGuideFloatSwitchShown();
        // A running recording takes priority: the method shows a toast and does nothing else.
        if (RecordingState.recording) {
            ToastUtils.showLong(R.string.durec_can_not_start_live_while_record);
            return;
        }
        if (AppSettings.isLoginPromptEnabled()) {
            LiveGuideActivity.start(context);
            return;
        }

        if (!LiveStreamManager.getInstance(context).isLive()
                && chooser == null) {
            chooser = new PlatformChooser(context);
            chooser.setListener(new PlatformChooser.ChooserListener() {
                @Override
                public void onDismissed() {
                    chooser = null;
                }
            });
            chooser.show();
        }

    }
}
