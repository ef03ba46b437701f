package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

/**
 * Outer part of the settings screen's Facebook request callback: its error handler
 * (FacebookLiveSettingActivity$5$1) reads the screen's strings through activity.
 */
class FacebookLiveSettingActivity$5 {

    final FacebookLiveSettingActivity activity;

    FacebookLiveSettingActivity$5(FacebookLiveSettingActivity facebooklivesettingactivity) {
        activity = facebooklivesettingactivity;
    }
}
