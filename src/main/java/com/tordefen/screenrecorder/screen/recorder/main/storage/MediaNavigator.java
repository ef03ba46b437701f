/*
 * Static entry points that open the share, delete, edit, play, merge and GIF-convert screens for
 * recorded media. The share methods each build a new ShareDialog, pass it a numeric share type
 * with a path, text or list, and show it. Delete methods set up a PictureDeleter or VideoDeleter
 * with a callback and show its confirmation dialog. Editing, merging and conversion are handed to
 * the start or launch methods of their activities. Only playVideo and processExistingVideo check
 * first that the video file exists; they show a "video not found" toast instead when it does not.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.videos.VideoDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.merge.MergeActivity;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaNavigator {
    /**
     * Uses share type 1 with a single path, the same type shareImage passes.
     */
    public static void exportVideo(Context context, String videoPath, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.share(1, videoPath, listener);
        dialog.show();
    }

    /** Share types 1 and 4 are ShareDialog's image and GIF queries. */
    public static void shareImage(Context context, String imagePath, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.share(1, imagePath, listener);
        dialog.show();
    }

    /**
     * Type 4 with one path; shareGifs uses the same type for a list of paths.
     */
    public static void shareGif(Context context, String gifPath, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.share(4, gifPath, listener);
        dialog.show();
    }

    /**
     * setShareData is the list form of share and takes the whole path list for one dialog.
     */
    public static void shareImages(Context context, ArrayList<String> imagePaths, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.setShareData(1, imagePaths, listener);
        dialog.show();
    }

    /**
     * Passes the video path with share type 4, the same type used for GIFs.
     */
    public static void compressVideo(Context context, String videoPath, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.share(4, videoPath, listener);
        dialog.show();
    }

    public static void shareGifs(Context context, ArrayList<String> gifPaths, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.setShareData(4, gifPaths, listener);
        dialog.show();
    }

    /**
     * Type 0 is used only here, and the dialog opens only after isVideoFileExisting confirms a
     * non-empty path that exists on disk.
     */
    public static void processExistingVideo(Context context, String videoPath, ShareDialog.ShareDialogListener listener) {
        if (isVideoFileExisting(videoPath)) {
            ShareDialog dialog = new ShareDialog(context);
            dialog.share(0, videoPath, listener);
            dialog.show();
        } else {
            ToastUtils.show(R.string.durec_video_not_found);
        }
    }

    /**
     * Type 3 is passed here, while shareFilteredText passes type 2 for the same kind of text
     * argument.
     */
    public static void shareText(Context context, String text, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.share(3, text, listener);
        dialog.show();
    }

    public static void shareFilteredText(Context context, String text, ShareDialog.ShareDialogListener listener) {
        ShareDialog dialog = new ShareDialog(context);
        dialog.share(2, text, listener);
        dialog.show();
    }

    /**
     * Wraps the single path in a one-element list so one PictureDeleter flow handles both single
     * and batch deletes.
     */
    public static void deletePicture(Context context, String picturePath, PictureDeleter.DeleteCallback callback) {
        ArrayList<String> tmp = new ArrayList<>();
        tmp.add(picturePath);
        deletePictures(context, tmp, callback);
    }

    /**
     * The prompt and success string resources are given to setup, and the dialog is shown straight
     * away, so callback results arrive after the user confirms.
     */
    public static void deletePictures(Context context, ArrayList<String> picturePaths, PictureDeleter.DeleteCallback callback) {
        PictureDeleter deleter = new PictureDeleter(context);
        deleter.setup(picturePaths, callback, R.string.durec_delete_picture_prompt, R.string.durec_delete_image_success);
        deleter.showDeleteDialog();
    }

    public static void editPicture(Context activity, String uri, int fromViewType) {
        PictureEditActivity.start(activity, uri, fromViewType);
    }

    /**
     * A null or empty path, or a file that is missing, gives a toast and never reaches
     * PlayerActivity.
     */
    public static void playVideo(Context context, String videoPath, String from) {
        if (!isVideoFileExisting(videoPath)) {
            ToastUtils.show(R.string.durec_video_not_found);
        } else {
            PlayerActivity.launch(context, videoPath, from);
        }
    }

    /**
     * Does no existence check; it builds a single-path VideoDeleter with a DeleteCallback and
     * shows its delete dialog.
     */
    public static void processVideo(final Context context, String videoPath, VideoDeleter.DeleteCallback listener) {
        VideoDeleter deleter = new VideoDeleter(context, videoPath);
        deleter.setCallback(listener);
        deleter.showDeleteDialog();
    }

    /**
     * The list constructor is paired with setListener (a DeleteListener), while the single-path
     * form uses setCallback.
     */
    public static void deleteVideos(final Context context, ArrayList<String> videoPaths, VideoDeleter.DeleteListener listener) {
        VideoDeleter deleter = new VideoDeleter(context, videoPaths);
        deleter.setListener(listener);
        deleter.showDeleteDialog();
    }

    public static void editVideo(Context context, String videoPath, String from) {
        VideoEditActivity.launchForVideo(context, videoPath, from);
    }

    public static void mergeVideos(Context activity, ArrayList<VideoItem> videoItems) {
        MergeActivity.launch(activity, videoItems);
    }

    public static void convertGif(Context activity, String videoPath) {
        GifConvertActivity.start(activity, videoPath);
    }

    /**
     * Same setup and strings as deletePictures, so both entry points lead to the same confirmation
     * dialog.
     */
    public static void removePictures(Context context, ArrayList<String> paths, PictureDeleter.DeleteCallback callback) {
        PictureDeleter deleter = new PictureDeleter(context);
        deleter.setup(paths, callback, R.string.durec_delete_picture_prompt, R.string.durec_delete_image_success);
        deleter.showDeleteDialog();
    }

    /**
     * Checks emptiness first so new File is never built from a null or empty path.
     */
    private static boolean isVideoFileExisting(String videoPath) {
        return !TextUtils.isEmpty(videoPath) && new File(videoPath).exists();
    }
}
