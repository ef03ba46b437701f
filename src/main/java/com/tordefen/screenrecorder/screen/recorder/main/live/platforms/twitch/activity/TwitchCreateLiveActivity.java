/*
 * Runs the screen for setting up a Twitch live stream: the user enters a title, picks a category
 * and taps start, and the screen then hands a request to the shared LiveStreamManager and shows
 * its progress. onCreate quits unless Twitch is the selected platform and the manager's live info
 * is a TwitchLiveConfig. That config is the shared state that the title and category are written
 * into before each request. Progress arrives through liveStreamListener, registered in onStart and
 * removed in onDestroy. It switches the form between an editable state and a locked, spinning
 * state through updateUi, and sets needRetry to choose the start button's label. Avatar URLs
 * arrive from TwitchAvatarManager through avatarCallback, a local "LIVE_LOGOUT" broadcast closes
 * the screen, and finish resets the platform selection when Twitch is selected but nothing is
 * live.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.LiveSearchDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login.TwitchAvatarManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui.CategorySearchDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchUserSerializer;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.KeyValue;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;
import com.tordefen.screenrecorder.screen.recorder.utils.GlideCacheKey;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

/**
 * Acts as its own click listener, so a single onClick tells the tappable views apart by comparing
 * references.
 */
public class TwitchCreateLiveActivity extends AffinityActivity implements View.OnClickListener {

    private static final String TAG = "twcla";

    private View loadingView;
    private View settingsButton, closeButton;
    private ChatCallback avatarCallback;
    private TextView startButton;
    private ImageView accountPhoto;
    private EditText streamNameEdit;
    private TextView statusText;
    private RelativeLayout categoryContainer;
    private TextView categoryText;

    /**
     * Holds the same reference that the manager returned from getLiveInfo, so the title and
     * category written here are what the request built in startLiveRequest carries.
     */
    private TwitchLiveConfig config;

    /**
     * Opens the screen by sending a PendingIntent rather than calling startActivity.
     * FLAG_ACTIVITY_NEW_TASK allows a non-activity context to launch it, and FLAG_UPDATE_CURRENT
     * replaces the extras of an existing PendingIntent with the same request code. If the
     * PendingIntent has been cancelled, the screen simply does not open.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TwitchCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException e) {
            // do nothing
        }
    }

    /**
     * Reads the global selection fresh on every call instead of caching it, so each caller sees
     * the current value.
     */
    private static boolean isTwitchPlatform(){
        return PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH;
    }

    @Override
    protected String validateAlias() {
        return "twitch";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_twitch_create_live_layout);

        // Leaves at once if another platform is selected; the return skips all view setup, so none
        // of the view fields below are assigned.
        boolean isTwitchPlatform = isTwitchPlatform();
        if (!isTwitchPlatform) {
            Logger.info(TAG, "Current platform is not twitch, quit!");
            finish();
            return;
        }
        // The manager's current live info must be a Twitch config; with anything else there is
        // nothing to fill in, and the screen closes.
        AccountListener liveInfo = LiveStreamManager.getInstance(this).getLiveInfo();
        if (liveInfo instanceof TwitchLiveConfig) {
            config = (TwitchLiveConfig) liveInfo;
        } else {
            finish();
            return;
        }

        streamNameEdit = findViewById(R.id.live_stream_name);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        settingsButton = findViewById(R.id.live_settings);
        closeButton = findViewById(R.id.live_close);
        statusText = findViewById(R.id.live_stream_status);
        loadingView = findViewById(R.id.loading_view);
        categoryContainer = findViewById(R.id.live_stream_category_container);
        categoryText = findViewById(R.id.live_stream_category_tv);
        startButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        // The hint also serves as the default title: startLiveRequest falls back to it when the
        // field is left empty.
        streamNameEdit.setHint(getString(R.string.durec_live_with_app, getString(R.string.app_name)));
        streamNameEdit.setOnClickListener(this);
        streamNameEdit.addTextChangedListener(new TextWatcher() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Logs a title event only when the field goes from empty to non-empty. Typing "a"
                // into an empty field logs once, then "ab" logs nothing, and clearing the field
                // and typing again logs again.
                if (lastTextLength == 0 && streamNameEdit.length() != 0) {
                    LiveEventLogger.logTitle("Twitch");
                }
                lastTextLength = streamNameEdit.length();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Registered here and removed in onDestroy, so a logout broadcast closes the screen even
        // while it is stopped.
        registerLogoutReceiver();

        // Receives an avatar URL. A null or empty message shows the default icon. Otherwise the
        // image loads with a GlideCacheKey signature keyed by that URL, with the default icon as
        // placeholder and as error image.
        avatarCallback = new ChatCallback() {
            @Override
            public void onMessage(String message) {
                if (accountPhoto == null){
                    return;
                }
                if (TextUtils.isEmpty(message)) {
                    accountPhoto.setImageResource(R.drawable.durec_live_default_icon_big);
                    return;
                }
                ImageLoader.with(TwitchCreateLiveActivity.this).load(message)
                        .signature(new GlideCacheKey(message))
                        .placeholder(R.drawable.durec_live_default_icon_big)
                        .error(R.drawable.durec_live_default_icon_big)
                        .into(accountPhoto);
            }
        };
        // Restores the last chosen category from settings; updateCategory also copies it into
        // config, so a saved category applies without reopening the dialog, and a null result
        // shows the choose-category prompt.
        KeyValue cat = TwitchUserSerializer.parseUser(TwitchLiveSettings.getInstance().getCategory());
        updateCategory(cat);
    }

