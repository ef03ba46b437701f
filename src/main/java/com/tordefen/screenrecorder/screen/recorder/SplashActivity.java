/*
 * Launch screen that first diverts intents whose "source" extra is "athenaPlan" to
 * AthenaPersonalActivity and then finishes. Otherwise, on supported devices, it creates a
 * StartupFlow with itself as host, shows the splash ad, cancels scene-guide notifications and
 * reports daily activity and open time. A result with request code 2346 advances the flow through
 * onStepDone. On the one unsupported device model, a warning dialog is shown instead, and closing
 * it finishes the activity. On destroy it unregisters the home-key receiver and loads the pipe
 * config.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.playup.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.personal.AthenaPersonalActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.PipeConfigLoader;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.report.timing.IplReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.utils.HomeKeyReceiverManager;

public class SplashActivity extends BaseActivity
        implements StartupFlow.StartupHost {

    /**
     * Set only on the supported-device path of onCreate; onActivityResult relies on it being set.
     */
    private StartupFlow startupFlow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isAthenaIntent = handleAthenaIntent();
        if (!isAthenaIntent) {
            if (isSupportedDevice()) {
                startupFlow = new StartupFlow(this);
                startupFlow.showSplashAd();

                NotificationHelper2.cancelByType(getApplicationContext(), "SCENE_GUIDE");

                ReportHelper.getInstance();
                ReportHelper.reportDailyActive();
                IplReporter.reportOpenTime();
            }
        }
    }

    private boolean handleAthenaIntent() {
        boolean isAthenaIntent = false;

        Intent intent = getIntent();
        if (intent != null) {
            String source = intent.getStringExtra("source");
            if (TextUtils.equals(source, "athenaPlan")) {
                // Reuses the incoming intent with all its extras and changes only the target
                // class.
                intent.setClass(this, AthenaPersonalActivity.class);
                startActivity(intent);
                finish();
                isAthenaIntent = true;
            }
        }
        return isAthenaIntent;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2346) {
            startupFlow.onStepDone();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters under the key "say", as given, and then loads the pipe config after the
        // activity is torn down.
        HomeKeyReceiverManager.unregister(this, "say");
        PipeConfigLoader.load();
    }

    /**
     * Shows a warning dialog on Huawei Y6 devices (product hwSCL-Q) running API level 22.
     *
     * @return false only if it's such a Huawei Y6 device
     */
    public boolean isSupportedDevice() {
        // Only API level 22 is checked, and all three Build conditions must hold. If reading them
        // throws, the exception is reported as a crash and the device is treated as supported.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                if (TextUtils.equals(Build.PRODUCT, "hwSCL-Q") && Build.MODEL.contains("Y6") &&
                        Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                    showHwY6Dialog();

                    ReportHelper.getInstance();
                    String extra = "model:" + Build.MODEL + ",manufacturer:" + Build.MANUFACTURER;
                    ReportHelper.reportEvent("record_details", "hw_y6", extra);

                    return false;
                }
            } catch (Exception e) {
                ReportHelper.getInstance();
                ReportHelper.reportCrash("record_details", e);
            }
        }
        return true;
    }

    private void showHwY6Dialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Reuses the shared task dialog layout with a warning icon, a message and no title.
        View customView = inflater.inflate(com.tordefen.screenrecorder.editor.R.layout.durec_common_task_dialog_conteont, null);

        ImageView iconView = customView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon);
        iconView.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_system_lacked_dialog_warn);

        View titleView = customView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title);
        titleView.setVisibility(View.GONE);

        TextView messageView = customView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message);
        messageView.setText(com.tordefen.screenrecorder.editor.R.string.durec_unable_to_obtain_permission_prompt);

        // The dialog is cancelable, and any dismissal, whether OK or back, finishes the activity
        // through the dismiss listener.
        new CustomDialog.Builder(this)
                .setCancelable(true)
                .setCustomView(customView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public String getActivityAlias() {
        return "闪屏页";
    }
}
