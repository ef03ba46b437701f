/*
 * Cursor loader for the picker's audio list. It queries the external audio media table, optionally
 * limited to a set of folders, excludes three MIME types and sorts newest first. For each row,
 * MediaLoader.groupCursor uses resolveMediaType and getFolderInfo to keep or drop it and
 * buildAudioItem to turn it into an AudioItem. Grouping is off, so every item gets the fixed type
 * that MediaLoader gives ungrouped rows.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem.MediaType;

import java.util.Arrays;
import java.util.List;

public class AudioLoader extends MediaLoader<AudioItem> {

    /**
     * Columns requested from the provider; readValue falls back to its default for any column it
     * cannot find.
     */
    private static final String[] PROJECTION = new String[]{
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.DATE_ADDED,
            MediaStore.Audio.AudioColumns.MIME_TYPE,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DISPLAY_NAME,
            MediaStore.Audio.AudioColumns.SIZE,
    };

    /**
     * Used as the selection arguments, so their count must equal the number of NOT LIKE
     * placeholders that getSelection writes.
     */
    private static final String[] AUDIO_MIME_TYPES = new String[]{"audio/ape", "audio/flac", "audio/mmf"};
    /**
     * Compared with the lower-cased file extension, so a path ending in .FLAC is excluded too.
     */
    private static final String[] EXCLUDED_EXTENSIONS = new String[]{"ape", "flac", "mmf"};

    private static final List<String> EXCLUDED_EXTENSION_LIST = Arrays.asList(EXCLUDED_EXTENSIONS);
    /**
     * Read only when getSelection runs, so it must be set before configureQuery; null or empty
     * means no folder limit.
     */
    private List<String> folderFilter;

    @Override
    public AudioItem createItem(MediaItem item, Cursor cursor) {
        return buildAudioItem(item, cursor);
    }

    public void setFolderFilter(List<String> folderPaths) {
        this.folderFilter = folderPaths;
    }

    public AudioLoader(Context context) {
        super(context);
    }

    @Override
    public String getAllTitle() {
        return getContext().getString(R.string.durec_all_music);
    }

    @Override
    public boolean acceptsViewType(int viewType) {
        // Accepts every id, so groupCursor builds the combined folder for this loader.
        return true;
    }

    @Override
    public boolean isGroupingEnabled() {
        return false;
    }

    @Override
    public int getGroupId(String mime) {
        return 0;
    }

    public AudioItem buildAudioItem(MediaItem item, Cursor cursor) {
        AudioItem audioItem = null;
        String displayName = (String) readValue(cursor,
                MediaStore.Audio.AudioColumns.DISPLAY_NAME, "");
        long duration = (long) readValue(cursor,
                MediaStore.Audio.AudioColumns.DURATION, 0L);
        final int albumId = (int) readValue(cursor, MediaStore.Audio.AudioColumns.ALBUM_ID, 0);
        // flagged is always true for items built here.
        audioItem = new AudioItem(item, displayName, duration, albumId, true);
        audioItem.setPath(item.getPath());
        return audioItem;
    }

    @Override
    public Uri getContentUri() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }

    @Override
    public String[] getProjection() {
        return PROJECTION;
    }

    @Override
    public String getSelection() {
        // With the folder filter ["/a/b"] the result is (_data LIKE '/a/b/%') AND mime_type NOT
        // LIKE ? AND mime_type NOT LIKE ? AND mime_type NOT LIKE ? , where the added slash keeps
        // /a/bc out.
        StringBuilder selectionBuilder = new StringBuilder();
        if (folderFilter != null && folderFilter.size() > 0) {
            selectionBuilder.append("(");
            for (int i = 0; i < folderFilter.size(); i++) {
                // quotes in a folder path would otherwise end the SQL literal
                String dir = String.valueOf(folderFilter.get(i)).replace("'", "''") + "/";
                selectionBuilder.append(MediaStore.Audio.AudioColumns.DATA)
                        .append(" LIKE '")
                        .append(dir)
                        .append("%'");
                // Folder clauses are joined with or, so a row in any listed folder matches.
                if (i != folderFilter.size() - 1) {
                    selectionBuilder.append(" or ");
                }
            }
            selectionBuilder.append(") AND ");
        }

        final String templateSelection = MediaStore.Audio.AudioColumns.MIME_TYPE + " NOT LIKE ? ";

        final int length = AUDIO_MIME_TYPES.length;
        // Writes one placeholder per excluded MIME type, joined with AND.
        for (int i = 0; i < length; i++) {
            selectionBuilder.append(templateSelection);
            if (i < length - 1) {
                selectionBuilder.append("AND ");
            }
        }

        return selectionBuilder.toString();
    }

    @Override
    public String[] getSelectionArgs() {
        return AUDIO_MIME_TYPES;
    }

    @Override
    public String getSortOrder() {
        return MediaStore.Audio.AudioColumns.DATE_ADDED + " DESC";
    }

    @Override
    public MediaItem.MediaType resolveMediaType(String path, String mime) {
        MediaType mediaType = MediaType.INVALID;
        if (!TextUtils.isEmpty(path)) {
            // Only audio/ and application/ MIME types qualify, and the extension then decides. For
            // example, song.MP3 gives mp3 and AUDIO, track.flac is excluded, and a path with no
            // dot or ending in a dot stays INVALID.
            if (mime.startsWith("audio/") || mime.startsWith("application/")) {
                int index = path.lastIndexOf(".");
                if (index < 0) {
                    return mediaType;
                }
                String ext = null;
                try {
                    ext = path.substring(index + 1);
                    if (!TextUtils.isEmpty(ext)) {
                        ext = ext.toLowerCase();
                    }
                } catch (IndexOutOfBoundsException e) {
                    // do nothing
                }
                if (!TextUtils.isEmpty(ext) && !EXCLUDED_EXTENSION_LIST.contains(ext)) {
                    mediaType = MediaType.AUDIO;
                }
            }
        }
        return mediaType;
    }

    @Override
    public Pair<String, String> getFolderInfo(Cursor cursor) {
        Pair<String, String> folderInfo = null;
        try {
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.DATA));
            // For /a/Music/x.mp3 the folder path is /a/Music, the id is the hash of /a/music as a
            // string, and the name is Music. Lower-casing makes folders that differ only in case
            // share an id. A path with no slash throws here and yields null, which makes
            // groupCursor skip the row.
            String folderPath = path.substring(0, path.lastIndexOf("/"));
            String folderId = String.valueOf(folderPath.toLowerCase().hashCode());
            String folderName = folderPath.substring(folderPath.lastIndexOf("/") + 1);
            folderInfo = new Pair<>(folderId, folderName);
        } catch (IndexOutOfBoundsException e) {
            // do nothing
        }
        return folderInfo;
    }
}
