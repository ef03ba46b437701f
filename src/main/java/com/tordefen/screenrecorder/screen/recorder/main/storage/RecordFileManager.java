/*
 * Scans the app's recording folders for .mp4 videos and its screenshot, edit and GIF folders for
 * pictures, and builds LocalVideo and PictureItem entries from them. Folder lists come from
 * StoragePaths, which gives the internal and the external copy of each folder when they exist. A
 * file's date and duration come first from its VideoPersistence record, matched by absolute path.
 * Failing that they come from a MediaStore query, and last from the file itself. New videos and
 * images are inserted into VideoPersistence and announced by local broadcast.
 * cleanMissingVideoRecords drops records whose files are gone, at most once a week, using a
 * timestamp kept in AppSettings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureItem;
import com.tordefen.screenrecorder.screen.recorder.main.video.LocalVideo;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;
import com.tordefen.screenrecorder.screen.recorder.media.metadata.FileMetadata;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class RecordFileManager {

    /**
     * Creates the folder when it is missing, then lists it. listFiles returns null for an
     * unreadable path, and that is treated like an empty folder. Subfolders are skipped, and
     * loadVideoInfo's null result filters out files that are not videos.
     */
    private static List<LocalVideo> listVideosInDir(Context context, String path) {
        Logger.info("DuFileManager", "path:" + path);
        FileHelper.ensureDirectory(path);
        File dir = new File(path);
        File[] listFiles = dir.listFiles();
        List<LocalVideo> videoList = new ArrayList<LocalVideo>();
        if (listFiles != null && listFiles.length > 0) {
            for (File f : listFiles) {
                if (f.isFile()) {
                    LocalVideo video = loadVideoInfo(context, f);
                    if (video != null) {
                        videoList.add(video);
                    }
                }
            }
        }
        return videoList;
    }

    /**
     * Returns null when the file is gone or its name has no ".mp4". Otherwise it fills in size,
     * path and titles from the file, and date, duration and flags by the fallback order below.
     * Dates are in seconds.
     */
    public static LocalVideo loadVideoInfo(Context context, File f) {
        if (!f.exists()) {
            return null;
        }

        LocalVideo video = new LocalVideo();
        String absolutePath = f.getAbsolutePath();
        String title = f.getName();
        // lastIndexOf finds ".mp4" anywhere in the name, not only at the end: "clip.mp4.bak" is
        // accepted, with simple title "clip".
        int index = title.lastIndexOf(".mp4");
        if (index < 0) {
            return null;
        }
        String simpleTitle = title.substring(0, index);
        long videoDate = -1;
        long videoDuration = -1;
        boolean hasWatermark = false;
        boolean isRepaired = false;

        // A stored record takes precedence, and it is the only source of the watermark and
        // repaired flags; the other branches leave both false.
        LocalVideo videoRecord = VideoPersistence.queryByPath(absolutePath);
        if (videoRecord != null) {
            videoDate = videoRecord.getDate();
            videoDuration = videoRecord.getDurationMs();
            hasWatermark = videoRecord.getHasWatermark();
            isRepaired = videoRecord.isRepaired();
        } else {
            LocalVideo storeVideo = queryMediaStoreInfo(context, absolutePath);
            // The MediaStore values are used only when both date and duration are non-zero;
            // otherwise the file is read directly.
            if (storeVideo != null && storeVideo.getDate() != 0 && storeVideo.getDurationMs() != 0) {
                videoDate = storeVideo.getDate();
                videoDuration = storeVideo.getDurationMs();
            } else {
                // lastModified is in milliseconds; dividing by 1000 matches the seconds used by
                // MediaStore's DATE_ADDED and by addVideoRecord.
                videoDate = f.lastModified() / 1000;
                videoDuration = FileHelper.extractDuration(absolutePath);
            }
        }
        video.setDate(videoDate);
        video.setDurationMs(videoDuration);
        video.setTitle(title);
        video.setSimpleTitle(simpleTitle);
        video.setSize(f.length());
        video.setLocalPath(absolutePath);
        video.setHasWatermark(hasWatermark);
        video.setRepaired(isRepaired);
        return video;
    }

    /**
     * Concatenates the videos from the recordmaster root, VideoEdit and Repaired folders, in that
     * order, with the internal copy before the external one for each. Listing the root returns
     * only the files directly in it, so videos in the subfolders are not counted twice.
     */
    public static List<LocalVideo> listRecordedVideos(Context context) {
        List<LocalVideo> list = new ArrayList<LocalVideo>();
        String[] localDirs = StoragePaths.VideoEditDirs.getRecordMasterDirs();
        for (String path : localDirs) {
            // Blank entries are skipped; toNonNullArray can return null slots when a root is
            // unavailable.
            if (!TextUtils.isEmpty(path)) {
                List<LocalVideo> videoList = listVideosInDir(context, path);
                list.addAll(videoList);
            }
        }

        localDirs = StoragePaths.VideoEditDirs.getVideoEditDirs();
        for (String path : localDirs) {
            if (!TextUtils.isEmpty(path)) {
                List<LocalVideo> videoList = listVideosInDir(context, path);
                list.addAll(videoList);
            }
        }

        //for repaired video
        localDirs = StoragePaths.VideoEditDirs.getRepairedDirs();
        for (String path : localDirs) {
            if (!TextUtils.isEmpty(path)) {
                List<LocalVideo> videoList = listVideosInDir(context, path);
                list.addAll(videoList);
            }
        }
        return list;
    }

    /**
     * Unlike listVideosInDir this never creates the folder: a missing path simply yields an empty
     * list.
     */
    private static List<File> listFilesInDir(String path) {
        List<File> list = new ArrayList<File>();
        File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            File[] listFiles = dir.listFiles();
            if (listFiles != null && listFiles.length > 0) {
                for (File f : listFiles) {
                    if (f != null && f.isFile()) {
                        list.add(f);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Collects every file in the hidden ".recording" subfolder of each recordmaster root, with no
     * extension filter.
     */
    public static List<File> listRecordingTempFiles() {
        List<File> list = new ArrayList<File>();
        String[] paths = StoragePaths.VideoEditDirs.getRecordMasterDirs();
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                List<File> fileList = listFilesInDir(path + "/.recording");
                list.addAll(fileList);
            }
        }
        return list;
    }

    /* in millisecond */
    public static long getVideoDuration(String path) {
        long duration = 0L;
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    FileMetadata metadata = FileMetadata.parse(file);
                    if (metadata != null) {
                        duration = metadata.getDurationMs();
                    }
                } catch (Exception ex) {
                    Logger.error("DuFileManager", "read file err: " + Log.getStackTraceString(ex));
                }
            }
        }
        return duration;
    }

    /**
     * The name is the local time in yyyyMMdd_HHmmss plus ".mp4", so two calls within the same
     * second give the same path. The root folder is created first, and a StorageDirException is
     * thrown when that fails.
     */
    public static String createVideoFilePath() throws StoragePaths.StorageDirException {
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dateStr = sdFormat.format(currentDate);
        String videoDir = StoragePaths.VideoEditDirs.getRecordMasterRootDir();
        if (videoDir != null) {
            return videoDir + File.separator + dateStr + ".mp4";
        }
        return null;
    }

    public static String sanitizeFileName(String name) {
        // Removes every character out of \ / : * ? < > | and the double quote, e.g. "a:b?.mp4"
        // becomes "ab.mp4".
        return Pattern.compile("[\\\\/:*?<>|\"]").matcher(name).replaceAll("");
    }

    /* Stores the video's record on a worker thread and announces the new video */
    public static void addVideoRecord(final Context context, final String localPath, final boolean withWatermark, final boolean isRepaired) {
        // Returns at once; the record insert and the broadcast happen later on the ThreadUtils
        // worker.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                LocalVideo video = new LocalVideo();
                video.setLocalPath(localPath);
                // The duration is extracted once and used for both saveVideo and the stored
                // record.
                long durationMs = FileHelper.extractDuration(localPath);
                video.setDurationMs(durationMs);
                FileHelper.saveVideo(localPath, durationMs);
                // The stored date is the insertion time in seconds, not the file's own time.
                video.setDate(System.currentTimeMillis() / 1000);
                video.setHasWatermark(withWatermark);
                video.setRepaired(isRepaired);
                VideoPersistence.insert(video);
                // Sent only after the insert, so a receiver that queries VideoPersistence for this
                // path finds the record.
                Intent intent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.VIDEO_CREATED");
                intent.putExtra("key_video_path", localPath);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    /* Stores the image's record and announces the new image */
    public static void addImageRecord(final Context context, String localPath, final boolean withWatermark) {
        // Unlike addVideoRecord this runs on the caller's thread, and it leaves the repaired flag
        // unset.
        LocalVideo video = new LocalVideo();
        video.setLocalPath(localPath);
        // for image set 0
        video.setDurationMs(0);
        video.setDate(System.currentTimeMillis() / 1000);
        video.setHasWatermark(withWatermark);
        VideoPersistence.insert(video);
        Context applicationContext = context.getApplicationContext();
        Intent intent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.ADD_NEW_IMAGE");
        intent.putExtra("key_image_path", localPath);
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }


    /* Removes records whose files no longer exist, at most once every seven days. */
    public static void cleanMissingVideoRecords() {
        // The last run time is read from AppSettings' download-video-detail time, which the pass
        // below overwrites when it finishes.
        long lastTime = AppSettings.getDownloadVideoDetailTime();
        long currentTime = System.currentTimeMillis();
        // 86400000 ms per day
        long currentDay = (currentTime + TimeZone.getDefault().getOffset(currentTime))
                / 86400000L;
        // Both times are shifted by the default time zone's offset before dividing, so days are
        // counted from local midnight.
        long lastDay = (lastTime + TimeZone.getDefault().getOffset(lastTime))
                / 86400000L;
        // Days are compared as calendar days, not as 7×24 hours: a run at 23:59 on day D makes the
        // next one due at 00:00 on day D+7, 6 days and 1 minute later.
        if (currentDay - lastDay < 7) {
            return;
        }
        final long requestTime = currentTime;
        // The scan runs on a new thread named "FileManager", so the caller is not blocked by the
        // file checks.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<LocalVideo> videoList = VideoPersistence.queryAll();
                ArrayList<String> unusedList = new ArrayList<String>();
                if (videoList != null && videoList.size() > 0) {
                    for (LocalVideo video : videoList) {
                        String path = video.getLocalPath();
                        File file = new File(path);
                        // Any record whose path no longer exists on disk is queued for deletion;
                        // all of them are deleted in a single call afterwards.
                        if (!file.exists()) {
                            unusedList.add(path);
                        }
                    }
                }
                if (unusedList.size() > 0) {
                    VideoPersistence.deleteAllPaths(unusedList);
                }
                // Stored even when nothing was removed, which starts the next seven-day wait; if
                // the thread fails before this line, the next call tries again.
                AppSettings.setDownloadVideoDetailTime(requestTime);
            }
        }, "FileManager");
        thread.start();
    }

    /**
     * Picks the table from the extension: the images table for .png/.jpeg/.jpg, the video table
     * for .mp4, and otherwise the generic files table with all columns. Returns null only when the
     * resolver or the cursor is null. Otherwise it returns a LocalVideo that is filled only when a
     * row matched and the extension is one of those handled.
     */
    public static LocalVideo queryMediaStoreInfo(Context context, String filePath) {
        LocalVideo video = null;
        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        if (resolver != null) {
            Uri uri = MediaStore.Files.getContentUri("external");
            // Matches the DATA column exactly against the absolute path, passing the path as a
            // bound argument rather than splicing it into the SQL.
            String selection = MediaStore.MediaColumns.DATA + "=?";
            String[] selectionArgs = new String[]{
                    filePath
            };
            String[] projection = null;
            if (filePath.endsWith(".png") || filePath.endsWith(".jpeg")
                    || filePath.endsWith(".jpg")) {
                // image
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{
                        MediaStore.Images.ImageColumns.DATE_ADDED
                };
            } else if (filePath.endsWith(".mp4")) {
                // video file
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                projection = new String[]{
                        MediaStore.MediaColumns.DATE_ADDED,
                        MediaStore.Video.VideoColumns.DURATION,
                };
            }
            Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, null);
            if (cursor != null) {
                video = new LocalVideo();
                // Only the first matching row is read. Image files get just a date, and .mp4 files
                // get a date and a duration.
                if (cursor.moveToNext()) {
                    if (filePath.endsWith(".png") || filePath.endsWith(".jpeg")
                            || filePath.endsWith(".jpg")) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED);
                        video.setDate(cursor.getLong(index));
                    } else if (filePath.endsWith(".mp4")) {
                        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
                        long date = cursor.getLong(index);

                        int durationIndex = cursor
                                .getColumnIndex(MediaStore.Video.VideoColumns.DURATION);
                        long duration = cursor.getLong(durationIndex);

                        video.setDate(date);
                        video.setDurationMs(duration);
                    }
                }
                cursor.close();
            }
        }
        return video;
    }

    /**
     * Collects pictures from the screenshot, edit and GIF folders, in that order, with the
     * internal copy before the external one for each.
     */
    public static List<PictureItem> listRecordedPictures(Context context) {
        List<PictureItem> list = new ArrayList<PictureItem>();
        String[] localDirs = StoragePaths.RecordMasterEditDirs.getScreenshotDirs();
        for (String path : localDirs) {
            if (!TextUtils.isEmpty(path)) {
                List<PictureItem> videoList = listPicturesInDir(context, path);
                list.addAll(videoList);
            }
        }
        localDirs = StoragePaths.RecordMasterEditDirs.getEditDirs();
        for (String path : localDirs) {
            if (!TextUtils.isEmpty(path)) {
                List<PictureItem> videoList = listPicturesInDir(context, path);
                list.addAll(videoList);
            }
        }
        localDirs = StoragePaths.RecordMasterEditDirs.getGifDirs();
        for (String path : localDirs) {
            if (!TextUtils.isEmpty(path)) {
                List<PictureItem> videoList = listPicturesInDir(context, path);
                list.addAll(videoList);
            }
        }
        return list;
    }

    /**
     * Same scan as listVideosInDir: it creates a missing folder, skips subfolders and drops files
     * that loadPictureInfo rejects.
     */
    private static List<PictureItem> listPicturesInDir(Context context, String path) {
        Logger.info("DuFileManager", "path:" + path);
        FileHelper.ensureDirectory(path);
        File dir = new File(path);
        File[] listFiles = dir.listFiles();
        List<PictureItem> pictureList = new ArrayList<>();
        if (listFiles != null && listFiles.length > 0) {
            for (File f : listFiles) {
                if (f.isFile()) {
                    PictureItem video = loadPictureInfo(context, f);
                    if (video != null) {
                        pictureList.add(video);
                    }
                }
            }
        }
        return pictureList;
    }

    /**
     * Accepts names that contain ".jpg", ".gif" or ".png" anywhere. A ".jpeg" name does not
     * contain ".jpg", so it is rejected here even though queryMediaStoreInfo handles it.
     */
    public static PictureItem loadPictureInfo(Context context, File f) {
        if (!f.exists()) {
            return null;
        }
        PictureItem pictureItem = new PictureItem();
        String fileName = f.getName();
        int index = fileName.lastIndexOf(".jpg");
        int indexGif = fileName.lastIndexOf(".gif");
        int indexPng = fileName.lastIndexOf(".png");
        if (index < 0 && indexGif < 0 && indexPng < 0) {
            return null;
        }
        // GIFs of 1024 bytes or less are rejected; the other picture types have no size check.
        if (indexGif >= 0 && f.length() <= 1024) {
            return null;
        }
        String path = f.getAbsolutePath();
        // File.hashCode is derived from the path, so the index is stable for a given path but is
        // not guaranteed to be unique.
        pictureItem.setIndex(f.hashCode());
        pictureItem.setPath(path);
        // Same precedence as for videos, but only a date is needed, so a MediaStore row is used
        // whenever its date is non-zero.
        LocalVideo item = VideoPersistence.queryByPath(path);
        long time = 0;
        if (item != null) {
            time = item.getDate();
        } else {
            LocalVideo video = queryMediaStoreInfo(context, path);
            if (video != null && video.getDate() != 0) {
                time = video.getDate();
            } else {
                time = f.lastModified() / 1000;
            }
        }
        pictureItem.setDate(time);
        return pictureItem;
    }
}
