/*
 * Read and write switches for the overlay components; LiveComponentViewAdapter reads them to
 * decide each preview component's initial visibility and goal content.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

public interface LiveToolsState {


    boolean isReminderEnabled();
    boolean isShowRankToUser();
    boolean isSubGoalEnabled();
    boolean isDonationGoalEnabled();
    boolean isLiveListingShown();
    boolean supportsLiveInfo();
    boolean isViewerScreen();

    void setReminderEnabled(boolean isEnable);
    void setShowRankToUser(boolean isEnable);
    void setSubGoalEnabled(boolean isEnable);
    void setDonationGoalEnabled(boolean isEnable);
    void setLiveListingShown(boolean isEnable);
}
