package com.tordefen.screenrecorder.screen.recorder.main.shortcut;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** The "edit video" shortcut: it asks for a video, then opens the editor on it. */
@RunWith(RobolectricTestRunner.class)
public class VideoEditShortcutActivityTest {

    @Test
    public void picksAVideoAndOpensTheEditorOnIt() {
        Intent shortcut = new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(),
                VideoEditShortcutActivity.class.getName());
        VideoEditShortcutActivity activity = Robolectric.buildActivity(VideoEditShortcutActivity.class, shortcut)
                .setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());
        // the picker it opens lists videos
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().get();
        assertNotNull(picker.getSupportFragmentManager().findFragmentByTag("video_fragment"));

        ArrayList<VideoItem> picked = new ArrayList<>();
        picked.add(new VideoItem(new MediaItem(1, "/sdcard/Movies/a.mp4", 0, 5000, MediaItem.MediaType.VIDEO), "a", 5000, 1280, 720));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoEdit2Activity.class.getName(), editor.getComponent().getClassName());
        assertEquals("/sdcard/Movies/a.mp4", editor.getStringExtra("extra_video_path"));
        assertTrue(activity.isFinishing());
    }
}
