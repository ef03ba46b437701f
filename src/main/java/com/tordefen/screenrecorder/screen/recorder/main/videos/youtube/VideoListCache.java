package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube;

import android.util.LongSparseArray;

import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.FeedVideo;

import java.util.ArrayList;

/**
 * Holds feed video lists in memory under numeric keys, so screens can hand a list to each other by
 * passing only the key.
 */
public class VideoListCache {
    private static LongSparseArray<ArrayList<FeedVideo>> lists = new LongSparseArray<>();
    private static long lastId;

    public static ArrayList<FeedVideo> getList(long id) {
        return lists.get(id);
    }

    public static long putList(ArrayList<FeedVideo> list) {
        // The key is the current time in milliseconds, raised past the previous key if needed so
        // every call gets its own; callers keep it to fetch or remove the list later.
        long id = Math.max(System.currentTimeMillis(), lastId + 1);
        lastId = id;
        lists.put(id, list);
        return id;
    }

    public static void removeList(long id) {
        lists.remove(id);
    }

    public static void clearAll() {
        lists.clear();
    }
}
