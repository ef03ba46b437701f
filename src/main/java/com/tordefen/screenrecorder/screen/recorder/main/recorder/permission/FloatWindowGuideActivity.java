/*
 * Shows a page asking the user to let the app draw over other apps. The page shows a prompt
 * containing the app name and loads a guide image. Confirm hands the request to
 * PermissionHelperProvider with the source "guide". Cancel marks the notification-switch hint as
 * shown when the hint window setting is on, then opens HomeActivity on "localVideos". Both buttons
 * close the page through finish(), which clears the unlock-more guide flag in AppSettings, and
 * each step logs a "record_details" event.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class FloatWindowGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_miui_float_window_guide_layout);
        initViews();
        reportGuideShow();
    }

    private void initViews() {
        TextView promptTextView = findViewById(R.id.durec_miui_prompt);
        String customHintText = getString(R.string.durec_turn_on_pop_window_prompt, getString(R.string.app_name));
        promptTextView.setText(customHintText);

        ImageView guideGif = findViewById(R.id.durec_miui_guide_gif);
        ImageLoader.with(this)
                .load(R.drawable.durec_permission_guide)
                .into(guideGif);

        TextView confirmBtn = findViewById(R.id.durec_miui_ok_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "guide" is the same value that RequestDrawOverlayPermissionActivity compares its
                // "from" extra against when it decides to skip its explanatory dialog.
                PermissionHelperProvider.getInstance().requestOverlayPermission(FloatWindowGuideActivity.this,"guide");
                finish();
                // finish() only schedules the close and does not return early, so this event is
                // still reported.
                reportGuideOn();
            }
        });

        TextView cancelBtn = findViewById(R.id.durec_miui_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint-shown flag is set only while the hint window setting is on; otherwise
                // cancel leaves AppSettings unchanged and just goes home.
                if (AppSettings.isShowHintWindow()) {
                    AppSettings.setNotifySwitchHintShown(true);
                }
                HomeActivity.start(getApplicationContext(), "localVideos");
                finish();
                reportGuideNoti();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after the base finish on every exit through finish(), whichever button was tapped.
        AppSettings.setUnlockMoreFloatWindowGuide(false);
    }

    private void reportGuideShow() {
        ReportHelper.getInstance().reportEvent("record_details", "drawoverlay_guide_show", null);
    }

    private void reportGuideOn() {
        ReportHelper.getInstance().reportEvent("record_details", "drawoverlay_guide_on", null);
    }

    private void reportGuideNoti() {
        ReportHelper.getInstance().reportEvent("record_details", "drawoverlay_guide_noti", null);
    }

    /**
     * Starts the float window permission guide page.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FloatWindowGuideActivity.class);
        // setFlags replaces any existing flags with FLAG_ACTIVITY_NEW_TASK, which lets callers
        // holding only an application or service Context open the page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias2() {
        return "悬浮窗权限引导";
    }
}
