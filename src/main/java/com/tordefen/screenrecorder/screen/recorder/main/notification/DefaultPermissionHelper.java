/*
 * Fallback permission helper used when no device-specific helper applies, and the shared base its
 * subclasses reuse. It reports every runtime permission as granted, opens the system
 * app-permission screen or the app details screen, and judges overlay permission by first choosing
 * a window type and then running the check that matches it. tryStartActivity and the two static
 * overlay checks turn failures into false, so callers only ever see a boolean.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.OverlayPermissionTracker;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.FloatWindowGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.RequestDrawOverlayPermissionActivity;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

class DefaultPermissionHelper implements PermissionHelper {
    /**
     * Label given by the provider; getName and getRomName both return it.
     */
    String name;

    DefaultPermissionHelper(String name) {
        this.name = name;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean isPermissionGranted(Context context, String permission) {
        // No check is made; every permission counts as granted.
        return true;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Logger.info(getRomName(),"gotoAppPermissionActivity");
        Intent intent = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.intent.extra.PACKAGE_NAME", context.getPackageName());
        // Falls back to the app details screen for this package; the result is true only if one of
        // the two screens started.
        if (!tryStartActivity(context, intent)) {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", context.getPackageName(), null));
            return tryStartActivity(context, intent);
        }
        return true;
    }

    public String getRomName() {
        return name;
    }

    @Override
    public String getName() {
        return name;
    }

    // 2003 is TYPE_SYSTEM_ALERT, 2005 is TYPE_TOAST
    @Override
    public int getWindowType(Context context) {
        int windowType;
        if (Build.VERSION.SDK_INT < 25) {
            // Below API 25 both inner branches give the same result: 2005 when the toast overlay
            // check passes, otherwise 2003. From API 25 on the type is always 2003.
            windowType = Build.VERSION.SDK_INT >= 23 ? checkToastOverlay(context) ? 2005 : 2003 : checkToastOverlay(context) ? 2005 : 2003;
        } else {
            windowType = 2003;
        }
        return windowType;
    }

    @Override
    public boolean isFloatPermissionGranted(Context context) {
        int windowType = getWindowType(context);
        // Each window type has its own check; since getWindowType here yields only 2003 or 2005,
        // the final true is reached only when an override returns another type.
        return windowType == 2003 ? checkOpOverlay(context) : windowType == 2005 ? checkToastOverlay(context) : true;
    }

    @Override
    public boolean needsGuide(Context context) {
        // A guide is needed only when overlay permission is missing and the app setting enables
        // it, and the missing permission is reported only in that case.
        boolean result = !isFloatPermissionGranted(context) && AppSettings.isUnlockMoreFloatWindowGuide();
        if (result) {
            OverlayPermissionTracker.reportNoAlertPermission();
        }
        return result;
    }

    @Override
    public void gotoOverlayGuide(Context context) {
        FloatWindowGuideActivity.start(context);
    }

    @Override
    public void requestOverlayPermission(Context context, String from) {
        Bundle data = new Bundle();
        data.putString("from", from);
        RequestDrawOverlayPermissionActivity.start(context, data);
    }

    public static boolean tryStartActivity(Context context, Intent intent) {
        // Starts only intents that resolve to an exported activity, and a launch that throws still
        // gives false.
        if (PackageUtils.canResolveExportedActivity(context.getApplicationContext(), intent)) {
            try {
                context.startActivity(intent);
                return true;
            } catch (Exception exception) {
                return false;
            }
        }
        return false;
    }

    public static boolean checkOpOverlay(Context context) {
        try {
            return DeviceUtils.canDrawOverlays(context);
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }

    public static boolean checkToastOverlay(Context context) {
        try {
            return DeviceUtils.isOverlayAllowed(context);
        } catch (ReflectiveOperationException exception) {
            return false;
        }
    }
}
