/*
 * Declares two static initialization entry points, each taking a context, app id and app key.
 */
package com.calrevel.channel.mobvista;

import android.content.Context;

public class MobVistaConfiguration {

    public static void initSdk(Context context, String appId, String appKey) {
    }

    public static void initSdkAsync(Context context, String appId, String appKey) {
    }
}
