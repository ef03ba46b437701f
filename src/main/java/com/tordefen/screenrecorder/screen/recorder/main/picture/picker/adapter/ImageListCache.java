/*
 * Keeps string lists under string keys in one static map shared across the process; entries stay
 * until removed or cleared, and getList returns null for an unknown key.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageListCache {
    private static Map<String, ArrayList<String>> cache = new HashMap();

    public static ArrayList<String> getList(String key) {
        return (ArrayList) cache.get(key);
    }

    public static void putList(String key, ArrayList<String> list) {
        cache.put(key, list);
    }

    public static void removeList(String key) {
        cache.remove(key);
    }

    public static void clearAll() {
        cache.clear();
    }
}
