/*
 * Asks the user to confirm deleting one video or a list of videos, then deletes the files on a
 * background thread and cleans the stored records for each removed path. The constructor used
 * picks the mode. A non-empty single path goes through deleteSingleVideo and reports to
 * DeleteCallback; a non-empty list goes through deleteMultipleVideos and reports to
 * DeleteListener. Each removed path is announced on the main thread with a local DELETE_VIDEO
 * broadcast, which screens such as DuVideoEditResultActivity use to close, and a toast shows the
 * outcome.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.playup.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;

public class VideoDeleter {

    private Context context;

    private String videoFilePath;

    private ArrayList<String> videoPaths;

    private DeleteListener listener;

    private DeleteCallback callback;

    /**
     * Used by single-path deletes and by the empty-input failure. Results arrive through the
     * main-thread post.
     */
    public interface DeleteCallback {
        void onDeleteSucceeded();
        void onDeleteFailed();
    }

    /**
     * Used only by list deletes. onDeleteStarted runs on the thread that confirmed, and
     * onDeleteFinished runs through a main-thread post.
     */
    public interface DeleteListener {
        void onDeleteStarted();
        void onDeleteFinished(boolean success);
    }

    public VideoDeleter(Context context, String videoFilePath) {
        this.context = context;
        this.videoFilePath = videoFilePath;
    }

    public VideoDeleter(Context context, ArrayList<String> videoPaths) {
        this.context = context;
        this.videoPaths = videoPaths;
    }

    /**
     * When the context is an Activity, the warning dialog is shown directly. Otherwise the builder
     * is hosted in DialogActivity, because a dialog window needs an activity. Deletion starts only
     * from the positive button.
     */
    public void showDeleteDialog() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.durec_emoji_dialog_layout, null);
        contentView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
        ImageView imageView = contentView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon);
        imageView.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        contentView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
        TextView textView = contentView.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message);
        textView.setText(com.tordefen.screenrecorder.editor.R.string.durec_delete_local_video_prompt);
        CustomDialog.Builder builder = new CustomDialog.Builder(context)
                .setTitle3(null)
                .setCustomView(contentView)
                .setCancelable(true)
                .setPositiveButton(com.tordefen.screenrecorder.editor.R.string.durec_common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteVideos();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(com.tordefen.screenrecorder.editor.R.string.durec_common_cancel, null);
        if (context instanceof Activity) {
            CustomDialog dialog = builder.build(context);
            dialog.show();
        } else {
            DialogActivity.show(context, builder, true, false, null, "删除本地视频对话框");
        }
    }

    /**
     * A non-empty single path takes priority over the list. With neither, failure is reported
     * through the callback only, so a listener is not told.
     */
    private void deleteVideos() {
        if (!TextUtils.isEmpty(videoFilePath)) {
            deleteSingleVideo();
        } else if (videoPaths != null && videoPaths.size() > 0) {
            deleteMultipleVideos();
        } else {
            notifyDeleteFailed();
        }
    }

    /**
     * The lock covers only handing the work to the background thread; the file work runs outside
     * it. A file that is already gone counts as deleted, so its records are still cleaned and the
     * delete is announced.
     */
    private synchronized void deleteSingleVideo() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                File videoFile = new File(videoFilePath);
                if (!videoFile.exists() || FileHelper.deleteRecursively(videoFile)) {
                    VideoPersistence.deleteByPath(videoFilePath);
                    // Same order as the list path: clearAll, then removal of this path's attach
                    // keys, then flush.
                    FileAttachInfoManager.clearAll();
                    clearAttachInfo(videoFilePath);
                    FileAttachInfoManager.flush();
                    deleteAndNotify(videoFilePath);
                } else {
                    notifyDeleteFailed();
                }
            }
        });
    }

    /**
     * Removes the three attach-info keys stored for this path.
     */
    private void clearAttachInfo(String path){
        FileAttachInfoManager.removeInfo(path, "attach_classname_");
        FileAttachInfoManager.removeInfo(path, "attach_pkgname_");
        FileAttachInfoManager.removeInfo(path, "attach_appname_");
    }

    /**
     * The list is copied before the background work, so changes to videoPaths afterwards do not
     * affect this run. Empty entries are skipped, and a file that exists but cannot be deleted is
     * skipped without touching its records. The run succeeds if at least one path was removed. For
     * example, with entries a, an empty string and b, where b fails, only a is cleaned and
     * broadcast, and the listener gets true.
     */
    private synchronized void deleteMultipleVideos() {
        if (listener != null) {
            listener.onDeleteStarted();
        }
        final ArrayList<String> toDelete = new ArrayList<>(videoPaths);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                FileAttachInfoManager.clearAll();
                boolean deleted = false;
                for (final String path : toDelete) {
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }
                    File videoFile = new File(path);
                    if (videoFile.exists() && !FileHelper.deleteRecursively(videoFile)) {
                        continue;
                    }
                    deleted = true;
                    clearAttachInfo(path);
                    VideoPersistence.deleteByPath(path);
                    // path is final within each iteration, so each posted broadcast carries its
                    // own path.
                    ThreadUtils.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            broadcastDelete(path);
                        }
                    });
                }
                FileAttachInfoManager.flush();
                // One summary toast and one listener call cover the whole run. They are posted
                // after all the per-path broadcasts have been posted.
                if (deleted) {
                    ThreadUtils.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(com.tordefen.screenrecorder.editor.R.string.durec_del_success);
                            if (listener != null) {
                                listener.onDeleteFinished(true);
                            }
                        }
                    });
                } else {
                    ThreadUtils.postOnMain(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(com.tordefen.screenrecorder.editor.R.string.durec_del_fail);
                            if (listener != null) {
                                listener.onDeleteFinished(false);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs on the main thread: the broadcast is sent first, then the success toast and the
     * callback.
     */
    private void deleteAndNotify(final String path) {
        ThreadUtils.postOnMain(new Runnable() {
            @Override
            public void run() {
                broadcastDelete(path);
                ToastUtils.show(com.tordefen.screenrecorder.editor.R.string.durec_del_success);
                if (callback != null) {
                    callback.onDeleteSucceeded();
                }
            }
        });
    }

    private void notifyDeleteFailed() {
        ThreadUtils.postOnMain(new Runnable() {
            @Override
            public void run() {
                ToastUtils.show(com.tordefen.screenrecorder.editor.R.string.durec_del_fail);
                if (callback != null) {
                    callback.onDeleteFailed();
                }
            }
        });
    }

    /**
     * Sent through the local broadcast manager of the stored context, so only receivers in this
     * app's process see it.
     */
    private void broadcastDelete(String path) {
        Intent intent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO");
        intent.putExtra("key_video_path", path);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Read when the result is posted, so setting it before the user confirms is enough.
     */
    public void setCallback(DeleteCallback callback) {
        this.callback = callback;
    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }

}
