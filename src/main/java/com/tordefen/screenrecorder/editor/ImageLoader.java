package com.tordefen.screenrecorder.editor;

import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's image-loading entry point: Glide's request manager for a context or view, whose
 * load / asBitmap / asGif requests take the placeholder, error, transform and cache options.
 */
public final class ImageLoader {

    private ImageLoader() {
    }

    public static RequestManager with(Context context) {
        return Glide.with(context);
    }

    public static RequestManager with(View view) {
        return Glide.with(view);
    }
}
