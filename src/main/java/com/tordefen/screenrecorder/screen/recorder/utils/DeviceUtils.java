/*
 * Detects vendor ROMs from system properties and the build model, and measures the screen, status
 * bar and navigation bar. It also checks overlay permission through AppOps or Settings, and builds
 * or launches permission and notification settings intents. All members are static, and the only
 * shared state is the two cached model flags, filled on first call. The ROM checks isMiui,
 * isFlyme, isOppo and isVivo feed the version getters and the intent builders, which test them in
 * a fixed order so the first match wins. The intent builders probe candidate activities through
 * PackageManager and fall back to a more generic settings page. Hidden platform APIs are reached
 * by reflection; getStatusBarHeight, getRealScreenSize and collapseStatusBar swallow failures and
 * return defaults, while isOpAllowed rethrows them.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class DeviceUtils {

    private static final String logTag = DeviceUtils.class.getSimpleName();

    /**
     * Cache for isRedmi3; null means not yet computed, and after the first call the stored value
     * is returned without reading Build.MODEL again.
     */
    private static Boolean redmi3Flag;

    /**
     * Matches any model name that contains both "redmi" and the digit 3 anywhere, ignoring case,
     * so "Redmi Note 3" and "Redmi 13" both match.
     */
    public static boolean isRedmi3() {
        if (redmi3Flag != null) {
            return redmi3Flag;
        }
        String model = android.os.Build.MODEL.toLowerCase();
        if (model.contains("redmi") && model.contains("3")) {
            redmi3Flag =true;
        } else {
            redmi3Flag = false;
        }
        return redmi3Flag;
    }

    /**
     * Cache for isMix2; null until the first call computes it.
     */
    private static Boolean mix2Flag;

    /** True when the attribution SDK marks this install as restricted. */
    public static boolean isRestrictedDevice() {
        return com.renretra.core.RenreTraPrefManager.with(DuRecorderApplication.getAppContext()).isRestricted();
    }

    /**
     * The lower-cased model must equal "mix 2" exactly, so "MIX 2" matches and "MIX 2S" does not.
     */
    public static boolean isMix2() {
        if (mix2Flag != null) {
            return mix2Flag;
        }
        String model = android.os.Build.MODEL.toLowerCase();
        if (model.equals("mix 2")) {
            mix2Flag =true;
        } else {
            mix2Flag = false;
        }
        return mix2Flag;
    }

    /**
     * Returns true when any of the three property lookups gives a non-null value; an IOException
     * from the reader counts as not detected.
     */
    public static boolean isMiui() {
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            if (p.getProperty("ro.miui.ui.version.code", null) != null
                    || p.getProperty("ro.miui.ui.version.name", null) != null
                    || p.getProperty("ro.miui.internal.storage", null) != null) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Detection rests on the opporom version property lookup being non-null; a read failure gives
     * false.
     */
    public static boolean isOppo() {
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            if (p.getProperty("ro.build.version.opporom", null) != null
                    || (p.getProperty("ro.build.version.opporom", null) != null
                    && p.getProperty("ro.build.version.opporom", null).contains("ColorOS"))) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the raw opporom property, or null when the reader throws; getRomVersion and
     * getOppoNotificationIntent read it.
     */
    public static String getOppoVersion() {
        try {
            String VERSION_KEY_METHOD = "ro.build.version.opporom";
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            String version = p.getProperty(VERSION_KEY_METHOD);
            return version;
        } catch (IOException e) {
        }
        return null;
    }


    /**
     * Catches any Exception, not only IOException, and logs its stack trace; the result is null
     * when reading fails.
     */
    public static String getMiuiVersionName() {
        String versionName = null;
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            versionName = p.getProperty("ro.miui.ui.version.name");
            Log.e(logTag, "get miui version code error, version : " + versionName);
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
        return versionName;
    }

    /**
     * The lower-cased check also catches "Flyme" or "FLYME" in the display id; an empty or missing
     * id gives false.
     */
    public static boolean isFlyme() {
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            String displayId = p.getProperty("ro.build.display.id", "");
            return !TextUtils.isEmpty(displayId) && (displayId.contains("flyme") || displayId.toLowerCase().contains("flyme"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the whole display id string rather than a parsed version; it is empty when the
     * property is absent and null only when the reader throws.
     */
    public static String getFlymeVersion() {
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            return p.getProperty("ro.build.display.id", "");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Either source is enough: the manufacturer property or Build.MANUFACTURER, each compared
     * case-sensitively to "HUAWEI". Any exception gives false.
     */
    public static boolean isHuawei() {
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            String manufacturer = android.os.Build.MANUFACTURER;
            return TextUtils.equals(p.getProperty("ro.product.manufacturer"), "HUAWEI") || TextUtils.equals(manufacturer,"HUAWEI");
        } catch (Exception e) {}
        return false;
    }

    /**
     * True only when the version property is non-empty; null and "" both give false.
     */
    public static boolean isVivo() {
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            return !TextUtils.isEmpty(p.getProperty("ro.vivo.os.version"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Raw version property, or null on a read failure; getVivoPermissionIntent branches on its
     * prefix.
     */
    public static String getVivoVersion() {
        try {
            SystemPropertyReader p = SystemPropertyReader.getInstance();
            return p.getProperty("ro.vivo.os.version");
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Checks run in this order and the first match wins, so a device on which both isOppo and
     * isMiui hold returns the getOppoVersion value. Null when no ROM is recognised.
     */
    public static String getRomVersion() {
        if (isOppo()) {
            return getOppoVersion();
        }
        if (isFlyme()) {
            return getFlymeVersion();
        }
        if (isVivo()) {
            return getVivoVersion();
        }
        if (isMiui()) {
            return getMiuiVersionName();
        }
        return null;
    }



    /**
     * Total device RAM in bytes, taken from ActivityManager.MemoryInfo.totalMem through the
     * application context.
     */
    public static long getTotalMemory() {
        ActivityManager activityManager =
                (ActivityManager) DuRecorderApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * Get height of status bar on device
     */
    public static int getStatusBarHeight(Context context) {
        // Stays 0 when any reflective step below fails, so callers get 0 rather than an exception.
        int statusBarHeight = 0;
        try {
            // Reads the status_bar_height field of the internal R$dimen class to get a resource
            // id, then resolves that id to pixels against the caller's resources.
            Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");
            Object dimen = dimenClass.newInstance();
            Field field = dimenClass.getField("status_bar_height");
            // field.get returns a boxed value, so it goes through toString and parseInt to become
            // an int resource id.
            int resId = Integer.parseInt(field.get(dimen).toString());
            statusBarHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusBarHeight;
    }

    /**
     * getMetrics reports the area available to the app, which can exclude system bars, unlike the
     * getRealMetrics variants below.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Uses the full physical size from getRealMetrics. In landscape on a device where isMix2
     * holds, the width is forced to 2160, the same value getRealScreenSize uses.
     */
    public static int getRealScreenWidth(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);
        if (metrics.widthPixels > metrics.heightPixels && isMix2()) {
            return 2160;
        }
        return metrics.widthPixels;
    }

    /**
     * Mirror of getRealScreenWidth: in portrait on a device where isMix2 holds, the height is
     * forced to 2160.
     */
    public static int getRealScreenHeight(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager)context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getRealMetrics(metrics);
        if (metrics.heightPixels > metrics.widthPixels && isMix2()) {
            return 2160;
        }
        return metrics.heightPixels;
    }

    /**
     * Converts with the context's density and rounds to the nearest int; for example, 16dp at
     * density 2.0 gives 32px, and 10.3dp at density 1.5 gives 15.45, rounded to 15.
     */
    public static int dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics));
    }


    /**
     * Usable size of the default display, obtained from the given context rather than the
     * application context; hasNavigationBar compares it with getRealScreenSize.
     */
    public static Point getScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        return point;
    }

    /**
     * Real screen size, including the virtual navigation bar.
     * Uses getRealSize() on API 17+, the hidden getRawWidth()/getRawHeight() on API 14-16.
     * On Mix 2 the longer side is reported as 2160.
     */
    public static Point getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(point);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Below API 14 neither branch runs, so the point stays (0,0) unless the isMix2
            // override below sets a side.
            Method mGetRawH = null;
            Method mGetRawW = null;
            // If either lookup or invoke fails, the exception is swallowed and any side not yet
            // read stays 0; for example, a failing getRawHeight leaves y at 0.
            try {
                mGetRawW = Display.class.getMethod("getRawWidth");
                 point.x = (Integer)mGetRawW.invoke(display);

                mGetRawH = Display.class.getMethod("getRawHeight");
                point.y =  (Integer)mGetRawH.invoke(display);
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            } catch (NoSuchMethodException e) {
            }
        }
        if (isMix2()) {
            if (point.x > point.y) {
                point.x = 2160;
            } else {
                point.y = 2160;
            }
        }
        return point;
    }

    /**
     * Compares heights only. Real 1080x2160 against usable 1080x2040 gives true, while a side bar
     * that narrows only the width gives false.
     */
    public static boolean hasNavigationBar(Context context) {
        Point realSize = DeviceUtils.getRealScreenSize(context);
        Point usableSize = DeviceUtils.getScreenSize(context);
        return usableSize.y < realSize.y;
    }

    /**
     * Returns (bar length, bar thickness), with the side case checked first. For example, real
     * 2160x1080 and usable 2040x1080 give (1080, 120); when neither dimension differs the result
     * is (0,0).
     */
    public static Point getNavigationBarSize(Context context) {
        Point usableSize = DeviceUtils.getScreenSize(context);
        Point realSize = DeviceUtils.getRealScreenSize(context);
        // navigation bar at the side
        if (usableSize.x < realSize.x) {
            return new Point(usableSize.y, realSize.x - usableSize.x);
        }
        // navigation bar at the bottom
        if (usableSize.y < realSize.y) {
            return new Point(usableSize.x, realSize.y - usableSize.y);
        }
        return new Point();
    }

    /**
     * Masks the window flags with FLAG_FULLSCREEN, so the result is true only when that bit is
     * set; a null window gives false.
     */
    public static boolean isFullscreen(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0x00000400;
        }
        return false;
    }


    // Checks an AppOps operation for this app through the hidden AppOpsManager.checkOp
    public static boolean isOpAllowed(Context context, int mode) throws ReflectiveOperationException {
        // Starts as true, so below KitKat, where AppOps is not queried, the operation counts as
        // allowed.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Object service = context.getSystemService(Context.APP_OPS_SERVICE);

            try {
                Method mGetOpsMethod = service.getClass()
                        .getMethod("checkOp", int.class, int.class, String.class);
                // Passes Binder.getCallingUid(), which outside an incoming binder call is the
                // app's own uid, together with the package name. Only MODE_ALLOWED counts as
                // allowed, so ignored, errored or default modes all give false.
                allowed = (Integer) mGetOpsMethod
                        .invoke(service, mode, Binder.getCallingUid(),
                                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
            } catch (Throwable t) {
                // Any failure, including reflection errors and exceptions thrown inside checkOp,
                // propagates unchanged to the caller instead of being wrapped.
                throw sneakyThrow(t);
            }
        }
        return allowed;
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is erased at runtime, so a checked exception escapes without the compiler
        // requiring it to be declared. The RuntimeException return type lets callers write "throw
        // sneakyThrow(t)", and the method never actually returns.
        throw (T) t;
    }

    /**
     * On API 23+ uses the public Settings check; on API 21–22 it queries AppOps op code 24 through
     * isOpAllowed; below 21 it assumes the permission is granted.
     */
    public static boolean canDrawOverlays(Context context) throws ReflectiveOperationException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        } else if (Build.VERSION.SDK_INT >= 21) {
            return isOpAllowed(context, 24);
        }
        return true;
    }

    /**
     * Queries op code 45 on every API level, with the same KitKat gate and rethrow behaviour as
     * isOpAllowed.
     */
    public static boolean isOverlayAllowed(Context context) throws ReflectiveOperationException {
        return isOpAllowed(context, 45);
    }

    /**
     * Intent for the overlay permission page, using the ROM-specific page where one is known.
     */
    public static Intent getOverlayPermissionIntent(Context context, String packageName) {

        // The standard overlay page for the package is the default. The ROM branches below replace
        // it only when they produce an intent, so on isMiui devices where no candidate resolves
        // this default is kept. Flyme's security page replaces it without any resolution check.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + packageName));
        if (isMiui()) {
            Intent miuiPermissionIntent = getMiuiPermissionIntent(packageName, context);
            if (miuiPermissionIntent != null) {
                intent = miuiPermissionIntent;
            }
        } else if (isFlyme()) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", packageName);
        } else if (isOppo()) {
            Intent oppoFloatWindowIntent = getOppoFloatWindowIntent(context, packageName);
            if (oppoFloatWindowIntent != null) {
                intent = oppoFloatWindowIntent;
            }
        } else if (isVivo()) {
            Intent vivoPermissionIntent = DeviceUtils.getVivoPermissionIntent();
            if (vivoPermissionIntent != null) {
                intent = vivoPermissionIntent;
            }
        }
        return intent;
    }

    /**
     * Tries three candidate components in turn, each tested with
     * PackageUtils.canResolveExportedActivity. The last candidate is returned without a check, so
     * this method never returns null.
     */
    private static Intent getOppoFloatWindowIntent(Context context, String packageName) {

        Intent intent = new Intent();
        intent.putExtra("packageName", packageName);
        intent.setAction("com.oppo.safe");
        intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.floatwindow.FloatWindowListActivity");
        if(!PackageUtils.canResolveExportedActivity(context, intent)){
            intent.setAction("com.color.safecenter");
            intent.setClassName("com.color.safecenter", "com.color.safecenter.permission.floatwindow.FloatWindowListActivity");
            if(!PackageUtils.canResolveExportedActivity(context, intent)){
                intent.setAction("com.coloros.safecenter");
                intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.sysfloatwindow.FloatWindowListActivity");
            }
        }
        return intent;
    }
    /**
     * Resolves the same intent startOverlaySettings would launch, but without the multiple-task
     * flag, against the application context.
     */
    public static boolean isOverlayIntentResolvable(Context context, String packageName) {
        Intent intent = DeviceUtils.getOverlayPermissionIntent(context, packageName);
        if (intent != null) {
            return PackageUtils.canResolveExportedActivity(context.getApplicationContext(), intent);
        }
        return false;
    }

    /**
     * Adds FLAG_ACTIVITY_MULTIPLE_TASK before the resolution check and launches only if the intent
     * resolves; the return value tells whether anything was started.
     */
    public static boolean startOverlaySettings(Context context, String packageName) {
        Intent intent = DeviceUtils.getOverlayPermissionIntent(context, packageName);
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            if (PackageUtils.canResolveExportedActivity(context.getApplicationContext(), intent)) {
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /**
     * Gates on PackageUtils.hasLaunchableActivity rather than canResolveExportedActivity. The
     * result comes back to the activity's onActivityResult with requestCode.
     */
    public static boolean startOverlaySettingsForResult(Activity activity, int requestCode, String packageName) {
        Intent intent = DeviceUtils.getOverlayPermissionIntent(activity, packageName);
        if (intent != null) {
            if (PackageUtils.hasLaunchableActivity(activity.getApplicationContext(), intent)) {
                activity.startActivityForResult(intent, requestCode);
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the component by the trimmed version prefix: "2.5" gives MainActivity and "3.0" gives
     * PurviewTabActivity. Any other non-empty version returns an intent with no component, and an
     * empty or missing version returns null.
     */
    private static Intent getVivoPermissionIntent() {
        Intent intent = new Intent();
        String vivoVersion = getVivoVersion();
        if (vivoVersion != null && vivoVersion.trim().length() > 0) {
            if (vivoVersion.trim().indexOf("2.") == 0) {
                intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainActivity");
            } else if (vivoVersion.trim().indexOf("3.") == 0) {
                intent.setClassName("com.iqoo.secure", "com.iqoo.secure.safeguard.PurviewTabActivity");
            }
        } else {
            return null;
        }
        return intent;
    }

    /**
     * Keeps the first candidate that PackageManager resolves. The order is the permission editor
     * (component chosen by model), the two app-permission editor builders, then the app details
     * page; the result is null if none resolve.
     */
    private static Intent getMiuiPermissionIntent(String packageName, Context context) {
        Intent localIntent = getMiuiPermEditorIntent(packageName);
        if (!isIntentResolvable(localIntent, context)) {
            localIntent = getMiuiAppPermEditorIntent(packageName);
            if (!isIntentResolvable(localIntent, context)) {
                // app perm editor activity
                localIntent = getMiuiAppPermEditorIntentFallback(packageName);
                if (!isIntentResolvable(localIntent, context)) {
                    localIntent = getAppDetailsIntent(packageName);
                    if (!isIntentResolvable(localIntent, context)) {
                        localIntent = null;
                    }
                }
            }
        }
        return localIntent;
    }

    /**
     * Same chain as getMiuiPermissionIntent, except the first candidate always uses the
     * PermissionsEditorActivity component regardless of model; getNotificationSettingsIntent calls
     * it.
     */
    private static Intent getMiuiPermissionIntentFallback(String packageName, Context context) {
        Intent localIntent = getMiuiPermEditorSimpleIntent(packageName);
        if (!isIntentResolvable(localIntent, context)) {
            localIntent = getMiuiAppPermEditorIntent(packageName);
            if (!isIntentResolvable(localIntent, context)) {
                // app perm editor activity
                localIntent = getMiuiAppPermEditorIntentFallback(packageName);
                if (!isIntentResolvable(localIntent, context)) {
                    localIntent = getAppDetailsIntent(packageName);
                    if (!isIntentResolvable(localIntent, context)) {
                        localIntent = null;
                    }
                }
            }
        }
        return localIntent;
    }

    /**
     * Returns the incremental build version property, or null when reading fails; any Exception is
     * logged.
     */
    public static String getMiuiIncrementalVersion() {
        String version = null;
        try {
            SystemPropertyReader reader = SystemPropertyReader.getInstance();
            version = reader.getProperty("ro.build.version.incremental");
            Log.e(logTag, "get miui version incremental : " + version);
            return version;
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
        return version;
    }

    /**
     * Model names that contain "Redmi" (case-sensitive) get the permcenter main component, and all
     * others get PermissionsEditorActivity. Every variant passes the package in the extra_pkgname
     * extra.
     */
    private static Intent getMiuiPermEditorIntent(String packageName) {
        Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        String model = android.os.Build.MODEL;
        if (model != null && model.trim().contains("Redmi")) {
            localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.MainAcitivty");
        } else {
            localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        }
        localIntent.putExtra("extra_pkgname", packageName);
        return localIntent;
    }

    private static Intent getMiuiPermEditorSimpleIntent(String packageName) {
        Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        localIntent.putExtra("extra_pkgname", packageName);
        return localIntent;
    }

    private static Intent getMiuiAppPermEditorIntent(String packageName) {
        Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        localIntent.putExtra("extra_pkgname", packageName);
        return localIntent;
    }

    private static Intent getMiuiAppPermEditorIntentFallback(String packageName) {
        Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        localIntent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
        localIntent.putExtra("extra_pkgname", packageName);
        return localIntent;
    }

    /**
     * The platform's app details page, addressed by a package: URI; it is the last resort in both
     * candidate chains.
     */
    private static Intent getAppDetailsIntent(String packageName) {
        Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.setData(Uri.fromParts("package", packageName, null));
        return localIntent;
    }

    /**
     * True when at least one activity matches under MATCH_DEFAULT_ONLY; a null intent gives false.
     */
    private static boolean isIntentResolvable(Intent paramIntent, Context context) {
        return (paramIntent != null) && (context.getPackageManager().queryIntentActivities(paramIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    /**
     * Calls the hidden status bar service by reflection: collapse on API 16 and below,
     * collapsePanels above that. Any failure is printed and ignored.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Method collapse;

            if (Build.VERSION.SDK_INT <= 16) {
                collapse = statusBarService.getClass().getMethod("collapse");
            } else {
                collapse = statusBarService.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarService);
        } catch (Exception ex) {

            ex.printStackTrace();
        }
    }

    /**
     * Puts a view of the status bar's height and the given color at the top of the decor view,
     * and shifts the content's first child down by the same height.
     */
    public static void setTransparentStatusBar(Activity activity, int color) {
        Window window = activity.getWindow();
        if (window != null) {
            ViewGroup mContentView = (ViewGroup) window.getDecorView();
            if (mContentView != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // If reflection fails, the height is 0: the content is not shifted and the
                // coloured view has zero height.
                int statusBarHeight = getStatusBarHeight(activity);

                ViewGroup mContentView2 = activity.findViewById(android.R.id.content);
                View mChildView2 = mContentView2.getChildAt(0);
                if (mChildView2 != null) {
                    android.support.v4.view.ViewCompat.setFitsSystemWindows(mChildView2, false);
                    // leave room for the status bar view
                    FrameLayout.LayoutParams mChildView2Params = (FrameLayout.LayoutParams) mChildView2.getLayoutParams();
                    mChildView2Params.topMargin += statusBarHeight;
                    mChildView2.setLayoutParams(mChildView2Params);
                }

                // a view as tall as the status bar, filled with the given color
                View mChildView = new View(activity);
                FrameLayout.LayoutParams mStatusParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarHeight);
                mStatusParams.gravity = Gravity.TOP;
                mChildView.setLayoutParams(mStatusParams);
                // The color parameter is a color resource id, resolved here, not a color value.
                mChildView.setBackgroundColor(activity.getResources().getColor(color));
                // Index 0 makes it the first child of the decor view, so it is drawn beneath the
                // later children.
                mContentView.addView(mChildView, 0);
            }
        }
    }



    public static Intent getNotificationSettingsIntent(Context context, String packageName, String appName) {
        // Starts from an empty intent and uses the same ROM order as the overlay intent, but with
        // no isVivo check, so those devices take the generic branch.
        Intent intent = new Intent();
        if (isMiui()) {
            Intent miuiPermissionIntent = getMiuiPermissionIntentFallback(packageName, context);
            if (miuiPermissionIntent != null) {
                intent = miuiPermissionIntent;
            }
        } else if (isFlyme()) {
            intent = new Intent("com.meizu.safe.security.SHOW_APPSEC");
            intent.setClassName("com.meizu.safe", "com.meizu.safe.security.AppSecActivity");
            intent.putExtra("packageName", packageName);
        } else if (isOppo()) {
            // This notification page takes the package and label through the pkg_name and app_name
            // extras.
            intent = DeviceUtils.getOppoNotificationIntent();
            intent.putExtra("pkg_name", packageName);
            intent.putExtra("app_name", appName);
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
            // On API 21–25 the page reads the app_package and app_uid extras; on API 26+ it reads
            // Settings.EXTRA_APP_PACKAGE. Below 21 no package extra is added and the case is only
            // logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                intent.putExtra("app_package", packageName);
                intent.putExtra("app_uid", context.getApplicationInfo().uid);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
            } else {
                Logger.info(logTag, "Ignore,app surpport 21+");
            }
        }
        return intent;
    }

    /**
     * Launches only when PackageUtils.hasLaunchableActivity accepts the intent, and returns
     * whether it launched.
     */
    public static boolean startNotificationSettingsForResult(Activity activity, int requestCode, String packageName, String appName) {
        Intent intent = DeviceUtils.getNotificationSettingsIntent(activity, packageName, appName);
        if (PackageUtils.hasLaunchableActivity(activity.getApplicationContext(), intent)) {
            activity.startActivityForResult(intent, requestCode);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Like startOverlaySettings, but it adds no multiple-task flag and skips the null check before
     * resolving.
     */
    public static boolean startNotificationSettings(Context context, String packageName, String appName) {
        Intent intent = DeviceUtils.getNotificationSettingsIntent(context, packageName, appName);
        if (PackageUtils.canResolveExportedActivity(context.getApplicationContext(), intent)) {
            context.startActivity(intent);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Defaults to the coloros notification manager. A version containing "v2." in any case
     * switches to the other component, so "V2.1" switches and "V3.0" does not.
     */
    private static Intent getOppoNotificationIntent(){
        Intent intent = new Intent();
        intent.setClassName("com.coloros.notificationmanager", "com.coloros.notificationmanager.AppDetailPreferenceActivity");
        String oppoVersion = DeviceUtils.getOppoVersion();
        if (oppoVersion != null && oppoVersion.trim().length() > 0 && oppoVersion.trim().toLowerCase().contains("v2.")) {
            intent.setClassName("com.oppo.notification.center", "com.oppo.notification.center.AppDetailActivity");
        }
        return intent;
    }

    public static boolean openNotificationListenerSettings(Context context) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // A context that is not an Activity must add FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Flags of 0 list every match, not only activities in the DEFAULT category.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            boolean isExported = false;
            // A single match launches only if it is exported. With several matches, the settings
            // component is pinned when an exported match has a package name contained in
            // "com.android.settings"; otherwise the implicit intent is launched and the system
            // picks. The multiple-match branch always returns true.
            if (resolveInfoList.size() == 1) {
                ResolveInfo resolveInfo = resolveInfoList.get(0);
                if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.exported) {
                    isExported = true;
                }
                if (isExported) {
                   context.startActivity(intent);
                   return true;
                }
            } else {
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    if (resolveInfo.activityInfo != null
                            && "com.android.settings".contains(resolveInfo.activityInfo.packageName)
                            &&  resolveInfo.activityInfo.exported) {
                        isExported = true;
                        break;
                     }
                }
                if (isExported) {
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                }
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }


}
