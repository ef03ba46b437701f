/*
 * Reports whether auto-rotation is on to one listener, using a ContentObserver on the
 * accelerometer-rotation setting URI. start registers for changes and pushes the current value at
 * once, onChange re-reads the value on each notification, and stop unregisters. The value itself
 * is read through PrefsUtils under the same setting key. Set the listener before start, or the
 * first report is skipped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.popup;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.tordefen.screenrecorder.screen.recorder.utils.PrefsUtils;

public class AutoRotationObserver extends ContentObserver {
    private RotationListener listener;
    private Context context;
    private ContentResolver resolver;

    public interface RotationListener {
        void onRotationChanged(boolean isAuto);
    }

    /**
     * The handler decides which thread onChange runs on; the activity supplies both the context
     * for reading the value and the resolver used for registering.
     */
    public AutoRotationObserver(Handler handler, Activity activity) {
        super(handler);

        context = activity;

        resolver = activity.getContentResolver();
    }

    public void setListener(RotationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        if (listener != null) {
            listener.onRotationChanged(isAutoRotationEnabled(context));
        }
    }

    public void start() {
        // With notifyForDescendants false, only this exact setting URI triggers onChange.
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this);

        if (listener != null) {
            listener.onRotationChanged(isAutoRotationEnabled(context));
        }
    }

    public void stop() {
        resolver.unregisterContentObserver(this);
    }

    /**
     * True only when the stored int is exactly 1; a missing value falls back to 0 and is reported
     * as off.
     */
    private boolean isAutoRotationEnabled(Context context) {
        return PrefsUtils.getInt(context, Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }
}
