/*
 * Storage and device helpers: a free-space check against a save directory, usable and total space
 * queries, a screen-on check and status bar colouring. hasEnoughSpace fails with
 * StorageDirException for an empty or missing directory, while the getUsableSpace and
 * getTotalSpace variants quietly return 0 for the same input.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.StatusBarUtils;

import java.io.File;

/**
 * Device relative utils
 */
public class DeviceUtils {

    /**
     * Returns true only when usable space strictly exceeds size, so equal space returns false. The
     * exception messages include the active storage directory.
     */
    public static boolean hasEnoughSpace(String savePath, long size) throws StoragePaths.StorageDirException {
        try {
            if (TextUtils.isEmpty(savePath)) {
                throw new StoragePaths.StorageDirException(
                        "the path can't be null or empty, current save storage = " + StoragePaths.getActiveStorageDir() + " : " + com.dianxinos.DXStatService.a.a_2.l(DuRecorderApplication.getAppContext()));
            }

            File f = new File(savePath);
            if (!new File(savePath).exists()) {
                throw new StoragePaths.StorageDirException("the path should exists, path: " +
                        f.getAbsolutePath() + " : " + com.dianxinos.DXStatService.a.a_2.l(DuRecorderApplication.getAppContext()));
            }
            // Usable space is what this process can write, which can be less than the free space
            // logged below; only the usable figure decides the result. Both are logged in
            // megabytes, e.g. 524288000 bytes logs as 500.0M.
            final long availableSpace = f.getUsableSpace();
            Logger.info("DuDeviceUtils", "the available space of " + savePath + " is " + (float) availableSpace / 1024 / 1024 + "M");
            Logger.info("DuDeviceUtils", "the free space of " + savePath + " is " + (float) f.getFreeSpace() / 1024 / 1024 + "M");
            return availableSpace > size;
        } catch (Throwable t) {
            // Any throwable, including the StorageDirException raised above, propagates unchanged
            // instead of being wrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Checks against the active storage directory, so an empty active directory throws the same
     * exception as an empty path.
     */
    public static boolean hasEnoughSpace(long size) throws StoragePaths.StorageDirException {
        final String savePath = StoragePaths.getActiveStorageDir();
        return hasEnoughSpace(savePath, size);
    }

    public static void setStatusBarColor(Activity activity) {
        StatusBarUtils.setColor(activity, R.color.durec_colorPrimaryDark);
    }


    public static long getUsableSpace(String dir) {
        if (TextUtils.isEmpty(dir)) {
            return 0;
        }
        File f = new File(dir);
        return getUsableSpace(f);
    }

    public static long getUsableSpace(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }

        return dir.getUsableSpace();
    }

    public static long getTotalSpace(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }

        return dir.getTotalSpace();
    }

    public static boolean isScreenOn(Context context) {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        } catch (Exception e) {
            //ignore
        }
        // Any failure to get or query PowerManager is treated as the screen being on.
        return true;
    }

    // Rethrows a checked exception without declaring or wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
