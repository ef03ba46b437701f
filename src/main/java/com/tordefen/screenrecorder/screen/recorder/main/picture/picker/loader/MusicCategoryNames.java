package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.annotation.SuppressLint;

import com.tordefen.screenrecorder.editor.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the online music categories by category id. Id 0 is the folder that holds every song;
 * categories whose id has no name here are not shown.
 */
public class MusicCategoryNames {
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Integer> NAMES = new HashMap<>();

    static {
        NAMES.put(0, R.string.durec_all_music);
    }

    public static Map<Integer, Integer> getCategoryNames() {
        return NAMES;
    }

    public static int getCategoryNameRes(int categoryId) {
        Integer res = NAMES.get(categoryId);
        return res != null ? res : R.string.durec_all_music;
    }
}
