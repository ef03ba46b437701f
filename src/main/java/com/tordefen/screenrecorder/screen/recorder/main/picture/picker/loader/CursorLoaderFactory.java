package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.Loader;

/**
 * Builds the MediaStore loader for a loader id: 0 pictures (args may set SHOW_GIF), 2 videos,
 * 4 music.
 */
public class CursorLoaderFactory {

    public static Loader createLoader(Context context, int id, Bundle args) {
        MediaLoader loader;
        if (id == 2) {
            loader = new PickedMediaLoader(context, true, false);
        } else if (id == 4) {
            loader = new AudioLoader(context);
        } else {
            boolean showGif = args != null && args.getBoolean("SHOW_GIF", false);
            loader = new PickedMediaLoader(context, false, showGif);
        }
        loader.configureQuery();
        return loader;
    }
}
