/*
 * Static holder for one rank window. show creates and starts it on demand, update and setVisible
 * forward to it only while it exists, and dismiss destroys it so the next show builds a new one.
 * The last orientation is kept so new windows and visibility changes use the current position.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating;

import android.content.res.Configuration;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;

public class DonationRankManager {

    private static int orientation = Configuration.ORIENTATION_PORTRAIT;
    private static DonationRankWindow window;

    public static void onConfigurationChanged(Configuration configuration) {
        orientation = configuration.orientation;

        if (window != null) {
            window.updatePosition(orientation);
        }
    }

    public static void show() {
        ensureWindow();

        window.show();
    }

    public static void update(DonationInfo item) {
        if (window != null) {
            window.update(item);
        }
    }

    public static void setVisible(boolean visible) {
        if (window != null) {
            // Position is recomputed before visibility changes, so a window shown again lands
            // where the stored settings now place it.
            window.updatePosition(orientation);
            window.setVisible(visible);
        }
    }

    public static void dismiss() {
        if (window != null) {
            window.dismiss();
            window = null;
        }
    }

    private static void ensureWindow() {
        if (window == null) {
            // A new window is positioned at once with the latest known orientation.
            window = new DonationRankWindow(DuRecorderApplication.getAppContext());
            window.updatePosition(orientation);
        }
    }
}
