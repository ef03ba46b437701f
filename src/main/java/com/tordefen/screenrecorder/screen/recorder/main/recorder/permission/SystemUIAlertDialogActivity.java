/*
 * Shows a warning dialog saying the system UI crashed when recording started. It extends plain
 * Activity rather than BaseActivity and defines no alias. The confirm button reports
 * "system_ui_crash_ok". Any way of closing the dialog, including touching outside it, finishes the
 * activity through the dismiss listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

/**
 * 展示开始录屏时系统 UI 崩溃的提示对话框。
 */

public class SystemUIAlertDialogActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showCrashDialog(this);
    }

    private void showCrashDialog(Context context){
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(null);
        View view = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView)view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.emoji_message)).setText(
                getString(R.string.durec_systemui_crashed_when_start_recording, getString(R.string.app_name)));
        dialog.setCustomView(view);
        // The event is reported only from this button. Closing the dialog by touching outside
        // finishes the activity without a report.
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ReportHelper.getInstance().reportEvent("record_details", "system_ui_crash_ok", null);
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        // A cancel also leads to dismiss, so this single listener covers both the button and an
        // outside touch.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();
    }
}
