/*
 * Gets the system's consent for screen capture and passes the outcome on. A receiver for screen on
 * and off is registered first. The activity then shows a one-time guide dialog, or goes straight
 * to the system capture prompt. onActivityResult stores the result and finishes. finishWithResult,
 * called from onStop and onDestroy, acts once: it sends either the granted data or a result of 0
 * to RecorderConfigManager and logs an analytics event. If no activity can handle the capture
 * intent, a failure dialog is shown instead.
 */
package com.tordefen.screenrecorder.editor.main.recorder.permission;

import android.animation.AnimatorSet;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.b.x;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dianxinos.common.device.DeviceInfo;
import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.config.AppConfig2;
import com.tordefen.screenrecorder.editor.log.Logger;
import com.tordefen.screenrecorder.editor.main.recorder.RecorderConfigManager;
import com.tordefen.screenrecorder.editor.report.analytics.Analytics;
import com.tordefen.screenrecorder.editor.ui.DialogBuilder;
import com.tordefen.screenrecorder.editor.ui.ToastUtil;

public class DuRecordPermissionPromptActivity extends BaseActivity {
	public static final String ACTION_SCREEN_RECORD_PERMISSION = "com.tordefen.screenrecorder.editor.SCREEN_RECORD_PERMISSION";
	public static final String EXTRA_PERMISSION_DATA = "data";
	public static final String EXTRA_PERMISSION_RESULT_CODE = "result_code";
	ImageView checkboxView;
	TextView startNowText;
	ImageView handView;
	AnimatorSet leftAnimator;
	AnimatorSet rightAnimator;
	/**
	 * Set to true only when the guide dialog is shown; while it is true, onPause finishes the
	 * activity.
	 */
	boolean showingDialog;
	/**
	 * Needed because onStop and onDestroy both call finishWithResult; without it, one outcome
	 * could be sent twice.
	 */
	private boolean resultHandled = false;
	/**
	 * When false, a non-granted outcome sends nothing and shows no toast.
	 */
	boolean showDeniedTip = true;
	private BroadcastReceiver screenReceiver = new ScreenStateReceiver(this);
	/**
	 * Holds 0 and null until onActivityResult stores a reply, so finishing early counts as a
	 * denial.
	 */
	private int resultCode = 0;
	private Intent resultData = null;

	public DuRecordPermissionPromptActivity() {
		this.showingDialog = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("android.intent.action.SCREEN_OFF");
		intentFilter.addAction("android.intent.action.SCREEN_ON");
		intentFilter.setPriority(1000);
		// Registered before either branch, so the unregister in onDestroy always has a matching
		// registration.
		registerReceiver(this.screenReceiver, intentFilter);

		if (AppConfig2.isPermissionGuideNeeded()) {
			// The guide is marked as shown before it appears, so it counts as shown even if the
			// user leaves at once.
			AppConfig2.setPermissionGuideShown();
			this.showingDialog = true;
			showPermissionDialog();
		} else {
			requestScreenCapture();
		}
	}

	protected void onPause() {
		super.onPause();
		// Leaving while the guide is up ends the activity; with no stored result, the later
		// finishWithResult reports a denial.
		if (this.showingDialog) {
			finish();
			return;
		}
	}

	protected void onDestroy() {
		// Runs before the receiver is removed; the resultHandled flag makes this a no-op if onStop
		// already sent the result.
		finishWithResult();
		unregisterReceiver(this.screenReceiver);
		super.onDestroy();
	}

	private void showPermissionDialog() {
		View dlgView = View.inflate(this, R.layout.durec_permission_dialog_layout, null);
		TextView msgView = (TextView) dlgView.findViewById(R.id.durec_permission_prompt_msg);
		msgView.setText(Html.fromHtml(getString(R.string.durec_permission_prompt_msg, new Object[]{getString(R.string.app_name)})));

		DialogBuilder dialogBuilder = new DialogBuilder(this);
		dialogBuilder.setView(dlgView).setCancelable(true).setWidth(-2).setPositiveButton(R.string.durec_common_ok, new PermissionDialogOkListener(this)).setOnDismissListener(new PermissionDialogDismissListener(this)).show();

		// These views are looked up after show(); the layout listener uses them once the dialog
		// has been measured.
		checkboxView = (ImageView) dlgView.findViewById(R.id.durec_permission_prompt_checkbox);
		startNowText = (TextView) dlgView.findViewById(R.id.durec_permission_prompt_start_now);
		handView = (ImageView) dlgView.findViewById(R.id.durec_permission_prompt_hand);

		dlgView.getViewTreeObserver().addOnGlobalLayoutListener(new PermissionDialogLayoutListener(this, dlgView));
		reportEvent("authorization_show");
	}

	private void getLocation(View view, int[] iArr) {
		view.getLocationOnScreen(iArr);
	}

