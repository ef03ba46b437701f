package com.tordefen.screenrecorder.screen.recorder.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads system properties from /system/build.prop, falling back to android.os.SystemProperties
 * for keys that the file does not hold.
 */
public class SystemPropertyReader {

    private static SystemPropertyReader instance;
    private final Properties properties = new Properties();

    private SystemPropertyReader() throws IOException {
        File file = new File(System.getenv("ANDROID_ROOT") == null ? "/system" : System.getenv("ANDROID_ROOT"),
                "build.prop");
        if (file.canRead()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
    }

    public static synchronized SystemPropertyReader getInstance() throws IOException {
        if (instance == null) {
            instance = new SystemPropertyReader();
        }
        return instance;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String def) {
        String value = properties.getProperty(key);
        if (value == null) {
            try {
                Class<?> sp = Class.forName("android.os.SystemProperties");
                value = (String) sp.getMethod("get", String.class).invoke(null, key);
            } catch (Throwable ignored) {
            }
        }
        return value == null || value.isEmpty() ? def : value;
    }
}
