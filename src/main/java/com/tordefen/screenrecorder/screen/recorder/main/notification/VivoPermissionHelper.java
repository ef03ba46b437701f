/*
 * Vivo variant of the permission helper. It checks runtime permissions through the system Vivo
 * permission manager by reflection and opens the iqoo.secure app for settings. Overlay handling
 * ignores the window type: it checks only the overlay op and sends the user straight to the
 * overlay request screen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import android.content.Context;
import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.OverlayPermissionTracker;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

import java.lang.reflect.Method;

class VivoPermissionHelper extends DefaultPermissionHelper {
    VivoPermissionHelper(String name) {
        super(name);
    }

    @Override
    public boolean isSupported() {
        return DeviceUtils.isVivo();
    }

    @Override
    public long getDelay() {
        return 0;
    }

    @Override
    public boolean isPermissionGranted(Context context, String permission) {
        try {
            Class<?> permissionManager = Class.forName("com.vivo.services.security.client.VivoPermissionManager");
            Method method = permissionManager.getMethod("checkCallingVivoPermission", String.class);
            // Invoked with the Class object as receiver, so the target must be a static method.
            return (Boolean) method.invoke(permissionManager, permission);
        } catch (Exception ignored) {
        }
        // Any failure, including the class not existing, counts as granted, which is the opposite
        // of the Meizu helper.
        return true;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (PackageUtils.isPackageInstalled(context, "com.iqoo.secure")) {
            intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
            if (tryStartActivity(context, intent) || PackageUtils.launchApp(context, "com.iqoo.secure")) {
                return true;
            }
        }
        // Returns false when the app is missing or neither the explicit activity nor a plain
        // launch works; the default screens are not tried.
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
        return checkOpOverlay(context);
    }

    @Override
    public boolean needsGuide(Context context) {
        boolean result;
        // A guide is needed whenever the permission is missing; unlike the default helper, no app
        // setting is consulted.
        if (!isFloatPermissionGranted(context)) {
            result = true;
        } else {
            result = false;
        }
        if (result) {
            OverlayPermissionTracker.reportNoAlertPermission();
        }
        return result;
    }

    @Override
    public void gotoOverlayGuide(Context context) {
        // Skips the guide activity and opens the overlay request screen tagged "guide".
        requestOverlayPermission(context, "guide");
    }

    @Override
    public void requestOverlayPermission(Context context, String from) {
        super.requestOverlayPermission(context, from);
    }
}
