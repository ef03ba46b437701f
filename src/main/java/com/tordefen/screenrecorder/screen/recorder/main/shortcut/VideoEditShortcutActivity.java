/*
 * Entry activity behind a home-screen edit shortcut. On create it opens a single-video picker for
 * a result and reports the click. When the picker returns OK with a selection, it opens
 * VideoEdit2Activity on the first item tagged "shortcut". It then finishes in every case.
 * createShortcut adds the launcher shortcut on a background thread and shows a toast.
 */
package com.tordefen.screenrecorder.screen.recorder.main.shortcut;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.ShortcutReceiver;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ShortcutUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;

public class VideoEditShortcutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Picker settings: no camera, data type 0, at most one item, no preview. Request code 123
        // must match the check in onActivityResult.
        MediaPickerBuilder.create()
                .setShowCamera(false)
                .setDataType(0)
                .setMaxCount(1)
                .setPreviewEnabled(false)
                .setToolBarString(getString(R.string.durec_select_video))
                .startForResult(this, 123);
        reportShortcutClick();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 123) {
            if (null != data) {
                // With max count 1 only the first item matters; an empty or missing list launches
                // nothing.
                ArrayList<VideoItem> videoItems = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (null != videoItems && videoItems.size() > 0) {
                    VideoEdit2Activity.start(VideoEditShortcutActivity.this,
                            videoItems.get(0).getPath(), "shortcut");
                }
            }
        }
        // Runs whatever the result, so a cancelled or empty pick simply closes this screen.
        finish();
    }

    private void reportShortcutClick() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("trim_details", "editshortcut_click", null);
    }

    @Override
    public String getActivityAlias2() {
        return "编辑功能快捷方式";
    }

    /**
     * The name is resolved on the calling thread and captured by the task. The toast shows as soon
     * as the task is queued, without waiting for addShortcut to run.
     */
    public static void createShortcut(final Context context) {
        final String shortcutName = context.getString(R.string.durec_video_edit_shortcut);
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                ShortcutUtils.addShortcut(context.getApplicationContext(),
                        shortcutName, R.drawable.durec_video_edit_shortcut_icon,
                        VideoEditShortcutActivity.class.getName(),
                        ShortcutReceiver.class.getName());
            }
        });
        ToastUtils.showLong(context.getResources().getString(R.string.durec_created_screen_videos_shortcut,
                shortcutName));
    }
}
