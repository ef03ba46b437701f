package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

/**
 * State for the broadcaster side, backed by stored preferences. isViewerScreen is always false and
 * live info is always supported.
 */
public class LiveToolsSettings implements LiveToolsState {

    @Override
    public boolean isSubscriptionGoalOn() {
        return LiveToolsPreferences.isSubscriptionOverScreen();
    }

    @Override
    public boolean isDonationGoalOn() {
        // The donation goal reads as off while no access token is stored, whatever the saved
        // preference says. The donation leaderboard follows the same rule.
        return hasLiveTitle() && LiveToolsPreferences.isDonationOverScreen();
    }

    @Override
    public boolean isLiveInfoOn() {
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
    public void setLiveInfoOn(boolean on) {
        YoutubeSettings.getInstance().setLiveListingShown(on);
    }

    @Override
    public boolean isNewsNotificationOn() {
        return LiveToolsPreferences.isLiveNotiEnabled();
    }

    @Override
    public boolean isDonationLeaderboardOn() {
        return hasLiveTitle() && LiveToolsPreferences.isShowRankToAnchor();
    }

    @Override
    public void setNewsNotificationOn(boolean on) {
        LiveToolsPreferences.setLiveNotiEnabled(on);
    }

    /**
     * Setters store the value as given. The token check applies only when reading.
     */
    @Override
    public void setDonationLeaderboardOn(boolean on) {
        LiveToolsPreferences.setShowRankToAnchor(on);
    }

    @Override
    public void setSubscriptionGoalOn(boolean on) {
        LiveToolsPreferences.setSubscriptionOverScreen(on);
    }

    @Override
    public void setDonationGoalOn(boolean on) {
        LiveToolsPreferences.setDonationOverScreen(on);
    }

    /**
     * True only when the stored access token is neither null nor empty.
     */
    private boolean hasLiveTitle() {
        return !TextUtils.isEmpty(LiveToolsPreferences.getAccessToken());
    }
}
