/*
 * Picks a BackgroundTarget subclass from the runtime type of the config value: a Bitmap, an
 * Integer resource id or a String path. It logs an error and returns null when the config or its
 * value is null, and it returns null without logging for any other value type.
 */
package com.tordefen.screenrecorder.screen.recorder.media.background.target;

import android.graphics.Bitmap;

import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.background.TimedFrame;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

public class BackgroundTargetSelector {

    public static BackgroundTarget<?> select(TimedFrame<?> config) {
        BackgroundTarget target = null;
        if (config == null || config.value == null) {
            MediaLog.error("BackgroundTargetSelector", "selectBackground config error");
        } else {
            if (config.value instanceof Bitmap) {
                target = new BitmapBackgroundTarget();
            } else if (config.value instanceof Integer) {
                target = new ResourceBackgroundTarget();
            } else if (config.value instanceof String) {
                target = new StringBackgroundTarget();
            }
            if (target != null) {
                target.setConfig(config);
            }
        }
        return target;
    }

}
