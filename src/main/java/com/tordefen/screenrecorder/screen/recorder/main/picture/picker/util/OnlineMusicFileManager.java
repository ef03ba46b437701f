/*
 * Tracks downloaded audio files by file name, mapping each name to its absolute path in the audio
 * download directories through one shared instance. The map is built by a scan on the first
 * getPathMap call and stays cached until clearPathMap. A file saved at a buildFilePath location is
 * therefore found only after the cache is cleared and rebuilt.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class OnlineMusicFileManager {
    private static OnlineMusicFileManager instance;
    private Map<String, String> pathMap;

    public static OnlineMusicFileManager getInstance() {
        synchronized (OnlineMusicFileManager.class) {
            if (instance == null) {
                instance = new OnlineMusicFileManager();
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

    /**
     * The name is appended after a slash as given; a null name or a StorageDirException from the
     * directory lookup gives null.
     */
    public String buildFilePath(final String fileName) {
        if (fileName != null) {
            try {
                Logger.info("OnlineMusicFileManager", "saved file name:" + fileName);
                String filePath = StoragePaths.AudioDownloadDirs.getAudioDownloadDir() + "/" + fileName;
                Logger.info("OnlineMusicFileManager", "saved file path:" + fileName);
                return filePath;
            } catch (IndexOutOfBoundsException | StoragePaths.StorageDirException e) {

            }
        }
        return null;
    }

    public String findFilePath(final String link) {
        if (!TextUtils.isEmpty(link)) {
            try {
                Logger.info("OnlineMusicFileManager", "audio file link:"
                        + link);
                Map<String, String> musicPathMap = this.getPathMap();
                Set<String> keys = musicPathMap.keySet();
                // The argument is used as the key as it stands, with no name extraction, so it
                // matches only when it equals a stored file name such as song.mp3.
                if (keys.contains(link)) {
                    String filePath = musicPathMap.get(link);
                    Logger.info("OnlineMusicFileManager", "audio filePath:" + filePath);
                    return filePath;
                }
            } catch (IndexOutOfBoundsException e) {

            }
        }
        return null;
    }

    public Map<String, String> scanDefaultDirs() {
        Map<String, String> filePaths = new HashMap<>();

        // Unlike the font scan, directories are not skipped and the extension stays in the key;
        // when two download directories hold the same name, the later directory's path wins.
        for (String savedDir : StoragePaths.AudioDownloadDirs.getAudioDownloadDirs()) {
            if (!TextUtils.isEmpty(savedDir)) {
                Logger.info("OnlineMusicFileManager", "savedDir:" + savedDir);
                File saved = new File(savedDir);
                final File[] files = saved.listFiles();
                if (files != null) {
                    for (File file : files) {
                        String filePath = file.getAbsolutePath();
                        String key = extractFileName(filePath);
                        Logger.info("OnlineMusicFileManager", "key:" + key);
                        if (key != null) {
                            filePaths.put(key, filePath);
                        }
                    }
                }
            }
        }

        return filePaths;
    }

    public String extractFileName(final String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            try {
                // Without a slash, start is 0 and the whole string is the name. a/b/song.mp3 gives
                // song.mp3, and a trailing slash gives an empty name, which is not null and would
                // still be stored.
                int start = filePath.lastIndexOf("/") + 1;
                String fileName = filePath.substring(start);
                Logger.info("OnlineMusicFileManager", "saved audio file name:" + fileName);
                return fileName;
            } catch (IndexOutOfBoundsException e) {

            }
        }
        return null;
    }

    public long getFileSize(final String link) {
        long size = 0l;
        if (!TextUtils.isEmpty(link)) {
            String fileName = extractFileName(link);
            if (fileName != null) {
                // The value comes from AppSettings under the link's last path segment; an empty
                // link gives 0.
                size = AppSettings.getAdShowTime(fileName);
            }
        }

        return size;
    }

    public void clearPathMap() {
        // Setting the field to null, not just clearing the map, makes the next getPathMap scan the
        // directories again.
        if (pathMap != null) {
            pathMap.clear();
            pathMap = null;
        }
    }
}
