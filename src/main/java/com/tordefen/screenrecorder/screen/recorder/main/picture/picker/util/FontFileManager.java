/*
 * Keeps a lazily built map from font names to absolute paths of the files in the font storage
 * directories, shared through one process-wide instance. getPathMap scans on first use and caches
 * the result, addPath adds to that cache, and clearPathMap drops it so the next getPathMap rescans
 * the disk. buildFilePath("Roboto", ".ttf") names a file that a later scan keys as Roboto.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FontFileManager {
    private static FontFileManager instance;
    private Map<String, String> pathMap;

    public static FontFileManager getInstance() {
        synchronized (FontFileManager.class) {
            if (instance == null) {
                instance = new FontFileManager();
            }
        }
        return instance;
    }

    public Map<String, String> getPathMap() {
        if (pathMap == null) {
            pathMap = scanDefaultDirs();
        }
        return pathMap;
    }

    public void addPath(String key, String value) {
        // Loading the scan first keeps the files on disk; a put into a fresh map would leave
        // getPathMap holding only this entry, with no rescan.
        if (pathMap == null) {
            pathMap = getPathMap();
        }

        pathMap.put(key, value);
    }

    public String buildFilePath(String font, String extension) {
        if (font != null) {
            try {
                Logger.info("FontFileManager", "saved file name:" + font);
                // The extension is appended as given, so it must carry its own dot; a
                // StorageDirException from the font directory lookup gives null.
                String filePath = StoragePaths.FontDirs.getFontDir() + "/" + font + extension;
                Logger.info("FontFileManager", "saved file path:" + font);
                return filePath;
            } catch (IndexOutOfBoundsException | StoragePaths.StorageDirException e) {

            }
        }
        return null;
    }

    public Map<String, String> scanDefaultDirs() {
        return scanDirs(StoragePaths.FontDirs.getFontDirs(), true);
    }

    public Map<String, String> scanDirs(final String[] searchDirs, boolean removeExtension) {
        Map<String, String> filePaths = new ConcurrentHashMap<>();

        for (String savedDir : searchDirs) {
            if (!TextUtils.isEmpty(savedDir)) {
                Logger.info("FontFileManager", "savedDir:" + savedDir);
                File saved = new File(savedDir);
                final File[] files = saved.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (!file.isDirectory()) {
                            String filePath = file.getAbsolutePath();
                            // With removeExtension set, keys are names without extension; when two
                            // directories hold the same name, the later directory's path wins, and
                            // directories that listFiles cannot read are skipped.
                            String key = extractFileName(filePath, removeExtension);
                            Logger.info("FontFileManager", "key:" + filePath);
                            if (key != null) {
                                filePaths.put(key, filePath);
                            }
                        }
                    }
                }
            }
        }

        return filePaths;
    }

    public String extractFileName(final String filePath, boolean removeExtension) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                int start = filePath.lastIndexOf("/") + 1;
                // For /f/Roboto.ttf start is 3 and end is 9, giving Roboto. With removeExtension
                // set, a name with no dot (end -1) or a dot only in a directory name (end below
                // start) throws in substring and returns null, so that file stays out of the map.
                int end = filePath.lastIndexOf(".");
                Logger.info("FontFileManager", "get file path:" + filePath
                    + "start " + start
                    + "end " + end);
                return removeExtension ? filePath.substring(start, end) : filePath.substring(start);
            } catch (IndexOutOfBoundsException e) {

            }
        }
        return null;
    }

    public void clearPathMap() {
        if (pathMap != null) {
            pathMap.clear();
            pathMap = null;
        }
    }

}
