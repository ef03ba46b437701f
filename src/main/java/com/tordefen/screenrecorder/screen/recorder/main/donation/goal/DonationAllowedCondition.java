/*
 * A shared toggle for the rank overlay, backed by one static flag.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class DonationAllowedCondition implements Toggle {

    /**
     * Read from preferences once, at class initialization: true only when the rank is not shown to
     * the anchor but is shown to users; after that, only setEnabled changes it.
     */
    private static volatile boolean enabled = !LiveToolsPreferences.isShowRankToAnchor() && LiveToolsPreferences.isShowRankToUser();

    private static volatile DonationAllowedCondition instance = new DonationAllowedCondition();

    public static DonationAllowedCondition getInstance() {
        return instance;
    }

    public static void setEnabled(boolean enabled) {
        DonationAllowedCondition.enabled = enabled;
    }

    private DonationAllowedCondition() {
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
