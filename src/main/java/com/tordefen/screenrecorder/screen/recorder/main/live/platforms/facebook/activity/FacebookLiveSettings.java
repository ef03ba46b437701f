/*
 * Supplies the option lists and labels for a Facebook live settings screen and passes the chosen
 * resolution through to FbLiveSettings.getInstance(). Both option lists are built on first request
 * and then reused, so an index into one stays valid for this object's life. setResolution turns
 * such an index back into its string, so getResolutionOptions must have run on this object before
 * it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

import android.content.Context;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;

import java.util.ArrayList;
import java.util.List;

public class FacebookLiveSettings {

    private List<String> resolutionOptions;
    private List<String> privacyOptions;

    private Context context;
    public FacebookLiveSettings(Context context) {
        this.context = context;
    }

    public List<String> getPrivacyOptions() {
        if (privacyOptions == null) {
            privacyOptions = new ArrayList<>();
            privacyOptions.add("EVERYONE");
            privacyOptions.add("ALL_FRIENDS");
            privacyOptions.add("FRIENDS_OF_FRIENDS");
            privacyOptions.add("SELF");
        }
        return privacyOptions;
    }

    /**
     * Any value other than the three checked ones falls through to the public label, including
     * null, "EVERYONE" and unknown strings, so they all show the same text.
     */
    public String getPrivacyLabel(String privacy) {
        if ("ALL_FRIENDS".equals(privacy)) {
            return context.getString(R.string.durec_facebook_status_friends);
        }
        if ("FRIENDS_OF_FRIENDS".equals(privacy)) {
            return context.getString(R.string.durec_facebook_status_friends_of_friends);
        }
        if ("SELF".equals(privacy)) {
            return context.getString(R.string.durec_facebook_status_me);
        }
        return context.getString(R.string.durec_common_public);
    }

    public List<String> getResolutionOptions() {
        if (resolutionOptions == null) {
            resolutionOptions = new ArrayList<>();
            resolutionOptions.add("720p");
            resolutionOptions.add("480p");
            resolutionOptions.add("360p");
            resolutionOptions.add("240p");
        }
        return resolutionOptions;
    }

    public String getResolution() {
        return FbLiveSettings.getInstance().getResolution();
    }

    public void setResolution(int resolution) {
        // The index follows getResolutionOptions' order, so 1 stores "480p"; an index outside 0 to
        // 3 throws IndexOutOfBoundsException.
        String quality = resolutionOptions.get(resolution);
        FbLiveSettings.getInstance().setResolution(quality);
    }

    public String getLiveTitle() {
        return AppSettings.getFacebookUserName();
    }

    public String getSharedLiveUrl() {
        return FbLiveSettings.getInstance().getSelectedLive();
    }
}
