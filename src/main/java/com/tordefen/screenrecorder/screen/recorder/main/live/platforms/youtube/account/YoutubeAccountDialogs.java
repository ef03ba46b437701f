package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account;

import android.app.Activity;
import android.content.Intent;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeConnectFailedRepairActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeLiveEnabledActivity;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

/**
 * Dialogs shown when a YouTube live cannot start because of the account.
 */
public class YoutubeAccountDialogs {

    /**
     * The account has live streaming off: offers the page where it is turned on.
     */
    public static void showVerifiedAccountDialog(final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new CustomDialog.Builder(activity)
                .setMessage(R.string.durec_youtube_live_not_enabled_prompt)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, (dialog, which) -> {
                    dialog.dismiss();
                    activity.startActivity(new Intent(activity, YoutubeLiveEnabledActivity.class));
                })
                .setNegativeButton(R.string.durec_common_cancel, null)
                .show();
    }

    /**
     * Connecting failed for an unknown reason: offers the repair page.
     */
    public static void showConnectFailedDialog(final Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new CustomDialog.Builder(activity)
                .setMessage(R.string.durec_failed_to_connect_youtube)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_fix_youtube_connect_problem, (dialog, which) -> {
                    dialog.dismiss();
                    YoutubeConnectFailedRepairActivity.start(activity);
                })
                .setNegativeButton(R.string.durec_common_cancel, null)
                .show();
    }
}
