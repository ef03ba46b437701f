/*
 * Video editor screen opened from the shortcut flow. start() passes the video path and a source
 * tag as extras and adds NEW_TASK, which lets a non-activity context launch it, plus CLEAR_TOP.
 */
package com.tordefen.screenrecorder.screen.recorder.main.shortcut;

import android.content.Context;
import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditActivity;

public class VideoEdit2Activity extends VideoEditActivity {


    public static void start(Context context, String path, String from) {
        Intent intent = new Intent(context, VideoEdit2Activity.class);
        intent.putExtra("extra_video_path", path);
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
}
