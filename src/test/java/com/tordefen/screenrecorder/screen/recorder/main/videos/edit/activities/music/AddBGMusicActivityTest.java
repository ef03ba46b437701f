package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.AudioItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The music screen reads the video's length and opens it in the device's frame decoder when it
 * resumes; the player then opens the video as the screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class AddBGMusicActivityTest {

    private AddBGMusicActivity open(VideoEditInfo info) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        AddBGMusicActivity.start(app, info.videoPath);
        AddBGMusicActivity activity = Robolectric.buildActivity(AddBGMusicActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 1280, 720);
        return activity;
    }

    private static VideoEditInfo.MusicItem music(String name, long start, long end) {
        VideoEditInfo.MusicItem item = new VideoEditInfo.MusicItem();
        item.displayName = name;
        item.path = "/sdcard/" + name + ".mp3";
        item.rangeEnd = 3000;
        item.startTime = start;
        item.endTime = end;
        return item;
    }

    @Test
    public void musicInsideTrimIsKeptAndMusicAfterItDropped() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        info.trimRange = new VideoEditInfo.TimeRange();
        info.trimRange.end = 6000;
        info.musicInfo = new VideoEditInfo.MusicInfo();
        info.musicInfo.items = new ArrayList<>();
        info.musicInfo.items.add(music("after", 7000, 9000));
        info.musicInfo.items.add(music("inside", 1000, 4000));
        AddBGMusicActivity activity = open(info);
        activity.findViewById(R.id.durec_save).performClick();

        List<VideoEditInfo.MusicItem> saved = EditInfoHolder.getEditInfo().musicInfo.items;
        assertEquals(1, saved.size());
        assertEquals("inside", saved.get(0).displayName);
        assertEquals(1000, saved.get(0).startTime);
        assertEquals(4000, saved.get(0).endTime);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pickedAudioThatCannotBeDecodedIsNotAdded() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        AddBGMusicActivity activity = open(info);
        activity.findViewById(R.id.add_music_left_btn).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1000, picker.requestCode);

        AudioItem audio = new AudioItem();
        audio.setPath(EditTestSupport.videoFile());
        audio.setDisplayName("song");
        audio.setDuration2(3000);
        ArrayList<AudioItem> picked = new ArrayList<>();
        picked.add(audio);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        EditTestSupport.settle();
        assertEquals(activity.getString(R.string.durec_play_audio_error), EditTestSupport.toastText());
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().musicInfo.items);
    }
}
