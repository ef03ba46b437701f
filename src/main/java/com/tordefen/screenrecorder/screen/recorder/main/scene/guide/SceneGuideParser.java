/*
 * Turns the remote scene guide JSON into switch settings and SceneGuideItem rows, replaces the
 * stored table on a background thread, then restarts SceneGuideChecker on the UI thread. The
 * expected shape is a config object with pkgEnable and clsEnable booleans and a data object whose
 * keys are scene types, each holding pkg and cls string arrays.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.guide;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Description: 解析数据 </p>
 */
public class SceneGuideParser {

    /**
     * Replaces the whole stored list; the previous rows are deleted first.
     */
    static void storeItems(List<SceneGuideItem> list) {
        replaceStoredItems(list);
    }

    public static void parseAndStore(final String json){
        // Null or empty input leaves both the stored rows and the checker untouched.
        if (TextUtils.isEmpty(json)){
            Logger.info("SceneGuideParser","数据通道获取数据为空");
            return;
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                storeItems(parseConfig(json));
                // 数据更新完成后开始检查
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after the rows are saved, so the checker's lookups see the new
                        // data.
                        SceneGuideChecker.startCheck(DuRecorderApplication.getAppContext());
                    }
                });
            }
        });
    }

    /**
     * Example: data {"game":{"pkg":["a"],"cls":["b","c"]}} yields three items of type game, one
     * with pkg a and two with classNames b and c. A missing key throws JSONException, which is
     * logged, and the items collected so far are returned; the switches may already have been
     * saved by then. Each array element must be a JSON string for the cast to succeed.
     */
    private static List<SceneGuideItem> parseConfig(String json) {
        List<SceneGuideItem> list = new ArrayList<SceneGuideItem>();
        try {
            JSONObject root = new JSONObject(json);

            // 注意把config的开关存起来，控制当前的level
            JSONObject config = root.getJSONObject("config");
            boolean pkgEnable = config.getBoolean("pkgEnable");
            boolean clsEnable = config.getBoolean("clsEnable");
            // The pkgEnable and clsEnable values are stored under the scene guide settings of the
            // same names; startCheck reads them back as its switch and its level.
            AppSettings.setSceneGuidePkgEnabled(pkgEnable);
            AppSettings.setSceneGuideClsEnabled(clsEnable);

            JSONObject data = root.getJSONObject("data");
            Iterator<String> typeIt = data.keys();
            while (typeIt.hasNext()) {
                String type = typeIt.next();
                JSONObject detail = data.getJSONObject(type);
                JSONArray pkgs = detail.getJSONArray("pkg");
                int pkgCount = pkgs.length();
                for (int i = 0; i < pkgCount; i++) {
                    SceneGuideItem item = new SceneGuideItem();
                    item.setPkg((String) pkgs.get(i));
                    item.setType(type);
                    list.add(item);
                }
                JSONArray cls = detail.getJSONArray("cls");
                int clsCount = cls.length();
                for (int i = 0; i < clsCount; i++) {
                    SceneGuideItem item = new SceneGuideItem();
                    item.setClassName((String) cls.get(i));
                    item.setType(type);
                    list.add(item);
                }
            }
        } catch (JSONException e) {
            Logger.info("SceneGuideParser","解析数据出错：e="+e.getMessage());
        }
        return list;
    }

    /**
     * Deleting before saving keeps rows from piling up across updates; an empty parse result
     * leaves the table empty and save returns -1.
     */
    private static void replaceStoredItems(List<SceneGuideItem> list) {
        int deletedRows = SceneGuideStore.clear();
        long savedLastRowId = SceneGuideStore.save(list);

        Logger.info("SceneGuideParser","删除的数据最后一行id:"+deletedRows);
        Logger.info("SceneGuideParser","保存的数据最后一行id:"+savedLastRowId);
    }

}
