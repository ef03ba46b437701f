/*
 * Starts support-library cursor loaders that read media and pass grouped folders to a
 * LoadCallback. Each entry point checks the write-external-storage permission first: without it
 * the callback gets null at once, and with it the activity's LoaderManager starts or reuses the
 * loader for a fixed id. MediaLoaderCallbacks asks CursorLoaderFactory for the loader for that id,
 * then lets that loader, as a MediaSource, group the cursor.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.CursorLoaderFactory;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.MediaSource;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.PermissionChecker;

import java.lang.ref.WeakReference;
import java.util.List;

public class MediaLoader {

    /**
     * initLoader reuses an existing loader with the same id and ignores the new args, so a changed
     * SHOW_GIF flag only takes effect once that loader has been destroyed.
     */
    private static void startLoader(FragmentActivity activity, int id, Bundle args, LoadCallback callback) {
        Context appContext = activity.getApplicationContext();
        boolean permissionGranted = PermissionChecker.checkPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissionGranted) {
            // Callers must accept a null folder list, which here means the permission is missing,
            // not that there is no media.
            callback.onLoaded(null);
        } else {
            // 第三个参数需要加入android.support.v4.app.LoaderManager.LoaderCallbacks
            activity.getSupportLoaderManager().initLoader(id, args, new MediaLoaderCallbacks(activity, callback));
        }
    }

    public static void loadMedia(FragmentActivity activity, boolean showGif, LoadCallback callback) {
        Bundle args = new Bundle();
        args.putBoolean("SHOW_GIF", showGif);
        startLoader(activity, 0, args, callback);
    }

    /**
     * This is the same permission gate as startLoader, but with id 2 and no args, so the factory
     * receives a null Bundle.
     */
    public static void loadImages(FragmentActivity activity, LoadCallback callback) {
        Context appContext = activity.getApplicationContext();
        boolean permissionGranted = PermissionChecker.checkPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissionGranted) {
            callback.onLoaded(null);
        } else {
            // 第三个参数需要加入android.support.v4.app.LoaderManager.LoaderCallbacks
            activity.getSupportLoaderManager().initLoader(2, null, new MediaLoaderCallbacks(activity, callback));
        }
    }

    /**
     * Id 4 must stay distinct from 0 and 2, because initLoader would otherwise reuse one loader
     * for two different queries.
     */
    public static void loadVideos(FragmentActivity activity, LoadCallback callback) {
        Context appContext = activity.getApplicationContext();
        boolean permissionGranted = PermissionChecker.checkPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!permissionGranted) {
            callback.onLoaded(null);
        } else {
            // 第三个参数需要加入android.support.v4.app.LoaderManager.LoaderCallbacks
            activity.getSupportLoaderManager().initLoader(4, null, new MediaLoaderCallbacks(activity, callback));
        }
    }

    public interface LoadCallback<R extends MediaItem> {
        void onLoaded(List<MediaFolder<R>> folders);
    }

    static class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
        protected LoadCallback callback;
        /**
         * The activity is held weakly, so these callbacks do not keep a destroyed activity alive;
         * the callback is held strongly.
         */
        protected WeakReference<Context> contextRef;

        public MediaLoaderCallbacks(Context context, LoadCallback callback) {
            this.contextRef = new WeakReference<>(context);
            this.callback = callback;
        }

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return CursorLoaderFactory.createLoader(this.contextRef.get(), id, args);
        }

        /**
         * Every loader that CursorLoaderFactory returns must implement MediaSource, or this cast
         * throws; groupCursor is handed the LoadCallback that receives the folders.
         */
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            ((MediaSource) loader).groupCursor(data, callback);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    }
}
