/*
 * Finds the primary and secondary storage paths, checks whether a path is mounted and writable,
 * and finds the app's movies directories. Both path getters go through resolveStoragePath, which
 * returns a cached path if there is one. Otherwise it queries StorageManager's volume list by
 * reflection and falls back to platform directories, and it caches any non-empty result in static
 * fields. isStorageAvailable combines the secondary path with the mounted and writable checks.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class StorageUtils {
    /**
     * Process-wide caches that are filled on the first successful lookup and never cleared here,
     * so later mount changes are not picked up by the path getters.
     */
    private static String primaryStoragePathCache = null;
    private static String secondaryStoragePathCache = null;

    @Deprecated
    private static String resolveStoragePath(Context context, boolean forSecondary) {
        String path = null;
        if (forSecondary && !TextUtils.isEmpty(secondaryStoragePathCache)) {
            path = secondaryStoragePathCache;
        }
        else if (!forSecondary && !TextUtils.isEmpty(primaryStoragePathCache)) {
            path = primaryStoragePathCache;
        }
        else {
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                // getVolumeList, getPath and isRemovable are looked up by reflection, and any
                // failure is caught so the fallbacks below still run.
                Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
                Method getVolumeList = storageManager.getClass()
                        .getMethod("getVolumeList");
                Method getPath = storageVolumeClazz.getMethod("getPath");
                Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
                Object result = getVolumeList.invoke(storageManager);
                final int length = Array.getLength(result);
                for (int i = 0; i < length; i++) {
                    Object storageVolumeElement = Array.get(result, i);
                    boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                    if (forSecondary == removable) {
                        path = (String) getPath.invoke(storageVolumeElement);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // For secondary, the fallback is the second app-specific movies directory, then the
            // SECONDARY_STORAGE environment variable below API 23. For primary, it is the external
            // storage root.
            if (TextUtils.isEmpty(path)) {
                if (forSecondary) {
                    path = getExternalMoviesPath(context, false);
                    if (TextUtils.isEmpty(path) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        path = System.getenv("SECONDARY_STORAGE");
                    }
                } else {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            }
            // Only a non-empty path is cached; otherwise null is returned, and the next call scans
            // again.
            if (!TextUtils.isEmpty(path)) {
                if (forSecondary) {
                    secondaryStoragePathCache = path;
                } else {
                    primaryStoragePathCache = path;
                }
            } else {
                path = null;
            }
        }
        return path;
    }

    public static String getPrimaryStoragePath(Context context) {
        String path;
        path = resolveStoragePath(context, false);
        return path;
    }

    public static String getSecondaryStoragePath(Context context) {
        String path;
        path = resolveStoragePath(context, true);
        return path;
    }

    /**
     * Returns true only when the path is an existing directory that reports MEDIA_MOUNTED.
     */
    public static boolean isStorageMounted(String path) {
        boolean mounted = false;
        if (!TextUtils.isEmpty(path)) {
            File storage = new File(path);
            if (storage.exists() && storage.isDirectory()) {
                String state;
                try {
                    // getExternalStorageState(File) may throw, for example where it is not
                    // available. In that case only the main external storage path falls back to
                    // the no-argument state; every other path counts as unmounted.
                    state = Environment.getExternalStorageState(storage);
                } catch (Throwable t) {
                    // Use getExternalStorageState() if the media is external storage, or not mounted.
                    if (TextUtils.equals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                            path)) {
                        state = Environment.getExternalStorageState();
                    } else {
                        state = Environment.MEDIA_UNMOUNTED;
                    }
                }
                mounted = Environment.MEDIA_MOUNTED.equals(state);
            }
        }
        return mounted;
    }

    /**
     * Proves writability by creating and then deleting a real directory, not by trusting canWrite
     * alone.
     */
    public static boolean isWritableDirectory(String path) {
        boolean writable = false;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists() && file.isDirectory() && file.canWrite()) {
                // The name is ".tmp" plus the current millis, and "1" is appended until it is
                // unused, for example ".tmp1700" then ".tmp17001", so an existing entry is never
                // touched.
                File temp = new File(path + File.separator + ".tmp" + System.currentTimeMillis());
                while (temp.exists()) {
                    temp = new File(temp.getAbsolutePath() + "1");
                }
                if (temp.mkdirs()) {
                    temp.delete();
                    writable = true;
                }
            }
        }
        return writable;
    }

    public static String getSecondaryMoviesPath(Context context) {
        return getExternalMoviesPath(context, false);
    }

    /**
     * getExternalFilesDirs lists the primary storage at index 0 and other volumes after it. With
     * forPrimary false, index 1 is read, so devices with one volume, or an unavailable second one,
     * give null.
     */
    private static String getExternalMoviesPath(Context context, boolean forPrimary) {
        String path = null;
        File[] moviesDirs = context.getExternalFilesDirs(Environment.DIRECTORY_MOVIES);
        if (moviesDirs != null) {
            if (forPrimary) {
                if (moviesDirs.length > 0 && moviesDirs[0] != null) {
                    path = moviesDirs[0].getAbsolutePath();
                }
            } else {
                if (moviesDirs.length > 1 && moviesDirs[1] != null) {
                    path = moviesDirs[1].getAbsolutePath();
                }
            }
        }
        return path;
    }

    /** The same check as DeviceUtils.hasEnoughSpace(long), on the active storage directory. */
    public static boolean hasEnoughSpace(long size) throws StoragePaths.StorageDirException {
        return DeviceUtils.hasEnoughSpace(size);
    }

    /**
     * Both checks use the secondary path, so a null secondary path makes this return false.
     */
    public static boolean isStorageAvailable() {
        String path = getSecondaryStoragePath(DuRecorderApplication.getAppContext());
        return isStorageMounted(path) && isWritableDirectory(path);
    }
}
