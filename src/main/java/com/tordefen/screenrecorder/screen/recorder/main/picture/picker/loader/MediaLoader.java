/*
 * Base CursorLoader for the media picker. Subclasses supply the query through QuerySpec and the
 * per-type rules through MediaSource, and this class turns the resulting cursor into a list of
 * folders. configureQuery copies the query into the loader, so it must run after subclass settings
 * such as a folder filter and before loading. groupCursor walks the rows and drops unusable ones.
 * It builds a base MediaItem per row and lets createItem turn it into the subclass type. Each item
 * is filed under its folder, and also under a combined folder when the view type is accepted.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem.MediaType;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.SortedFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.ItemSizeComparator;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.MediaLoader.LoadCallback;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import java.sql.Blob;
import java.util.ArrayList;
import java.util.Collections;

public abstract class MediaLoader<R extends MediaItem> extends android.support.v4.content.CursorLoader implements QuerySpec, MediaSource<R> {

    public MediaLoader(Context context) {
        super(context);
    }

    /**
     * Reads each QuerySpec getter once; later changes to subclass state take effect only when this
     * is called again.
     */
    public void configureQuery() {
        setUri(getContentUri());
        setProjection(getProjection());
        setSelectionArgs(getSelectionArgs());
        setSelection(getSelection());
        setSortOrder(getSortOrder());
    }

    @Override
    public void groupCursor(Cursor cursor, LoadCallback callback) {
        // The returned list; it holds each folder once, and the combined folder is inserted ahead
        // of the others before sorting.
        ArrayList<MediaFolder> items = new ArrayList<MediaFolder>();
        if (cursor != null && cursor.getCount() > 0) {
            SortedFolder<R> allFolder = new SortedFolder<R>();
            // The combined folder is always created, but it is only titled, filled and added when
            // the loader accepts its own id as view type.
            if (acceptsViewType(getId())) {
                allFolder.setCover(getAllTitle());
                allFolder.setName("ALL");
            }
            // Rewinds so that a cursor already read elsewhere is walked from its first row.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String path = null;
                int id;
                long updateTime;
                long size;
                MediaType mediaType;
                Pair<String, String> folderInfo;
                try {
                    // A missing DATA column throws IllegalArgumentException, which is caught below
                    // so only this row is skipped rather than the whole load failing.
                    path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    id = (int) readValue(cursor, MediaStore.MediaColumns._ID, 0);
                    updateTime = (long) readValue(cursor, MediaStore.MediaColumns.DATE_ADDED, 0L);
                    size = (long) readValue(cursor, MediaStore.MediaColumns.SIZE, 0L);
                    final String mime = (String) readValue(cursor, MediaStore.MediaColumns.MIME_TYPE, "");
                    // A row is dropped when its path is empty, the subclass rejects its type, or
                    // its folder has no info or an empty name.
                    mediaType = resolveMediaType(path, mime);
                    if (mediaType == MediaType.INVALID) {
                        continue;
                    }
                    folderInfo = getFolderInfo(cursor);
                    if (folderInfo == null) {
                        continue;
                    }
                    if (folderInfo != null && TextUtils.isEmpty(folderInfo.second)) {
                        continue;
                    }
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // The folder id goes into name and the display name into cover; the combined
                // folder follows the same scheme with ALL and the all-items title.
                MediaFolder folder = new MediaFolder();
                folder.setName(folderInfo.first);
                folder.setCover(folderInfo.second);

                int type;
                if (acceptsViewType(getId()) && isGroupingEnabled()) {
                    type = getGroupId(folderInfo.second);
                } else {
                    // 4 is the type given to every item when grouping is off or the view type is
                    // not accepted.
                    type = 4;
                }

                MediaItem item = new MediaItem();
                item.setId(id);
                item.setPath(path);
                item.setKind(mediaType);
                item.setType(type);
                item.setDateAdded(updateTime);
                item.setSize(size);

                // createItem may read further columns from the cursor, so it must run while the
                // cursor is still on this row.
                R mediaItem = createItem(item, cursor);
                // MediaFolder equality decides whether a folder is new. The first item of a new
                // folder sets its cover art path, date and type; later items are only added to it.
                if (!items.contains(folder)) {
                    folder.setPath(resolveAlbumArt(mediaItem));
                    folder.addItem(mediaItem);
                    folder.setDate(mediaItem.getDateAdded());
                    folder.setType(mediaItem.getType());
                    items.add(folder);
                } else {
                    items.get(items.indexOf(folder)).addItem(mediaItem);
                }
                if (acceptsViewType(getId())) {
                    allFolder.addItem(mediaItem);
                }
            }
            if (acceptsViewType(getId()) && allFolder.getItems().size() > 0) {
                finishAlbum(allFolder);
                // The cover comes from the first item after finishAlbum has sorted the combined
                // folder.
                allFolder.setPath(resolveAlbumArt((MediaItem) allFolder.getItems().get(0)));
                items.add(0, allFolder);
            }
            if (callback != null) {
                // Sorting happens after the combined folder is put at index 0, so its final place
                // depends on ItemSizeComparator. With no callback the list is neither sorted nor
                // delivered.
                Collections.sort(items, new ItemSizeComparator());
                callback.onLoaded(items);
            }
        } else {
            // A null or empty cursor leads here; with fewer than two record directories nothing is
            // delivered at all.
            final String[] dirs = StoragePaths.VideoEditDirs.getRecordMasterDirs();
            if (dirs.length > 1) {
                if (TextUtils.isEmpty(dirs[dirs.length - 1])) {
                    // last directory is not set: deliver the empty list
                    if (callback != null) {
                        callback.onLoaded(items);
                    }
                } else {
                    // report the missing data and scan the directories for media
                    ReportHelper.getInstance().reportEvent("category_base", "no_media_data", null);
                    FileHelper.scanDirectoryAsync(StoragePaths.VideoEditDirs.getRecordMasterDirs());
                }
            }
        }
    }

    public void finishAlbum(SortedFolder<R> itemList) {
        itemList.sortItems();
    }

    // album art path for audio items, the item's own path otherwise
    private String resolveAlbumArt(MediaItem item) {
        if (item.getKind() != MediaType.AUDIO || !(item instanceof AudioItem)) {
            return item.getPath();
        }
        String albumPath = "";
        try {
            int albumId = ((AudioItem) item).getAlbumId();
            Cursor cursor = null;
            try {
                // Looks up the album by id. If several rows come back, the last one's art wins;
                // with no rows the result stays an empty string.
                cursor = getContext().getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART},
                        MediaStore.Audio.Albums._ID + "=?", new String[]{
                                String.valueOf(albumId)
                        }, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        albumPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    }
                }
            } finally {
                // The cursor is closed even if the query or the read throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (ClassCastException e) {
            albumPath = null;
        }
        return albumPath;
    }

    // reads a column as the type of defaultValue, or returns defaultValue
    protected Object readValue(Cursor cursor, String columnName, Object defaultValue) {
        // Any case not handled below returns defaultValue unchanged, including a NULL column, a
        // missing column or an unmatched default type.
        Object result = defaultValue;
        try {
            int index = cursor.getColumnIndexOrThrow(columnName);
            // The returned object's class follows defaultValue, and callers rely on that when they
            // cast; for example, (long) readValue(cursor, SIZE, 0L) needs a Long back.
            switch (cursor.getType(index)) {
                case Cursor.FIELD_TYPE_BLOB:
                    if (defaultValue instanceof Blob) {
                        result = cursor.getBlob(index);
                    }
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    if (defaultValue instanceof Double) {
                        result = cursor.getDouble(index);
                    } else if (defaultValue instanceof Float) {
                        result = cursor.getFloat(index);
                    } else if (defaultValue instanceof Blob) {
                        result = cursor.getBlob(index);
                    }
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    if (defaultValue instanceof Long) {
                        result = cursor.getLong(index);
                    } else if (defaultValue instanceof Integer) {
                        result = cursor.getInt(index);
                    } else if (defaultValue instanceof Float) {
                        result = cursor.getFloat(index);
                    } else if (defaultValue instanceof Double) {
                        result = cursor.getDouble(index);
                    } else if (defaultValue instanceof Blob) {
                        result = cursor.getBlob(index);
                    }
                    break;
                case Cursor.FIELD_TYPE_NULL:
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    String v = cursor.getString(index);
                    try {
                        if (defaultValue instanceof String) {
                            result = v;
                        } else if (defaultValue instanceof Long) {
                            // Numeric text is parsed, so a DURATION stored as the string 1500 with
                            // default 0L becomes 1500L; unparsable text falls back to the default.
                            result = Long.valueOf(v);
                        } else if (defaultValue instanceof Integer) {
                            result = Integer.valueOf(v);
                        } else if (defaultValue instanceof Double) {
                            result = Double.valueOf(v);
                        } else if (defaultValue instanceof Float) {
                            result = Float.valueOf(v);
                        } else if (defaultValue instanceof Blob) {
                            result = cursor.getBlob(index);
                        }
                    } catch (NumberFormatException e) {
                        result = defaultValue;
                    }
                    break;
            }
        } catch (IllegalArgumentException e) {
            // do nothing
        }
        return result;
    }

}
