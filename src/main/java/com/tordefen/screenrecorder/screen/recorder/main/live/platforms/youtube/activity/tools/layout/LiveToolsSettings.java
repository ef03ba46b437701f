/*
 * Implements LiveToolsState for the broadcaster side by reading and writing LiveToolsPreferences
 * and the YoutubeSettings singleton directly, with no caching. It always reports a non-viewer
 * screen and support for live information.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class LiveToolsSettings implements LiveToolsState {

    @Override
    public boolean isSubGoalEnabled() {
        return LiveToolsPreferences.isSubscriptionOverScreen();
    }

    @Override
    public boolean isDonationGoalEnabled() {
        // The donation goal and the rank display read as enabled only when an access token is
        // stored, even if the saved preference is on. The setters below write the preference
        // without that check.
        return hasLiveTitle() && LiveToolsPreferences.isDonationOverScreen();
    }

    @Override
    public boolean isLiveListingShown() {
        return YoutubeSettings.getInstance().isLiveListingShown();
    }

    @Override
    public boolean supportsLiveInfo() {
        return true;
    }

    @Override
    public boolean isViewerScreen() {
        return false;
    }

    @Override
    public void setLiveListingShown(boolean on) {
        YoutubeSettings.getInstance().setLiveListingShown(on);
    }

    @Override
    public boolean isReminderEnabled() {
        return LiveToolsPreferences.isLiveNotiEnabled();
    }

    @Override
    public boolean isShowRankToUser() {
        return hasLiveTitle() && LiveToolsPreferences.isShowRankToAnchor();
    }

    @Override
    public void setReminderEnabled(boolean on) {
        LiveToolsPreferences.setLiveNotiEnabled(on);
    }

    @Override
    public void setShowRankToUser(boolean on) {
        LiveToolsPreferences.setShowRankToAnchor(on);
    }

    @Override
    public void setSubGoalEnabled(boolean on) {
        LiveToolsPreferences.setSubscriptionOverScreen(on);
    }

    @Override
    public void setDonationGoalEnabled(boolean on) {
        LiveToolsPreferences.setDonationOverScreen(on);
    }

    /**
     * True when LiveToolsPreferences holds a non-empty access token; TextUtils.isEmpty treats null
     * as empty.
     */
    private boolean hasLiveTitle() {
        return !TextUtils.isEmpty(LiveToolsPreferences.getAccessToken());
    }
}
