package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

/**
 * Loads pictures (optionally without GIFs) or videos from MediaStore, grouped by folder.
 */
public class PickedMediaLoader extends MediaLoader<PickedMedia> {

    private static final String[] IMAGE_PROJECTION = new String[]{
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
    };

    private static final String[] VIDEO_PROJECTION = new String[]{
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
    };

    private final boolean video;
    private final boolean showGif;

    public PickedMediaLoader(Context context, boolean video, boolean showGif) {
        super(context);
        this.video = video;
        this.showGif = showGif;
    }

    @Override
    public String getAllTitle() {
        return getContext().getString(video ? R.string.durec_all_videos : R.string.durec_all_pictures);
    }

    @Override
    public boolean isGroupingEnabled() {
        return false;
    }

    @Override
    public boolean acceptsViewType(int viewType) {
        return true;
    }

    @Override
    public int getGroupId(String mime) {
        return 0;
    }

    @Override
    public MediaItem.MediaType resolveMediaType(String path, String mime) {
        if (TextUtils.isEmpty(path) || mime == null) {
            return MediaItem.MediaType.INVALID;
        }
        if (video) {
            return mime.startsWith("video/") ? MediaItem.MediaType.VIDEO : MediaItem.MediaType.INVALID;
        }
        if (!mime.startsWith("image/") || (!showGif && mime.equals("image/gif"))) {
            return MediaItem.MediaType.INVALID;
        }
        return MediaItem.MediaType.IMAGE;
    }

    @Override
    public PickedMedia createItem(MediaItem item, Cursor cursor) {
        if (!video) {
            return new PickedMedia(item);
        }
        String displayName = (String) readValue(cursor, MediaStore.Video.Media.DISPLAY_NAME, "");
        long duration = (long) readValue(cursor, MediaStore.Video.Media.DURATION, 0L);
        int width = (int) readValue(cursor, MediaStore.Video.Media.WIDTH, 0);
        int height = (int) readValue(cursor, MediaStore.Video.Media.HEIGHT, 0);
        return new VideoItem(item, displayName, duration, width, height);
    }

    /** The folder id is the hash of the lower-cased folder path, its name the last path part. */
    @Override
    public Pair<String, String> getFolderInfo(Cursor cursor) {
        try {
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            String folderPath = path.substring(0, path.lastIndexOf("/"));
            String folderId = String.valueOf(folderPath.toLowerCase().hashCode());
            return new Pair<>(folderId, folderPath.substring(folderPath.lastIndexOf("/") + 1));
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public Uri getContentUri() {
        return video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection() {
        return video ? VIDEO_PROJECTION : IMAGE_PROJECTION;
    }

    @Override
    public String getSelection() {
        return MediaStore.MediaColumns.SIZE + " > ?";
    }

    @Override
    public String[] getSelectionArgs() {
        return new String[]{"0"};
    }

    @Override
    public String getSortOrder() {
        return MediaStore.MediaColumns.DATE_ADDED + " DESC";
    }
}
