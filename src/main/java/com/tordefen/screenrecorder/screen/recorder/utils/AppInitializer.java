package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;

/** The first app-wide set-up of the main process: the main-thread and background helpers. */
public class AppInitializer {

    public static void init(Context context) {
        ThreadUtils.init();
    }
}
