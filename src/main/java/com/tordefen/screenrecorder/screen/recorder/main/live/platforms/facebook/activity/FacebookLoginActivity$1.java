package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

import android.text.TextUtils;

import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * Saves the name of the new Facebook profile whenever the current profile changes.
 */
class FacebookLoginActivity$1 extends ProfileTracker {

    final FacebookLoginActivity activity;


    FacebookLoginActivity$1(FacebookLoginActivity facebookloginactivity) {
        super();
        activity = facebookloginactivity;
    }

    protected void onCurrentProfileChanged(Profile profile, Profile profile1) {
        // profile1 is the new profile. When it is null or its name is empty, nothing is written
        // and the stored name stays as it was.
        if (profile1 != null) {
            String name = profile1.getName();
            Logger.info("fba", "name = " + name);
            if (!TextUtils.isEmpty(name)) {
                AppSettings.setFacebookAdName(name);
            }
        }
    }
}
