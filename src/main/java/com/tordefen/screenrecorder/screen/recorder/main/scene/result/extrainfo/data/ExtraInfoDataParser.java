/*
 * Converts the pipe text, a JSON array of objects, into ExtraInfoData entries. Required keys that
 * are missing or invalid drop only that entry, through the caught JSONException. Entries whose
 * jump cannot be parsed or resolved are also dropped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对数据渠道提供的数据进行解析。
 */
public class ExtraInfoDataParser {
    private static final String D_TAG = "ExtraInfoDataParser";

    public static List<ExtraInfoData> parse(String pipeData) {
        List<ExtraInfoData> dataList = null;
        // Null or empty input yields null rather than an empty list.
        if (TextUtils.isEmpty(pipeData)) {
            Logger.info(D_TAG, "数据通道获取数据为空");
        } else {
            // parse by JSONArray.
            JSONArray array = null;
            try {
                array = new JSONArray(pipeData);
            } catch (JSONException e) {
                // Text that is not a JSON array also yields null.
                return dataList;
            }

            int size = array.length();
            if (size > 0) {
                dataList = new ArrayList<>(size);
                for (int i = 0; i < size; i++) {
                    try {
                        JSONObject json = array.getJSONObject(i);
                        ExtraInfoData data = new ExtraInfoData();
                        // These four getters throw when a key is absent, so the catch below skips
                        // that entry and continues with the next index.
                        data.type = json.getString("type");
                        data.name = json.getString("name");
                        data.priority = json.getInt("priority");
                        data.maxShow = json.getInt("maxShow");

                        // optString falls back to an empty string for absent keys, which is why
                        // isDisplayable tests pkgName with isEmpty instead of a null check.
                        data.icon = json.optString("icon");
                        data.imgSrc = json.optString("imgsrc");
                        data.forceShow = json.optBoolean("forceshow", false);
                        data.title = json.optString("title");
                        data.shortDesc = json.optString("shortDesc");
                        data.description = json.optString("description");
                        data.showAdMark = json.optBoolean("showAdMark", false);
                        data.pkgName = json.optString("pkgName");

                        //action
                        JSONObject actionObj = json.optJSONObject("action");
                        if (actionObj != null) {
                            ExtraInfoData.Action action = new ExtraInfoData.Action();
                            JSONObject jumpObj = actionObj.optJSONObject("jump");
                            if (jumpObj != null) {
                                action.jump = IntentFactory.parseAction(jumpObj);
                                // continue skips the add below, so an entry with an unusable jump
                                // is omitted; an action with no jump object is kept with jump left
                                // null.
                                if (action.jump == null || !action.jump.canResolve(DuRecorderApplication.getAppContext())) {
                                    continue;
                                }
                            }
                            data.action = action;
                        }

                        dataList.add(data);
                    } catch (JSONException e) {
                    }
                }
            }
        }

        // May be an empty list when every element was rejected; the loader treats that the same as
        // null.
        return dataList;
    }

}
