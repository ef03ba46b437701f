/*
 * Builds the one-field JSON text {"value":"..."}; getAccessTokenJson fills it with the privacy
 * stored in FbLiveSettings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;

public class FacebookJsonValue {

    public static String wrapValue(String value) {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"");
        builder.append("value");
        builder.append("\"");
        builder.append(":");
        builder.append("\"");
        // The value is appended unescaped, so "SELF" gives {"value":"SELF"} and null gives
        // {"value":"null"}.
        builder.append(value);
        builder.append("\"");
        builder.append("}");
        return builder.toString();
    }

    public static String getAccessTokenJson() {
        String privacy = FbLiveSettings.getInstance().getPrivacy();
        return wrapValue(privacy);
    }
}
