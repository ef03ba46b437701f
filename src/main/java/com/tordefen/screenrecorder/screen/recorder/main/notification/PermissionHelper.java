/*
 * Device-specific contract for checking runtime and overlay permissions and for opening the
 * screens where the user grants them; PermissionHelperProvider hands out one implementation.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import android.content.Context;

public interface PermissionHelper {
    boolean isSupported();

    long getDelay();

    boolean isPermissionGranted(Context context, String permission);

    boolean openPermissionSettings(Context context);

    String getName();

    int getWindowType(Context context);

    boolean isFloatPermissionGranted(Context context);

    boolean needsGuide(Context context);

    void gotoOverlayGuide(Context context);

    void requestOverlayPermission(Context context, String from);
}
