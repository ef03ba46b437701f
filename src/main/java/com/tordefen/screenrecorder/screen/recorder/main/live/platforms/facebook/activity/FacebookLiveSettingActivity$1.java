package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

/**
 * Holds only a reference to the owning activity.
 */
class FacebookLiveSettingActivity$1 {

    final FacebookLiveSettingActivity activity;


    FacebookLiveSettingActivity$1(FacebookLiveSettingActivity facebookLiveSettingActivity) {
        activity = facebookLiveSettingActivity;
    }
}
