// Stand-in for the PlayUp update checker (not served by any registry). The real one asked its
// server for a newer version; that server can't be had, so the installed version is the latest
// known one and no update is found. Without dontShowIfNoUpdates it says so in its dialog.
package com.playup.market;

import android.content.Context;

import com.playup.display.ViewDisplayType;
import com.playup.display.dialog.SimpleDialog;

public class AppUpdater {
    private final Context context;
    private String devKey;
    private ViewDisplayType displayType = ViewDisplayType.ALERT_DIALOG;
    private SimpleDialog display;
    private boolean showIfNoUpdates = true;

    public AppUpdater(Context context) {
        this.context = context;
    }

    public AppUpdater withDevKey(String devKey) {
        this.devKey = devKey;
        return this;
    }

    public AppUpdater withDisplayType(ViewDisplayType type) {
        this.displayType = type;
        return this;
    }

    public AppUpdater withDisplay(SimpleDialog display) {
        this.display = display;
        return this;
    }

    public AppUpdater dontShowIfNoUpdates() {
        this.showIfNoUpdates = false;
        return this;
    }

    public void update() {
        boolean updateAvailable = false;
        if (!updateAvailable && showIfNoUpdates && display != null) {
            display.show(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                    "You have the latest version.");
        }
    }
}
