/*
 * Holds the application context and sets the debug flag and log callbacks for the media code, all
 * from a single init call.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.LogCallback;
import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

public class MediaSdk {
    private static Context appContext;

    /**
     * Until init runs, getContext returns null. Calling init again replaces the stored context.
     */
    public static void init(MediaConfig config, LogCallback... callbacks) {
        appContext = config.context;
        MediaLog.setDebugEnabled(config.debugMode);
        Logger.init(appContext, callbacks);
    }

    public static Context getContext() {
        return appContext;
    }

    public static class MediaConfig {
        public Context context;
        public boolean debugMode;
    }
}
