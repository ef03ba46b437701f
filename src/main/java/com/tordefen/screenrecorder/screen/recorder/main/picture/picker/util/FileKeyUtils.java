/*
 * Builds two parallel strings from file paths: hash codes of the lower-cased paths and the bare
 * file names, joined by the three characters ','. Null or empty paths are skipped in both strings,
 * so the entries stay aligned.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

/**
 * Joins the hashes of the lower-cased file paths and the file names, each separated by ','
 */
public class FileKeyUtils {

    public static Pair<String, String> buildHashAndNames(List<String> filePaths) {
        String keys = "";
        String names = "";
        for (int i = 0; i < filePaths.size(); i++) {
            String path = filePaths.get(i);
            if (!TextUtils.isEmpty(path)) {
                File file = new File(path);
                String fileName = file.getName();
                int key = path.toLowerCase().hashCode();
                // Keys is non-empty once any path has been kept, so the separator goes only
                // between entries: ["/a/X.png", "/b/y.jpg"] gives names X.png','y.jpg.
                if (!TextUtils.isEmpty(keys)) {
                    keys += "','";
                    names += "','";
                }
                keys += key;
                names += fileName;
            }
        }
        return new Pair<>(keys, names);
    }
}
