/*
 * A permission helper for one ROM, active when DeviceUtils.isMiui() is true, that opens the ROM's
 * own app-permission screen for overlay access. openPermissionSettings tries, in order, an action
 * intent, explicit activities inside a security package, launching that package, and finally the
 * inherited settings flow. The class also picks the overlay window type and decides whether the
 * guide is shown. Permission requests are handed to RequestDrawOverlayPermissionActivity.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.OverlayPermissionTracker;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.MiuiFloatWindowGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.RequestDrawOverlayPermissionActivity;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

class MiuiOverlayPermission extends DefaultPermissionHelper {

    /**
     * Entry 0 is a package name; entries 1 onward are activity class names inside that package,
     * tried in order.
     */
    private static final String[] permissionActivities = new String[] { "com.miui.securitycenter",
            "com.miui.permcenter.permissions.PermissionsEditorActivity",
            "com.miui.permcenter.permissions.AppPermissionsEditorActivity",
            "com.miui.permcenter.MainAcitivty"};

    MiuiOverlayPermission(String name) {
        super(name);
    }

    @Override
    public boolean isSupported() {
        return DeviceUtils.isMiui();
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean isPermissionGranted(Context context, String permission) {
        // Reports every permission as granted for this ROM; overlay access is checked separately
        // through isFloatPermissionGranted.
        return true;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        boolean success = true;
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        // NEW_TASK lets the activity start from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_pkgname", context.getPackageName());

        if (tryStartActivity(context, intent)) {
            return success;
        }

        // revise location;
        intent.setAction(null);
        // With the action cleared, each try below targets one explicit class while keeping the
        // package-name extra.
        String pkgName = permissionActivities.length > 0 ? permissionActivities[0] : null;
        if (pkgName != null && PackageUtils.isPackageInstalled(context, pkgName)) {
            if (permissionActivities.length > 1) {
                for (int i = 1; i < permissionActivities.length; i++) {
                    intent.setClassName(pkgName, permissionActivities[i]);
                    if (tryStartActivity(context, intent)) {
                        return success;
                    }
                }
            }
        }
        // Reached when no explicit activity started. If the package launches, the result stays
        // true without a permission screen having opened. Only when no package is set or the
        // launch fails does the inherited flow decide the result.
        if (pkgName == null || !PackageUtils.launchApp(context, pkgName)) {
            success = super.openPermissionSettings(context);
        }
        return success;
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
        // In effect TYPE_TOAST is chosen only below API 23, when the overlay app-op check fails
        // and the toast check passes; every other case gets TYPE_SYSTEM_ALERT.
        return Build.VERSION.SDK_INT < 25 && Build.VERSION.SDK_INT < 23
                && !checkOpOverlay(context) && checkToastOverlay(context)
                ? WindowManager.LayoutParams.TYPE_TOAST : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    }

    @Override
    public boolean isFloatPermissionGranted(Context context) {
        return super.isFloatPermissionGranted(context);
    }

    @Override
    public boolean needsGuide(Context context) {
        // The guide is shown only when overlay access is missing and the app setting allows it.
        // Each positive answer also reports the missing permission to the tracker.
        boolean needsGuide = !isFloatPermissionGranted(context) && AppSettings.isMoreFloatWindowGuide();
        if (needsGuide) {
            OverlayPermissionTracker.reportNoAlertPermission();
        }
        return needsGuide;
    }

    @Override
    public void gotoOverlayGuide(Context context) {
        MiuiFloatWindowGuideActivity.start(context);
    }

    @Override
    public void requestOverlayPermission(Context context, String from) {
        Bundle params = new Bundle();
        // The caller's tag is passed to the request activity under the "from" key.
        params.putString("from", from);
        RequestDrawOverlayPermissionActivity.start(context, params);
    }
}
