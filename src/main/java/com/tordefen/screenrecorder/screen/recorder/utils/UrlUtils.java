package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens web addresses in a browser. */
public class UrlUtils {

    public static class BrowserNotFoundException extends Exception {
        public BrowserNotFoundException(String message) {
            super(message);
        }
    }

    public static void openUrl(Context context, String url) throws BrowserNotFoundException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new BrowserNotFoundException("no app opens " + url);
        }
    }
}
