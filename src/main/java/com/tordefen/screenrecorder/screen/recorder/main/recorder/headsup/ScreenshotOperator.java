/*
 * Static helpers for a saved screenshot: open it in the media preview, save a bitmap in the
 * background, or delete, share or edit it, each action reporting an event under the caller's
 * reportTag. The preview, share and edit paths check the path and that the file exists before
 * handing off to MediaPreviewBuilder or MediaNavigator. The save path writes a JPEG into the
 * screenshot directory and records it with RecordFileManager. Delete and share results arrive
 * later through callbacks, which add success, failure or share-target events.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class ScreenshotOperator {

    static void onDeleteSuccess(String reportTag) {
        reportDeleteSuccess(reportTag);
    }

    static void onDeleteFail(String reportTag) {
        reportDeleteFail(reportTag);
    }

    public interface ScreenshotCallback {
        void onResult(String path);
    }

    /**
     * An empty path only logs and a missing file only shows a toast; neither reports a preview.
     */
    public static void watchScreenshot(Context context, String path, String reportTag) {
        if (TextUtils.isEmpty(path)) {
            Logger.error("LocalScreenshotOperator", "watchScreenshot: the screenshot path is empty");
            return;
        }

        if (!FileHelper.fileExists(path)){
            ToastUtils.showLong(R.string.durec_picture_not_found);
            return;
        }

        ArrayList<String> filePathList = new ArrayList<>();
        filePathList.add(path);
        // The preview opens on a one-item list at index 0, marked as coming from the notification.
        MediaPreviewBuilder.create()
                .setPaths(filePathList)
                .setCurrentItem(0)
                .setFrom("notification")
                .launch(context);
        reportPreview(reportTag);
    }

    /**
     * A null bitmap answers null at once on the caller's thread; otherwise saving runs on a
     * background thread and the result is posted to the main thread.
     */
    public static void saveScreenshotAsync(final Context context, final Bitmap bitmap, final ScreenshotCallback callback) {
        if (bitmap == null) {
            if (callback != null) {
                callback.onResult(null);
            }
            return;
        }
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                String savedPath = null;
                try {
                    savedPath = saveBitmap(bitmap);
                    // Only a non-empty path is added to the record list, so a failed compression
                    // leaves no record.
                    if (!TextUtils.isEmpty(savedPath)) {
                        RecordFileManager.addImageRecord(context, savedPath, false);
                    }
                } catch (StoragePaths.StorageDirException e) {
                    //继续
                }

                // A StorageDirException leaves savedPath null, so the callback hears of a failed
                // save instead of the error leaving the background thread.
                if (callback != null) {
                    final String finalPath = savedPath;
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(finalPath);
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns whatever compressToFile returns, written at JPEG quality 100.
     */
    private static String saveBitmap(Bitmap bitmap) throws StoragePaths.StorageDirException {
        if (bitmap == null)
            return null;

        String name = createScreenshotName();
        String picPath = StoragePaths.RecordMasterEditDirs.getScreenshotDir()
                + File.separator
                + name
                + ".jpg";
        File picFile = new File(picPath);
        // Names only go down to the second, so two saves in the same second share one file; the
        // older file is deleted and the newer one takes its place.
        if (picFile.exists()) {
            picFile.delete();
        }

        return BitmapUtils.compressToFile(picFile, bitmap, Bitmap.CompressFormat.JPEG, 100);
    }

    private static String createScreenshotName(){
        return new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime())
                + "_rmscr";
    }

    /**
     * The click is reported right away; success or failure is reported later, from onDeleted or
     * onSkipped.
     */
    public static void deleteScreenshot(Context context, String path, final String reportTag) {
        MediaNavigator.deletePicture(context, path, new PictureDeleter.DeleteCallback() {
            @Override
            public void onDeleted() {
                onDeleteSuccess(reportTag);
            }

            @Override
            public void onSkipped() {
                onDeleteFail(reportTag);
            }
        });
        reportDeleteClick(reportTag);
    }

    public static void shareScreenshot(Context context, String path, final String reportTag) {
        if (context == null) {
            Logger.error("LocalScreenshotOperator", "shareScreenshot: context == null");
            return;
        }

        if (TextUtils.isEmpty(path)) {
            Logger.error("LocalScreenshotOperator", "shareScreenshot: the path is empty");
            return;
        }

        if (!FileHelper.fileExists(path)){
            ToastUtils.showLong(R.string.durec_picture_not_found);
            return;
        }

        // Any ".gif" after the first character selects the GIF path; everything else is shared as
        // an image.
        boolean isOutputGif = path.indexOf(".gif") > 0;
        if (isOutputGif) {
            MediaNavigator.compressVideo(context, path, new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String shareApp, String favoriteApp) {
                    // The tag joins the caller's tag, the chosen app and, if present, the favorite
                    // app: tag "home" with app "mail" and no favorite gives "home_mail".
                    String finalReportTag = reportTag + "_" + shareApp;
                    if (!TextUtils.isEmpty(favoriteApp)) {
                        finalReportTag += "_" + favoriteApp;
                    }
                    reportShareGif(finalReportTag);
                }

                @Override
                public void onDismissed() {
                }
            });
            // Only the GIF path reports a click; the image path reports only completed shares.
            reportShareGifClick(reportTag);
        } else {
            MediaNavigator.exportVideo(context, path, new ShareDialog.ShareDialogListener() {
                @Override
                public void onShared(String shareApp, String favoriteApp) {
                    String finalReportTag = reportTag + "_" + shareApp;
                    if (!TextUtils.isEmpty(favoriteApp)) {
                        finalReportTag += "_" + favoriteApp;
                    }
                    reportShareImage(finalReportTag);
                }

                @Override
                public void onDismissed() {
                }
            });
        }
    }

    public static void editScreenshot(Context context, String path, String reportTag) {
        // Same checks as shareScreenshot, in the same order, before opening the editor and
        // reporting.
        if (context == null) {
            Logger.error("LocalScreenshotOperator", "editScreenshot: context == null");
            return;
        }

        if (TextUtils.isEmpty(path)) {
            Logger.error("LocalScreenshotOperator", "editScreenshot: the path is empty");
            return;
        }

        if (!FileHelper.fileExists(path)){
            ToastUtils.showLong(R.string.durec_picture_not_found);
            return;
        }

        MediaNavigator.editPicture(context, path, 0);
        reportEdit(reportTag);
    }

    private static void reportPreview(String tag) {
        ReportHelper.getInstance().reportEvent("local_images", "preview_image", tag);
    }

    private static void reportEdit(String tag) {
        ReportHelper.getInstance().reportEvent("local_images", "edit_image", tag);
    }

    private static void reportDeleteClick(String tag) {
        ReportHelper.getInstance().reportEvent("record_details", "image_del_click", tag);
    }

    private static void reportDeleteSuccess(String tag) {
        ReportHelper.getInstance().reportEvent("record_details", "delete_image_success", tag);
    }

    private static void reportDeleteFail(String tag) {
        ReportHelper.getInstance().reportEvent("record_details", "delete_image_fail", tag);
    }

    private static void reportShareGifClick(String tag) {
        ReportHelper.getInstance().reportEvent("record_details", "share_gif_click", tag);
    }

    private static void reportShareGif(String tag) {
        ReportHelper.getInstance().reportEvent("record_details", "share_gif", tag);
    }


    private static void reportShareImage(String tag) {
        ReportHelper.getInstance().reportEvent("local_images", "share_image", tag);
    }

}
