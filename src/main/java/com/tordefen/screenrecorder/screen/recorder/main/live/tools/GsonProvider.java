/*
 * Lazily creates one default-configured Gson on first request and returns that same instance
 * afterwards.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonProvider {
    private static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            gson = (new GsonBuilder()).create();
        }
        return gson;
    }
}
