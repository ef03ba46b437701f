/*
 * Shows a dialog that asks the user to grant notification-listener access, using prompt text taken
 * from the launching intent. Confirming opens the listener settings screen, registers a Home-key
 * callback under the "rnapa" key, schedules a guide window at the bottom of the screen, and then
 * finishes this activity. Cancelling shows a failure toast and finishes. The guide window is
 * dismissed either when DuNotificationListenerService calls back onReady, which also opens
 * HomeActivity, or on the next Home press. Events under "settings_details" are reported when the
 * dialog is shown, confirmed and cancelled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuNotificationListenerService;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.PermissionUsageGuidanceWindow;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.HomeKeyReceiverManager;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class RequestNotiAccessPermissionActivity extends BaseActivity {

    /**
     * Stays null until the delayed runnable creates it. Both the Home callback and the onReady
     * callback null-check it before dismissing, because either may run before the window exists.
     */
    private PermissionUsageGuidanceWindow guideWindow;

    /**
     * Set to true just before registering the callback, and read in onDestroy to decide whether to
     * unregister.
     */
    private boolean homeKeyCallbackRegistered;

    /**
     * The tip must contain non-whitespace text, or onCreate finishes at once without showing
     * anything. lowMem only chooses the first part of the analytics parameter built by
     * buildReportParams.
     */
    public static void start(Context context, String tip, boolean lowMem){
        Intent intent = new Intent(context, RequestNotiAccessPermissionActivity.class);
        // Android needs FLAG_ACTIVITY_NEW_TASK when an activity is started from a non-Activity
        // context, such as the application.
        if(!(context instanceof Activity)){
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("text", tip);
        intent.putExtra("lowmem", lowMem);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String txt = null;
        boolean lowMem = false;
        // A null intent, a missing "text" extra, or text that is only whitespace (for example "
        // ") all take the finish branch. The lowMem extra is read only when the text is valid.
        if(intent != null && (txt = intent.getStringExtra("text")) != null
                && txt.trim().length() > 0){
            lowMem = intent.getBooleanExtra("lowmem", false);
            showNotiAccessDialog(txt, lowMem);
        }else{
            finish();
        }

    }
    @Override
    protected void onDestroy() {
        // Uses the same "rnapa" key as the registration in registerHomeKeyCallback. Once registerHomeKeyCallback has run, the
        // Home-key callback stays registered and removes itself on the next Home press.
        if(!homeKeyCallbackRegistered){
            HomeKeyReceiverManager.unregister(this, "rnapa");
        }
        super.onDestroy();
    }

    @Override
    public String getActivityAlias2() {
        return "rnapa";
    }

    /**
     * The runnable runs 200 ms after openAccessSettings has opened the settings screen, and by
     * then the click handler has already called finish(). The window therefore gets the
     * application context, while the layout and hint strings still come from this activity's
     * resources.
     */
    private void showGuideWindowLater(){
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                guideWindow = new PermissionUsageGuidanceWindow(DuRecorderApplication.getAppContext());
                guideWindow.setGravity(Gravity.BOTTOM);
                guideWindow.setContentView(inflateGuideView(RequestNotiAccessPermissionActivity.this));
                guideWindow.setHint(RequestNotiAccessPermissionActivity.this.getString(R.string.durec_usage_permission_guide_hint,
                        RequestNotiAccessPermissionActivity.this.getString(R.string.app_name)));
                guideWindow.show();
            }
        }, 200);
    }

    /**
     * The layout is inflated without a parent. The guide window therefore gets a bare view, and
     * only the switch icon is left visible in it.
     */
    private View inflateGuideView(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.durec_noti_access_guidance, null);
        view.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
        view.findViewById(R.id.text_state).setVisibility(View.GONE);
        return view;
    }

    /**
     * shouldRemove runs on the next Home press and returns true, so the manager drops the callback
     * after it runs once. If listener access is still off at that point, the user gets the failure
     * toast. The guide window is dismissed in either case.
     */
    private void registerHomeKeyCallback(){
        homeKeyCallbackRegistered = true;
        HomeKeyReceiverManager.register(getApplicationContext(), "rnapa",
                new HomeKeyReceiverManager.HomeKeyCallback() {
                    @Override
                    public boolean shouldRemove() {
                        Context context = RequestNotiAccessPermissionActivity.this;
                        if(!DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(context)){
                            ToastUtils.showLong(context, RequestNotiAccessPermissionActivity.this.getString(R.string.durec_open_notification_access_fail,
                                    RequestNotiAccessPermissionActivity.this.getString(R.string.app_name)));
                        }
                        if(guideWindow != null){
                            guideWindow.dismiss();
                        }
                        return true;
                    }
                });
    }

    private void openAccessSettings(){
        // The listener is set before the settings screen opens, so the service's onReady reaches
        // it. onReady clears the static listener first, so later onReady calls do not run this
        // block again.
        DuNotificationListenerService.setListener(new DuNotificationListenerService.ListenerCallback() {
            @Override
            public void onReady() {
                DuNotificationListenerService.setListener(null);

                // Uses the application context because this activity has usually finished by the
                // time onReady arrives.
                HomeActivity.start(getApplicationContext(), "localVideos");
                if(guideWindow != null)
                    guideWindow.dismiss();

                ReportHelper.getInstance().reportEvent("settings_details", "noti_access_opened", "splash");
            }
        });
        // Order: settings open first, then the Home callback is registered, then the guide window
        // is scheduled. The guide therefore appears over the settings screen.
        DuNotificationListenerService.NotificationAccessHelper.openListenerSettings(this);
        registerHomeKeyCallback();
        showGuideWindowLater();
    }

    /**
     * Puts the tip into the shared emoji dialog layout and hides the emoji title. The OK button
     * and cancelling both end by finishing the activity. Only OK starts the settings flow.
     */
    private void showNotiAccessDialog(String tip, final boolean lowMem){
        View view = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView)view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_notification_perm_guidance_icon);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.emoji_message)).setText(tip);
        new CustomDialog.Builder(this).setTitle((String) null)
                .setCancelable(true)
                .setCustomView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ToastUtils.showLong(RequestNotiAccessPermissionActivity.this.getString(R.string.durec_open_notification_access_fail,
                                RequestNotiAccessPermissionActivity.this.getString(R.string.app_name)));
                        ReportHelper.getInstance().reportEvent("settings_details",
                                "noti_access_close", "outside");
                        finish();
                    }
                })
                .setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The settings, the Home callback and the delayed guide are all set up
                        // before finish(). The Home callback outlives this activity until Home is
                        // pressed.
                        openAccessSettings();
                        ReportHelper.getInstance().reportEvent("settings_details",
                                "noti_access_ok", buildReportParams(lowMem));
                        finish();
                    }
                }).build().show();
        // "noti_access_show" is reported right after show(), before the user has chosen anything.
        // It carries the same parameter as the "noti_access_ok" event.
        ReportHelper.getInstance().reportEvent("settings_details",
                "noti_access_show", buildReportParams(lowMem));
    }

    /**
     * Produces "<prefix>_<result of l(this)>_<total memory>", where the prefix is "RAM" when
     * lowMem is true and "device" otherwise. For example, lowMem true gives a string starting with
     * "RAM_".
     */
    private String buildReportParams(boolean lowMem){
        StringBuilder sb = new StringBuilder();
        if(lowMem) sb.append("RAM");
        else sb.append("device");
        sb.append("_").append(com.dianxinos.DXStatService.a.a_2.l(this))
                .append("_").append(DeviceUtils.getTotalMemory());
        return sb.toString();
    }

}
