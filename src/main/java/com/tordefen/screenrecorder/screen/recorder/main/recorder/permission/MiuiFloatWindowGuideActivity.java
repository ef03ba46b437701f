/*
 * Shows a permission guide with the same layout as FloatWindowGuideActivity, but plays an animated
 * GIF. Confirm asks PermissionHelperProvider for overlay permission with the source "guide".
 * Cancel sets the hint-shown flag when the hint window setting is on and calls
 * RenreTraSplashActivity.a with 0. Every exit through finish() clears the more-float-window guide
 * flag, and each step reports a "record_details" event with a "xiaomi_" name.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appadxads.android.RenreTraSplashActivity;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class MiuiFloatWindowGuideActivity extends BaseActivity {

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
        // asGif makes Glide decode the resource as an animated GIF. DiskCacheStrategy.DATA caches
        // the original source bytes rather than the transformed output.
        ImageLoader.with(this).asGif()
                .load(R.drawable.durec_miui_guide)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.DATA)
                .into(guideGif);

        TextView confirmBtn = findViewById(R.id.durec_miui_ok_btn);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "guide" is the value that makes RequestDrawOverlayPermissionActivity skip its
                // dialog and open the settings screen at once.
                PermissionHelperProvider.getInstance().requestOverlayPermission(MiuiFloatWindowGuideActivity.this,"guide");
                finish();
                // finish() does not return early, so this event is still reported after the close
                // is scheduled.
                reportGuideOn();
            }
        });

        TextView cancelBtn = findViewById(R.id.durec_miui_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written only while the hint window setting is on; in both cases the
                // application context, not this finishing activity, is passed on.
                if (AppSettings.isShowHintWindow()) {
                    AppSettings.setNotifySwitchHintShown(true);
                }
                RenreTraSplashActivity.a(getApplicationContext(), 0);
                finish();
                reportGuideNoti();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // This is a different AppSettings flag from the one FloatWindowGuideActivity clears; it is
        // reset on every exit through finish().
        AppSettings.setMoreFloatWindowGuide(false);
    }

    private void reportGuideShow() {
        ReportHelper.getInstance().reportEvent("record_details", "xiaomi_guide_show", null);
    }

    private void reportGuideOn() {
        ReportHelper.getInstance().reportEvent("record_details", "xiaomi_guide_on", null);
    }

    private void reportGuideNoti() {
        ReportHelper.getInstance().reportEvent("record_details", "xiaomi_guide_noti", null);
    }

    /**
     * Starts the MIUI float window permission guide page.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, MiuiFloatWindowGuideActivity.class);
        // setFlags replaces any existing flags with FLAG_ACTIVITY_NEW_TASK, so a non-Activity
        // Context can start the page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias2() {
        return "小米悬浮窗权限引导";
    }
}
