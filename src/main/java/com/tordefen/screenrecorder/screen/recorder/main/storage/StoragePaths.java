/*
 * Builds folder paths under a "/recordmaster" tree on two roots: the primary path from
 * StorageUtils, used by getInternalPath, and the secondary path, used through getStorageRoot. Most
 * nested classes pair a plural getter with a singular one. The plural getter returns each root's
 * copy of a subfolder for scanning. The singular getter resolves and creates the copy on the
 * active root for writing. The active root follows AppSettings' save location, and falls back to
 * primary storage, resetting that setting to 0, when the secondary root is not mounted or not
 * writable.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StoragePaths {

    /**
     * Extends IOException, so it is a checked exception that callers must declare or catch.
     */
    public static class StorageDirException extends IOException {
        public StorageDirException(String message) {
            super(message);
        }
    }

    /**
     * Calls getStorageRoot with true, so a mounted secondary root that is not writable yields its
     * movies path, and that path must then pass the writability check itself.
     */
    public static boolean isStorageAvailable() {
        String dir = getStorageRoot(true);
        if (dir == null || !StorageUtils.isWritableDirectory(dir)) {
            return false;
        }
        return true;
    }

    /**
     * Checks only that the secondary path is mounted; writability is not tested.
     */
    public static boolean isInternalStorageReady() {
        /**We just use secondPath*/
        return StorageUtils.isStorageMounted(StorageUtils.getSecondaryStoragePath(DuRecorderApplication.getAppContext()));
    }

    /**
     * Gives the same result as VideoEditDirs.getRecordMasterRootDir: the "/recordmaster" root on
     * the active storage, created if needed.
     */
    public static String getRecordMasterDir() throws StorageDirException {
        String subPath = "/recordmaster";
        String dir = StoragePaths.getRecordMasterSubPath(subPath);
        if (FileHelper.ensureDirectory(dir) == false) {
            throw sneakyThrow(new StorageDirException("can't create directory"));
        }
        return dir;
    }

    public static class BackgroundPictureDirs {
        /**
         * An error from primary storage is swallowed, so only the external path is returned. That
         * path is null when there is no secondary root, and toNonNullArray drops it.
         */
        public static String[] getBackgroundPictureDirs() {
            String subPath = "/recordmaster" + "/BackgroundPicture";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        /**
         * Resolves the folder on the active root and creates it; a StorageDirException is thrown
         * when the folder cannot be created.
         */
        public static String getBackgroundPictureDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/BackgroundPicture";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }
    }

    public static class FontDirs {
        public static String[] getFontDirs() {
            String subPath = "/recordmaster" + "/Font";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);

        }

        public static String getFontDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/Font";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }
    }

    public static class AudioDownloadDirs {
        public static String[] getAudioDownloadDirs() {
            String subPath = "/recordmaster" + "/AudioDownload";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        public static String getAudioDownloadDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/AudioDownload";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }
    }


    public static class RecordMasterSubDirs {
        /**
         * subDir is appended directly, so it needs a leading slash: "/X" gives "/recordmaster/X"
         * on each root.
         */
        public static String[] getRecordMasterSubDirs(String subDir) {
            String subPath = "/recordmaster" + subDir;
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        public static String getRecordMasterSubDir(String subDir) throws StorageDirException {
            String subPath = "/recordmaster" + subDir;
            String dir = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(dir) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return dir;
        }
    }

    public static class RecordMasterEditDirs {

        public static String[] getEditDirs() {
            String subPath = "/recordmaster" + "/RecordMasterEdit";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        public static String getEditDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/RecordMasterEdit";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }

        public static String[] getScreenshotDirs() {
            String subPath = "/recordmaster" + "/RecordMasterScreenshots";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        public static String getScreenshotDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/RecordMasterScreenshots";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }

        public static String[] getGifDirs() {
            String subPath = "/recordmaster" + "/GIF";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        public static String getGifDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/GIF";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }

        public static String getLiveVideoCoverDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/LiveVideoCover";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }

        public static String getLiveVideoCoverPath() throws StorageDirException {
            String pathPrefix = getLiveVideoCoverDir();
            // Every call returns the same fixed file name inside the cover folder, creating the
            // folder first.
            String fileName = "/" +"liveVideoCover.recorder";
            return pathPrefix + fileName;
        }

    }

    public static class VideoEditDirs {

        public static String[] getVideoEditDirs() {
            String subPath = "/recordmaster" + "/VideoEdit";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        public static String getVideoEditDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/VideoEdit";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }

        //for master record
        public static String[] getRecordMasterDirs() {
            // Returns the "/recordmaster" root itself; RecordFileManager lists only the files
            // directly inside it.
            String subPath = "/recordmaster";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException e) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        //for master record
        public static String getRecordMasterRootDir() throws StorageDirException {
            String subPath = "/recordmaster";
            String dir = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(dir) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return dir;
        }

        //for repaired video
        public static String[] getRepairedDirs() {
            String subPath = "/recordmaster" + "/Repaired";
            String intPath = null;
            try {
                intPath = getInternalPath(subPath);
            } catch (StorageDirException se) {
            }
            String extPath = getExternalPath(subPath);
            return toNonNullArray(intPath, extPath);
        }

        public static String getRepairedDir() throws StorageDirException {
            String subPath = "/recordmaster" + "/Repaired";
            String subDirPath = StoragePaths.getRecordMasterSubPath(subPath);
            if (FileHelper.ensureDirectory(subDirPath) == false) {
                throw sneakyThrow(new StorageDirException("can't create directory"));
            }
            return subDirPath;
        }

    }

    /**
     * A null sub counts as empty. The result is null when getStorageRoot(true) finds no secondary
     * root.
     */
    private static String getExternalPath(String sub) {
        if (sub == null) {
            sub = "";
        }
        String extRoot = getStorageRoot(true);
        return (extRoot != null) ? (extRoot + sub) : null;
    }

    /**
     * Throws a StorageDirException when the primary path is empty or does not exist, instead of
     * returning null.
     */
    private static String getInternalPath(String sub) throws StorageDirException {
        if (sub == null) {
            sub = "";
        }
        String intPath = getInternalStorageDir();
        return (intPath != null) ? (intPath + sub) : null;
    }

    /**
     * Returns the secondary path when it is mounted and writable. When it is mounted but not
     * writable and needThrow is true, it returns the secondary movies path without checking that
     * path. In every other case it returns null.
     */
    public static String getStorageRoot(boolean needThrow) {
        String internalPath = StorageUtils.getSecondaryStoragePath(DuRecorderApplication.getAppContext());
        if (internalPath != null
                && StorageUtils.isStorageMounted(internalPath)) {
            if (StorageUtils.isWritableDirectory(internalPath))
            {
                return internalPath;
            }
            if (needThrow) {
                String path = StorageUtils.getSecondaryMoviesPath(DuRecorderApplication.getAppContext());
                return path;
            }
        }
        return null;
    }

    /**
     * Only existence is checked; the primary folder is not tested for writability.
     */
    public static String getInternalStorageDir() throws StorageDirException {
        String internalStorageDir = StorageUtils.getPrimaryStoragePath(DuRecorderApplication.getAppContext());
        if (TextUtils.isEmpty(internalStorageDir) || !new File(internalStorageDir).exists()) {
            throw sneakyThrow(new StorageDirException("internal storage error"));
        }
        return internalStorageDir;
    }

    //if need, please call ensureDirectory(String path) in below function to ensure directory exists
    public static String getRecordMasterSubPath(String sub) throws StorageDirException {
        if (sub == null) {
            sub = "";
        }
        return getActiveStorageDir() + sub;
    }


    /**
     * A save location of 0 means primary storage, and any other value tries the secondary root.
     * Example: with location 1 and the secondary root unmounted, the setting is rewritten to 0 and
     * the primary path is returned, so later calls go straight to primary.
     */
    public static String getActiveStorageDir() throws StorageDirException {
        String dir = null;
        boolean isSecondaryAvailable = (AppSettings.getVideoSaveLocation() != 0);
        if (isSecondaryAvailable) {
            dir = getStorageRoot(AppSettings.isSdcardWarningAccepted());
            if (StorageUtils.isStorageMounted(dir) == false || StorageUtils.isWritableDirectory(dir) == false) {
                AppSettings.setVideoSaveLocation(0);
                dir = getInternalStorageDir();
                return dir;
            }
            return dir;
        }
        dir = getInternalStorageDir();
        return dir;
    }

    /**
     * Drops null entries and keeps their order. Because toArray is given a length-2 array, fewer
     * than two paths come back padded: one path gives [path, null] and none gives [null, null].
     */
    private static String[] toNonNullArray(String... dirs) {
        List<String> buffer = new ArrayList<String>(dirs.length);
        for (String dir : dirs) {
            if (dir != null) {
                buffer.add(dir);
            }
        }
        return buffer.toArray(new String[2]);
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown unchanged and
        // the method never returns normally.
        throw (T) thrown;
    }

}
