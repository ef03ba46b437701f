/*
 * Backs LiveToolsState with static LiveToolsPreferences and the YoutubeSettings singleton, and
 * holds no state of its own. Rank display and the donation goal also need a non-empty stored
 * access token, so a setter may store true while the matching getter still returns false.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class LiveToolsStateImpl implements LiveToolsState {
    @Override
    public boolean isReminderEnabled() {
        return LiveToolsPreferences.isReminderEnabled();
    }

    @Override
    public boolean isShowRankToUser() {
        return hasAccessToken() && LiveToolsPreferences.isShowRankToUser();
    }

    @Override
    public boolean isSubGoalEnabled() {
        return LiveToolsPreferences.isSubGoalEnabled();
    }

    @Override
    public boolean isDonationGoalEnabled() {
        return hasAccessToken() && LiveToolsPreferences.isDonationGoalEnabled();
    }

    @Override
    public boolean supportsLiveInfo() {
        // Fixed answer: live info is never supported here.
        return false;
    }

    @Override
    public void setReminderEnabled(boolean isEnable) {
        LiveToolsPreferences.setReminderEnabled(isEnable);
    }

    @Override
    public void setShowRankToUser(boolean isEnable) {
        LiveToolsPreferences.setShowRankToUser(isEnable);
    }

    @Override
    public void setSubGoalEnabled(boolean isEnable) {
        LiveToolsPreferences.setSubGoalEnabled(isEnable);
    }
    @Override
    public void setDonationGoalEnabled(boolean isEnable) {
        LiveToolsPreferences.setDonationGoalEnabled(isEnable);
    }
    /**
     * TextUtils.isEmpty treats null and an empty string alike, so both count as no token.
     */
    private boolean hasAccessToken() {
        return !TextUtils.isEmpty(LiveToolsPreferences.getAccessToken());
    }

    @Override
    public boolean isLiveListingShown() {
        return YoutubeSettings.getInstance().isLiveListingShown();
    }

    @Override
    public void setLiveListingShown(boolean isEnable) {
        YoutubeSettings.getInstance().setLiveListingShown(isEnable);
    }

    @Override
    public boolean isViewerScreen() {
        // Always true, unlike the stored switches.
        return true;
    }
}
