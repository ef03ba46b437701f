package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerActivity;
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

import java.io.File;
import java.nio.ByteBuffer;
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
        audio.setAudioDuration(3000);
        ArrayList<AudioItem> picked = new ArrayList<>();
        picked.add(audio);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        EditTestSupport.settle();
        assertEquals(activity.getString(R.string.durec_play_audio_error), EditTestSupport.toastText());
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().musicInfo.items);
    }

    @Test
    public void aLongSongShowsItsWholeLengthInTheRangePicker() throws Exception {
        // an AAC song of 40 min in two frames of 20 min
        File song = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.m4a");
        writeSong(song, 2, 1_200_000_000L);

        BGMRangePickView picker = new BGMRangePickView(RuntimeEnvironment.getApplication());
        picker.setDataSource(song.getPath());
        assertEquals("40:00", ((TextView) picker.findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void musicInTheSharedStorageIsPickedAfterATestPlay() throws Exception {
        // an AAC song of 2 s in an MP4 file
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.m4a");
        song.getParentFile().mkdirs();
        writeSong(song, 87, 23220L);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.recording();
        AddBGMusicActivity activity = open(info);
        activity.findViewById(R.id.add_music_left_btn).performClick();
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().visible().get();
        EditTestSupport.settle();
        View screen = picker.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);

        // the song listed by the media store is played (from its file descriptor) and then picked
        screen.findViewById(R.id.audio_add).performClick();
        EditTestSupport.settle();
        assertTrue(picker.isFinishing());
        ArrayList<AudioItem> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(song.getPath(), picked.get(0).getPath());
        assertEquals(2020, picked.get(0).getAudioDuration());
    }

    /** Writes a mono AAC song of the given number of empty frames, each the given length apart. */
    private static void writeSong(File song, int frames, long frameUs) throws Exception {
        MediaMuxer muxer = new MediaMuxer(song.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x12, 0x08}));
        int track = muxer.addTrack(format);
        muxer.start();
        MediaCodec.BufferInfo sample = new MediaCodec.BufferInfo();
        for (int i = 0; i < frames; i++) {
            sample.set(0, 100, i * frameUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            muxer.writeSampleData(track, ByteBuffer.allocate(100), sample);
        }
        muxer.stop();
        muxer.release();
    }
}
