/*
 * A shared toggle for the donation overlay, backed by one static flag.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class DonationEnabledCondition implements Toggle {

    private static volatile DonationEnabledCondition instance = new DonationEnabledCondition();
    /**
     * Set once, at class initialization: false when live notifications are enabled, otherwise the
     * reminder preference.
     */
    private volatile static boolean enabled = LiveToolsPreferences.isLiveNotiEnabled() ? false : LiveToolsPreferences.isReminderEnabled();

    public static DonationEnabledCondition getInstance() {
        return instance;
    }

    /**
     * Although this is an instance method, it writes the static flag, so the change is seen
     * through every reference to the instance.
     */
    public void setEnabled(boolean enabled) {
        DonationEnabledCondition.enabled = enabled;
    }

    private DonationEnabledCondition() {

    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }
}
