/*
 * Huawei variant of the permission helper, chosen when DeviceUtils reports a Huawei device. Only
 * the route to the permission settings differs; overlay checks, guide and request behaviour are
 * the inherited ones.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import android.content.Context;
import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

class HuaweiPermissionHelper extends DefaultPermissionHelper {
    HuaweiPermissionHelper(String name) {
        super(name);
    }

    @Override
    public boolean isSupported() {
        return DeviceUtils.isHuawei();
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
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tries the system manager's permission screen by explicit class, then simply launching
        // that app; either success ends here.
        if (PackageUtils.isPackageInstalled(context, "com.huawei.systemmanager")) {
            intent.setClassName("com.huawei.systemmanager", "com.huawei.permissionmanager.ui.MainActivity");
            if (tryStartActivity(context, intent) || PackageUtils.launchApp(context, "com.huawei.systemmanager")) {
                return true;
            }
        }
        // Clears the explicit class so the same intent can be tested as a plain
        // MANAGE_APP_PERMISSIONS action.
        intent.setComponent(null);
        intent.setAction("android.intent.action.MANAGE_APP_PERMISSIONS");
        intent.putExtra("android.intent.extra.PACKAGE_NAME", context.getPackageName());
        // This intent is only used for the resolve check, because the parent builds its own. If
        // nothing resolves, the result is false and the parent's app details fallback is never
        // tried.
        return PackageUtils.canResolveExportedActivity(context, intent) && super.openPermissionSettings(context);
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
        return super.isFloatPermissionGranted(context);
    }

    @Override
    public boolean needsGuide(Context context) {
        return super.needsGuide(context);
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
