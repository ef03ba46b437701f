/*
 * Settings screen for the donation leaderboard shown during a YouTube live stream. It has a 16:9
 * preview filled with sample donations, a main switch that shows the ranking to viewers, and a
 * second switch for the top-donation area; both switches are stored in LiveToolsPreferences. The
 * main switch only toggles when a PayPal access token is saved; otherwise a dialog sends the user
 * to the reward setup guide and sets waitingForPaypal. A local broadcast receiver, alive from
 * onCreate to onDestroy, then flips the main switch once linking succeeds. The preview's rank loop
 * runs only between onResume and onPause.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationRankView;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class DonationListActivity extends AffinityActivity implements View.OnClickListener {
    private DuSwitchButton donationSwitch;
    private DuSwitchButton topMaxSwitch;
    private CustomDialog rewardDialog;

    private DonationRankView rankView;
    private View topMaxContainer;
    /**
     * Set when the user leaves for the reward guide from the dialog. The first PAYPAL_UPDATED
     * broadcast clears it, whether or not linking succeeded.
     */
    private boolean waitingForPaypal;

    public static void start(Context context) {
        Intent intent = new Intent(context, DonationListActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return "DonationListActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_donation_list_activity);
        // Sets the title text and the back button's finish action.
        dismissPanel();
        // Must run before onResume, because startRankRefresh uses rankView, which is assigned
        // inside initViews through adjustPreviewSize and loadRankData.
        initViews();
        // Registered here rather than in onResume, so the broadcast is still received while the
        // guide activity covers this one.
        registerPaypalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterPaypalReceiver();
    }

    private void dismissPanel() {
        ((TextView) findViewById(com.tordefen.screenrecorder.editor.R.id.durec_title)).setText(com.tordefen.screenrecorder.editor.R.string.durec_donation_leader_board);
        findViewById(com.tordefen.screenrecorder.editor.R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {
        adjustPreviewSize();

        View container = findViewById(com.tordefen.screenrecorder.editor.R.id.donation_list_switch_container);
        container.setOnClickListener(this);
        // The saved preference alone is not enough: without a linked PayPal account the switch
        // starts off.
        boolean checked = isPaypalLinked() && LiveToolsPreferences.isShowRankToUser();
        donationSwitch = findViewById(com.tordefen.screenrecorder.editor.R.id.donation_list_switch);
        // The switches themselves are not clickable; taps land on their containers and go through
        // onClick, which toggles them in code.
        donationSwitch.setClickable(false);
        donationSwitch.setChecked(checked);

        topMaxContainer = findViewById(com.tordefen.screenrecorder.editor.R.id.top_max_donation_container);
        // The top-donation option is only offered while the main switch is on.
        topMaxContainer.setVisibility(checked ? View.VISIBLE : View.GONE);
        topMaxContainer.setOnClickListener(this);
        topMaxSwitch = findViewById(com.tordefen.screenrecorder.editor.R.id.top_max_switch);
        topMaxSwitch.setChecked(LiveToolsPreferences.isTopMaxDonation());
        topMaxSwitch.setClickable(false);

        View headerView = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) headerView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon)).setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        headerView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) headerView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message)).setText(com.tordefen.screenrecorder.editor.R.string.durec_enable_donation_list_tip);

        // Built once and shown from onClick whenever the user tries to enable the list without a
        // linked account. It has no negative button, so dismissing it leaves the switch unchanged.
        rewardDialog = new CustomDialog.Builder(this)
                .setTitle3((String) null)
                .setCustomView(headerView)
                .setCancelable(true)
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_go_set, (dialog, which) -> {
                    // Set before the guide starts, so the receiver knows the next PAYPAL_UPDATED
                    // belongs to this request.
                    waitingForPaypal = true;
                    YoutubeLiveRewardGuideActivity.start(DonationListActivity.this);
                    dialog.dismiss();

                    LiveToolsReporter.reportOpenDonationSettingClick("youtube_live_reward_list");
                }).build();
    }

    private void adjustPreviewSize() {
        View previewView = findViewById(com.tordefen.screenrecorder.editor.R.id.preview_container);
        int screenWidth = DeviceUtils.getScreenWidth(this);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) previewView.getLayoutParams();
        // Example: a 1080 px screen with 16 px margins on each side gives width 1048 and height
        // 1048 * 9 / 16 = 589 after integer division.
        int horizontalMargins = lp.leftMargin + lp.rightMargin;
        int width = screenWidth - horizontalMargins;
        int height = width * 9 / 16;
        // Changes the existing layout params object in place; setLayoutParams is not called.
        lp.width = width;
        lp.height = height;

        // Also assigns rankView, which onResume and toggleTopMax depend on.
        loadRankData();
    }

    private DonationInfo toInfo(String name, Float amount) {
        DonationInfo info = new DonationInfo();
        info.setName(name);
        info.setAmount(amount);
        info.setType(0);
        return info;
    }

    // Sample entries shown in the preview.
    private void loadRankData() {
        rankView = findViewById(com.tordefen.screenrecorder.editor.R.id.rank_view);
        // The top-donation area follows the saved preference, regardless of the main switch.
        rankView.setTopDonationAreaVisible(LiveToolsPreferences.isTopMaxDonation());
        rankView.setVisibility(View.VISIBLE);
        rankView.showDonation(toInfo("Jamie Rowe", 3925f));
        rankView.showDonation(toInfo("Nina", 977.8f));
        rankView.showDonation(toInfo("Sophia", 46.3f));
    }

    private void toggleDonation() {
        // The new state is the inverse of what the switch currently shows, not of the stored
        // preference.
        boolean checked = !donationSwitch.getCheckStatus();
        donationSwitch.setChecked(checked);
        LiveToolsPreferences.setShowRankToUser(checked);
        // Hiding the container leaves the top-max preference untouched.
        topMaxContainer.setVisibility(checked ? View.VISIBLE : View.GONE);

        LiveToolsReporter.reportRewardListToggle("youtube_live_reward_list", checked, false);
    }

    private void toggleTopMax() {
        boolean checked = !topMaxSwitch.getCheckStatus();
        topMaxSwitch.setChecked(checked);
        LiveToolsPreferences.setTopMaxDonation(checked);

        rankView.setTopDonationAreaVisible(checked);

        LiveToolsReporter.reportTopRewardToggle(checked);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startRankRefresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopRankRefresh();
    }

    private void startRankRefresh() {
        rankView.setLoopRunning(true);
    }

    private void stopRankRefresh() {
        rankView.setLoopRunning(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.tordefen.screenrecorder.editor.R.id.donation_list_switch_container: {
                // Linking is checked again on every tap, so a token saved elsewhere is picked up
                // without reopening the screen.
                if (!isPaypalLinked()) {
                    rewardDialog.show();
                } else {
                    toggleDonation();
                }
                break;
            }
            case com.tordefen.screenrecorder.editor.R.id.top_max_donation_container: {
                toggleTopMax();
                break;
            }
        }
    }

    private static boolean isPaypalLinked() {
        // Linked means any non-empty access token; the token is not validated here.
        return !TextUtils.isEmpty(LiveToolsPreferences.getAccessToken());
    }

    private void registerPaypalReceiver() {
        IntentFilter filter = new IntentFilter("com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED");
        LocalBroadcastManager.getInstance(this).registerReceiver(paypalReceiver, filter);
    }

    private void unregisterPaypalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paypalReceiver);
    }

    private BroadcastReceiver paypalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED")) {
                // Broadcasts that arrive with no request pending from the dialog are ignored.
                if (waitingForPaypal) {
                    waitingForPaypal = false;
                    // If the guide returns without a token, the flag is still cleared and the
                    // switch stays as it was.
                    if (isPaypalLinked()) {
                        // Flips the main switch as a tap would, saving and reporting the change.
                        toggleDonation();
                    }
                }
            }
        }
    };
}
