/*
 * Drives the Twitch login flow and answers whether a Twitch account is logged in. onStart launches
 * TwitchLoginActivity with a listener whose onReset means success and whose onCount means failure.
 * Without a network it fails at once with code 1. Success opens the create-live screen unless the
 * floating window is visible, and failure resets the platform selection. Login state is read from
 * the live stream manager's current config on each call rather than stored here.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login;

import android.webkit.CookieManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.StatusCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity.TwitchLoginActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

public class TwitchLoginManager implements StatusCallback {
    private static volatile TwitchLoginManager instance;

    private CountCallback loginListener = new CountCallback() {
        // onReset logs the success event before opening the create-live screen.
        @Override
        public void onReset() {
            LiveEventLogger.logLoginSuccess("Twitch");
            onLoginSuccess();
        }

        @Override
        public void onCount(int errorCode) {
            onLoginFailed(errorCode);
        }
    };

    private TwitchLoginManager() {
    }

    public static TwitchLoginManager getInstance() {
        if (instance == null) {
            synchronized (TwitchLoginManager.class) {
                if (instance == null) {
                    instance = new TwitchLoginManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void onStart() {
        LiveEventLogger.logLogin("Twitch");
        if (!NetworkUtils.isNetworkAvailable(DuRecorderApplication.getAppContext(), false)) {
            // Failure is recorded first, then the toast and the "no_network" event, and the login
            // activity is not started.
            onLoginFailed(1);
            ToastUtils.showLong(R.string.durec_network_error);
            LiveEventLogger.logLoginFailure("Twitch", "no_network");
            return;
        }
        // The application context is used, so starting login does not need a live Activity.
        TwitchLoginActivity.start(DuRecorderApplication.getAppContext(), loginListener);
    }

    @Override
    public void onStop() {
        // Only the login activity's callback is cleared; no other login state is reset here.
        TwitchLoginActivity.clearLoginCallback();
    }

    private void onLoginSuccess() {
        // While the floating window is showing, a successful login opens no screen and only the
        // success event is logged.
        if (!DuRecorderApplication.isFloatWindowVisible()) {
            Logger.info("tbacm", "Twitch --- onLoginSuccess");
            new TwitchLiveHelper().startCreateLive(DuRecorderApplication.getAppContext());
        }
    }

    private void onLoginFailed(int errorCode) {
        // Any failure, including the no-network case, leaves no platform selected.
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);
        Logger.info("tbacm", "Twitch --- onLoginFailed");
    }

    @Override
    public boolean isActive() {
        AccountListener listener = LiveStreamManager.getInstance(DuRecorderApplication.getAppContext()).getLiveInfo();
        if (listener instanceof TwitchLiveConfig) {
            // A non-Twitch config, or a Twitch one without a token, reports not logged in.
            return ((TwitchLiveConfig) listener).hasAccessToken();
        }
        return false;
    }

    @Override
    public void onMuted(boolean manual) {
        // User name and stream link are cleared on every call.
        AppSettings.setTwitchUserName(null);
        TwitchLiveSettings.getInstance().setStreamLink(null);
        if (manual) {
            // Only a manual call removes all of the app's WebView cookies; the null callback means
            // completion is not reported.
            CookieManager.getInstance().removeAllCookies(null);
        }
    }
}
