/*
 * Requests permission to draw over other apps. onCreate reads a "from" tag. For "guide" it starts
 * the request at once; otherwise it first shows an explanatory dialog whose dismissal starts the
 * request. handleDialogDismiss first tries the overlay settings screen for result with request
 * code 12, then without a result, and finally a failure page. On "xiaomi" devices it can also
 * float MiuiDrawOverlayAuthorizeGuidance above settings, closing it on Home or on return.
 * onActivityResult re-checks the permission and routes the user on, and onDestroy drops the Home
 * callback.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.content.ActivityNotFoundException;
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

import com.appadxads.android.RenreTraSplashActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.HomeKeyReceiverManager;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class RequestDrawOverlayPermissionActivity extends BaseActivity {

    /**
     * Holds the "from" value from the "bundle" extra. It is null when the intent has no bundle or
     * no such key; a null or empty value shows the dialog and suppresses all three xiaomi events.
     */
    private String fromSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readFromSource();
        // A "guide" source goes straight to opening settings; any other value, null included,
        // shows the dialog first.
        if (TextUtils.equals(fromSource, "guide")) {
            handleDialogDismiss();
        } else {
            showPermissionDialog(this);
        }

        // Runs after either branch; for "guide" or an empty source it reports nothing.
        reportXiaomiDrawOverlay();
    }

    private void readFromSource() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("bundle");
            if (bundle != null)
                fromSource = bundle.getString("from");
        }
    }

    private boolean shouldShowGuidance() {
        String miuiVersion = DeviceUtils.getMiuiIncrementalVersion();
        String model = android.os.Build.MODEL;
        if (model != null && model.trim().contains("Redmi") && miuiVersion != null && miuiVersion.trim().contains("8")) {
            return false;
        }
        return true;
    }

    private void startGuidanceLater() {
        // The hint is started 500 ms after the settings launch call returns. The application
        // context is not an Activity, so start() adds FLAG_ACTIVITY_NEW_TASK.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                MiuiDrawOverlayAuthorizeGuidance.start(DuRecorderApplication.getAppContext());
            }
        }, 500);
    }

    private void checkAndShowGuidance() {
        if (shouldShowGuidance()) {
            // Registers under the "Rdopa" tag, the same tag onDestroy unregisters.
            registerGuidanceCallback();

            startGuidanceLater();
        }
    }

    private void registerGuidanceCallback() {
        HomeKeyReceiverManager.register(this, "Rdopa", new HomeKeyReceiverManager.HomeKeyCallback() {

            @Override
            public boolean shouldRemove() {
                // A Home press closes the floating hint.
                MiuiDrawOverlayAuthorizeGuidance.quit();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 12 is the request code passed in requestOverlayPermissionIntent; any other code goes
        // straight to finish().
        if (requestCode == 12) {
            boolean granted = false;
            try {
                // A reflective failure while checking counts as not granted.
                granted = DeviceUtils.canDrawOverlays(getApplicationContext());
            } catch (ReflectiveOperationException e) {
            }
            if (!granted) {
                PermissionStatReporter.reportEvent("no_grant_draw_overlay_permission");
                // Only a "guide" denial sends the user on to RenreTraSplashActivity.a; a denial
                // from the dialog just finishes.
                if (TextUtils.equals(fromSource, "guide")) {
                    if (AppSettings.isShowHintWindow()) {
                        AppSettings.setNotifySwitchHintShown(true);
                    }

                    RenreTraSplashActivity.a(getApplicationContext(), 0);
                }
            } else {
                // Closes the floating hint in case it is still above the settings screen.
                MiuiDrawOverlayAuthorizeGuidance.quit();
                // With the hint window setting on, a grant calls RenreTraSplashActivity.a;
                // otherwise the float window is shown at once with the source "launcher".
                if (AppSettings.isShowHintWindow()) {
                    RenreTraSplashActivity.a(getApplicationContext(), 0);
                } else {
                    ((DuRecorderApplication) DuRecorderApplication.getAppContext()).showFloatWindow(true, "launcher");
                }

                PermissionStatReporter.reportEvent("grant_draw_overlay_permission");
                reportGrantedOn();

                // 显示toast
                if (TextUtils.equals(fromSource, "guide")) {
                    // The guide toast is formatted with the app name; other sources get a fixed
                    // string.
                    ToastUtils.showLong(getString(R.string.durec_enable_pop_window_restart_app, getString(R.string.app_name)));
                } else {
                    ToastUtils.showLong(R.string.durec_enable_pop_window_retry_feature);
                }
            }
        }
        // Every result closes the activity, whether or not it matched request 12.
        finish();
    }

    public static void start(Context context, Bundle bundle) {
        Intent requestPermissionIntent = new Intent(context, RequestDrawOverlayPermissionActivity.class);
        // setFlags replaces any flags with NEW_TASK. Without a bundle, fromSource stays null, so
        // the dialog is shown.
        requestPermissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (bundle != null)
            requestPermissionIntent.putExtra("bundle", bundle);
        context.startActivity(requestPermissionIntent);
    }

    private void showPermissionDialog(Context context) {
        CustomDialog permissionRequestDialog = new CustomDialog(context);
        permissionRequestDialog.setTitleText(null);
        View customPermissionView = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) customPermissionView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_emoji_smile);
        customPermissionView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView hintMsg = customPermissionView.findViewById(R.id.emoji_message);
        String appName = getString(R.string.app_name);
        // The message text is chosen by brand name: "xiaomi", "oppo" or a generic tip, each
        // formatted with the app name.
        String phoneBrand = PermissionHelperProvider.getInstance().getName();
        if (TextUtils.equals(phoneBrand, "xiaomi")) {
            hintMsg.setText(getString(R.string.durec_miui_alert_perm_msg, appName));
        } else if (TextUtils.equals(phoneBrand, "oppo")) {
            hintMsg.setText(getString(R.string.durec_turn_on_float_window_permission_prompt, appName));
        } else {
            hintMsg.setText(getString(R.string.durec_request_draw_overlay_permission_new_tip, appName));
        }
        permissionRequestDialog.setCustomView(customPermissionView);
        permissionRequestDialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionStatReporter.reportEvent("draw_overlay_ok");
                // OK only dismisses the dialog. The request itself runs from the dismiss listener,
                // so any close that dismisses the dialog opens settings.
                dialog.dismiss();
                reportDialogOk();
            }
        });
        permissionRequestDialog.setCanceledOnTouchOutside(true);
        permissionRequestDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                handleDialogDismiss();
            }
        });
        permissionRequestDialog.show();
        PermissionStatReporter.reportEvent("draw_overlay_show");
    }

    private void handleDialogDismiss() {
        // If the for-result start succeeds, the activity stays alive for onActivityResult; if only
        // the plain start succeeds, no result will come, so the activity finishes below.
        if (!requestOverlayPermissionIntent()) {
            if (!startOverlaySettings()) {
                startFailureActivity();

                // Reached only when both starts fail: the failure page opens, the page-guide flag
                // is cleared and the failure is reported.
                AppSettings.setAddFloatWindowPageGuide(false);
                PermissionStatReporter.reportEvent("draw_overlay_cannot_start");
            } else {
                if (TextUtils.equals(PermissionHelperProvider.getInstance().getName(), "xiaomi")) {
                    checkAndShowGuidance();
                }
            }
            finish();
        } else {
            if (TextUtils.equals(PermissionHelperProvider.getInstance().getName(), "xiaomi")) {
                checkAndShowGuidance();
            }
        }
    }

    private boolean requestOverlayPermissionIntent() {
        boolean startSuccess = false;
        try {
            // This request code must match the check in onActivityResult.
            startSuccess = DeviceUtils.startOverlaySettingsForResult(this, 12, getPackageName());
        } catch (ActivityNotFoundException e) {
        } catch (Exception e) {
        }
        return startSuccess;
    }

    private boolean startOverlaySettings() {
        boolean startSuccess = false;
        try {
            startSuccess = DeviceUtils.startOverlaySettings(this, getPackageName());
        } catch (ActivityNotFoundException e) {
            // Both catches report the same fixed message with the exception and return false.
            PermissionStatReporter.reportError("悬浮窗授权页面无法打开", e);
        } catch (Exception e) {
            PermissionStatReporter.reportError("悬浮窗授权页面无法打开", e);
        }
        return startSuccess;
    }

    private void startFailureActivity() {
        RequestPermissionFailureActivity.start(this, 2);
    }

    @Override
    public String getActivityAlias2() {
        return "requestDrawOverlayPermissionActivity";
    }

    @Override
    protected void onDestroy() {
        // Uses the "Rdopa" tag from registerGuidanceCallback; runs on every destroy, even if no
        // callback was registered.
        HomeKeyReceiverManager.unregister(this, "Rdopa");

        super.onDestroy();
        PermissionStatReporter.reportEventWithoutInfo("request_overlay_activity_destroy");
    }

    private void reportXiaomiDrawOverlay() {
        // Reported only for "xiaomi" with a non-empty source other than "guide".
        if (TextUtils.equals(PermissionHelperProvider.getInstance().getName(), "xiaomi") && !TextUtils.isEmpty(fromSource)) {
            if (!TextUtils.equals(fromSource, "guide")) {
                ReportHelper.getInstance().reportEvent("record_details", "xiaomi_draw_overlay", null);
            }
        }
    }

    private void reportGrantedOn() {
        // On "xiaomi" with a non-empty source, the grant event is labelled "guide" or "dialog".
        if (TextUtils.equals(PermissionHelperProvider.getInstance().getName(), "xiaomi") && !TextUtils.isEmpty(fromSource)) {
            if (TextUtils.equals(fromSource, "guide")) {
                ReportHelper.getInstance().reportEvent("record_details", "xiaomi_draw_overlay_on", "guide");
            } else {
                ReportHelper.getInstance().reportEvent("record_details", "xiaomi_draw_overlay_on", "dialog");
            }
        }
    }

    private void reportDialogOk() {
        if (TextUtils.equals(PermissionHelperProvider.getInstance().getName(), "xiaomi") && !TextUtils.isEmpty(fromSource)) {
            // The guide path never shows the dialog, so only dialog sources report OK.
            if (!TextUtils.equals(fromSource, "guide")) {
                ReportHelper.getInstance().reportEvent("record_details", "xiaomi_draw_overlay_ok", null);
            }
        }
    }
}
