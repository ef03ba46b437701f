/*
 * Converts a KeyValue pair to and from a JSON string with "name" and "picture" fields so it can be
 * kept as text. parseUser reads the format that serializeUser writes. Failures of either kind are
 * swallowed and reported as null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.KeyValue;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchUserSerializer {
    public static String serializeUser(KeyValue user) {
        String userString = null;
        // A null user or an empty key yields null, so a pair without a name is never serialized.
        if (user != null && !TextUtils.isEmpty(user.key)) {
            JSONObject object = new JSONObject();
            try {
                object.put("name", user.key);
                // If the value is null, org.json's put removes the key, so the string has no
                // picture field.
                object.put("picture", user.value);
                Logger.info("twicategutl", "parse to string = " + object.toString());
                userString = object.toString();
            } catch (JSONException e) {
                // ignore
            }
        }
        return userString;
    }

    public static KeyValue parseUser(String userString) {
        KeyValue user = null;
        if (TextUtils.isEmpty(userString)) {
            Logger.info("twicategutl", "twitch parse string is null");
        } else {
            try {
                JSONObject object = new JSONObject(userString);
                // getString makes name required: without it a JSONException is caught and null is
                // returned. A missing picture only becomes an empty string.
                String name = object.getString("name");
                String avatar = object.optString("picture");
                user = new KeyValue(name, avatar);
            } catch (JSONException e) {
                // ignore
            }
        }
        return user;
    }
}
