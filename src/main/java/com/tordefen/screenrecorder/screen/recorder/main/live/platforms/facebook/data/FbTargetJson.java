/*
 * Converts the live target the user picks to and from a tagged JSON object. A target is a privacy
 * string, a page (FacebookAccount) or a group (FacebookLiveUser). It also converts group lists to
 * and from JSON arrays. toTargetJson writes the "which" tag and parseTarget branches on it. Both
 * sides require id and name for a group, and a page token as well for a page. Group lists carry
 * only id, name and avatar, and parseGroupList wraps each group in a SubTarget tagged 4.
 * defaultTargetJson yields the privacy target EVERYONE.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.ui.livetarget.SubTarget;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbTargetJson {
    /**
     * These key constants are shared by the writing and reading methods, so renaming one on only
     * one side makes the readers find "" for that field.
     */
    private static final String TAG_TARGET_AVATARURL = "avatarurl";
    private static final String TAG_TARGET_NAME = "name";
    private static final String TAG_TARGET_PAGETOKEN = "pagetoken";
    private static final String TAG = "fbtutil";

    // which: 1 = privacy string, 2 = page, 4 = group
    public static JSONObject toTargetJson(Object target) {
        int which;
        JSONObject jsonObject = null;
        if (target == null) {
            Logger.info(TAG, "target == null");
            return null;
        }
        String id = "";
        String name = "";
        String url = "";
        String token = "";
        // A privacy string is stored under name only, with no emptiness check. An empty string is
        // serialized, but parseTarget turns it back into null.
        if (target instanceof String) {
            which = 1;
            String privacy = (String) target;
            name = privacy;
            Logger.info(TAG, "privacy == " + privacy);
        } else if (target instanceof FacebookAccount) {
            which = 2;
            FacebookAccount info = (FacebookAccount) target;
            id = info.id;
            name = info.name;
            url = info.avatarUrl;
            token = info.accessToken;
            // A page without id, name or token yields null, matching the three fields parseTarget
            // needs to rebuild it.
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name) || TextUtils.isEmpty(token)) {
                return null;
            }
            Logger.info(TAG, "page info == " + info.toString());
        } else if (target instanceof FacebookLiveUser) {
            which = 4;
            FacebookLiveUser groupInfo = (FacebookLiveUser) target;
            id = groupInfo.id;
            name = groupInfo.name;
            url = groupInfo.avatarUrl;
            if (TextUtils.isEmpty(id) || TextUtils.isEmpty(name)) {
                return null;
            }
            Logger.info(TAG, "group info == " + groupInfo.toString());
        } else {
            Logger.info(TAG, "unknown target");
            return null;
        }
        // A null value, such as a missing avatar, makes org.json's put drop the key. parseTarget's
        // optString then reads that field back as "".
        JSONObject targetObject = new JSONObject();
        try {
            targetObject.put("which", which);
            targetObject.put("id", id);
            targetObject.put(TAG_TARGET_NAME, name);
            targetObject.put(TAG_TARGET_AVATARURL, url);
            targetObject.put(TAG_TARGET_PAGETOKEN, token);
            jsonObject = targetObject;
            Logger.info(TAG, "target obj = which = " + which + " id = " + id + " name = " + name + " avatar = " + url);
        } catch (JSONException e) {
            jsonObject = targetObject;
        }
        return jsonObject;
    }

    public static Object parseTarget(String json) {
        if (TextUtils.isEmpty(json)) {
            Logger.info(TAG, "json string is null");
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // optInt gives 0 when which is missing or not a number. That matches no branch, so the
            // result is null.
            int which = jsonObject.optInt("which");
            String id = jsonObject.optString("id");
            String name = jsonObject.optString(TAG_TARGET_NAME);
            String url = jsonObject.optString(TAG_TARGET_AVATARURL);
            String token = jsonObject.optString(TAG_TARGET_PAGETOKEN);
            Logger.info(TAG, "which = " + which + " id = " + id + " name = " + name + "  avatar = " + url);
            if (which == 1) {
                if (!TextUtils.isEmpty(name)) {
                    return name;
                }
                return null;
            } else if (which == 2) {
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name) && !TextUtils.isEmpty(token)) {
                    FacebookAccount info = new FacebookAccount();
                    info.id = id;
                    info.name = name;
                    info.avatarUrl = url;
                    info.accessToken = token;
                    return info;
                }
                return null;
            } else if (which != 4) {
                return null;
            } else {
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                    FacebookLiveUser groupInfo = new FacebookLiveUser();
                    groupInfo.id = id;
                    groupInfo.name = name;
                    groupInfo.avatarUrl = url;
                    return groupInfo;
                }
                return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null list gives null and an empty list gives "[]". Entries that are null, hold something
     * other than a FacebookLiveUser, or lack an id or name are dropped, and the order of the rest
     * is kept.
     */
    public static String groupsToJson(List<SubTarget> groupList) {
        if (groupList == null) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        for (SubTarget group : groupList) {
            if (group != null && (group.value instanceof FacebookLiveUser)) {
                FacebookLiveUser info = (FacebookLiveUser) group.value;
                if (!TextUtils.isEmpty(info.id) && !TextUtils.isEmpty(info.name)) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("id", info.id);
                        jsonObject.put(TAG_TARGET_NAME, info.name);
                        jsonObject.put(TAG_TARGET_AVATARURL, info.avatarUrl);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                    }
                }
            }
        }
        Logger.info(TAG, "groups = " + jsonArray.toString());
        return jsonArray.toString();
    }

    /**
     * Reverses groupsToJson. Each object with an id and name becomes a SubTarget named after the
     * group, tagged 4 like a group target, and holding a FacebookLiveUser. Empty input gives null.
     * Text that is not a JSON array gives an empty list, because the parse fails before any entry
     * is added.
     */
    public static List<SubTarget> parseGroupList(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        List<SubTarget> groupList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(json);
            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    String id = jsonObject.optString("id");
                    String name = jsonObject.optString(TAG_TARGET_NAME);
                    String avatarUrl = jsonObject.optString(TAG_TARGET_AVATARURL);
                    if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
                        FacebookLiveUser user = new FacebookLiveUser(id, name, avatarUrl);
                        groupList.add(new SubTarget(name, 4, user));
                    }
                }
            }
        } catch (JSONException e) {
        }
        return groupList;
    }

    /**
     * Passing this to parseTarget gives back the string EVERYONE, the same value
     * FbLiveSettings.getPrivacy defaults to.
     */
    public static String defaultTargetJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("which", 1);
            jsonObject.put("id", "");
            jsonObject.put(TAG_TARGET_NAME, "EVERYONE");
            jsonObject.put(TAG_TARGET_AVATARURL, "");
            jsonObject.put(TAG_TARGET_PAGETOKEN, "");
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }
}
