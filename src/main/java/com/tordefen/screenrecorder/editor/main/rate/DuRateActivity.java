/*
 * An activity that only hosts a rating dialog: onCreate builds the dialog, wires the close and
 * rate buttons, attaches a dismiss listener holding this activity, shows it and schedules a hand
 * animation. The rate button marks rateClicked, opens the store page for this package, dismisses,
 * adds 3 to the stored rate count and reports an analytics event. Close, back and tapping outside
 * all dismiss the dialog. Animations run through Handler-posted runnable classes, so the star
 * views, hand view, move distance and flags are package-private for them.
 */
package com.tordefen.screenrecorder.editor.main.rate;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.config.AppConfig2;
import com.tordefen.screenrecorder.editor.stats.report.Analytics;
import com.tordefen.screenrecorder.editor.util.DeviceUtil;
import com.tordefen.screenrecorder.editor.util.NoBrowserException;
import com.tordefen.screenrecorder.editor.main.rate.like.LikeButton;
import com.tordefen.screenrecorder.editor.ui.FontTextView;
import com.tordefen.screenrecorder.editor.ui.ToastUtil;

public class DuRateActivity extends BaseActivity implements View.OnClickListener {

    private Dialog dialog;

    /**
     * Pixel size read from a dimension resource before the dialog is built, so it is ready when
     * the hand animation runs.
     */
    long handMoveDistance;
    private ImageView closeButton;
    /**
     * Set only by the rate button; it stays false when the dialog closes any other way.
     */
    boolean rateClicked;

    LikeButton starOne, starTwo, starThree, starFour, starFive;
    ImageView handView;
    private FontTextView messageView;
    private FontTextView rateButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initDialog();
    }

    private void initDialog() {
        handMoveDistance = getResources().getDimensionPixelSize(R.dimen.durec_rate_hand_move_distance);
        dialog = new Dialog(DuRateActivity.this, R.style.DurecTheme_CustomDialog);
        dialog.setContentView(R.layout.durec_rate_layout);
        closeButton = dialog.findViewById(R.id.durec_rate_close);
        closeButton.setOnClickListener(this);
        messageView = dialog.findViewById(R.id.durec_rate_msg);
        messageView.setText(getString(R.string.durec_rate_dialog_msg, getString(R.string.app_name)));
        starOne = dialog.findViewById(R.id.durec_rate_star_one);
        starTwo = dialog.findViewById(R.id.durec_rate_star_two);
        starThree = dialog.findViewById(R.id.durec_rate_star_three);
        starFour = dialog.findViewById(R.id.durec_rate_star_four);
        starFive = dialog.findViewById(R.id.durec_rate_star_five);
        handView = dialog.findViewById(R.id.durec_rate_hand);
        rateButton = dialog.findViewById(R.id.durec_rate_btn);
        rateButton.setOnClickListener(this);
        // Tapping outside also ends in dismissal, so the dismiss listener runs on that path as
        // well.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnDismissListener(new DismissListener(DuRateActivity.this));
        dialog.show();
        startHandAnimation();
    }

    private void addRateCount(int count) {
        // Read-modify-write of the stored count: each rate tap adds the given amount to the
        // current value.
        AppConfig2.setRateCount(AppConfig2.getRateCount() + count);
    }

    private void startHandAnimation() {
        // Each call creates a new Handler bound to the calling thread's looper; the hand animation
        // starts 100 ms after the dialog is shown.
        new Handler().postDelayed(new HandAnimationRunnable(DuRateActivity.this), 100);
    }

    final void startStarAnimation() {
        // Package-private so code outside this class can trigger it; the star animation starts 200
        // ms later.
        new Handler().postDelayed(new StarAnimationRunnable(DuRateActivity.this), 200);
    }

    private void animateStar(final LikeButton starView, int delay) {
        // Each star gets its own delay from the caller.
        new Handler().postDelayed(new LikeAnimationRunnable(DuRateActivity.this, starView), delay);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismissDialog();
        } else if (v == rateButton) {
            // Set before dismissDialog, so it is already true by the time the dismiss listener
            // runs.
            rateClicked = true;
            openStorePage();
            dismissDialog();
            addRateCount(3);
            reportRateClick();
        }
    }

    private void openStorePage() {
        try {
            // Uses the market: scheme with this package name; if DeviceUtil reports no app to open
            // it, a toast names Google Play instead.
            DeviceUtil.openUrl(DuRateActivity.this,
                    "market://details?id=" + getPackageName());
        } catch (NoBrowserException e) {
            ToastUtil.show(getString(R.string.durec_no_browser_app, "Google Play"));
        }
    }

    private void dismissDialog() {
        // The isShowing check makes repeated calls harmless, e.g. back pressed after the dialog
        // was closed.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void reportRateClick() {
        Analytics.getInstance().report("settings_details", "rate", "dialog");
    }

    final void reportRateClose() {
        Analytics.getInstance().report("settings_details", "rate_close", null);
    }

    @Override
    public String getAnalyticsName() {
        return "评分引导对话框";
    }

    @Override
    public void onBackPressed() {
        // Dismissal comes before super.onBackPressed so the dialog is closed before the activity
        // handles back.
        dismissDialog();
        super.onBackPressed();
    }
}
