// Stand-in for the device's media provider (the media store, authority "media"), part of a device's
// system, which the host (Robolectric) has only as a store of the rows a test inserts. Before each test
// and the start command (a Robolectric plugin, META-INF/services) it is registered for its authority. Its rows are the
// media files (videos, pictures, sound) found in the shared storage
// (Environment.getExternalStorageDirectory() and below) when it is asked: id, path, name, title,
// size, dates (the file's time), MIME type, the duration and video size that the host's reader
// (Mp4Reader, through MediaMetadataRetriever) finds, a picture's size from its bounds, and a sound's
// album (its folder). A query runs with its own projection, selection, arguments and order on an
// in-memory SQLite table of those rows; a URI it holds no table for answers an empty cursor.
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaProvider extends ContentProvider {
    private static final Map<String, String> MIME_TYPES = Map.of("mp4", "video/mp4", "png", "image/png",
            "jpg", "image/jpeg", "jpeg", "image/jpeg", "gif", "image/gif", "m4a", "audio/mp4", "mp3", "audio/mpeg",
            "aac", "audio/aac", "wav", "audio/x-wav");
    private final Map<String, Integer> ids = new HashMap<>(); // a file keeps its row id

    /**
     * The plugin that registers a new store before each test (made before the host can make a
     * provider), in place of Robolectric's own, which holds only the rows inserted into it.
     */
    public static class Setup implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            System.setProperty("robolectric.installFakeMediaProvider", "false");
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider());
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The files table of the URI's kind (MIME type prefix), as found now; null for a URI it holds none for. */
    private SQLiteDatabase table(Uri uri) {
        String kind = uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) ? "video/"
                : uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) ? "image/"
                : uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI) ? "audio/"
                : uri.equals(MediaStore.Files.getContentUri("external")) ? "" : null;
        if (kind == null) {
            return null;
        }
        List<File> files = new ArrayList<>();
        find(Environment.getExternalStorageDirectory(), files);
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " _size INTEGER, date_added INTEGER, date_modified INTEGER, mime_type TEXT, duration INTEGER,"
                + " width INTEGER, height INTEGER, album TEXT, album_id INTEGER)");
        for (File file : files) {
            String name = file.getName();
            String mime = MIME_TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            if (mime == null || !mime.startsWith(kind)) {
                continue;
            }
            ContentValues row = new ContentValues();
            synchronized (ids) {
                row.put("_id", ids.computeIfAbsent(file.getPath(), path -> ids.size() + 1));
            }
            row.put("_data", file.getPath());
            row.put("_display_name", name);
            row.put("title", name.substring(0, name.lastIndexOf('.')));
            row.put("_size", file.length());
            row.put("date_added", file.lastModified() / 1000);
            row.put("date_modified", file.lastModified() / 1000);
            row.put("mime_type", mime);
            if (mime.startsWith("image/")) {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bounds);
                row.put("width", bounds.outWidth);
                row.put("height", bounds.outHeight);
            } else {
                try (MediaMetadataRetriever reader = new MediaMetadataRetriever()) {
                    reader.setDataSource(file.getPath());
                    row.put("duration", reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    row.put("width", reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                    row.put("height", reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            if (mime.startsWith("audio/")) {
                row.put("album", file.getParentFile().getName());
                row.put("album_id", file.getParent().toLowerCase().hashCode());
            }
            db.insert("files", null, row);
        }
        return db;
    }

    private static void find(File dir, List<File> files) {
        File[] entries = dir.listFiles();
        for (File entry : entries == null ? new File[0] : entries) {
            if (entry.isDirectory()) {
                find(entry, files);
            } else {
                files.add(entry);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        SQLiteDatabase db = table(uri);
        if (db == null) {
            return new MatrixCursor(projection == null ? new String[0] : projection);
        }
        return new CursorWrapper(db.query("files", projection, selection, args, null, null, order)) {
            @Override
            public void close() {
                super.close();
                db.close();
            }
        };
    }

    /** The row of a file in the shared storage, whose values are the file's own. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try (Cursor row = query(uri, new String[]{"_id"}, "_data=?", new String[]{values.getAsString("_data")}, null)) {
            return row.moveToFirst() ? ContentUris.withAppendedId(uri, row.getLong(0)) : null;
        }
    }

    /** The rows matched; their values stay the files' own. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        try (Cursor rows = query(uri, new String[]{"_id"}, selection, args, null)) {
            return rows.getCount();
        }
    }

    /** The rows matched; a row stays while its file does. */
    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return update(uri, null, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
