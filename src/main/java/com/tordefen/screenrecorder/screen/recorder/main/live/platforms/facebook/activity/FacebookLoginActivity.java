/*
 * Runs the Facebook SDK login as a separate activity and reports the outcome to one static
 * CountCallback that launch stores. onCreate starts a ProfileNameSaver and then asks LoginManager
 * to log in, with this activity as the result callback. Success calls the listener's onReset;
 * cancel calls onCount(0) and shows a toast. Either way the listener is cleared and the activity
 * finishes, and onDestroy stops the profile tracker. Meanwhile the tracker saves a new profile's
 * name to AppSettings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookCallback;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class FacebookLoginActivity extends AffinityActivity implements FacebookCallback<Object> {
    /**
     * Static so launch can set it before the activity exists. Only one login can wait at a time: a
     * second launch overwrites the first callback.
     */
    private static CountCallback loginListener;
    private ProfileNameSaver profileTracker;

    @Override
    protected String validateAlias() {
        return "facebook";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tracker is made first, so it hears of the profile that the login brings.
        profileTracker = new ProfileNameSaver(this);
        LoginManager.getInstance().logIn(this, this);
    }

    public void onCancel() {
        Logger.info("fba", "onCancel");
        LiveEventLogger.logLoginFailure("Facebook", "cancel");
        showMessageAndFinish(getString(R.string.durec_not_logged_facebook_prompt));
    }

    private void showMessageAndFinish(String message) {
        // onCount(0) reports the failure. FacebookManager maps it to onLoginFailed, which shows no
        // toast for code 0.
        if (loginListener != null)
            loginListener.onCount(0);
        // Cleared so that no later result reaches the same listener.
        loginListener = null;
        ToastUtils.showLong(message);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getActivityAlias2() {
        return "Facebook登陆页";
    }

    public static void launch(Context context, CountCallback callback) {
        loginListener = callback;
        Intent intent = new Intent(context, FacebookLoginActivity.class);
        // NEW_TASK is needed because callers such as FacebookManager pass the application context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Drops the pending login callback, as the end of a login does.
     */
    public static void clearLoginListener() {
        loginListener = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the tracker ends profile updates once the screen is gone.
        stopProfileTracking();
    }

    private void stopProfileTracking() {
        if (profileTracker != null) {
            profileTracker.stopTracking();
        }
    }

    /**
     * The login gave the account's access token. The listener is cleared so it fires at most once.
     */
    public void onSuccess(Object result) {
        Logger.info("fba", "onSuccess");
        LiveEventLogger.logFacebookVerificationSuccess();
        if (loginListener != null)
            loginListener.onReset();
        loginListener = null;
        finish();
    }

    /**
     * ProfileTracker's constructor starts tracking, so listening begins as soon as onCreate builds
     * it.
     */
    static class ProfileNameSaver extends ProfileTracker {

        final FacebookLoginActivity activity;


        ProfileNameSaver(FacebookLoginActivity facebookloginactivity) {
            super();
            activity = facebookloginactivity;
        }

        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            // currentProfile is the new profile. When it is null or its name is empty, nothing is written
            // and the stored name stays as it was.
            if (currentProfile != null) {
                String name = currentProfile.getName();
                Logger.info("fba", "name = " + name);
                if (!TextUtils.isEmpty(name)) {
                    AppSettings.setFacebookUserName(name);
                }
            }
        }
    }
}
