/*
 * Stores string attributes for individual files in the app's private "sp_fileinfo"
 * SharedPreferences, through a BasePrefs wrapper. Every stored key is the caller's key with the
 * hash code of the file's md5 string appended. Because of this, putInfo, getInfo, copyInfo and
 * removeInfo for the same md5 and key all reach one entry. putInfoList reads one key across
 * several source files and stores the values it finds as a single braced, comma-joined string
 * under the target file. clearAll and flush only call the wrapper's beginBatch and endBatch.
 */
package com.tordefen.screenrecorder.screen.recorder.analytics.event;

import android.content.Context;
import android.content.SharedPreferences;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 属于文件会话类的一些属性信息
 */
public class FileAttachInfoManager {

    /**
     * Static, so every method shares one wrapper. Its createPrefs opens the preferences file from
     * the application context rather than from a caller's context.
     */
    private static BasePrefs cache = new BasePrefs() {

        @Override
        protected SharedPreferences createPrefs() {
            SharedPreferences pref = DuRecorderApplication
                    .getAppContext().getSharedPreferences("sp_fileinfo", Context.MODE_PRIVATE);
            return pref;
        }
    };

    public static void clearAll() {
        cache.beginBatch();
    }

    public static void flush() {
        cache.endBatch();
    }

    public static void putInfo(String md5, String key, String value) {
        if (md5 == null) {
            return;
        }
        Logger.info("FileAttachInfoManager", "putInfo:" + md5 + "/" + key + "/" + value);
        // Example: key "dur" with md5 "abc" becomes "dur96354", since "abc".hashCode() is 96354.
        // getInfo, putInfoList and removeInfo build the same suffix, so all of them find this
        // entry.
        key = key + md5.hashCode();
        cache.putString(key, value);
    }

    public static String getInfo(String md5, String key, String defaultValue) {
        // A null md5 never touches storage: the default is returned as is and only the lookup is
        // logged.
        if (md5 == null) {
            Logger.info("FileAttachInfoManager", "getInfo:" + md5 + "/" + key + "/" + defaultValue);
            return defaultValue;
        }
        String prefKey = key + md5.hashCode();
        String result = cache.getString(prefKey, defaultValue);
        Logger.info("FileAttachInfoManager", "getInfo:" + md5 + "/" + key + "/" + result);
        return result;
    }

    public static void copyInfo(String fromMd5, String newMd5, String key) {
        Logger.info("FileAttachInfoManager", "copyInfo:" + fromMd5 + "/" + newMd5 + "/" + key);
        // A null default marks "absent". When the source has no value, nothing is written, and any
        // value already stored under the new md5 is kept.
        String v = getInfo(fromMd5, key, null);
        if (v != null) {
            putInfo(newMd5, key, v);
        }
    }

    public static void putInfoList(List<String> sourceList, String targetMd5, String key) {
        if (sourceList == null || targetMd5 == null) {
            return;
        }
        List<String> list = new ArrayList<String>();
        String tmpV;
        for (String item : sourceList) {
            // Source files with no stored value are skipped, so the list holds only values that
            // were found.
            tmpV = getInfo(item, key, null);
            if (tmpV != null) {
                list.add(tmpV);
            }

        }
        // The target's entry is overwritten even when no source had a value. In that case it
        // becomes "{}".
        key = key + targetMd5.hashCode();
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // The counter puts a comma before every item except the first. Example: sources with
        // values "1", none and "3" produce "{1,3}".
        int i = 0;
        for (String item : list) {
            if (i != 0) {
                sb.append(',');
            }
            sb.append(item);
            i++;
        }
        String json = sb.append('}').toString();
        cache.putString(key, json);
    }

    public static void removeInfo(String md5, String key) {
        // The log call comes before the null check, so a call with a null md5 is still logged.
        Logger.info("FileAttachInfoManager", "removeInfo:" + md5 + "/" + key);
        if (md5 == null) {
            return;
        }
        key = key + md5.hashCode();
        cache.remove(key);
    }
}
