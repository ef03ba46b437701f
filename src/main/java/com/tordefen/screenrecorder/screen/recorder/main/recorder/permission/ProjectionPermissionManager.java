/*
 * Obtains and caches a screen-capture MediaProjection. requestProjection first rebuilds the
 * projection from any saved grant. If none results, it queues the callback, registers a local
 * receiver once and launches DuRecordPermissionPromptActivity. When a local broadcast with the
 * SCREEN_RECORD_PERMISSION action arrives, handleResult saves an OK result, rebuilds the
 * projection and hands the single shared ProjectionHolder to every queued callback. This happens
 * even when no grant came back, so callers must check the holder's projection for null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ProjectionPermissionManager {

    /**
     * Set on the first registration and never cleared, so the receiver is registered only once per
     * process.
     */
    private static boolean receiverRegistered = false;

    /**
     * One shared instance is handed to every caller. Its projection field is later replaced or set
     * to null in place.
     */
    public static class ProjectionHolder {
        public MediaProjection projection;
    }

    public interface ProjectionCallback {
        void onProjectionResult(ProjectionHolder holder);
    }

    /**
     * The filter also admits LANGUAGE_CHANGED, but that action reaches the else branch and is only
     * logged.
     */
    private static BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.tordefen.screenrecorder.screen.recorder.SCREEN_RECORD_PERMISSION".equals(action)) {
                handleResult(context, intent);
                // prompting is cleared only after every queued callback has run.
                setPrompting(false);
            } else {
                Logger.error("DuRecordPermissionManager", "no such action :" + action);
            }
        }
    };

    private static final ProjectionHolder resultHolder = new ProjectionHolder();
    private static final List<ProjectionCallback> pendingCallbacks = new ArrayList<>();
    private static boolean prompting = false;

    /**
     * Starts at 0. Activity.RESULT_OK is -1, so no projection can be built until handleResult
     * saves a granted result.
     */
    private static int resultCode = 0;
    private static Intent resultData = null;

    /**
     * Returns the value it was given.
     */
    static boolean setPrompting(boolean prompting) {
        ProjectionPermissionManager.prompting = prompting;
        return prompting;
    }

    public static void requestProjection(Context context, ProjectionCallback callback) {
        if (context == null) {
            throw new IllegalArgumentException("the Context is null");
        }
        ProjectionHolder holder = refreshProjection(context);
        // A null callback always leads to the prompt, even when a projection already exists.
        if (callback != null && hasProjection()) {
            callback.onProjectionResult(holder);
        } else {
            synchronized (pendingCallbacks) {
                if (callback != null) {
                    pendingCallbacks.add(callback);
                }
            }
            // Every callback queued before the result arrives is answered by the same later
            // broadcast, so concurrent requests share one prompt.
            ProjectionPermissionManager.prompting = true;
            registerReceiver(context);
            Intent activityIntent = new Intent(context, DuRecordPermissionPromptActivity.class);
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                // Request code 23 with FLAG_UPDATE_CURRENT. A cancelled PendingIntent is only
                // printed, and the queued callback then waits for a broadcast.
                PendingIntent.getActivity(context, 23, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the saved result code and data, so a later refreshProjection can build a new
     * projection from them.
     */
    public static void releaseProjection() {
        if (resultHolder.projection != null) {
            resultHolder.projection.stop();
            resultHolder.projection = null;
        }
    }

    public static boolean hasProjection() {
        return resultHolder.projection != null;
    }

    /**
     * Without a saved OK result, the holder's projection becomes null. If an exception is thrown,
     * the holder keeps whatever projection it had before.
     */
    public static ProjectionHolder refreshProjection(Context context) {
        try {
            MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            MediaProjection projection = null;
            // Only a granted result saved from the prompt can create the projection
            if (resultCode == Activity.RESULT_OK) {
                projection = manager.getMediaProjection(resultCode, resultData);
            }
            resultHolder.projection = projection;
        } catch (Exception e) {

        }
        return resultHolder;
    }

    private synchronized static void registerReceiver(Context context) {
        if (!receiverRegistered) {
            receiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.tordefen.screenrecorder.screen.recorder.LANGUAGE_CHANGED");
            filter.addAction("com.tordefen.screenrecorder.screen.recorder.SCREEN_RECORD_PERMISSION");
            LocalBroadcastManager.getInstance(context).registerReceiver(permissionReceiver, filter);
        }
    }

    /**
     * A bundle that is missing, not OK, or has null data leaves any earlier saved grant in place.
     * The queued callbacks still run, so each caller learns the prompt finished.
     */
    private static void handleResult(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            int resultCode = bundle.getInt("result_code");
            Intent data = bundle.getParcelable("data");
            if (resultCode == Activity.RESULT_OK && data != null) {
                synchronized (resultHolder) {
                    ProjectionPermissionManager.resultCode = resultCode;
                    ProjectionPermissionManager.resultData = data;
                }
                refreshProjection(context);
            } else {
                Logger.warn("DuRecordPermissionManager", "resultCode is not ok or resultData is null");
            }
        } else {
            Logger.warn("DuRecordPermissionManager", "bundle is null");
        }
        // Callbacks run while the queue's lock is held, and the queue is then emptied, so each one
        // is called once.
        synchronized (pendingCallbacks) {
            for (ProjectionCallback callback : pendingCallbacks) {
                callback.onProjectionResult(resultHolder);
            }
            pendingCallbacks.clear();
        }
    }
}
