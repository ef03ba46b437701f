package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Reads the Google advertising id through Play services' AdvertisingIdClient when that
 * client is present; null otherwise. Must not be called on the main thread.
 */
public class AdvertisingIdUtils {

    public static String getGaid(Context context) {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getInfo = client.getMethod("getAdvertisingIdInfo", Context.class);
            Object info = getInfo.invoke(null, context);
            if (info != null) {
                Object id = info.getClass().getMethod("getId").invoke(info);
                return id == null ? null : id.toString();
            }
        } catch (Throwable e) {
            Logger.info("AdvertisingIdUtils", "no advertising id: " + e);
        }
        return null;
    }
}
