// Stand-in for the DianXin service configuration (not served by any registry): keeps the endpoint
// map and the environment name that the app hands in.
package com.dianxinos.dxservice.core;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    private static final Map<String, String> endpoints = new HashMap<>();
    private static String environment;

    public static void a(Map<String, String> map) {
        endpoints.clear();
        endpoints.putAll(map);
    }

    public static void a(String env) {
        environment = env;
    }
}
