/*
 * Logs analytics for each dispatched event. Type 0 records a received donation and whether it is
 * shown to viewers ("suc" when the preference is on, "close" otherwise). Type 1 records a
 * subscription, and any other type logs nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.event;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class DonationStatsListener implements DonationInfoListener{
    @Override
    public void onDonationInfo(DonationInfo info) {
        if (info.getType() == 0) {
            LiveEventLogger.logBroadcasterRecSuccess("donation");
            if (LiveToolsPreferences.isShowDonationToUser()) {
                LiveEventLogger.logViewerShowDonation("suc");
            } else {
                LiveEventLogger.logViewerShowDonation("close");
            }
        } else if (info.getType() == 1) {
            LiveEventLogger.logBroadcasterRecSuccess("subscription");
        }

    }

}
