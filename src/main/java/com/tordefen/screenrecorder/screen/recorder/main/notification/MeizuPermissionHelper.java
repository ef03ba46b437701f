/*
 * Flyme variant of the permission helper. It asks the system permission manager by reflection
 * whether a permission is granted, opens the security app's per-app screen, and picks a window
 * type by API level. A missing overlay permission is reported before deciding on a guide. getDelay
 * returns 2000 here, while the other shown helpers return 0.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Process;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.OverlayPermissionTracker;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.PermissionChecker;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.lang.reflect.Method;

class MeizuPermissionHelper extends DefaultPermissionHelper {
    MeizuPermissionHelper(String name) {
        super(name);
    }

    @Override
    public boolean isSupported() {
        return DeviceUtils.isFlyme();
    }

    @Override
    public long getDelay() {
        return 2000;
    }

    @Override
    public boolean isPermissionGranted(Context context, String permission) {
        boolean granted = false;
        try {
            Class<?> permissionManager = Class.forName("meizu.security.FlymePermissionManager");
            Method methodIsGranted = permissionManager.getMethod("isGranted", int.class, String.class, int.class, int.class);
            // isGranted is invoked with the Class object as receiver, which works only for a
            // static method; it gets the permission's op code, the package, the pid and the uid.
            granted = (Boolean) methodIsGranted.invoke(permissionManager, PermissionChecker.permissionToOpCode(permission), context.getPackageName(), Process.myPid(), Process.myUid());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return granted;
    }

    @Override
    public boolean openPermissionSettings(Context context) {
        Intent intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("packageName", context.getPackageName());
        if (!tryStartActivity(context, intent)) {
            // The second attempt drops the action and targets the security activity by class,
            // keeping the package extra; if that fails too, the default route runs.
            intent.setAction(null);
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            if (!tryStartActivity(context, intent)) {
                return super.openPermissionSettings(context);
            }
        }
        return true;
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
        // API 22 with the toast overlay allowed gives 2005; API 23 or 24 gives 2003 whatever the
        // toast check says; API 25 and above also gives 2003.
        return Build.VERSION.SDK_INT < 25 ? Build.VERSION.SDK_INT >= 23 ? 2003 : checkToastOverlay(context) ? 2005 : 2003 : 2003;
    }

    @Override
    public boolean isFloatPermissionGranted(Context context) {
        return super.isFloatPermissionGranted(context);
    }

    @Override
    public boolean needsGuide(Context context) {
        boolean result;
        if (isFloatPermissionGranted(context)) {
            result = false;
        } else {
            // Unlike the default helper, the missing permission is reported even when no guide
            // follows, and the app setting alone decides the result.
            OverlayPermissionTracker.reportNoAlertPermission();
            result = AppSettings.isMoreZoomFloatWindowGuide();
        }
        return result;
    }

    @Override
    public void gotoOverlayGuide(Context context) {
        super.gotoOverlayGuide(context);
    }

    @Override
    public void requestOverlayPermission(Context context, String from) {
        super.requestOverlayPermission(context, from);
    }
}
