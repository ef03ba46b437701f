/*
 * Static helpers that keep files on external storage and the Android media index in step, plus
 * small file and media-metadata utilities. Deleting, renaming and directory creation change the
 * file system and then request a media scan of the affected paths, while saveVideo, insertImage
 * and insertAudio write rows straight into MediaStore through the application's content resolver.
 * scanDirectoryAsync walks a directory on a background thread, dropping each matching file's
 * existing MediaStore row and inserting a fresh one. The metadata readers open a
 * MediaMetadataRetriever or ExifInterface per call and return null, 0 or a zero size when reading
 * fails, because their errors are swallowed.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileHelper {

    /**
     * Null-safe close; an IOException is logged instead of thrown, so it cannot mask an earlier
     * exception when this is called from a finally block.
     */
    public static void closeQuietly(Closeable closeable) {
        if (null != closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                Logger.warnWithError("FileHelper", "Failed to close the target", e);
            }
        }
    }

    /**
     * Depth-first delete: children go first because File.delete fails on a non-empty directory.
     * Returns false if the path does not exist, or as soon as one child fails, in which case later
     * siblings and the directory itself are left in place. Each deleted path also has its
     * MediaStore row removed by _data match, and a media scan is requested for it.
     */
    public static boolean deleteRecursively(File dir) {
        boolean successful = false;
        if (dir.exists()) {
            if (dir.isFile()) {
                successful = dir.delete();
                removeFromMediaStore(dir);
                FileHelper.scanFile(dir.getAbsolutePath());
            } else if (dir.isDirectory()) {
                boolean deletedSuccessfully = true;
                // listFiles returns null when the directory cannot be read; that case is treated
                // as empty, so deleting the directory itself is still attempted.
                File[] children = dir.listFiles();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        if (!deleteRecursively(children[i])) {
                            deletedSuccessfully = false;
                            break;
                        }
                    }
                }
                if (deletedSuccessfully) {
                    successful = dir.delete();
                    removeFromMediaStore(dir);
                    FileHelper.scanFile(dir.getAbsolutePath());
                }
            }
        } else {
            Logger.info("FileHelper", "Cannot delete " + dir.getAbsolutePath() + ", which not found");
        }
        return successful;
    }

    /**
     * Deletes rows in the external Files collection whose _data column equals the absolute path;
     * any exception from the resolver is ignored.
     */
    private static void removeFromMediaStore(File dir) {
        try {
            Uri mediaStoreUri = MediaStore.Files.getContentUri("external");
            ContentResolver mediaScanner = DuRecorderApplication.getAppContext().getContentResolver();
            mediaScanner.delete(mediaStoreUri, "_data=?", new String[]{dir.getAbsolutePath()});

        } catch (Exception e) {

        }
    }

    /**
     * Inserts a new Video row with the path and a fixed mp4 MIME type; a duration of -1 means
     * unknown and leaves that column unset. No check for an existing row is made here, so
     * saveVideo is the entry point that queries first.
     */
    public static void insertVideo(String videoPath, long duration) {
        try {
            ContentValues contentValues = new ContentValues();
            ContentResolver mediaScanner = DuRecorderApplication.getAppContext().getContentResolver();
            contentValues.put(MediaStore.Video.Media.DATA, videoPath);
            if (duration != -1) {
                contentValues.put(MediaStore.Video.Media.DURATION, duration);
            }
            String mimeType = "video/mp4";
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            mediaScanner.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (Exception e) {

        }
    }

    /**
     * Upsert keyed by the _data path: updates the matching row when the query finds one, otherwise
     * inserts a new row.
     */
    public static void saveVideo(String videoPath, long duration) {
        if (isInMediaStore(videoPath)) {
            updateVideoInMediaStore(videoPath, duration);
        } else {
            insertVideo(videoPath, duration);
        }
    }

    /**
     * Returns false both when no row matches and when the query throws, so an unreadable
     * MediaStore counts as not present. The finally block closes the cursor on every path,
     * including the return inside try.
     */
    private static boolean isInMediaStore(String videoPath) {
        Cursor cursor = null;
        try {
            cursor = DuRecorderApplication.getAppContext().getContentResolver()
                    .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            null, MediaStore.Video.Media.DATA + "=?", new String[]{videoPath}, null);
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Rewrites path, duration (unless -1) and MIME type on every Video row whose _data equals
     * videoPath; returns true if at least one row changed, false on zero rows or any exception.
     */
    private static boolean updateVideoInMediaStore(String videoPath, long duration) {
        try {
            ContentValues contentValues = new ContentValues();
            ContentResolver mediaScanner = DuRecorderApplication.getAppContext().getContentResolver();
            contentValues.put(MediaStore.Video.Media.DATA, videoPath);
            if (duration != -1) {
                contentValues.put(MediaStore.Video.Media.DURATION, duration);
            }
            String mimeType = "video/mp4";
            contentValues.put(MediaStore.Video.Media.MIME_TYPE, mimeType);
            int rows = mediaScanner.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues,
                    MediaStore.Video.Media.DATA + "=?", new String[]{videoPath});
            return rows != 0;
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * MIME type comes from the extension, compared in lower case: .png gives image/png, .jpg or
     * .jpeg gives image/jpeg, and any other extension stores an empty string. For example shot.JPG
     * lowers to shot.jpg and is recorded as image/jpeg.
     */
    public static void insertImage(String imageFile) {
        try {
            ContentValues contentValues = new ContentValues();
            ContentResolver mediaScanner = DuRecorderApplication.getAppContext().getContentResolver();
            String mimeType = "";
            if (imageFile.toLowerCase().endsWith(".png")) {
                mimeType = "image/png";
            } else if (imageFile.toLowerCase().endsWith(".jpeg") || imageFile.toLowerCase().endsWith(".jpg")) {
                mimeType = "image/jpeg";
            }
            contentValues.put(MediaStore.Images.Media.DATA, imageFile);
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            mediaScanner.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        } catch (Exception e) {

        }
    }

    /**
     * Only the last element of lastDirs is scanned, and only when the array holds at least two
     * entries: {"a", "b"} scans "b", while a one-element array does nothing. The work runs on a
     * new thread named ScanFile.
     */
    public static void scanDirectoryAsync(final String[] lastDirs) {
        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (lastDirs.length > 1) {
                    String lastDir = lastDirs[lastDirs.length - 1];
                    if (!TextUtils.isEmpty(lastDir)) {
                        List<String> mediaFiles = listMediaFiles(lastDir);
                        for (String mediaFilePath : mediaFiles) {
                            File file = new File(mediaFilePath);
                            // The old Files row is removed first so the insert below does not add
                            // a second row for the same path.
                            removeFromMediaStore(file);
                            // Image extensions go to the Images collection and .mp4 to Video with
                            // unknown duration (-1); a path matching neither branch keeps only the
                            // removal above.
                            if (mediaFilePath.toLowerCase().endsWith(".png")
                                    || mediaFilePath.toLowerCase().endsWith(".jpeg") || mediaFilePath.toLowerCase().endsWith(".jpg")) {
                                FileHelper.insertImage(mediaFilePath);
                            } else if (mediaFilePath.toLowerCase().endsWith(".mp4")) {
                                FileHelper.insertVideo(mediaFilePath, -1);
                            }
                        }
                    }
                }
            }
        }, "ScanFile");
        scanThread.start();
    }

    /**
     * Recursively collects absolute paths whose names end in .mp4 or .jpg (case-sensitive),
     * descending into subdirectories. ensureDirectory runs first at every level, so a missing root
     * is created and yields an empty list instead of failing.
     */
    private static List<String> listMediaFiles(String dir) {
        ensureDirectory(dir);
        File file = new File(dir);
        File[] files = file.listFiles();
        List<String> fileList = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (File subFile : files) {
                if (subFile.isDirectory()) {
                    fileList.addAll(listMediaFiles(subFile.getAbsolutePath()));
                } else if (subFile.getName().endsWith(".mp4") || subFile.getName().endsWith(".jpg")) {
                    fileList.add(subFile.getAbsolutePath());
                }
            }
        }
        return fileList;
    }

    public static boolean fileExists(String path) {
        // Null or empty paths return false without touching the file system; directories also
        // count as existing.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * Overwrites targetPath with data; an IOException, such as a missing parent directory, is
     * dropped, and closeQuietly flushes and closes the buffered stream.
     */
    public static void writeBytes(byte[] data, String targetPath) {
        BufferedOutputStream stream = null;
        try {
            File file = new File(targetPath);
            FileOutputStream fos = new FileOutputStream(file);
            stream = new BufferedOutputStream(fos);
            stream.write(data);
        } catch (IOException ignore) {
        } finally {
            closeQuietly(stream);
        }
    }

    /**
     * Makes path a directory: a plain file with that name is deleted first, then missing
     * directories are created. Returns true even if mkdirs fails; false only when an exception is
     * thrown.
     */
    public static boolean ensureDirectory(String path) {
        boolean result;
        try {
            File file = new File(path);
            if ((file.exists()) && (!file.isDirectory())) {
                file.delete();
            }
            if (!file.exists()) {
                file.mkdirs();
                // A new directory gets a hidden .temp file that is media-scanned; when that scan
                // completes the file is deleted and scanned again, so the scanner sees a file
                // inside the folder and then its removal, leaving nothing behind.
                final File tempFile = new File(path + "/.temp");
                tempFile.createNewFile();
                FileHelper.scanFileWithListener(tempFile.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        tempFile.delete();
                        FileHelper.scanFile(tempFile.getAbsolutePath());
                    }
                });
            }
            result = true;
        } catch (Exception ex) {
            Logger.error("Utilities", "ensureDirectory - " + ex);
            result = false;
        }

        return result;
    }

    public static void scanFile(String filePath) {
        scanFiles(new String[]{filePath}, null);
    }

    public static void scanFileWithListener(String filePath, MediaScannerConnection.OnScanCompletedListener listener) {
        scanFiles(new String[]{filePath}, listener);
    }

    /**
     * All scan helpers end here; MIME types are passed as null so the scanner infers them from the
     * paths. The listener, when given, is called as scanning of a path finishes, and any exception
     * from scanFile is swallowed.
     */
    public static void scanFiles(String[] filePaths, MediaScannerConnection.OnScanCompletedListener listener) {
        try {
            MediaScannerConnection.scanFile(DuRecorderApplication.getAppContext(), filePaths, null, listener);
        } catch (Exception e) {

        }
    }

    /**
     * timeMs is in milliseconds and multiplied by 1000 because getFrameAtTime takes microseconds:
     * 1500 ms becomes 1,500,000 us. Returns null when the source cannot be opened or no frame is
     * found; the retriever is released on every path.
     */
    public static Bitmap extractFrame(String filePath, long timeMs) {
        Bitmap b = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(filePath);
            b = mediaMetadataRetriever.getFrameAtTime(timeMs * 1000);
        } catch (RuntimeException e) {

        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ex) {
                // Ignore failures while cleaning up.
            }
        }
        return b;
    }

    /**
     * Returns the container duration in milliseconds, or 0 when the file cannot be read; a null or
     * non-numeric value makes parseLong throw NumberFormatException, a RuntimeException, which is
     * caught.
     */
    public static long extractDuration(String filePath) {
        long duration = 0;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(filePath);
            String value = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = Long.parseLong(value);
        } catch (RuntimeException e) {

        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception ex) {
            }
        }
        return duration;
    }

    /**
     * Size as displayed: for a rotation of 90 or 270 width and height are swapped, so a 1920x1080
     * stream tagged 90 gives 1080x1920. When the rotation value is missing or unparsable the
     * result stays 0x0.
     */
    public static Resolution getVideoSize(String filePath) {
        Resolution res = new Resolution(0, 0);
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(filePath);
            String widthMeta = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightMeta = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String rotateMeta = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            int rotation = Integer.parseInt(rotateMeta);

            if (90 == rotation || 270 == rotation) {
                res.setWidth(Integer.parseInt(heightMeta));
                res.setHeight(Integer.parseInt(widthMeta));
            } else {
                res.setWidth(Integer.parseInt(widthMeta));
                res.setHeight(Integer.parseInt(heightMeta));
            }
        } catch (RuntimeException e) {

        } finally {
            try {
                metadataRetriever.release();
            } catch (Exception ex) {
            }
        }
        return res;
    }

    /**
     * Maps the EXIF orientation tag to 90, 180 or 270 degrees; normal, mirrored or missing
     * orientations and unreadable files give 0.
     */
    public static int getImageRotation(String imageFile) {
        int degree = 0;
        try {
            ExifInterface exif = new ExifInterface(imageFile);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {

        }
        return degree;
    }

    /**
     * Returns false when the source is missing or renameTo fails; after a successful rename both
     * the old and new paths are scanned so the media index can update each.
     */
    public static boolean renameFile(String oldFile, String newFile) {
        File file = new File(oldFile);
        if (file.exists()) {
            File newname = new File(newFile);
            if (file.renameTo(newname)) {
                FileHelper.scanFiles(new String[]{oldFile, newFile}, null);
                return true;
            }
            return false;
        }
        return false;
    }

    public static void insertAudio(String imageFile) {
        if (!TextUtils.isEmpty(imageFile)) {
            try {
                // The title is the text between the last '/' and the last '.': /a/b/song.m4a gives
                // song. A name with no '.' makes substring throw, and the catch turns that into no
                // insert.
                String name = imageFile.substring(imageFile.lastIndexOf("/") + 1, imageFile.lastIndexOf("."));
                Logger.info("FileHelper", "insert audio into mediastore,name:" + name);
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.Audio.Media.TITLE, name);
                contentValues.put(MediaStore.Audio.Media.DATA, imageFile);
                DuRecorderApplication.getAppContext().getContentResolver()
                        .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);
            } catch (Exception e) {

            }
        }
    }


    /**
     * Given a content URI, attempt to determine the path to the file from its
     * _data column. Returns null if it cannot be determined.
     *
     * @param uri
     * @return path | null
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // Only content URIs are queried; file and other schemes return null at once.
        if (!TextUtils.equals(uri.getScheme(), "content")) {
            return null;
        }

        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        if (contentResolver == null) {
            return null;
        }
        String filePath = null;
        // The projection asks only for _data; a provider lacking that column makes
        // getColumnIndexOrThrow throw IllegalArgumentException, which is reported through
        // ReportHelper and leaves the result null.
        Cursor cursor = contentResolver.query(uri, new String[] { "_data" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                } catch (IllegalArgumentException e) {
                    ReportHelper.getInstance().reportEvent("file_helper", "get_path_error", e.toString());
                }
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * Returns only the name of an existing regular file, so /x/y/clip.mp4 gives clip.mp4; empty
     * input, missing paths and directories give an empty string.
     */
    public static String getFileName(String filePath) {
        String path = "";
        if(TextUtils.isEmpty(filePath)){
            return path;
        }
        File file = new File(filePath);
        if(file.exists()&&file.isFile()){
            path = file.getName();
        }
        return path;
    }
}
