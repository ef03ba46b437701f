/*
 * Holds a single process-wide goal switch. Its initial value is read from preferences once, at
 * class load, as goal enabled and overlay disabled, and setEnabled overwrites that shared static
 * value for every caller.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

public class GoalToggle implements Toggle {
    private static volatile boolean enabled = !LiveToolsPreferences.isOverlayEnabled() &&
            LiveToolsPreferences.isGoalEnabled();
    private volatile static GoalToggle instance = new GoalToggle();

    public static GoalToggle getInstance() {
        return instance;
    }

    public void setEnabled(boolean enabled) {
        GoalToggle.enabled = enabled;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }


}
