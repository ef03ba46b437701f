/*
 * Obtains the screen-capture permission for RecordService and reports the outcome to it by local
 * broadcast. On first run it shows a guide dialog in which an animated hand moves to a checkbox
 * and then to a start-now label. In that case capture is requested only after the dialog is
 * dismissed; otherwise it is requested at once. onActivityResult stores the system result.
 * finishAuthorization, called from finish, onDestroy and the home-key callback, sends at most one
 * result: OK with the data, or a cancel with a toast, and the cancel only while the screen is on.
 * A screen on/off receiver keeps that flag current from onCreate to onDestroy.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.HomeKeyReceiverManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class DuRecordPermissionPromptActivity extends BaseActivity {

    /**
     * Set by the first finishAuthorization call, so only that call can send a result even though
     * finish, onDestroy and the home-key callback all call it. It stays set even when the screen
     * was off and nothing was sent.
     */
    private boolean authorizationHandled = false;

    private ImageView checkIcon;
    private TextView startNowText;
    private ImageView handIcon;

    /**
     * Both sets are kept so cancelAnimations can stop the hand once the guide dialog is dismissed.
     */
    private AnimatorSet checkAnimator;
    private AnimatorSet moveAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.setPriority(1000);
        // Registered first so screenOn is tracked while the system capture dialog is up; it is
        // unregistered in onDestroy.
        registerReceiver(screenReceiver, intentFilter);

        // The first-run flag is cleared before the guide appears, so the guide shows only once
        // even if the user leaves midway.
        if (AppSettings.isFirstRunPending()) {
            AppSettings.clearFirstRunPending();
            showPermissionGuide();
        } else {
            requestScreenCapture();
        }
        Logger.error(TAG, "onCreate");
        // The callback registered under "permission" runs finishAuthorization and returns true.
        // onActivityResult unregisters it once the system has answered.
        HomeKeyReceiverManager.register(this, "permission", backPressHandler);
    }

    @Override
    protected void onDestroy() {
        Logger.error(TAG, "onDestroy");
        SystemUICrashChecker.checkCrashAfterStart(this);
        // If no result has been sent yet, the stored one is sent here, before the screen receiver
        // is removed.
        finishAuthorization();
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    private void showPermissionGuide() {
        final View contentView = View.inflate(this, R.layout.durec_permission_dialog_layout, null);
        TextView message = contentView.findViewById(R.id.durec_permission_prompt_msg);
        // The prompt string takes the app name as its argument and is parsed as HTML, so markup in
        // the resource shows styled.
        message.setText(Html.fromHtml(getString(R.string.durec_permission_prompt_msg, getString(R.string.app_name))));

        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setCustomView(contentView)
                .setCancelable(true)
                .setWidth(-2)
                .setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        reportEvent("authorization_click");
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Every way of dismissing the dialog (the OK button, back or a tap
                        // outside, since it is cancelable) leads to the system capture request and
                        // stops the hand animation.
                        SystemUICrashChecker.markRecordingStart();
                        requestScreenCapture();
                        cancelAnimations();
                    }
                })
                .show();

        // Looked up after show. The layout listener below reads their positions once the dialog
        // content has been laid out.
        checkIcon = contentView.findViewById(R.id.durec_permission_prompt_checkbox);
        startNowText = contentView.findViewById(R.id.durec_permission_prompt_start_now);
        handIcon = contentView.findViewById(R.id.durec_permission_prompt_hand);

        // Screen positions are only valid after layout, so the hand's target is computed in the
        // first global layout pass and the listener then removes itself.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                int[] checkLocation = new int[2];
                int[] handLocation = new int[2];

                locateOnScreen(checkIcon, checkLocation);
                locateOnScreen(handIcon, handLocation);

                int checkWidth = checkIcon.getWidth();
                int checkHeight = checkIcon.getHeight();

                float transX = handIcon.getTranslationX();
                float transY = handIcon.getTranslationY();

                //点击检查框动画，这里需要加上点击区域的一半
                float checkWantToX = checkLocation[0] - handLocation[0] + transX + checkWidth / 2;
                // Example: check at screen x 300 with width 40, hand at x 100 with translation 20,
                // gives 300 - 100 + 20 + 40/2 = 240. That translation puts the hand's left edge at
                // 80 + 240 = 320, the check's centre. The half-size uses integer division, so a
                // width of 41 also adds 20.
                float checkWantToY = checkLocation[1] - handLocation[1] + transY + checkHeight / 2;

                animateHandToCheck(handIcon, transX, transY, checkWantToX, checkWantToY);
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        reportEvent("authorization_show");
    }

    private void locateOnScreen(View view, int[] locations) {
        view.getLocationOnScreen(locations);
    }

    /**
     * 把手移动到点击位置
     * @param view 手
     * @param startTransX 起始位置
     * @param startTransY
     * @param endTransX
     * @param endTransY
     */
    private void animateHandToCheck(final View view, final float startTransX, final float startTransY, final float endTransX, final float endTransY) {

        // Starts 100 ms after layout and runs for 800 ms. Its end listener ticks the box and
        // chains the second move.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ObjectAnimator transXAn = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startTransX, endTransX);
                ObjectAnimator transYAn = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startTransY, endTransY);

                checkAnimator = new AnimatorSet();
                checkAnimator.playTogether(transXAn, transYAn);
                checkAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        // Swapping the image shows the box as ticked when the hand arrives.
                        checkIcon.setImageResource(R.drawable.durec_permission_prompt_check_icon);

                        int[] startLocation = new int[2];
                        int[] handLocation = new int[2];

                        // Positions are measured again because the hand has moved. The same
                        // formula as before then targets the centre of the start-now text.
                        locateOnScreen(startNowText, startLocation);
                        locateOnScreen(handIcon, handLocation);

                        int startWidth = startNowText.getWidth();
                        int startHeight = startNowText.getHeight();

                        float transX = handIcon.getTranslationX();
                        float transY = handIcon.getTranslationY();

                        //这里需要加上点击区域的一半
                        float startWantToX = startLocation[0] - handLocation[0] + transX + startWidth / 2;
                        float startWantToY = startLocation[1] - handLocation[1] + transY + startHeight / 2;

                        animateHandToStart(handIcon, transX, transY, startWantToX, startWantToY);
                    }
                });
                checkAnimator.setDuration(800);
                checkAnimator.start();
            }
        }, 100);
    }

    private void animateHandToStart(final View view, final float startTransX, final float startTransY, final float endTransX, final float endTransY) {

        // Waits 200 ms, then moves the hand over 1500 ms. At the end the start-now text is marked
        // selected.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                ObjectAnimator transXAn = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, startTransX, endTransX);
                ObjectAnimator transYAn = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, startTransY, endTransY);

                moveAnimator = new AnimatorSet();
                moveAnimator.playTogether(transXAn, transYAn);
                moveAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        startNowText.setSelected(true);

                        super.onAnimationEnd(animation);
                    }
                });
                moveAnimator.setDuration(1500);
                moveAnimator.start();

            }
        }, 200);
    }

    /**
     * Listeners are removed first so that ending a set does not run its chained step or change the
     * icon or text. end jumps each set to its final positions before cancel.
     */
    private void cancelAnimations() {

        if (null != checkAnimator) {
            checkAnimator.removeAllListeners();
            checkAnimator.end();
            checkAnimator.cancel();
        }
        if (null != moveAnimator) {
            moveAnimator.removeAllListeners();
            moveAnimator.end();
            moveAnimator.cancel();
        }

    }

    /**
     * Back does nothing. The activity ends through the capture result, the failure dialog or the
     * home-key callback.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * When no activity handles the capture intent, a failure reason is built and reported, and a
     * failure dialog is shown. The dialog's dismissal finishes the activity.
     */
    private void requestScreenCapture() {
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Starts empty so the report is still sent if reading Build.DISPLAY throws. The reason is
        // the display id with an underscore, then the values of a_2.k and a_2.l joined by another
        // underscore.
        String failReason = "";
        try {
            Intent intent = projectionManager.createScreenCaptureIntent();
            startActivityForResult(intent, REQUEST_ACTIVITY_RESULT);
        } catch (ActivityNotFoundException e) {
            try {
                failReason = Build.DISPLAY + "_";
            } catch (Exception error) {
                Logger.errorWithError(TAG, "Failed to get the hw info.", error);
            }

            reportEvent("authorization_no_found", failReason
                    + com.dianxinos.DXStatService.a.a_2.k(this)
                    + "_"
                    + com.dianxinos.DXStatService.a.a_2.l(DuRecordPermissionPromptActivity.this)
            );
            showFailureDialog();
        }
    }
    /**
     * finish also runs finishAuthorization, so every path that closes the activity sends the
     * stored result. The finish calls inside finishAuthorization come back here, but the guard
     * blocks a second send.
     */
    @Override
    public void finish() {
        super.finish();
        Logger.error(TAG, "finish");
        finishAuthorization();
    }

    private static final int REQUEST_ACTIVITY_RESULT = 1;
    private static final String TAG = "DuRecordPermissionPromptActivity";
    /**
     * Defaults to canceled, so a finish before any answer counts as a cancel.
     */
    private int resultCode = Activity.RESULT_CANCELED;
    private Intent resultData = null;
    private HomeKeyReceiverManager.HomeKeyCallback backPressHandler = new HomeKeyReceiverManager.HomeKeyCallback() {
        @Override
        public boolean shouldRemove() {
            finishAuthorization();
            return true;
        }
    };
    /**
     * Starts true and is updated by the receiver below. A cancel that happens with the screen off
     * sends nothing and shows no toast.
     */
    private boolean screenOn = true;
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.error(TAG, "onReceive");
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.error(TAG, "onActivityResult");
        HomeKeyReceiverManager.unregister(this, "permission");
        // Results for other request codes are not stored and so end as a cancel.
        if (requestCode == REQUEST_ACTIVITY_RESULT){
            this.resultCode = resultCode;
            resultData = data;
        }
        // Finishing here reaches finishAuthorization through the finish override.
        finish();
    }

    private void sendResult(int resultCode, Intent data) {
        // The intent names RecordService as its component but goes out through
        // LocalBroadcastManager, so it only reaches receivers in this process. The projection data
        // is in the "data" extra and the code in "result_code".
        Intent intent = new Intent(this, RecordService.class);
        intent.setAction("com.tordefen.screenrecorder.screen.recorder.SCREEN_RECORD_PERMISSION");
        intent.putExtra("data", data);
        intent.putExtra("result_code", resultCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * 当无法获取录制权限对话框通知用户
     */
    private void showFailureDialog() {
        View contentView = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ImageView iv = contentView.findViewById(R.id.emoji_icon);
        iv.setImageResource(R.drawable.durec_system_lacked_dialog_warn);
        View titleView = contentView.findViewById(R.id.emoji_title);
        titleView.setVisibility(View.GONE);
        TextView messageTextView = contentView.findViewById(R.id.emoji_message);
        messageTextView.setText(R.string.durec_unable_to_obtain_permission_prompt);

        CustomDialog.Builder builder = new CustomDialog.Builder(DuRecordPermissionPromptActivity.this);
        // Closing the dialog in any way finishes the activity, which then sends a cancel result if
        // the screen is on.
        builder.setCancelable(true)
                .setCustomView(contentView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .setPositiveButton(R.string.durec_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();

        ReportHelper.getInstance().reportEvent("\u65e0\u6cd5\u83b7\u53d6\u5f55\u5236\u6743\u9650\u5bf9\u8bdd\u6846");
    }
    private void finishAuthorization() {
        if (!authorizationHandled) {
            authorizationHandled = true;
            // RESULT_OK without a data intent is not treated as success and falls through to the
            // cancel branch.
            if (resultCode == Activity.RESULT_OK && resultData != null) {
                sendResult(Activity.RESULT_OK, resultData);
                reportEvent("authorization_ok");
                finish();
            } else if (screenOn) {
                // Only when user cancel authorization and screen is on

                // send cancel result
                ToastUtils.showLong(this, R.string.durec_no_permission_tip);
                sendResult(Activity.RESULT_CANCELED, null);
                reportEvent("authorization_cancel", "resultCode = " + resultCode);
                finish();
            }
        }
    }

    @Override
    public String getActivityAlias() {
        return "请求录制权限对话框";
    }

    private void reportEvent(String event) {
        reportEvent(event, null);
    }

    private void reportEvent(String event, String msg) {
        // Every event goes under the "record_details" category; msg is null for the one-argument
        // form.
        ReportHelper.getInstance().reportEvent("record_details", event, msg);
    }

}
