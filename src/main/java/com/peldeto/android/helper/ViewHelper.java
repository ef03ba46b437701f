package com.peldeto.android.helper;

import android.content.Context;
import android.util.Log;

/**
 * Looks up the app's layouts and view ids by name, so these screens carry no reference to the
 * app's R class.
 */
public final class ViewHelper {

    private static final String TAG = "ViewHelper";

    private ViewHelper() {
    }

    public static int getLayout(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
