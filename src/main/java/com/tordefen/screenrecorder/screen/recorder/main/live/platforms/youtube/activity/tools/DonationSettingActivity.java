/*
 * Shows and edits a streamer's donation settings: a masked account value, a reward link with a
 * copy button, two linked on/off switches and a seek bar for the minimum donation amount.
 * Preferences seed the switches in the constructor, and onCreate binds the views, then asks the
 * server for the allowed amount range before the seek bar is built. The toggles only change fields
 * and preferences until onStop, which pushes the enabled flag through a BindRequest if it differs
 * from the last server value. Leaving through back or the title bar sends a changed minimum, in
 * cents, the same way.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.donation.BindRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateScopeResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DonationSettingActivity extends AffinityActivity implements View.OnClickListener {

    public static final String TAG = DonationSettingActivity.class.getSimpleName();

    private View loadingView;
    private TextView copyButton;
    private FontTextView paypalEmailView;
    private FontTextView rewardUrlView;
    private com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton attachToLiveDescSwitch;
    private com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton enableDonationSwitch;

    /**
     * Last value read from getRefreshToken; copyRewardUrl puts this exact string on the clipboard.
     */
    private String rewardUrl;
    /**
     * Last enabled state known to be on the server; onStop compares it with donationEnabled to
     * decide whether a sync is needed.
     */
    private boolean enabledOnServer;
    private boolean donationEnabled;
    private boolean attachToLiveDesc;
    /**
     * Range and amounts are held in whole currency units truncated to one decimal, while
     * preferences and requests use integer cents.
     */
    private float minReward;
    private float maxReward;
    private float selectedReward;
    private float savedReward;


    @Override
    protected String validateAlias() {
        return "youtube";
    }

    public DonationSettingActivity() {
        enabledOnServer = LiveToolsPreferences.isEnableDonation();
        donationEnabled = enabledOnServer;
        // The attach option can only start on when donation is enabled, matching the coupling the
        // two toggle methods keep.
        attachToLiveDesc = donationEnabled && LiveToolsPreferences.isAdTutorialDisplayed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_donation_setting_activity);
        // Order matters: dismissPanel binds loadingView and the account views that
        // fetchRewardRange and refreshPaypalInfo use, so it must run before them.
        showPanel();
        dismissPanel();
        fetchRewardRange();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED");
        intentFilter.addAction("com.tordefen.screenrecorder.editor.action.PAYPAL_CLEARED");
        // Registered here and removed in onDestroy so updates from the account edit screen reach
        // this screen while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Toggling twice returns to the start value, so no request is sent in that case.
        if (enabledOnServer != donationEnabled) {
            syncDonationEnabled(donationEnabled);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED".equals(action)) {
                refreshPaypalInfo();
            } else if ("com.tordefen.screenrecorder.editor.action.PAYPAL_CLEARED".equals(action)) {
                // With the account cleared the settings have nothing to show, so the screen
                // closes.
                finish();
            }
        }
    };


    private void showPanel() {
        ((android.widget.TextView) findViewById(R.id.durec_title)).setText(getResources().getString(R.string.donation_info_setting));
        findViewById(R.id.durec_back).setOnClickListener(v -> saveAndExit());
    }

    private void dismissPanel() {
        loadingView = findViewById(R.id.loading_view);

        copyButton = findViewById(R.id.btn_copy);
        paypalEmailView = findViewById(R.id.paypal_email);
        rewardUrlView = findViewById(R.id.tv_live_reward_url);
        findViewById(R.id.rl_paypal_account).setOnClickListener(this);
        copyButton.setOnClickListener(this);
        // Filled now from preferences and again on each update broadcast.
        refreshPaypalInfo();

        attachToLiveDescSwitch = findViewById(R.id.attach_to_live_desc_switch);
        attachToLiveDescSwitch.setChecked(attachToLiveDesc);
        // Switches are not clickable themselves; taps go to their parent rows so onClick can apply
        // the coupling between them.
        attachToLiveDescSwitch.setClickable(false);
        findViewById(R.id.attach_to_live_desc).setOnClickListener(this);

        enableDonationSwitch = findViewById(R.id.enable_donation_switch);
        enableDonationSwitch.setChecked(donationEnabled);
        enableDonationSwitch.setClickable(false);
        findViewById(R.id.enable_donation).setOnClickListener(this);
    }

    @SuppressLint("SetTextI18n")
    private void setupRewardSeekBar() {
        android.widget.TextView currentValue = findViewById(R.id.current_value);
        android.widget.TextView minValue = findViewById(R.id.min_value);
        android.widget.TextView maxValue = findViewById(R.id.max_value);
        // Labels show the range already truncated to one decimal by roundReward.
        minValue.setText("$" + minReward);
        maxValue.setText("$" + maxReward);
        android.widget.SeekBar seekBar = findViewById(R.id.seekbar);
        // Progress counts tenths above the minimum, so a range of 1.0 to 5.0 gives a max of 50 -
        // 10 = 40 steps.
        seekBar.setMax(rewardToProgress(maxReward));
        seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                float now = progressToReward(progress);
                currentValue.setText("$" + now);
                // Only records the choice; nothing is sent until saveAndExit.
                selectedReward = now;
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

            }
        });
        // The stored minimum is in cents and defaults to the range minimum when unset; 250 cents
        // becomes 2.5.
        savedReward = (float) LiveToolsPreferences.getMinDonationAmount((int) (minReward * 100)) / 100.0f;
        // A stored value outside a newer server range is pulled back inside it before the seek bar
        // is placed.
        selectedReward = clampReward(savedReward);
        seekBar.setProgress(rewardToProgress(selectedReward));
        currentValue.setText("$" + selectedReward);
    }

    private void fetchRewardRange() {
        // Without a network the seek bar is never set up, so the reward fields keep their
        // defaults.
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showLong(R.string.durec_network_error);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            android.util.Range<Long> range = LiveToolsPreferences.getDonationRange();
            // The cached range fills in first so the seek bar still works when the request fails;
            // for example 150 and 10000 cents become 1.5 and 100.0.
            minReward = roundReward(range.getLower() / 100.f);
            maxReward = roundReward(range.getUpper() / 100.f);
            ApiClient.getService(DonateApi.class).getDonateScope().enqueue(new Callback<DonateScopeResponse>() {
                @Override
                public void onResponse(Call<DonateScopeResponse> call, Response<DonateScopeResponse> response) {
                    DonateScopeResponse body = response.body();
                    if (body == null || !body.hasScope()) {
                        ToastUtils.show(R.string.durec_fail_to_connect_service);
                    } else {
                        // The cents are cached before conversion, so the fallback path above
                        // divides by 100 in the same way.
                        LiveToolsPreferences.setDonationRange(body.scope.minScopeLeft, body.scope.minScopeRight);
                        minReward = body.scope.minScopeLeft;
                        maxReward = body.scope.minScopeRight;
                        Logger.info(TAG, "min donation range:" + minReward + "~" + maxReward);
                        minReward = roundReward(minReward / 100.f);
                        maxReward = roundReward(maxReward / 100.f);
                        Logger.info(TAG, "after format, min donation range:" + minReward + "~" + maxReward);
                    }
                    // Runs after both success and an unusable body, so the seek bar is built from
                    // server or cached values either way.
                    setupRewardSeekBar();
                    loadingView.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(Call<DonateScopeResponse> call, Throwable t) {
                    setupRewardSeekBar();
                    loadingView.setVisibility(View.GONE);
                    ToastUtils.show(R.string.durec_fail_to_connect_service);
                }
            });
        }
    }

    /**
     * Moves a value into [minReward, maxReward] and then truncates it to one decimal.
     */
    private float clampReward(float reward) {
        if (reward < minReward) {
            reward = minReward;
        } else if (reward > maxReward) {
            reward = maxReward;
        }
        return roundReward(reward);
    }

    /**
     * Truncates toward zero rather than rounding: 2.37 gives (int) 23.7 = 23, then 2.3.
     */
    private static float roundReward(float number) {
        return (int) (number * 10) / 10.f;
    }

    private float progressToReward(int progress) {
        // Turns steps back into an amount: with a minimum of 1.0, progress 15 gives (10 + 15) / 10
        // = 2.5.
        return roundReward((toProgressUnits(minReward) + progress) / 10.f);
    }

    private int rewardToProgress(float reward) {
        return toProgressUnits(reward) - toProgressUnits(minReward);
    }

    // One seek bar step is 0.1 of the amount.
    private static int toProgressUnits(float reward) {
        return (int) (reward * 10);
    }

    private void refreshPaypalInfo() {
        // An empty value shows the no-connection text; otherwise only a masked form is shown.
        String email = LiveToolsPreferences.getAccessToken();
        if (TextUtils.isEmpty(email)) {
            paypalEmailView.setText(R.string.no_connection);
        } else {
            paypalEmailView.setText(maskEmail(email));
        }
        rewardUrl = LiveToolsPreferences.getRefreshToken();
        if (TextUtils.isEmpty(rewardUrl)) {
            rewardUrlView.setText(R.string.no_connection);
            // Copying is disabled while there is no link, so copyRewardUrl does not run with an
            // empty value.
            copyButton.setEnabled(false);
        } else {
            copyButton.setEnabled(true);
            rewardUrlView.setText(rewardUrl);
        }
    }

    /**
     * Flips the attach option, saves it to preferences at once, and turns donation on when attach
     * is switched on.
     */
    private void toggleAttachToLiveDesc() {
        boolean attachToLiveDesc = this.attachToLiveDesc;
        attachToLiveDesc = !attachToLiveDesc;
        attachToLiveDescSwitch.setChecked(attachToLiveDesc);
        LiveToolsPreferences.setAdTutorialDisplayed(attachToLiveDesc);
        this.attachToLiveDesc = attachToLiveDesc;
        // Turning attach on with donation off calls toggleEnableDonation, which sets donation
        // true; its own check is then false, so the two methods stop after one round.
        if (attachToLiveDesc && !donationEnabled) {
            toggleEnableDonation();
        }
    }

    /**
     * Flips donation in memory only; onStop sends it to the server. Turning donation off also
     * turns attach off through toggleAttachToLiveDesc.
     */
    private void toggleEnableDonation() {
        boolean donationEnabled = this.donationEnabled;
        donationEnabled = !donationEnabled;
        enableDonationSwitch.setChecked(donationEnabled);
        this.donationEnabled = donationEnabled;
        if (!donationEnabled && attachToLiveDesc) {
            toggleAttachToLiveDesc();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_paypal_account:
                LiveEventLogger.logPaypalChangeClick();
                PaypalAccountEditActivity.start(this, "from_setting");
                break;
            case R.id.attach_to_live_desc:
                toggleAttachToLiveDesc();
                // Reports the state after the toggle, including any change made by the coupled
                // toggle.
                LiveToolsReporter.reportDonationDescToggle(attachToLiveDesc);
                break;
            case R.id.btn_copy:
                copyRewardUrl();
                LiveToolsReporter.reportCopyDonationUrlClick();
                break;
            case R.id.enable_donation:
                toggleEnableDonation();
                // Reports the new value once the linked attach switch has also been updated.
                LiveToolsReporter.reportDonationUrlToggle(donationEnabled);
            default:
                break;
        }
    }

    private void copyRewardUrl() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setText(rewardUrl);
        android.widget.Toast.makeText(this, R.string.copy_success, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Entry point for other screens; the intent carries no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, DonationSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    public String getActivityAlias2() {
        return "paypal setting";
    }

    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    /**
     * Sends the selected minimum only when it differs from the stored one, then closes without
     * waiting for the reply.
     */
    private void saveAndExit() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            // Offline exit closes at once and drops any unsent change to the minimum.
            ToastUtils.showLong(R.string.durec_network_error);
            finish();
        } else {
            float minReward = selectedReward;
            // Exact float comparison works here because both values pass through roundReward or
            // clampReward.
            if (savedReward != minReward) {
                LiveEventLogger.logMinimumAmount(String.valueOf(minReward));
                BindRequest request = new BindRequest(new BaseBdussRequest.RequestCallback<UserInfo>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // The returned account is saved so the preferences read by this screen
                        // reflect the new minimum.
                        LiveToolsPreferences.saveLiveAccount(userInfo);
                        LiveToolsReporter.reportDonationMinSetSuccess();
                        Logger.info(TAG, "save min reward data to " + selectedReward);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        ToastUtils.show(R.string.durec_fail_to_connect_service);
                    }
                });
                // Converts to cents by truncation: 2.5 becomes 250.
                request.setMinRewardAmount((long) (minReward * 100)).execute();
            }
            finish();
        }
    }

    // Hides the middle of the part before '@'.
    public static String maskEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            int pos = email.indexOf("@");
            if (pos > 1) {
                StringBuilder sb = new StringBuilder(email);
                if (pos <= 4) {
                    sb.replace(1, pos - 1, "****");
                } else {
                    sb.replace(2, pos - 2, "****");
                }
                email = sb.toString();
            }
        }
        return email;
    }

    /**
     * Sends the donation flag to the server and logs the toggle first.
     */
    private void syncDonationEnabled(boolean enabled) {
        LiveEventLogger.logDonateLinkToggle(enabled);
        BindRequest request = new BindRequest(new BaseBdussRequest.RequestCallback<UserInfo>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(UserInfo userInfo) {
                // The server's verified flag becomes the new baseline, so the next onStop compares
                // against the server's answer, not against the request.
                enabledOnServer = userInfo.isVerified();
                LiveToolsPreferences.saveLiveAccount(userInfo);
            }

            @Override
            public void onError(String errorMsg) {
                // The baseline stays unchanged on error, so a later onStop sends the same flag
                // again if it still differs.
                ToastUtils.show(R.string.durec_fail_to_connect_service);
            }
        });
        request.setDonatable(enabled).execute();
    }
}
