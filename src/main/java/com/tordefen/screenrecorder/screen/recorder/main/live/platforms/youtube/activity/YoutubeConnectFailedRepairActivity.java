/*
 * Reruns the parent's YouTube live-enabling web flow as a repair step for a failed YouTube
 * connection, with the app's mini window preference turned off while it runs. start disables that
 * preference before launching. When the parent reaches the live dashboard it calls showPanel,
 * which here shows a toast, marks the repair done, re-enables the mini window and finishes. Until
 * then, back opens a confirmation dialog instead of leaving.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

public class YoutubeConnectFailedRepairActivity extends YoutubeLiveEnabledActivity {
    public static void start(Context context) {
        LiveToolsPreferences.setMiniWindowEnabled(false);
        Intent intent = new Intent(context, YoutubeConnectFailedRepairActivity.class);
        context.startActivity(intent);
    }

    /**
     * Decides whether back leaves directly or asks for confirmation; only showPanel sets it.
     */
    private boolean repaired = false;

    @Override
    public String getActivityAlias() {
        return "Youtube连接失败修复页面";
    }

    @Override
    protected void showPanel() {
        ToastUtils.showLong(R.string.durec_attempted_fix_youtube_connect_problem);
        repaired = true;
        LiveToolsPreferences.setMiniWindowEnabled(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // This bypasses the parent's backAllowed gate: before the repair is done, back shows the
        // dialog even while the dashboard redirect is loading.
        if (!repaired) {
            dismissPanel();
        } else {
            super.onBackPressed();
        }
    }

    private void dismissPanel() {
        View contentView = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) contentView.findViewById(R.id.emoji_icon))
                .setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(R.string.durec_leave_fix_youtube_connect_problem_page_warning);

        // Confirming shows an interruption toast and finishes without re-enabling the mini window;
        // cancelling only closes the dialog.
        new CustomDialog.Builder(this)
                .setTitle((String) null)
                .setCustomView(contentView)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_confirm, (dialogInterface, i) -> {
                    ToastUtils.showLong(R.string.durec_interrupt_fix_youtube_connect_problem_warning);
                    dialogInterface.dismiss();
                    YoutubeConnectFailedRepairActivity.this.finish();
                })
                .setNegativeButton(R.string.durec_common_cancel, null)
                .show();
    }
}
