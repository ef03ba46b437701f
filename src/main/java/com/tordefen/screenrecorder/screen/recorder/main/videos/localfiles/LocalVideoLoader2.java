/*
 * Lists recording temp files as list cards, newest first. listVideos gets the files from the file
 * manager and drops any file whose name contains the base name of the file the recording service
 * is currently writing. Each remaining file's path, name, size and timestamp are wrapped in a
 * FileItem inside a type 5 card. The cards are then sorted by modification time, newest first.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LocalVideoLoader2 {
    /**
     * Equality compares paths only, so two items for the same path are equal whatever their other
     * fields hold.
     */
    public static class FileItem {
        public String path;
        public String name;
        public long size;

        public long lastModified;
        public boolean isVideo;
        public int status;
        public boolean selected = false;
        public int type;

        @Override
        public boolean equals(Object o) {
            if (o instanceof FileItem) {
                FileItem other = (FileItem) o;
                return TextUtils.equals(path, other.path);
            }
            return false;
        }
    }

    public ArrayList<CardItem> listVideos(Context context) {
        List<File> localFiles = RecordFileManager.listRecordingTempFiles();
        ArrayList<CardItem> items = new ArrayList<>();

        // Skip the file that is currently being recorded
        String currentName = getCurrentRecordingName(context);
        for (File file : localFiles) {
            // When nothing is being recorded, every file is kept. Otherwise this is a substring
            // test, so any name containing the base name is skipped.
            if (TextUtils.isEmpty(currentName) || !file.getName().contains(currentName)) {
                CardItem item = new CardItem();
                item.setType(5);
                item.setData(fromFile(file));
                items.add(item);
            }
        }

        // Newest files first
        Collections.sort(items, new Comparator<CardItem>() {
            @Override
            public int compare(CardItem item1, CardItem item2) {
                return compareItems(item1, item2);
            }

            public int compareItems(CardItem item1, CardItem item2) {
                final FileItem f1 = (FileItem) item1.getData();
                final FileItem f2 = (FileItem) item2.getData();

                // The long difference is clamped to the range -1 to 1 before the int cast, so
                // large gaps cannot overflow. For example, f1 at 1000 and f2 at 5000 give 4000,
                // clamped to 1, so the newer f2 sorts first.
                return (int) Math.max(Math.min(f2.lastModified - f1.lastModified, 1), -1);
            }
        });

        return items;
    }

    private static FileItem fromFile(File file) {
        FileItem item = new FileItem();
        item.path = file.getAbsolutePath();
        item.name = file.getName();
        item.size = file.length();

        item.lastModified = file.lastModified();

        // True only when the absolute path contains "_vi_" anywhere, including in directory names.
        item.isVideo = item.path.contains("_vi_");
        item.type = 0;

        return item;
    }

    private static String getCurrentRecordingName(Context context) {
        String recordingName = null;

        String currentPath = RecordService.getInstance(context).getOutputPath();
        if (!TextUtils.isEmpty(currentPath)) {
            File currentFile = new File(currentPath);
            String name = currentFile.getName();
            // Only a name containing ".mp4" yields a base name, cut at the last occurrence, so
            // "rec.mp4" gives "rec". Otherwise null is returned and no file is skipped.
            int pos = name.lastIndexOf(".mp4");
            if (pos >= 0) {
                recordingName = name.substring(0, pos);
            }
        }

        return recordingName;
    }

}
