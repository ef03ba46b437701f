/*
 * Picks an environment name once at class load, "prod" when BuildFlags.internalEnabled is set and
 * "test" otherwise. initEndpoints then passes a name-to-URL map to d_2.a, and after it the
 * environment name.
 */
package com.tordefen.screenrecorder.screen.recorder.analytics;

import android.content.Context;

import com.dianxinos.dxservice.core.d_2;

import java.util.HashMap;
import java.util.Map;

public class ApiConfig {
    private static String environment;

    static {
        if (BuildFlags.internalEnabled) {
            environment = "prod";
        } else {
            environment = "test";
        }
    }

    public static void initEndpoints(Context context) {
        Map<String, String> endpoints = new HashMap<>();
        endpoints.put("feedback", "http://service.example/feedback");
        endpoints.put("appInfo", "http://service.example/api/tokens");
        endpoints.put("data", "http://service.example/api/data");
        // The token and appInfo names map to the same URL.
        endpoints.put("token", "http://service.example/api/tokens");

        d_2.a(endpoints);
        d_2.a(environment);
    }
}
