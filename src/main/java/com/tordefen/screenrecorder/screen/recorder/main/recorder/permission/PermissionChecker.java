/*
 * Checks a permission in layers: the runtime grant (API 23 and up), then the app-op mode, then the
 * system permission controller, the last two reached by reflection. checkPermissionWithDeviceModel
 * adds a PermissionHelperProvider check on top. Each layer logs its verdict under "permchk". A
 * layer whose lookup throws, or that has no op code, counts as granted, so a layer denies only
 * when it actually returns denial.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.lang.reflect.Method;

public class PermissionChecker {

    /**
     * The layers short-circuit: the app-op and controller checks run only after the earlier layer
     * passed. A null permission throws before any check runs.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean granted = false;
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        if (isPermissionGranted(context, permission)) {
            Logger.info("permchk", "Permission <" + permission + "> is granted");
            if (checkAppOp(context, permission)) {
                Logger.info("permchk", "Permission <" + permission + "> is granted by op manager");
                if (checkPermissionWithController(permission)) {
                    Logger.info("permchk", "Permission <" + permission + "> is granted by permission controller");
                    granted = true;
                } else {
                    Logger.info("permchk", "Permission <" + permission + "> is denied by permission controller");
                }
            } else {
                Logger.info("permchk", "Permission <" + permission + "> is denied by op manager");
            }
        } else {
            Logger.info("permchk", "Permission <" + permission + "> is denied");
        }
        return granted;
    }

    /**
     * True only when all three checkPermission layers pass and the provider also reports the
     * permission granted.
     */
    public static boolean checkPermissionWithDeviceModel(Context context, String permission) {
        boolean granted = false;
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        if (checkPermission(context, permission)) {
            if (PermissionHelperProvider.getInstance().isPermissionGranted(context, permission)) {
                Logger.info("permchk", "Permission <" + permission + "> is granted by special device model");
                granted = true;
            } else {
                Logger.info("permchk", "Permission <" + permission + "> is denied by special device model");
            }
        }
        return granted;
    }

    /**
     * Looks up the op code, then calls AppOpsManager.checkOp(op, uid, package) by reflection, and
     * only MODE_ALLOWED counts as granted. Outside a binder call, Binder.getCallingUid returns
     * this process's own uid.
     */
    public static boolean checkAppOp(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        Object appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE);
        Class appOpsClass = appOpsManager.getClass();
        int op = permissionToOpCode(permission);
        // An op code of zero or below, including the -1 "unknown" value, skips the check and falls
        // through to true.
        if (op > 0) {
            try {
                Method checkOp = appOpsClass.getMethod("checkOp", int.class, int.class, String.class);
                int result = (int) checkOp.invoke(appOpsManager, op, Binder.getCallingUid(), context.getPackageName());
                return result == AppOpsManager.MODE_ALLOWED;
            } catch (Exception ex) {
            }
        }
        return true;
    }

    /**
     * On API 23 and up, the platform's permissionToOpCode is asked first. A negative result or any
     * exception falls back to the fixed table, which returns -1 for other permissions.
     */
    public static int permissionToOpCode(String permission) {
        int code = -1;
        if (Build.VERSION.SDK_INT >= 23) {
            try {
                Method permissionToOpCodeMethod = AppOpsManager.class.getMethod("permissionToOpCode", String.class);
                // The method is static, so the object passed as the first invoke argument is
                // ignored.
                code = (int) permissionToOpCodeMethod.invoke(AppOpsManager.class, permission);
            } catch (Exception ex) {
            }
        }
        if (code < 0) {
            code = permissionToOpFallback(permission);
        }
        return code;
    }

    // Hard-coded app op codes for record audio and camera when the lookup above fails
    private static int permissionToOpFallback(String permission) {
        if (TextUtils.equals(permission, "android.permission.RECORD_AUDIO"))
            return 27;
        else if (TextUtils.equals(permission, "android.permission.CAMERA"))
            return 26;
        return -1;
    }

    /**
     * Reaches the hidden ServiceManager "permission" binder and asks IPermissionController about
     * this process's pid and uid. Because granted starts true, a missing class or method, or any
     * thrown exception, yields true.
     */
    public static boolean checkPermissionWithController(String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        boolean granted = true;
        try {
            Class<?> serviceManagerClazz = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClazz.getMethod("getService", String.class);
            IBinder permissionBinder = (IBinder) getServiceMethod.invoke(serviceManagerClazz, "permission");
            Class<?> permissionControllerStubClazz = Class.forName("android.os.IPermissionController$Stub");
            Method asInterfaceMethod = permissionControllerStubClazz.getMethod("asInterface", IBinder.class);
            Object permissionController = asInterfaceMethod.invoke(permissionControllerStubClazz, permissionBinder);
            // getDeclaredMethod looks on the concrete class returned by asInterface, not on the
            // interface.
            Method checkPermissionMethod = permissionController.getClass().getDeclaredMethod("checkPermission", String.class, int.class, int.class);
            granted = (boolean) checkPermissionMethod.invoke(permissionController, permission, Process.myPid(), Process.myUid());
        } catch (Exception ex) {
        }
        return granted;
    }

    /**
     * Below API 23, permissions are granted at install time, so true is returned without asking.
     */
    public static boolean isPermissionGranted(Context context, String permission) {
        boolean granted = true;
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        if (Build.VERSION.SDK_INT >= 23) {
            granted = android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return granted;
    }
}
