/*
 * Shows and edits the live-stream goal settings: a subscriber-count goal and a donation-amount
 * goal. Each goal has an on/off switch, an amount row and an input dialog, and they sit below a
 * fixed-ratio preview filled with sample figures. onCreate builds every view and registers a local
 * broadcast receiver, and onDestroy unregisters it. The switches ignore taps; taps on their
 * surrounding areas reach onClick, which flips the state, saves it in LiveToolsPreferences and
 * shows or hides the amount row. Toggling donation needs a stored PayPal access token. Without
 * one, a tip dialog opens the reward guide and sets waitingForPayPal, and the PayPal-updated
 * broadcast then toggles donation.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.input.InputDialog;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationGoalViewGroup;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveRewardGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FormatUtils;

public class GoalSettingActivity extends AffinityActivity implements View.OnClickListener {
    public static final String TAG = GoalSettingActivity.class.getSimpleName();
    private View subscribeGoalArea;
    private DuSwitchButton subscribeSwitch;
    private TextView subscribeGoalSummary;
    private InputDialog subscribeGoalDialog;

    private View donationGoalArea;
    private DuSwitchButton donationSwitch;
    private TextView donationGoalSummary;
    private InputDialog donationGoalDialog;
    private CustomDialog donationTipDialog;
    /**
     * Set only when the user leaves for the reward guide from the tip dialog; payPalReceiver reads
     * and clears it, so a PayPal update toggles donation only for a flow started here.
     */
    private boolean waitingForPayPal;

    /**
     * Launches with a plain intent and no extras; all state is read from LiveToolsPreferences
     * during onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, GoalSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.tordefen.screenrecorder.editor.R.layout.durec_goal_setting_activity);

        initViews();
        // Registered after the views exist, because the receiver's handler calls toggleDonation,
        // which touches donationSwitch and donationGoalArea.
        registerPayPalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerPayPalReceiver so LocalBroadcastManager stops holding this activity
        // and no update is handled after destruction.
        unregisterPayPalReceiver();
    }

    /**
     * The title bar and preview do not depend on the goal rows; each goal setup method reads its
     * own enabled flag and amount from LiveToolsPreferences.
     */
    private void initViews() {
        setupTitleBar();
        adjustPreviewSize();
        setupSubscribeGoal();
        setupDonationGoal();
    }

    private void adjustPreviewSize() {
        View previewContainer = findViewById(R.id.preview_container);
        int screenWidth = DeviceUtils.getScreenWidth(this);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) previewContainer.getLayoutParams();
        // Width fills the screen minus the container's horizontal margins. For example, a 1080 px
        // screen with 24 px margins gives 1032 px wide and 1032 * 9 / 16 = 580 px high, with
        // integer division dropping the .5.
        int previewWidth = screenWidth - layoutParams.leftMargin - layoutParams.rightMargin;
        // Keep the preview at a 16:9 ratio
        int previewHeight = previewWidth * 9 / 16;
        layoutParams.width = previewWidth;
        layoutParams.height = previewHeight;
        setupGoalGroupView();
    }

    private void setupGoalGroupView() {
        DonationGoalViewGroup goalViewGroup = findViewById(R.id.goal_group_view);
        goalViewGroup.setVisibility(View.VISIBLE);
        // Fixed sample figures for the preview; they are not read from LiveToolsPreferences.
        goalViewGroup.updateGoal(0, "$100", "$30", 30);
        goalViewGroup.updateGoal(1, "100", "70", 70);
    }

    private void setupSubscribeGoal() {
        boolean enable = LiveToolsPreferences.isSubGoalEnabled();
        findViewById(R.id.subscribe_enable_switch_area).setOnClickListener(this);
        subscribeSwitch = findViewById(R.id.subscribe_enable_switch);
        // The switch itself ignores taps; a tap on the enclosing area goes to onClick, which
        // changes the switch through toggleSubscribe.
        subscribeSwitch.setClickable(false);
        subscribeSwitch.setChecked(enable);

        subscribeGoalSummary = findViewById(R.id.subscribe_goal_target_area_summary);
        subscribeGoalSummary.setText(String.valueOf(LiveToolsPreferences.getSubGoalAmount()));

        subscribeGoalArea = findViewById(R.id.subscribe_goal_target_area);
        subscribeGoalArea.setOnClickListener(this);
        // The amount row is visible only while the goal is enabled, the same rule toggleSubscribe
        // applies later.
        subscribeGoalArea.setVisibility(enable ? View.VISIBLE : View.GONE);

        // Built once with the stored amount as its starting text; later accepted values replace
        // that text through formatResult instead of rebuilding the dialog.
        subscribeGoalDialog = new InputDialog.InputDialogBuilder(this)
                .setTitle(getString(R.string.subscrption_goal_val))
                .setSubTitle(getString(R.string.subscription_goal_setting))
                .setValue(String.valueOf(LiveToolsPreferences.getSubGoalAmount()))
                .setInputType(EditorInfo.TYPE_CLASS_NUMBER)
                .setSoftInput(true)
                .setValidator(new InputDialog.InputCallback() {

                    @Override
                    public String formatResult(String value) {
                        // Runs only after isSubmittable has accepted the text, so the parse
                        // succeeds here; it drops leading zeros, so "007" becomes "7" for the next
                        // time the dialog opens.
                        return Integer.valueOf(value).toString();
                    }

                    @Override
                    public boolean isSubmittable(String value) {
                        try {
                            int subscribeVal = Integer.parseInt(value);
                            // Accepted range is 1 to 9,999,999: 10000000 is refused as too large,
                            // and 0 or a negative number as too small.
                            if (subscribeVal >= 10000000) {
                                ToastUtils.show(R.string.amount_should_under_10m);
                                return false;
                            } else if (subscribeVal < 1) {
                                ToastUtils.show(R.string.amount_should_not_less_then_1);
                                return false;
                            } else {
                                LiveToolsPreferences.setSubGoalAmount(subscribeVal);
                                subscribeGoalSummary.setText(String.valueOf(subscribeVal));
                                LiveToolsReporter.reportSubscribeValue(subscribeVal);
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            // parseInt failed. Any non-digit means the text is not a number. All
                            // digits means the value overflowed int, so it is reported as too
                            // large. An empty string is not a number either, so it gets the
                            // number message.
                            for (char c : value.toCharArray()) {
                                if (c < '0' || c > '9') {
                                    ToastUtils.show(R.string.amount_should_be_number);
                                    return false;
                                }
                            }
                            ToastUtils.show(value.isEmpty() ? R.string.amount_should_be_number : R.string.amount_should_under_10m);
                        }

                        return false;
                    }
                })
                .build();
    }

    private void setupDonationGoal() {
        boolean enable = LiveToolsPreferences.isDonationGoalEnabled();
        findViewById(R.id.donation_enable_switch_area).setOnClickListener(this);
        donationSwitch = findViewById(R.id.donation_enable_switch);
        donationSwitch.setClickable(false);
        donationSwitch.setChecked(enable);

        donationGoalSummary = findViewById(R.id.donation_goal_target_area_summary);
        float donationValue = LiveToolsPreferences.getDonationGoalAmount();
        // The amount is stored as a float and shown with a leading dollar sign and two decimals.
        String value = "$" + FormatUtils.formatTwoDecimals(donationValue);
        donationGoalSummary.setText(value);

        donationGoalArea = findViewById(R.id.donation_goal_target_area);
        donationGoalArea.setOnClickListener(this);
        donationGoalArea.setVisibility(enable ? View.VISIBLE : View.GONE);

        donationGoalDialog = new InputDialog.InputDialogBuilder(this)
                .setTitle(getString(R.string.donation_goal_val))
                .setSubTitle(getString(R.string.donation_goal_setting))
                .setValue(FormatUtils.formatTwoDecimals(LiveToolsPreferences.getDonationGoalAmount()))
                .setInputType(EditorInfo.TYPE_CLASS_NUMBER | EditorInfo.TYPE_NUMBER_FLAG_DECIMAL)
                .setSoftInput(true)
                .setValidator(new InputDialog.InputCallback() {
                    @Override
                    public String formatResult(String value) {
                        // Applies the same round-to-cents step as isSubmittable, so the text shown
                        // on the next open matches the saved amount; for example, 12.346 becomes
                        // 1234.6, rounds to 1235 and gives 12.35.
                        return FormatUtils.formatTwoDecimals(Math.round(Float.parseFloat(value) * 100) / (float) 100);
                    }

                    @Override
                    public boolean isSubmittable(String value) {
                        try {
                            // An empty or non-numeric string throws here and gets the number
                            // message; unlike the subscribe validator, this one has no separate
                            // overflow message.
                            float donationValue = Float.parseFloat(value);
                            // Limits are checked on the unrounded value, so 0.996 is refused as
                            // below 1 even though it would round to 1.00.
                            if (donationValue >= 10000000.0f) {
                                ToastUtils.show(R.string.amount_should_under_10m);
                            } else if (donationValue < 1.0f) {
                                ToastUtils.show(R.string.amount_should_not_less_then_1);
                            } else {
                                // Both refusing branches fall through to the final return false;
                                // only this branch rounds, saves, updates the summary and reports.
                                donationValue = Math.round(donationValue * 100) / (float) 100;
                                LiveToolsPreferences.setDonationGoalAmount(donationValue);
                                String valueText = FormatUtils.formatTwoDecimals(donationValue);
                                donationGoalSummary.setText("$" + valueText);
                                LiveToolsReporter.reportDonationValue(donationValue);
                                return true;
                            }
                        } catch (NumberFormatException e) {
                            ToastUtils.show(R.string.amount_should_be_number);
                        }

                        return false;
                    }
                })
                .build();

        // A message view with a warning icon and no title forms the body of the tip shown when
        // donation is tapped without a PayPal access token.
        View donationGoalView = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        ImageView iconView = donationGoalView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        View emojiTitle = donationGoalView.findViewById(R.id.emoji_title);
        emojiTitle.setVisibility(View.GONE);
        TextView emojiMessage = donationGoalView.findViewById(R.id.emoji_message);
        emojiMessage.setText(R.string.durec_enable_donation_goal_tip);
        donationTipDialog = new CustomDialog.Builder(this)
                .setTitle((String) null)
                .setCustomView(donationGoalView)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_go_set, (dialog, which) -> {
                    // Set before the guide starts, so payPalReceiver knows to toggle donation when
                    // the PayPal update arrives.
                    waitingForPayPal = true;
                    YoutubeLiveRewardGuideActivity.start(GoalSettingActivity.this);
                    dialog.dismiss();
                    LiveToolsReporter.reportOpenDonationSettingClick("youtube_live_goals");
                })
                .build();
    }

    private void setupTitleBar() {
        TextView titleTV = findViewById(R.id.durec_title);
        titleTV.setText(R.string.durec_live_goals);

        findViewById(R.id.durec_back).setOnClickListener(view -> {
            finish();
        });
    }

    @Override
    public void onClick(View v) {
        // Both switch areas toggle. Both amount rows log the click with the current summary text
        // (dollar sign included for donation) and then open their dialog, which restores its last
        // accepted value.
        switch (v.getId()) {
            case R.id.subscribe_enable_switch_area:
                toggleSubscribe();
                break;
            case R.id.subscribe_goal_target_area:
                LiveEventLogger.logGoalAmountClick(1, subscribeGoalSummary.getText().toString());
                subscribeGoalDialog.show();
                break;
            case R.id.donation_enable_switch_area:
                // Donation can be toggled in either direction only while a PayPal access token is
                // stored; otherwise the tip dialog is shown instead.
                if (!isPayPalBound()) {
                    donationTipDialog.show();
                } else {
                    toggleDonation();
                }
                break;
            case R.id.donation_goal_target_area:
                LiveEventLogger.logGoalAmountClick(0, donationGoalSummary.getText().toString());
                donationGoalDialog.show();
                break;
        }
    }

    private void toggleSubscribe() {
        // The new state is the inverse of what the switch shows, so the switch is the reference;
        // the preference and the amount row's visibility are then set to match.
        boolean enable = !subscribeSwitch.getCheckStatus();
        subscribeSwitch.setChecked(enable);
        LiveToolsPreferences.setSubGoalEnabled(enable);
        subscribeGoalArea.setVisibility(enable ? View.VISIBLE : View.GONE);
        LiveToolsReporter.reportLiveGoalSubscribeToggle("youtube_live_goals", enable, false);
    }

    private void toggleDonation() {
        // Same sequence as toggleSubscribe, applied to the donation switch, preference and amount
        // row.
        boolean enable = !donationSwitch.getCheckStatus();
        donationSwitch.setChecked(enable);
        LiveToolsPreferences.setDonationGoalEnabled(enable);
        donationGoalArea.setVisibility(enable ? View.VISIBLE : View.GONE);
        LiveToolsReporter.reportLiveGoalDonationToggle("youtube_live_goals", enable, false);
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return TAG;
    }

    private static boolean isPayPalBound() {
        // Bound means a stored access token that is not empty; TextUtils.isEmpty also treats null
        // as empty.
        return !TextUtils.isEmpty(LiveToolsPreferences.getAccessToken());
    }

    private void registerPayPalReceiver() {
        // This action string must equal the one compared in payPalReceiver.
        IntentFilter filter = new IntentFilter("com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(payPalReceiver, filter);
    }

    private void unregisterPayPalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(payPalReceiver);
    }

    private BroadcastReceiver payPalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED")) {
                //After add paypal, toggle donation on
                if (waitingForPayPal) {
                    // Cleared before the token check, so a flow that ends without a token is not
                    // resumed by a later update, and donation stays as it was.
                    waitingForPayPal = false;
                    if (isPayPalBound()) {
                        toggleDonation();
                    }
                }
            }
        }
    };
}
