/*
 * File-system helpers that keep the Android media index in step with file changes. Deleting
 * removes the MediaStore row and rescans the path, renaming rescans both paths, and creating a
 * directory drops in a temporary file and scans it. Every scan goes through MediaScannerConnection
 * using MediaSdk.getContext(). Exceptions from MediaStore deletes and scans are swallowed.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.media.MediaSdk;

import java.io.File;

public class FileHelper {
    /**
     * A null or empty path gives false without touching the file system.
     */
    public static boolean exists(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            return new File(filePath).exists();
        } else {
            return false;
        }
    }
    /**
     * Deletes depth-first and stops at the first child that fails, leaving the directory and its
     * remaining children in place and returning false. The result reflects only whether target
     * itself was deleted; a missing target gives false after an info log. The MediaStore cleanup
     * and the rescan run even when delete returns false.
     */
    public static boolean deleteRecursively(File target) {
        boolean deleted = false;

        if (target.exists()) {

            if (target.isFile()) {

                deleted = target.delete();

                deleteFromMediaStore(target);

                scanFile(target.getAbsolutePath());

            } else if (target.isDirectory()) {

                File[] children = target.listFiles();
                boolean allDeleted = true;

                if (children != null) {

                    for (int i = 0; i < children.length; i++) {

                        allDeleted = allDeleted && deleteRecursively(children[i]);

                        if (allDeleted == false) {

                            break;
                        }
                    }
                }

                if (allDeleted) {

                    deleted = target.delete();

                    deleteFromMediaStore(target);

                    scanFile(target.getAbsolutePath());
                }
            }

        } else {

            MediaLog.info("FileHelper", "Cannot delete " + target.getAbsolutePath() + ", which not found");
        }

        return deleted;
    }

    private static void deleteFromMediaStore(File file) {

        try {

            // Removes rows in the external Files table whose DATA column equals the absolute path;
            // any exception is ignored.
            final Uri contentUri = MediaStore.Files.getContentUri("external");

            final String where = MediaStore.MediaColumns.DATA + "=?";

            final String[] selectionArgs = new String[]{file.getAbsolutePath()};

            MediaSdk.getContext().getContentResolver().delete(contentUri, where, selectionArgs);

        } catch (Exception e) {
            // nothing to do
        }
    }
    /**
     * The boolean results of delete, mkdirs and createNewFile are not checked, so false is
     * returned only when one of these calls throws. A regular file already at the path is deleted
     * so a directory can take its place.
     */
    public static boolean ensureDirectory(String path) {
        try {
            final File dir = new File(path);
            if (dir.exists() && !dir.isDirectory()) {
                dir.delete();
            }
            if (!dir.exists()) {
                dir.mkdirs();
                // tell media store that this folder has been created.
                final File tempFile = new File(path + "/.temp");
                tempFile.createNewFile();
                FileHelper.scanFile(tempFile.getAbsolutePath(), new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        // Once the temporary file has been indexed, it is removed and its path
                        // rescanned so that the index drops its entry as well.
                        tempFile.delete();
                        FileHelper.scanFile(tempFile.getAbsolutePath());
                    }
                });
            }
            return true;
        } catch (Exception e) {
            MediaLog.error("Utilities", "ensureDirectory - " + e);
            return false;
        }
    }

    public static void scanFile(String path) {

        scanFiles(new String[]{path}, null);
    }

    public static void scanFile(String path, MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {

        scanFiles(new String[]{path}, onScanCompletedListener);
    }

    public static void scanFiles(String[] paths, MediaScannerConnection.OnScanCompletedListener onScanCompletedListener) {

        try {

            // Passing null MIME types leaves the scanner to infer each type from the file
            // extension. If this call throws, the exception is ignored and the listener is never
            // called.
            MediaScannerConnection.scanFile(MediaSdk.getContext(), paths, null, onScanCompletedListener);

        } catch (Exception e) {
        }
    }

    public static boolean renameFile(String oldPath, String newPath) {

        File oldFile = new File(oldPath);

        // Returns false when the old file does not exist or renameTo fails. A successful rename
        // scans both paths so the old entry is dropped and the new one indexed.
        if (oldFile.exists() && oldFile.renameTo(new File(newPath))) {

            scanFiles(new String[]{oldPath, newPath}, null);

            return true;

        } else {

            return false;
        }
    }
}
