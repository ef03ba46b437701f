/*
 * Asks the user to let the app post notifications and, on confirm, tries to open the system
 * notification settings. It first tries a for-result launch with request code 13 and stays alive
 * to read the outcome in onActivityResult. If that fails, it tries a plain launch and finishes. If
 * both fail, it opens RequestPermissionFailureActivity with type 1 and sets the settings-page
 * guide flag in AppSettings to false. PermissionStatReporter records when the dialog is shown,
 * when it is confirmed, when notifications are allowed and when the settings screen cannot start.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class RequestNotificationPermissionActivity extends BaseActivity {

    /**
     * Set only when startNotificationSettings throws, after that method has already reported the
     * failure with its exception. The click handler checks it so the failure is not reported a
     * second time.
     */
    private boolean settingsErrorReported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPermissionDialog(this);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 13 is the request code passed in openNotificationSettings. Every result, whatever its code or
        // outcome, finishes the activity. The float window is shown only when posting is allowed.
        if(requestCode == 13){
            if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                Logger.info("rnpa", "Could not post notification!!!!");
            }else{
                Logger.info("rnpa", "Can post notification!!!!");
                ((DuRecorderApplication)DuRecorderApplication.getAppContext()).showFloatWindow(true, "launcher");
                PermissionStatReporter.reportEvent("noti_permission_on");
            }
        }
        finish();
    }

    @Override
    public String getActivityAlias2() {
        return "requestNotificationPermissionActivity";
    }

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, unlike the other start methods in this package. The
     * context must therefore be one that can start an activity without it, such as an Activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RequestNotificationPermissionActivity.class);
        context.startActivity(intent);
    }

    private void showPermissionDialog(Context context){
        CustomDialog dialog = new CustomDialog(context);
        dialog.setTitleText(null);
        View view = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView)view.findViewById(R.id.emoji_icon))
                .setImageResource(R.drawable.durec_emoji_smile);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.emoji_message))
                .setText(getString(R.string.durec_allow_notification_permission_prompt,
                        getString(R.string.app_name)));
        dialog.setCustomView(view);
        // Three outcomes. If the for-result launch succeeds, the activity is not finished here, so
        // onActivityResult can run. If only the plain launch succeeds, it finishes right away. If
        // both fail, it shows the failure guide, sets the flag, reports unless already reported,
        // and finishes.
        dialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionStatReporter.reportEvent("noti_permission_ok");
                if(!openNotificationSettings()){
                    if(!startNotificationSettings()){
                        showFailureGuide();
                        AppSettings.setAddSettingNotifyPageGuide(false);
                        // When startNotificationSettings returned false without throwing, nothing
                        // has been reported yet, so the report is made here with a null exception.
                        if(!settingsErrorReported){
                            PermissionStatReporter.reportEvent("noti_permission_cannot_start");
                            PermissionStatReporter.reportError("\u901a\u77e5\u6388\u6743\u9875\u9762\u65e0\u6cd5\u6253\u5f00", null);
                        }
                    }
                    finish();
                }
                dialog.dismiss();
            }
        });
        // Touching outside cancels the dialog and goes to the cancel listener. dismiss() in the
        // click handler does not trigger onCancel, so the confirm path decides on finishing by
        // itself.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        dialog.show();

        PermissionStatReporter.reportEvent("noti_permission_show");
    }

    /**
     * Returns false both when the helper returns false and when it throws. Exceptions here are
     * swallowed without any report, so the click handler can still try the plain launch.
     */
    private boolean openNotificationSettings(){
        boolean ok = false;
        try{
            ok = DeviceUtils.startNotificationSettingsForResult(this,
                    13, getPackageName(), getString(R.string.app_name));
        } catch (ActivityNotFoundException e) {
            // 无法打开时返回 false
        } catch(Exception e){
            // 无法打开时返回 false
        }
        return ok;
    }

    /**
     * Unlike openNotificationSettings, a thrown exception is reported here together with the
     * exception, and settingsErrorReported is set.
     */
    private boolean startNotificationSettings(){
        boolean ok = false;
        try{
            ok = DeviceUtils.startNotificationSettings(this, getPackageName(), getString(R.string.app_name));
        } catch (ActivityNotFoundException e) {
            settingsErrorReported = true;
            PermissionStatReporter.reportEvent("noti_permission_cannot_start");
            PermissionStatReporter.reportError("\u901a\u77e5\u6388\u6743\u9875\u9762\u65e0\u6cd5\u6253\u5f00", e);
        } catch(Exception e){
            settingsErrorReported = true;
            PermissionStatReporter.reportEvent("noti_permission_cannot_start");
            PermissionStatReporter.reportError("\u901a\u77e5\u6388\u6743\u9875\u9762\u65e0\u6cd5\u6253\u5f00", e);
        }
        return ok;
    }

    /**
     * Type 1 selects the notification-permission guide text in RequestPermissionFailureActivity.
     */
    private void showFailureGuide(){
        RequestPermissionFailureActivity.start(this, 1);
    }
}
