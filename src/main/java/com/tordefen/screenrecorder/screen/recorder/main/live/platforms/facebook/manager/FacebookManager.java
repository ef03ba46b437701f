/*
 * Connects the Facebook account to the app's common live-platform interface, StatusCallback.
 * isActive checks for a current SDK access token, onStart opens the login screen, onStop drops its
 * pending listener and onMuted signs out. Login results come back through loginCallback. Success
 * opens the create-live screen unless the floating window is showing; failure unselects the
 * platform. The single instance is created lazily with double-checked locking on a volatile field.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager;

import com.facebook.AccessToken;
import com.facebook.Profile;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.StatusCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLoginActivity;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class FacebookManager implements StatusCallback {
    private volatile static FacebookManager instance;

    private FacebookManager() {
    }

    public static FacebookManager getInstance() {
        if (instance == null) {
            synchronized (FacebookManager.class) {
                if (instance == null) {
                    instance = new FacebookManager();
                }
            }
        }

        return instance;
    }

    /**
     * Given to FacebookLoginActivity.launch. onReset means the login succeeded, and onCount
     * carries a failure code. Example: a cancelled login reports 0, so the platform is unselected
     * and no toast appears.
     */
    private CountCallback loginCallback = new CountCallback() {
        @Override
        public void onReset() {
            onLoginSuccess();
        }

        @Override
        public void onCount(int value) {
            onLoginFailed(value);
        }
    };

    @Override
    public boolean isActive() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    @Override
    public void onStop() {
        // After this, a pending login screen can no longer report to loginCallback.
        FacebookLoginActivity.clearLoginListener();
    }

    /**
     * Opens the login screen, which reports to loginCallback.
     */
    @Override
    public void onStart() {
        FacebookLoginActivity.launch(DuRecorderApplication.getAppContext(), loginCallback);
    }

    /**
     * Signs the account out of Facebook: its access token and profile are dropped.
     */
    @Override
    public void onMuted(boolean isMuted) {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void onLoginSuccess() {
        // While the floating window is visible, a successful login does not open the create-live
        // screen.
        if (DuRecorderApplication.isFloatWindowVisible()) {
            return;
        }

        Logger.info("fbacm", "Facebook --- onLoginSuccess");
        LiveManager.openCreateLive(DuRecorderApplication.getAppContext());
    }

    private void onLoginFailed(int code) {
        // Every failure unselects the platform, whatever the code.
        PlatformSelector.setSelected(PlatformSelector.PlatformType.UNSELECTED);

        switch (code) {
            // Only code 103 adds a toast; every other code is only logged.
            case 103:
                ToastUtils.showLong("Facebook not open");
                break;
        }
        Logger.info("fbacm", "Facebook --- onLoginFailed");
    }
}