	final void scheduleHandMove(View view, float f, float f2, float f3, float f4) {
		// Both schedulers reorder their arguments into the order the task takes: start X, move X,
		// start Y, move Y. This one waits 100 ms and the later one 200 ms, using a Handler on the
		// calling thread's looper.
		new Handler().postDelayed(new HandMoveTask(this, view, f, f3, f2, f4), 100);
	}

	final void scheduleHandMoveLater(View view, float startX, float startY, float moveX, float moveY) {
		new Handler().postDelayed(new HandMoveLaterTask(this, view, startX, moveX, startY, moveY), 200);
	}

	final void stopAnimations() {
		if (this.leftAnimator != null) {
			// Listeners are removed first so that end(), which jumps to the final values and fires
			// end callbacks, notifies none of them.
			this.leftAnimator.removeAllListeners();
			this.leftAnimator.end();
			this.leftAnimator.cancel();
		}
		if (this.rightAnimator != null) {
			this.rightAnimator.removeAllListeners();
			this.rightAnimator.end();
			this.rightAnimator.cancel();
		}
	}

	/**
	 * An empty body ignores the back key, so the activity can only be left through a dialog or the
	 * system prompt.
	 */
	@Override
	public void onBackPressed() {
	}

	final void requestScreenCapture() {
		MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService("media_projection");
		String infoText = "";
		try {
			// Request code 1 is the only code onActivityResult keeps.
			startActivityForResult(projectionManager.createScreenCaptureIntent(), 0x1);
		} catch (ActivityNotFoundException e) {
			try {
				infoText = Build.DISPLAY + "_";
			} catch (Exception e2) {
				Logger.error("DuRecordPermissionPromptActivity", "Failed to get the hw info.", e2);
			}
			// The detail reads display, then hardware name, then hardware version, joined by
			// underscores. The display prefix is dropped if reading it threw.
			reportEventWithDetail("authorization_no_found", infoText + DeviceInfo.getHardwareName(this) + "_" + DeviceInfo.getHardwareVersion(this));
			showPermissionFailedDialog();
		}
	}

	protected void onStop() {
		super.onStop();
		finishWithResult();
	}

	/**
	 * A reply with any other request code is dropped, but the activity still finishes; the later
	 * lifecycle calls then deliver the outcome.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0x1) {
			this.resultCode = resultCode;
			this.resultData = data;
		}
		finish();
	}

	private void sendPermissionResult(int resultCode, Intent intent) {
		// The reply is wrapped in an intent with RecorderConfigManager as its target, carrying the
		// action, result code and data extras; it is handed to x.a(this).a.
		Intent intent2 = new Intent(this, RecorderConfigManager.class);
		intent2.setAction(ACTION_SCREEN_RECORD_PERMISSION);
		intent2.putExtra(EXTRA_PERMISSION_DATA, intent);
		intent2.putExtra(EXTRA_PERMISSION_RESULT_CODE, resultCode);
		x.a(this).a(intent2);
	}

	private void showPermissionFailedDialog() {
		View content = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
		((ImageView) content.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_system_lacked_dialog_warn);
		content.findViewById(R.id.emoji_title).setVisibility(View.GONE);
		((TextView) content.findViewById(R.id.emoji_message)).setText(R.string.durec_unable_to_obtain_permission_prompt);
		new DialogBuilder(this).setCancelable(true).setView(content).setOnDismissListener(new FailedDialogDismissListener(this)).setPositiveButton(R.string.durec_common_ok, new FailedDialogOkListener(this)).show();
		Analytics.getInstance().reportPageShow("无法获取录制权限对话框");
	}

	private void finishWithResult() {
		if (!this.resultHandled) {
			this.resultHandled = true;
			// Consent counts only when the code is -1 and data came back. For example, code -1
			// with null data, or code 0, takes the denial branch, which sends 0 with null data.
			if (this.resultCode != -1 || this.resultData == null) {
				if (this.showDeniedTip) {
					ToastUtil.showToast(this, R.string.durec_no_permission_tip);
					sendPermissionResult(0x0, null);
					reportEventWithDetail("authorization_cancel", "resultCode = " + this.resultCode);
					finish();
				}
			} else {
				sendPermissionResult(-0x1, this.resultData);
				reportEvent("authorization_ok");
				finish();
			}
		}
	}

	@Override
	public String getPageTitle() {
		return "请求录制权限对话框";
	}

	private void reportEvent(String eventName) {
		reportEventWithDetail(eventName, null);
	}

	/**
	 * Every event is logged in the "record_details" category; reportEvent passes a null detail.
	 */
	private void reportEventWithDetail(String eventName, String detail) {
		Analytics.getInstance().reportEvent("record_details", eventName, detail);
	}
}
