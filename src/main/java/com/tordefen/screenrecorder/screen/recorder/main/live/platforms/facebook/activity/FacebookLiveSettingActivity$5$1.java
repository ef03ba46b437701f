package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

/**
 * Maps Facebook errors to toasts. onError and onErrorCode show the authorize prompt; onException
 * and onCancel show the connection failure. The error code itself is never shown. Strings are read
 * through parent.activity.
 */
class FacebookLiveSettingActivity$5$1 extends FbErrorHandler.EmptyFbCallback {

    final FacebookLiveSettingActivity$5 parent;


    FacebookLiveSettingActivity$5$1(FacebookLiveSettingActivity$5 facebooklivesettingactivity$5) {
        super();
        parent = facebooklivesettingactivity$5;
    }

    @Override
    public void onError() {
        ToastUtils.showLong(parent.activity.getString(R.string.durec_facebook_live_authorize_prompt));
    }

    @Override
    public void onException(Exception e) {
        ToastUtils.showLong(parent.activity.getString(R.string.durec_failed_to_connect_facebook));
    }

    @Override
    public void onErrorCode(int code) {
        ToastUtils.showLong(parent.activity.getString(R.string.durec_facebook_live_authorize_prompt));
    }

    @Override
    public void onCancel() {
        ToastUtils.showLong(parent.activity.getString(R.string.durec_failed_to_connect_facebook));
    }
}
