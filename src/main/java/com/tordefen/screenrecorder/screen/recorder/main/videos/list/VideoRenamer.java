/*
 * Renames a local video file through a RenameDialog and keeps the app's records in step. On
 * confirm, doRename builds the new .mp4 path beside the old file, refuses a name already used by a
 * listed video and renames the file on disk. It then updates the matching card, moves per-file
 * attach info and the stored path, and tells the caller which row changed. The dialog stays open
 * only when the name is taken, so the user can edit it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.event.FileAttachInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader.LocalVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class VideoRenamer {

    public interface RenameListener {
        void onRenamed(int videoIndex);
    }

    public static void rename(Context context, final LocalVideoInfo videoInfo, final ArrayList<CardItem> visibleItems, final RenameListener listener) {
        showRenameDialog(context, videoInfo, visibleItems, listener);
    }

    private static void showRenameDialog(Context context, final LocalVideoInfo videoInfo, final ArrayList<CardItem> visibleItems, final RenameListener listener) {
        final RenameDialog dialog = new RenameDialog(context);
        // The dialog starts with the name without its extension, fully selected.
        dialog.setName(videoInfo.displayName);
        dialog.setConfirmListener(new RenameDialog.ConfirmListener() {
            @Override
            public void onConfirm(String name) {
                // 0 -> rename successfully; 1 -> rename failed; 2 -> name already exists
                int result = doRename(videoInfo.filePath, name, visibleItems, listener);
                // A taken name keeps the dialog open with a toast; success and failure both close
                // it.
                if (result == 2)
                    ToastUtils.show(R.string.durec_rename_video_name_exist);
                else {
                    if (result == 1)
                        ToastUtils.show(R.string.durec_rename_video_failed);
                    else if (result == 0)
                        ToastUtils.show(R.string.durec_rename_video_success);
                    dialog.dismiss();
                }
                LocalDetailsReport.reportRenameConfirm();
            }
        });
        dialog.show();
        LocalDetailsReport.reportRename();
    }

    /**
     * Returns 0 on success or when nothing changes, 1 on failure and 2 on a name clash. Example:
     * for dir/a.mp4 and the name "a", nothing is renamed and 0 comes back; for the name "b", the
     * target is dir/b.mp4.
     */
    private static int doRename(String filePath, String newName, ArrayList<CardItem> visibleItems, RenameListener listener) {
        File file = new File(filePath);
        if (TextUtils.equals(file.getName(), newName + ".mp4")) {
            // no change
            return 0;
        } else {
            String newPath = file.getParent() + File.separator + newName + ".mp4";
            // The clash check looks only at the file paths of video cards in visibleItems.
            if (containsPath(newPath, visibleItems)) {
                // already exists a file with same new name
                return 2;
            } else {
                if (FileHelper.renameFile(filePath, newPath)) {
                    // The card is found by its old path, which is why the lookup comes before its
                    // fields change; 1 is returned when no video card matches.
                    int videoIndex = indexOfPath(filePath, visibleItems);
                    if (videoIndex != -1) {
                        CardItem item = visibleItems.get(videoIndex);
                        if (item.getType() == 1) {
                            LocalVideoInfo newVideoInfo = (LocalVideoInfo) item.getData();
                            // The title keeps the extension and the display name does not,
                            // matching how the dialog was filled.
                            newVideoInfo.title = newName + ".mp4";
                            newVideoInfo.displayName = newName;
                            newVideoInfo.filePath = newPath;

                            if (listener != null) {
                                listener.onRenamed(videoIndex);
                            }

                            FileAttachInfoManager.clearAll();
                            // Attach info under three key prefixes is copied to the new path
                            // before it is removed from the old one, and then written out by
                            // flush.
                            FileAttachInfoManager.copyInfo(filePath, newPath, "attach_classname_");
                            FileAttachInfoManager.copyInfo(filePath, newPath, "attach_pkgname_");
                            FileAttachInfoManager.copyInfo(filePath, newPath, "attach_appname_");
                            FileAttachInfoManager.removeInfo(filePath, "attach_classname_");
                            FileAttachInfoManager.removeInfo(filePath, "attach_pkgname_");
                            FileAttachInfoManager.removeInfo(filePath, "attach_appname_");
                            FileAttachInfoManager.flush();

                            // The stored path is updated last, and 0 is returned only after all of
                            // these steps.
                            VideoPersistence.updatePath(filePath, newPath);
                            return 0;
                        }
                    }
                }
                return 1;
            }
        }
    }

    /**
     * Scans in order for the first type-1 card whose path matches; gives -1 when none does or the
     * list is null.
     */
    private static int indexOfPath(String path, ArrayList<CardItem> data) {
        int index = -1;
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                CardItem item = data.get(i);
                if (item.getType() == 1) {
                    LocalVideoInfo videoInfo = (LocalVideoInfo) item.getData();
                    if (TextUtils.equals(path, videoInfo.filePath)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * The same scan as indexOfPath, returning whether any match exists.
     */
    private static boolean containsPath(String path, ArrayList<CardItem> data) {
        boolean contains = false;
        if (data != null) {
            Iterator<CardItem> iterator = data.iterator();
            while (iterator.hasNext()) {
                CardItem item = iterator.next();
                if (item.getType() == 1) {
                    LocalVideoInfo videoInfo = (LocalVideoInfo) item.getData();
                    if (TextUtils.equals(path, videoInfo.filePath)) {
                        contains = true;
                        break;
                    }
                }
            }
        }
        return contains;
    }
}
