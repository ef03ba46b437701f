package com.tordefen.screenrecorder.screen.recorder.media.metadata;

import android.media.MediaMetadataRetriever;

import com.tordefen.screenrecorder.screen.recorder.media.util.FileDecorator;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Information kept at the end of a recorded video, as JSON in the file's description (see
 * FileDecorator): record mode, title, source path, frame rate, the first and last recording size
 * and the last-modified time.
 */
public class FileMetadata {

    private static final String TAG = "FileMetadata";

    private int type;
    private int recordMode;
    private String title;
    private String path;
    private int frameRate;
    private Size firstSize;
    private Size lastSize;
    private long lastModified;
    private long durationMs;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setRecordMode(int recordMode) {
        this.recordMode = recordMode;
    }

    public String getPath() {
        return path;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public Size getFirstSize() {
        return firstSize;
    }

    public void setFirstSize(int width, int height) {
        firstSize = new Size(width, height);
    }

    public Size getLastSize() {
        return lastSize;
    }

    public void setLastSize(int width, int height) {
        lastSize = new Size(width, height);
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getDurationMs() {
        return durationMs;
    }

    private String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
            json.put("recordMode", recordMode);
            json.putOpt("title", title);
            json.putOpt("path", path);
            json.put("frameRate", frameRate);
            if (firstSize != null) {
                json.put("firstWidth", firstSize.getWidth());
                json.put("firstHeight", firstSize.getHeight());
            }
            if (lastSize != null) {
                json.put("lastWidth", lastSize.getWidth());
                json.put("lastHeight", lastSize.getHeight());
            }
            json.put("lastModified", lastModified);
            json.put("durationMs", durationMs);
        } catch (JSONException e) {
            MediaLog.warn(TAG, "can not build metadata: " + e.getMessage());
        }
        return json.toString();
    }

    private static FileMetadata fromJson(String text) {
        try {
            JSONObject json = new JSONObject(text);
            FileMetadata metadata = new FileMetadata();
            metadata.type = json.optInt("type");
            metadata.recordMode = json.optInt("recordMode");
            metadata.title = json.optString("title", null);
            metadata.path = json.optString("path", null);
            metadata.frameRate = json.optInt("frameRate");
            if (json.has("firstWidth")) {
                metadata.firstSize = new Size(json.optInt("firstWidth"), json.optInt("firstHeight"));
            }
            if (json.has("lastWidth")) {
                metadata.lastSize = new Size(json.optInt("lastWidth"), json.optInt("lastHeight"));
            }
            metadata.lastModified = json.optLong("lastModified");
            metadata.durationMs = json.optLong("durationMs");
            return metadata;
        } catch (JSONException e) {
            MediaLog.warn(TAG, "invalid metadata: " + e.getMessage());
            return null;
        }
    }

    /**
     * The metadata kept in the file, or null when it has none.
     */
    public static FileMetadata read(File file) throws IOException {
        String description;
        try {
            description = FileDecorator.readDescription(file);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
        return description == null ? null : fromJson(description);
    }

    /**
     * The metadata kept in the file, with the duration that the video itself gives when the
     * metadata holds none. Null when the file has no metadata.
     */
    public static FileMetadata parse(File file) throws IOException {
        FileMetadata metadata = read(file);
        if (metadata != null && metadata.durationMs <= 0) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (duration != null) {
                    metadata.durationMs = Long.parseLong(duration);
                }
            } catch (RuntimeException e) {
                MediaLog.warn(TAG, "can not read duration: " + e.getMessage());
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }
        }
        return metadata;
    }

    /**
     * Writes the metadata at the end of the file; with overwrite, the one already there is cleared
     * first.
     */
    public static void write(File file, FileMetadata metadata, boolean overwrite) throws IOException {
        try {
            FileDecorator.appendDescription(file, metadata.toJson(), overwrite);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void writeToFile(File file, FileMetadata metadata, boolean overwrite) throws IOException {
        write(file, metadata, overwrite);
    }

    public static void writeMetadata(File file, FileMetadata metadata, boolean overwrite) throws IOException {
        write(file, metadata, overwrite);
    }

    /**
     * Copies the metadata of one file to another; a source without metadata copies nothing.
     * Failures are logged.
     */
    public static void copy(String fromPath, String toPath) {
        try {
            FileMetadata metadata = read(new File(fromPath));
            if (metadata != null) {
                write(new File(toPath), metadata, true);
            }
        } catch (Exception e) {
            MediaLog.warn(TAG, "can not copy metadata: " + e.getMessage());
        }
    }
}
