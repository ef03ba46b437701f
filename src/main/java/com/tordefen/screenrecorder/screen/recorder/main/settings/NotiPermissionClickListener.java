/*
 * Handles taps on the card that asks for notification access. A tap collapses the card, opens the
 * system screen for notification listeners, and then, after a delay, shows a guidance window at
 * the bottom of the screen above that screen. It also marks in AppSettings that the guide was
 * triggered and reports a click event.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.view.Gravity;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuNotificationListenerService;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.PermissionUsageGuidanceWindow;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

class NotiPermissionClickListener implements View.OnClickListener {

    /**
     * This field is package-private, like the usage-access listener's counterpart, and the
     * fragment is kept so the delayed task can reach the fragment's guide window field and
     * resources.
     */
    final SettingsFragment settingsFragment;

    NotiPermissionClickListener(SettingsFragment settingsFragment) {
        this.settingsFragment = settingsFragment;
    }

    @Override
    public void onClick(View v) {
        // This collapses the card and redraws it before leaving the app, so the card is no longer
        // expanded when the user comes back.
        settingsFragment.resetItemState(R.id.setting_item_noti_permission);
        DuNotificationListenerService.NotificationAccessHelper
                .openListenerSettings(settingsFragment.getContext());
        // The delay is DELAY_SHOW_GUIDE_WINDOW, so the window is shown once the settings screen
        // has had a moment to open. The isAdded check avoids calling getContext and getString on a
        // detached fragment.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skip when the fragment is detached
                if (!settingsFragment.isAdded()) {
                    return;
                }
                // The window is stored on the fragment, so the fragment holds the latest instance,
                // and a second tap replaces the reference.
                settingsFragment.notiGuideWindow
                        = new PermissionUsageGuidanceWindow(settingsFragment.getContext());
                settingsFragment.notiGuideWindow.setGravity(Gravity.BOTTOM);
                // Passing false makes the guide show its switch icon and hide the state text. The
                // usage-access listener passes true and gets the opposite.
                settingsFragment.notiGuideWindow.setContentView(settingsFragment.createGuideView(
                        settingsFragment.getContext(), false));
                settingsFragment.notiGuideWindow.setHint(
                        settingsFragment.getString(R.string.durec_usage_permission_guide_hint,
                        settingsFragment.getString(R.string.app_name))
                );
                settingsFragment.notiGuideWindow.show();
            }
        }, SettingsFragment.DELAY_SHOW_GUIDE_WINDOW);
        AppSettings.markNotifyPermissionGuideTriggered();
        ReportHelper.getInstance().reportEvent(
                "settings_details", "noti_access_click", "");
    }
}