    @Override
    public String getActivityAlias2() {
        return "TwitchCreateLiveActivity";
    }

    /**
     * Length of the title field after the previous change, read only by the title watcher to
     * detect the empty-to-non-empty edge.
     */
    private int lastTextLength = 0;

    /**
     * Three outcomes: with no network a toast is shown and nothing starts; a simple network type
     * of 4 defers the start to the confirmation dialog; any other type starts the request
     * immediately.
     */
    private void startLiveWithNetworkCheck() {
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLong(R.string.durec_failed_to_stream_live_with_no_network);

        } else if (NetworkUtils.getSimpleNetworkType(this) == 4) {
            showMobileNetworkDialog(this);
            LiveEventLogger.logNoWifi("Twitch");
        } else {
            startLiveRequest();
        }
    }

    /**
     * Reuses the emoji dialog layout with its title hidden. Only the confirm button starts the
     * request; cancel just dismisses the dialog and logs.
     */
    private void showMobileNetworkDialog(Context ctx) {
        View view = LayoutInflater.from(ctx).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon))
                .setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.durec_use_mobile_network_with_live_stream);
        new CustomDialog.Builder(ctx).setCustomView(view)
                .setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLiveRequest();
                        dialog.dismiss();
                        LiveEventLogger.logNoWifiOk("Twitch");
                    }
                })
                .setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        LiveEventLogger.logNoWifiCancel("Twitch");
                    }
                }).setCancelable(true).show();
    }

    /**
     * Does nothing if Twitch is no longer selected when this runs, which can be after the
     * confirmation dialog.
     */
    private void startLiveRequest(){
        if (isTwitchPlatform()) {
            // If the field is empty, the formatted hint (the "live with app" string filled with
            // the app name) becomes the title.
            String liveTitle = streamNameEdit.getText().toString();
            if (TextUtils.isEmpty(liveTitle)) {
                liveTitle = streamNameEdit.getHint().toString();
            }
            Logger.info(TAG, "Start live:" + liveTitle);

            // Cleared here so that only a later failure callback turns the button back into Retry.
            needRetry = false;
            // Locks the form before the request is made: the start button becomes invisible, so it
            // cannot be tapped again while preparing.
            updateUi(true, R.string.durec_connect_to_twitch);
            // The title has to be on config before the request is built from it on the next line.
            config.setLiveTitle(liveTitle);
            TwitchLiveRequest requestLiveInfo = new TwitchLiveRequest(getApplicationContext(), config);
            // The manager prepares the live through this request, built from config.
            LiveStreamManager.getInstance(this).prepare(requestLiveInfo);
        }
    }
    /**
     * A negative id, such as the -1 passed by onStartCancelled, gives an empty status string
     * instead of a resource lookup.
     */
    private void updateUi(boolean isStart, int textId) {
        updateUi(isStart, textId >= 0 ? getString(textId) : "");
    }
    /**
     * With isStart true it hides settings, makes start invisible while keeping its layout space,
     * shows the status and disables title and category. With false it reverses those steps and
     * stops the spinner. statusText is never hidden here, so failure messages stay on screen.
     */
    private void updateUi(boolean isStart, String statusString) {
        Logger.info(TAG, "updateUI " + isStart);
        if (isStart) {
            settingsButton.setVisibility(View.GONE);
            startButton.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            streamNameEdit.setEnabled(false);
            categoryContainer.setClickable(false);
            showLoadingAnimation();
        } else {
            startButton.setVisibility(View.VISIBLE);
            settingsButton.setVisibility(View.VISIBLE);
            streamNameEdit.setEnabled(true);
            categoryContainer.setClickable(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
        }
        statusText.setText(statusString);
        // The label follows needRetry but is set only while the button is shown, so in the locked
        // state it keeps its old text. For example, onConnectFailed sets needRetry and calls
        // updateUi(false, …), and the button reappears reading Retry.
        int resId = needRetry ? R.string.durec_common_retry : R.string.durec_common_start;
        if (startButton.isShown()) {
            startButton.setText(resId);
        }
    }

    /**
     * Spins the loading view counter-clockwise, from 0 to -360 degrees, about its centre. One turn
     * takes 500 ms at constant speed and it repeats without end; clearing first restarts it from
     * zero on repeated calls.
     */
    public void showLoadingAnimation() {
        RotateAnimation rotateAnimation = new RotateAnimation(0, -360,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        loadingView.clearAnimation();
        loadingView.startAnimation(rotateAnimation);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == startButton) {
            // The retry or start event is logged before any check, so it is recorded even when
            // recording blocks the start or the network check stops it.
            if (needRetry) {
                LiveEventLogger.logRetry("Twitch");
            } else {
                LiveEventLogger.logStartClick("Twitch");
            }
            // A screen recording in progress blocks going live.
            if (RecordingState.recording) {
                ToastUtils.showLong(R.string.durec_can_not_start_live_while_record);
            } else {
                startLiveWithNetworkCheck();
            }
        } else if (v == settingsButton) {
            TwitchLiveSettingActivity.start(this);
            LiveEventLogger.logSettings("Twitch");
        } else if (v == closeButton) {
            handleExit();
        } else if (v == categoryContainer) {
            // A chosen KeyValue updates the label and config and is also saved to settings, so
            // onCreate restores it next time; any other result is only logged.
            CategorySearchDialog dialog = new CategorySearchDialog(this);
            dialog.setResultListener(new LiveSearchDialog.ResultListener() {

                @Override
                public void onResult(Object object) {
                    if (object instanceof KeyValue) {
                        KeyValue item = (KeyValue) object;
                        updateCategory(item);
                        TwitchLiveSettings.getInstance().setCategory(TwitchUserSerializer.serializeUser(item));
                    } else {
                        Logger.info(TAG, "selected item is not GameInfo!!!");
                    }
                }
            });
            dialog.show();
            LiveEventLogger.logCategory("Twitch");
        }
    }

    /**
     * Keeps the label and config's category in step. Null shows the prompt text and sets the
     * category on config to null; otherwise the same key is both displayed and stored.
     */
    private void updateCategory(KeyValue category) {
        if (category == null) {
            Logger.info(TAG, "category is null.....");
            categoryText.setText(R.string.durec_live_choose_category);
            config.setCategory(null);
        } else {
            categoryText.setText(category.key);
            config.setCategory(category.key);
            Logger.info(TAG, "category is " + category.key);
        }
        categoryText.requestLayout();
    }


    /**
     * Uses the start button's visibility as the idle test. If it is visible, nothing is in
     * progress and the screen closes; otherwise the pending request is cancelled and the screen
     * stays open. The logged flag is true when the manager is live or prepared.
     */
    private void handleExit() {
        LiveEventLogger.logTitleClose("Twitch", LiveStreamManager.getInstance(this).isLive() || LiveStreamManager.getInstance(this).isPrepared());
        if (startButton.getVisibility() == View.VISIBLE) {
            finish();
        } else {
            LiveStreamManager.getInstance(this).cancel();
        }

    }
    /**
     * Set after a failure, a permission prompt or a login prompt, and cleared when starting or
     * cancelling; it decides the start button's label and which click event is logged.
     */
    private boolean needRetry = false;

    /**
     * Added in onStart and removed only in onDestroy, so callbacks can arrive while the activity
     * is stopped. Each failure path unlocks the form through updateUi(false, …).
     */
    LiveStreamManager.LiveStreamListener liveStreamListener = new LiveStreamManager.LiveStreamListener() {
        @Override
        public void onLiveStop(AccountListener accountInfo) {
        }

        @Override
        public void onStatus(ConnectionQuality quality, String socketAddress) {

        }

        @Override
        public void onNeedMobilePermission() {
            needRetry = true;
            updateUi(false, R.string.durec_no_permission_tip);
        }

        @Override
        public void onConnectFailed() {
            Logger.info(TAG, "onConnectServerFailed");
            needRetry = true;
            updateUi(false, R.string.durec_fail_to_connect_twitch);
        }

        // Unlike the other failure paths, this one closes the screen right after writing the
        // prompt.
        @Override
        public void onNeedLogin() {
            Logger.info(TAG, "need to login.");
            Logger.info(TAG, "lack of authority");
            needRetry = true;
            String appName = getString(R.string.app_name);
            updateUi(false, getString(R.string.durec_obtail_permission_prompt, appName, appName));
            finish();
        }

        // Starts the Twitch cost task that onStartFailed ends. Around finish it calls
        // stopServices(2) and startServices(16, null) on ServiceController. finish keeps the
        // platform selection only if the manager reports live at that moment.
        @Override
        public void onLiveBegin(AccountListener accountInfo) {
            Logger.info(TAG, "live start");
            CostStats.startTask(CostStats.twitchLive);
            ServiceController.stopServices(2);
            updateUi(false, R.string.durec_success_to_connect_twitch);
            LiveEventLogger.logTwitchConnectSuccess();
            finish();
            ServiceController.startServices(16, null);
        }

        // Shows the failure both as a toast and in the status line. The duration from endTask is
        // logged as a quota event only when it is positive; a result of 0 logs nothing.
        @Override
        public void onStartFailed(int code, Exception error) {
            ToastUtils.showLong(R.string.durec_fail_to_connect_twitch);
            Logger.info(TAG, "failed to live start");
            needRetry = true;
            updateUi(false, R.string.durec_fail_to_connect_twitch);
            int failTime = CostStats.endTask(CostStats.twitchLive);
            if (failTime > 0) {
                LiveEventLogger.logQuota("Twitch", failTime);
            }
        }

        // Returns to the idle form with empty status text and the Start label, because needRetry
        // is cleared first.
        @Override
        public void onStartCancelled() {
            Logger.info(TAG, " live start cancelled");
            needRetry = false;
            updateUi(false, -1);

        }
    };

    /**
     * Checks the platform again each time the screen comes back to the foreground and closes if
     * the selection is no longer Twitch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean isTwitchPlatform = isTwitchPlatform();
        if (!isTwitchPlatform) {
            Logger.info(TAG, "Current platform is not twitch, quit!");
            finish();
        }
    }




    /**
     * Attaches the avatar callback and binds the manager's current live info to the avatar
     * manager; onStop removes the callback and resets fetching, so avatar updates reach only a
     * started screen.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerListeners();
        TwitchAvatarManager avatarManager = TwitchAvatarManager.getInstance();
        avatarManager.addCallback(avatarCallback);
        avatarManager.bindStatus(LiveStreamManager.getInstance(this).getLiveInfo());

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (avatarCallback != null) {
            TwitchAvatarManager.getInstance().removeCallback(avatarCallback);
            TwitchAvatarManager.getInstance().resetFetching();
        }
    }

    /**
     * Undoes the receiver registered in onCreate and the listeners added in onStart, then calls
     * resetLoading on the shared avatar manager.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLogoutReceiver();
        unregisterListeners();
        TwitchAvatarManager.getInstance().resetLoading();
    }

    /**
     * Overridden so that every finish call in this class, including the early returns in onCreate,
     * can reset the platform selection. The selection is kept when the manager reports live.
     */
    @Override
    public void finish() {
        super.finish();
        boolean isTwitchPlatform = isTwitchPlatform();
        boolean needReset = isTwitchPlatform && !LiveStreamManager.getInstance(this).isLive();
        if (needReset) {
            PlatformSelector.reset(this);
        }

    }

    // Closes this screen when a live logout is broadcast
    private void registerLogoutReceiver() {
        // The receiver checks the same action string again, so only this action finishes the
        // screen.
        IntentFilter intentFilter = new IntentFilter("LIVE_LOGOUT");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoutReceiver, intentFilter);
    }

    private void unregisterLogoutReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
    }

    private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LIVE_LOGOUT".equals(intent.getAction())) {
                finish();
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Back follows the same idle-or-cancel rule as the close button.
        handleExit();
    }
    /**
     * Also registers the float window manager; unregisterListeners undoes that only when no float
     * window is showing and no platform is selected.
     */
    private void registerListeners(){
        LiveStreamManager.getInstance(this).addListener(liveStreamListener);
        LiveFloatWindowManager.getInstance(this).register();
    }

    private void unregisterListeners(){
        LiveStreamManager.getInstance(this).removeListener(liveStreamListener);
        // The float window stays registered while it is showing or while any platform is still
        // selected, for example Twitch after a successful start.
        if (!LiveFloatWindowManager.getInstance(this).isShowing() && PlatformSelector.getSelected() == PlatformSelector.PlatformType.UNSELECTED) {
            LiveFloatWindowManager.getInstance(this).unregister();
        }
    }
}
