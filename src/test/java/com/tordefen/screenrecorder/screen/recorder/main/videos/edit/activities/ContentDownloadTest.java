package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.AddCaptionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font.FontView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor.DecorHandles;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor.DecorationLayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.music.AddBGMusicActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.ui.DuTabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import standin.content.ContentServer;

/** Files that the app's data names by URL, served by the content stand-in: online music and caption fonts. */
@RunWith(RobolectricTestRunner.class)
public class ContentDownloadTest {
    private static File content;
    private static ContentServer server;

    /**
     * The data pipe's online music (type 4: a served song and a missing one) and its fonts (type
     * 7), named on the content stand-in; set before the app starts, as the app's start registers
     * the pipes.
     */
    @BeforeClass
    public static void serveContent() throws Exception {
        content = Files.createTempDirectory("content").toFile();
        server = new ContentServer(content, 0);
        server.start();
        String root = "http://127.0.0.1:" + server.getListeningPort() + "/";
        File pipe = Files.createTempDirectory("datapipe").toFile();
        Files.write(new File(pipe, "58b3b846e4b0c422b3b5b8f2").toPath(), ("[{\"cId\":0,\"music\":["
                + "{\"name\":\"Sunrise.m4a\",\"link\":\"" + root + "sunrise.m4a\",\"mId\":1},"
                + "{\"name\":\"Gone.m4a\",\"link\":\"" + root + "gone.m4a\",\"mId\":2}]}]").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(pipe, "59195bebe4b0398c89fb325d").toPath(), ("{\"font\":["
                + "{\"name\":\"Dancing\",\"url\":\"" + root + "dancing.ttf\",\"textSize\":14},"
                + "{\"name\":\"Coming\",\"url\":\"" + root + "coming.ttf\",\"textSize\":14}]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("datapipe.dir", pipe.getPath());
    }

    /**
     * A song of 0.25 s (11 AAC frames, the last one short), which a recording of 3 s loops a dozen times:
     * a tone (a sign change each 10π samples) whose level steps each 50 ms in a seeded pattern, its
     * samples even (the mix halves them exactly).
     */
    private static short[] tune() {
        short[] pcm = new short[11025];
        Random levels = new Random(62);
        double level = 0;
        for (int i = 0; i < pcm.length; i++) {
            level = i % 2205 == 0 ? 2000 + levels.nextInt(10000) : level;
            pcm[i] = (short) (2 * Math.round(level * Math.sin(i / 10.0) / 2));
        }
        return pcm;
    }

    /** The song in an MP4 file, its PCM through the device's AAC encoder. */
    private static void song(File file, short[] tune) throws Exception {
        MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        encoder.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        MediaMuxer muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int track = -1;
        for (int at = 0; (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; ) {
            int in = at < tune.length ? encoder.dequeueInputBuffer(0) : -1;
            if (in >= 0) {
                int samples = Math.min(1024, tune.length - at);
                encoder.getInputBuffer(in).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(tune, at, samples);
                encoder.queueInputBuffer(in, 0, 2 * samples, at * 1000000L / 44100,
                        at + samples == tune.length ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                at += samples;
            }
            int out = encoder.dequeueOutputBuffer(info, 0);
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (out >= 0) {
                if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                    muxer.writeSampleData(track, encoder.getOutputBuffer(out), info);
                }
                encoder.releaseOutputBuffer(out, false);
            }
        }
        encoder.release();
        muxer.stop();
        muxer.release();
    }

    /** A video's sound, the PCM of each frame through the device's decoder (silence is one frame over and over). */
    private static List<ShortBuffer> sound(String path) throws Exception {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        MediaCodec decoder = null;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
                decoder.configure(format, null, null, 0);
            }
        }
        decoder.start();
        List<ShortBuffer> frames = new ArrayList<>();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int size = 0; (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0; ) {
            int in = size >= 0 ? decoder.dequeueInputBuffer(0) : -1;
            if (in >= 0) {
                size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                decoder.queueInputBuffer(in, 0, Math.max(size, 0), Math.max(extractor.getSampleTime(), 0),
                        size < 0 ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                extractor.advance();
            }
            int out = decoder.dequeueOutputBuffer(info, 0);
            if (out >= 0) {
                if (info.size > 0) {
                    ByteBuffer data = decoder.getOutputBuffer(out);
                    data.position(info.offset);
                    short[] pcm = new short[info.size / 2];
                    data.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                    frames.add(ShortBuffer.wrap(pcm));
                }
                decoder.releaseOutputBuffer(out, false);
            }
        }
        decoder.release();
        extractor.release();
        return frames;
    }

    /** Home's videos tab: the recording's menu, Edit; the editor once its video is loaded. */
    private static VideoEditActivity editFromHome(Application app) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        RecyclerView videos = home.findViewById(R.id.durec_local_video_recycle_view);
        RecorderTestSupport.waitFor(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 2);
        videos.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.durec_local_video_menu).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.durec_menu_edit_layout).performClick();
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecorderTestSupport.waitFor(() -> editor.findViewById(R.id.edit_video_loading).getVisibility() == View.GONE);
        return editor;
    }

    /** The editor's tool at the position of its list, once the tool has loaded the video. */
    private static <T extends Activity> T openTool(VideoEditActivity editor, int position, Class<T> type) {
        EditTestSupport.tapItem(editor.findViewById(R.id.edit_video_tools), position, 0);
        T tool = Robolectric.buildActivity(type, shadowOf(editor).getNextStartedActivity()).setup().get();
        RecorderTestSupport.waitFor(() -> tool.findViewById(R.id.edit_video_loading).getVisibility() == View.GONE);
        return tool;
    }

    /** The music screen's + (or its Edit music after a removal): the picker, on its online tab. */
    private static ActivityController<MediaPickerActivity> openOnlineMusic(AddBGMusicActivity screen) {
        screen.findViewById(R.id.add_music_left_btn).performClick();
        ActivityController<MediaPickerActivity> picker = Robolectric.buildActivity(MediaPickerActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup();
        picker.get().<DuTabLayout>findViewById(R.id.durec_music_tab_bar).getTabAt(1).select();
        RecorderTestSupport.idle(0);
        return picker;
    }

    /** Taps + on the online tab's row of the song. */
    private static void add(MediaPickerActivity picker, String song) {
        ViewGroup page = (ViewGroup) picker.<ViewGroup>findViewById(R.id.durec_view_pager).getChildAt(1);
        RecyclerView list = page.findViewById(R.id.rv_photos);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.audio_name);
            if (name != null && song.contentEquals(name.getText())) {
                list.getChildAt(i).findViewById(R.id.audio_add).performClick();
                return;
            }
        }
        throw new AssertionError(song + " is not listed");
    }

    /** The picked song goes back to the music screen, and its clip dialog, once loaded and drawn, is confirmed. */
    private static void returnPick(AddBGMusicActivity screen, ActivityController<MediaPickerActivity> picker) {
        RecorderTestSupport.waitFor(picker.get()::isFinishing);
        shadowOf(screen).receiveResult(picker.get().getIntent(), shadowOf(picker.get()).getResultCode(),
                shadowOf(picker.get()).getResultIntent());
        picker.pause().stop().destroy();
        Dialog shown = ShadowDialog.getLatestDialog();
        RecorderTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != shown && ShadowDialog.getLatestDialog().isShowing());
        View clip = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        clip.draw(new Canvas(Bitmap.createBitmap(clip.getWidth(), clip.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
    }

    @Test
    public void onlineSongIsDownloadedOnceAndMixedIntoTheSavedVideo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File recording = RecorderTestSupport.recordFromHome(app, 3000);
        short[] tune = tune();
        song(new File(content, "sunrise.m4a"), tune);
        VideoEditActivity editor = editFromHome(app);
        AddBGMusicActivity screen = openTool(editor, 2, AddBGMusicActivity.class);
        ActivityController<MediaPickerActivity> picker = openOnlineMusic(screen);

        // the song whose link answers 404: the app's failure, nothing downloaded or picked
        add(picker.get(), "Gone.m4a");
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick(); // the mobile-network prompt
        RecorderTestSupport.waitFor(() -> app.getString(R.string.durec_nonsupport_music).equals(RecorderTestSupport.latestToast()));
        File downloads = new File(StoragePaths.AudioDownloadDirs.getAudioDownloadDir());
        assertFalse(new File(downloads, "Gone.m4a").exists());
        assertFalse(picker.get().isFinishing());

        add(picker.get(), "Sunrise.m4a");
        returnPick(screen, picker);
        File downloaded = new File(downloads, "Sunrise.m4a");
        assertArrayEquals(Files.readAllBytes(new File(content, "sunrise.m4a").toPath()), Files.readAllBytes(downloaded.toPath()));
        int requests = server.requests("sunrise.m4a");

        // removed and picked again: the downloaded copy, with no new request
        screen.findViewById(R.id.add_music_delete_mp3).performClick();
        picker = openOnlineMusic(screen);
        add(picker.get(), "Sunrise.m4a");
        returnPick(screen, picker);
        assertEquals(requests, server.requests("sunrise.m4a"));
        screen.findViewById(R.id.durec_save).performClick();
        assertEquals(downloaded.getPath(), EditInfoHolder.getEditInfo().musicInfo.items.get(0).path);

        editor.findViewById(R.id.durec_save).performClick();
        RecorderTestSupport.waitFor(() -> app.getString(R.string.durec_cut_toast_success).equals(RecorderTestSupport.latestToast()));
        String saved = shadowOf(editor).getNextStartedActivity().getStringExtra("extra_video_path");
        List<ShortBuffer> recorded = sound(recording.getPath());
        assertEquals(1, new HashSet<>(recorded).size());
        // the song, shorter than the recording, loops: the mix with the recording's silence halves it, and
        // from where the song starts (in its first pass) the saved sound is the whole song over and over,
        // each join its end, then its start: eleven passes, 2.75 s of the video's 3 s
        List<ShortBuffer> frames = sound(saved);
        // none of the recording's sound is lost on the way: the saved sound has as many frames, to the video's end
        assertEquals("the saved sound stops early", recorded.size(), frames.size());
        ShortBuffer mixed = ShortBuffer.allocate(frames.size() * 1024);
        frames.forEach(mixed::put);
        int start = 0;
        while (start < tune.length && !halved(mixed, start, tune)) {
            start++;
        }
        int at = 0;
        while (at < 11 * tune.length && start + at < mixed.position()
                && mixed.get(start + at) == tune[at % tune.length] / 2) {
            at++;
        }
        assertEquals("the song left at its ms " + (at % tune.length) / 44.1 + " in pass " + (at / tune.length + 1),
                11 * tune.length, at);
    }

    /** Whether the sound from at is the song's first 50 ms, halved. */
    private static boolean halved(ShortBuffer sound, int at, short[] tune) {
        for (int i = 0; i < 2205; i++) {
            if (at + i >= sound.position() || sound.get(at + i) != tune[i] / 2) {
                return false;
            }
        }
        return true;
    }

    /** The font tiles, which the style panel's table holds in three rows. */
    private static List<TextView> tiles(FontView fonts) {
        List<TextView> tiles = new ArrayList<>();
        ViewGroup table = (ViewGroup) fonts.getChildAt(0);
        for (int row = 0; row < table.getChildCount(); row++) {
            ViewGroup cells = (ViewGroup) table.getChildAt(row);
            for (int i = 0; i < cells.getChildCount(); i++) {
                tiles.add((TextView) cells.getChildAt(i));
            }
        }
        return tiles;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the fonts are read as on a device
    public void fontsAreDownloadedShownInTheirTilesAndSetOnACaption() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecorderTestSupport.recordFromHome(app, 2000);
        for (String[] font : new String[][]{{"DancingScript-Regular", "dancing"}, {"ComingSoon", "coming"}}) {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/" + font[0] + ".ttf")) {
                Files.copy(in, new File(content, font[1] + ".ttf").toPath());
            }
        }
        AddCaptionActivity screen = openTool(editFromHome(app), 3, AddCaptionActivity.class);
        FontView fonts = screen.findViewById(R.id.fontPicker);
        RecorderTestSupport.waitFor(() -> tiles(fonts).size() == 2);
        for (TextView tile : tiles(fonts)) {
            assertEquals("Abc", tile.getText().toString());
            assertNotNull(tile.getTypeface());
        }

        screen.findViewById(R.id.durec_caption_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.durec_caption_dialog_edittext)).setText("Hello");
        dialog.findViewById(R.id.content_panel).findViewById(R.id.pos_btn).performClick();
        // the caption's colour handle opens the style panel
        View wall = EditTestSupport.find(screen.getWindow().getDecorView(),
                Class.forName(DecorationLayer.class.getName() + "$DecorationCanvas").asSubclass(View.class));
        DecorHandles handles = ReflectionHelpers.getField(wall, "handles");
        float x = handles.getColorHandleRect().centerX();
        float y = handles.getColorHandleRect().centerY();
        wall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        wall.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        for (TextView tile : tiles(fonts)) {
            if ("Coming".equals(tile.getTag(R.id.font_typeface_image_view_id))) {
                tile.performClick();
            }
        }
        screen.findViewById(R.id.colorOK).performClick();
        screen.findViewById(R.id.durec_save).performClick();

        assertEquals("Coming", EditInfoHolder.getEditInfo().captionInfo.captions.get(0).font.path);
    }
}
