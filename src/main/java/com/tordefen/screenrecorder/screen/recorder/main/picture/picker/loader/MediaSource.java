/*
 * Per-media-type rules that MediaLoader.groupCursor calls for each cursor row. They decide whether
 * a row's type is usable, which folder it belongs to, how to build the typed item, and how items
 * and the combined folder are grouped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.database.Cursor;
import android.support.v4.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.MediaLoader.LoadCallback;

public interface MediaSource<R extends MediaItem> {

    String getAllTitle();

    boolean isGroupingEnabled();

    MediaItem.MediaType resolveMediaType(String path, String mime);

    void groupCursor(Cursor cursor, LoadCallback callback);

    boolean acceptsViewType(int viewType);

    R createItem(MediaItem item, Cursor cursor);

    int getGroupId(String mime);

    Pair<String, String> getFolderInfo(Cursor cursor);

}
