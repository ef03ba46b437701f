/*
 * Handles taps on the card that asks for usage access. It collapses the card and opens the system
 * usage-access screen with a request code that SettingsFragment.onActivityResult checks. If that
 * succeeds, it shows a guidance window at the bottom after a delay and marks the unlock-app guide
 * as triggered. If opening fails, the exception is reported as a crash and no guide is shown. The
 * click event is reported in both cases.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.view.Gravity;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.PermissionUsageGuidanceWindow;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.UsageAccessUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

class UsagePermissionClickListener implements View.OnClickListener {

    private final SettingsFragment settingsFragment;

    UsagePermissionClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(View v) {
        // The card is collapsed and redrawn before leaving, so it is no longer expanded when the
        // user returns.
        settingsFragment.resetItemState(R.id.setting_item_usage);
        try {
            // the result comes back to SettingsFragment.onActivityResult with this request code
            UsageAccessUtils.openUsageAccessSettings(settingsFragment, 9834);
            // This is only reached when opening the settings screen did not throw, so the guide
            // never appears over the app itself. The isAdded check skips the guide if the fragment
            // was detached during the delay.
            ThreadUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skip when the fragment is detached
                    if (!settingsFragment.isAdded()) {
                        return;
                    }
                    settingsFragment.usageGuideWindow
                            = new PermissionUsageGuidanceWindow(settingsFragment.getContext());
                    settingsFragment.usageGuideWindow.setGravity(Gravity.BOTTOM);
                    // Passing true makes the guide show the state text and hide the switch icon.
                    settingsFragment.usageGuideWindow.setContentView(settingsFragment.createGuideView(
                            settingsFragment.getContext(), true));
                    settingsFragment.usageGuideWindow.setHint(
                            settingsFragment.getString(R.string.durec_usage_permission_guide_hint,
                            settingsFragment.getString(R.string.app_name))
                    );
                    settingsFragment.usageGuideWindow.show();
                }
            }, SettingsFragment.DELAY_SHOW_GUIDE_WINDOW);
            AppSettings.markUnlockAppGuideTriggered();
        } catch (UsageAccessUtils.UsageAccessException e) {
            // On failure, the guide and the triggered flag are both skipped, but the click event
            // below is still reported.
            ReportHelper.getInstance().reportCrash("settings_details", e);
        }
        ReportHelper.getInstance().reportEvent(
                "settings_details", "usage_access_click", "");
    }
}
