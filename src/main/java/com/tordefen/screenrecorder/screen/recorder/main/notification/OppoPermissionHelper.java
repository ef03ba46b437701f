/*
 * Oppo and ColorOS variant of the permission helper. It opens permission settings by walking a
 * fixed list of security apps. Models flagged by BlockedModelChecker from Build.MODEL bypass the
 * default overlay rules: they check the overlay op directly, always need a guide when it is
 * missing, and go straight to the overlay request screen instead of the guide.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.BlockedModelChecker;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.RequestDrawOverlayPermissionActivity;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

class OppoPermissionHelper extends DefaultPermissionHelper {
    private static final String[] oppoSafeEntry = new String[]{"com.oppo.safe", "com.oppo.safe.permission.PermissionSettingsActivity"};
    private static final String[] colorSafeEntry = new String[]{"com.color.safecenter", "com.color.safecenter.permission.PermissionManagerActivity"};
    private static final String[] colorOsEntry = new String[]{"com.coloros.safecenter",
            "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity", "com.coloros.safecenter.permission.PermissionManagerActivity"};
    private static final String[] colorSecurityEntry = new String[]{"com.coloros.securitypermission", "com.coloros.securitypermission.permission.singlepage.PermissionTabActivity"};
    /**
     * Each row is a package followed by one or more activity class names; rows are tried in this
     * order.
     */
    private static final String[][] settingsEntries = new String[][]{oppoSafeEntry, colorSafeEntry, colorOsEntry, colorSecurityEntry};

    OppoPermissionHelper(String name) {
        super(name);
    }

    @Override
    public boolean isSupported() {
        return DeviceUtils.isOppo();
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean isPermissionGranted(Context context, String permission) {
        return true;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Logger.info("oppo-mode", "gotoAppPermissionActivity");
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String[] entry : settingsEntries) {
            // Rows holding only a package name are skipped.
            if (entry.length > 1) {
                String packageName = entry[0];
                if (PackageUtils.isPackageInstalled(context, packageName)) {
                    for (int i = 1; i < entry.length; i++) {
                        intent.setClassName(packageName, entry[i]);
                        // The same intent is reused; setClassName replaces the previous target
                        // before each try.
                        if (tryStartActivity(context, intent)) {
                            return true;
                        }
                    }
                    // When none of the row's activities start, launching the package is tried
                    // before moving to the next row.
                    if (PackageUtils.launchApp(context, packageName)) {
                        return true;
                    }
                }
            }
        }
        // Unlike the default helper, this falls back to no system permission screen.
        return false;
    }

    @Override
    public String getRomName() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getWindowType(Context context) {
        return super.getWindowType(context);
    }

    @Override
    public boolean isFloatPermissionGranted(Context context) {
        // Blocked models skip the window-type logic and use the overlay op check alone.
        return isSpecialModel() ? checkOpOverlay(context) : super.isFloatPermissionGranted(context);
    }

    @Override
    public boolean needsGuide(Context context) {
        // A blocked model without permission gets true with no report; other models go through the
        // default rule, which checks again and reports only when the guide is enabled.
        return isFloatPermissionGranted(context) ? false : isSpecialModel() ? true : super.needsGuide(context);
    }

    private boolean isSpecialModel() {
        // A new checker is created on every call.
        return new BlockedModelChecker().isBlockedModel(Build.MODEL);
    }

    @Override
    public void gotoOverlayGuide(Context context) {
        if (isSpecialModel()) {
            requestOverlayPermission(context, "guide");
        } else {
            super.gotoOverlayGuide(context);
        }
    }

    @Override
    public void requestOverlayPermission(Context context, String from) {
        Bundle data = new Bundle();
        data.putString("from", from);
        RequestDrawOverlayPermissionActivity.start(context, data);
    }
}
