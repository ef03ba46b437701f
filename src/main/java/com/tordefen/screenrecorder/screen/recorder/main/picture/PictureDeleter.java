/*
 * Asks the user to confirm deleting a set of image files, then deletes them off the main thread
 * and cleans up the app's records for each one. Callers first call setup with the paths, a
 * callback and two string resource ids, then call showDeleteDialog. The positive button starts
 * deletePictures, which loops over the paths in the background and, for each path, posts either
 * the cleanup in deletePicture or a skip notice through ThreadUtils.runOnUiThread. After the loop
 * a single toast reports success if at least one path was removed.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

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

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;

public class PictureDeleter {
    private Context context;
    private ArrayList<String> paths;
    private DeleteCallback callback;
    private int messageId;
    private int successMessageId;
    
    public PictureDeleter(Context context) {
        // Only the application context is kept, so holding this object does not keep an Activity
        // alive; the dialog views and broadcasts are built from it.
        this.context = context.getApplicationContext();
    }

    /**
     * Must run before showDeleteDialog: the dialog text reads messageId and the delete button
     * iterates paths, so a null list would throw inside the background task. The list is stored,
     * not copied, and is later read on another thread, so the caller must not change it until
     * deletion finishes.
     */
    public void setup(ArrayList<String> paths, DeleteCallback callback, int messageId, int successMessageId) {
        this.paths = paths;
        this.callback = callback;
        this.messageId = messageId;
        this.successMessageId = successMessageId;
    }
    
    public void showDeleteDialog() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.durec_emoji_dialog_layout, null);
        ImageView emojiView = view
                .findViewById(R.id.emoji_icon);
        emojiView.setImageResource(R.drawable.durec_emoji_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(
                View.GONE);
        TextView messageView = view
                .findViewById(R.id.emoji_message);
        // setText with an int treats messageId as a string resource id, so an unset value of 0
        // fails to resolve.
        messageView.setText(messageId);

        CustomDialog.Builder builder = new CustomDialog.Builder(context)
                .setTitle((String) null)
                .setCustomView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_common_delete,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                deletePictures(paths);
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.durec_common_cancel, null);
        if (context instanceof Activity) {
            builder.build(context).show();
        } else {
            // Without an Activity context the dialog is shown through DialogActivity
            DialogActivity.show(context, builder, true, false, null, "删除本地图片对话框");
        }
    }

    private synchronized void deletePictures(final ArrayList<String> paths) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean deleted = false;
                for (String path : paths) {
                    // A null or empty path counts as not deleted and never touches the file
                    // system; for any other path, success is whatever deleteRecursively reports.
                    boolean pathDeleted = !TextUtils.isEmpty(path) && FileHelper.deleteRecursively(new File(path));
                    // Example: with three paths where only the second is removed, onSkipped is
                    // posted twice and onDeleted once, and deleted ends up true, so the success
                    // toast is shown.
                    deleted |= pathDeleted;
                    if (pathDeleted) {
                        deletePicture(path);
                    } else {
                        notifySkipped();
                    }
                }
                showResultToast(deleted);
            }
        });
    }

    private void deletePicture(final String path) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                broadcastRemove(path);
                // Besides the file itself, the path's VideoPersistence entry and its
                // FileAttachInfoManager data are dropped (clearAll, then the three per-path keys),
                // and flush runs after all of these removals.
                VideoPersistence.deleteByPath(path);
                FileAttachInfoManager.clearAll();
                FileAttachInfoManager.removeInfo(path, "attach_classname_");
                FileAttachInfoManager.removeInfo(path, "attach_pkgname_");
                FileAttachInfoManager.removeInfo(path, "attach_appname_");
                FileAttachInfoManager.flush();
                if (callback != null) {
                    callback.onDeleted();
                }
            }
        });
    }
    
    private void notifySkipped() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSkipped();
                }
            }
        });
    }

    private void showResultToast(final boolean success) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (success) {
                    ToastUtils.show(successMessageId);
                } else {
                    ToastUtils.show(R.string.durec_del_fail);
                }
            }
        });
    }

    private void broadcastRemove(String imagePath) {
        // Sent only within the app through LocalBroadcastManager; receivers read the removed path
        // from the "key_image_path" extra.
        Intent intent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.REMOVE_IMAGE");
        intent.putExtra("key_image_path", imagePath);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
    
    /**
     * onDeleted fires once per removed path and onSkipped once per path that was empty or could
     * not be deleted; both are posted through ThreadUtils.runOnUiThread.
     */
    public interface DeleteCallback {
        void onDeleted();
        void onSkipped();
    }
}
