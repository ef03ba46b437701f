package com.tordefen.screenrecorder.screen.recorder.main.picture.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calrevel.interstitial.MatrixInterstitialAdTest;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureCompositionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.merge.MergeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Picking from the media store, which lists the shared storage's files, for the home screen's tools: GIF (one video), merge (several), stitching (pictures). */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** A file in the shared storage, which the host's media store lists. */
    private static File shared(String name) {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        return file;
    }

    /** The tool's ad, as on a device: home pauses, the ad's activity starts and is closed, and home resumes. */
    private static void closeToolAd(ActivityController<HomeActivity> home) {
        home.pause();
        MatrixInterstitialAdTest.closeShownAd();
        home.resume();
    }

    @Test
    public void theVideoPickedForTheGifToolIsOpenedInTheConverter() throws Exception {
        for (String name : new String[]{"old", "new"}) {
            try (FileOutputStream out = new FileOutputStream(shared("Movies/" + name + ".mp4"))) {
                out.write(new byte[64]);
            }
            shared("Movies/" + name + ".mp4").setLastModified(name.equals("old") ? 100000 : 200000);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.durec_video_to_gif).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().visible().get();
        final RecyclerView grid = picker.findViewById(R.id.rv_photos);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        // the camera comes first, then the videos newest first
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertTrue(picker.isFinishing());

        shadowOf(home).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent convert = shadowOf(home).getNextStartedActivity();
        assertEquals(GifConvertActivity.class.getName(), convert.getComponent().getClassName());
        assertEquals(shared("Movies/old.mp4").getPath(), convert.getStringExtra("extra_video_path"));
    }

    @Test
    public void theVideosChosenForTheMergeToolAreMergedInTheOrderShown() throws Exception {
        // two recordings made from home, the second newer, in the shared storage (the app keeps the storage of its first test)
        File[] recordings = new File[2];
        for (int i = 0; i < 2; i++) {
            recordings[i] = shared("Movies/" + i + ".mp4");
            Files.move(RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 1000).toPath(),
                    recordings[i].toPath());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.durec_stitch_video).performClick();
        // the tool's ad is shown first; the picker follows when home is back
        closeToolAd(controller);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().visible().get();
        final RecyclerView grid = picker.findViewById(R.id.rv_photos);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        // a tap chooses a video and the screen stays for more
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(!picker.isFinishing());
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        picker.findViewById(R.id.__picker_done).performClick();
        assertTrue(picker.isFinishing());

        shadowOf(home).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent merge = shadowOf(home).getNextStartedActivity();
        assertEquals(MergeActivity.class.getName(), merge.getComponent().getClassName());
        ArrayList<VideoItem> videos = merge.getParcelableArrayListExtra("extra_video_paths");
        // listed newest first, with their durations
        assertEquals(2, videos.size());
        assertEquals(recordings[1].getPath(), videos.get(0).getPath());
        assertEquals(recordings[0].getPath(), videos.get(1).getPath());
        long[][] recorded = new long[2][];
        for (int i = 0; i < 2; i++) {
            recorded[i] = RecorderTestSupport.videoTimes(videos.get(i).getPath());
            // the file's duration (its longest track, the sound's included)
            assertEquals(FileHelper.extractDuration(videos.get(i).getPath()), videos.get(i).getVideoDuration());
            assertTrue(videos.get(i).getVideoDuration() >= recorded[i][recorded[i].length - 1] / 1000);
        }
        final MergeActivity merging = Robolectric.buildActivity(MergeActivity.class, merge).setup().get();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return merging.isFinishing();
            }
        });
        Intent result = shadowOf(merging).getNextStartedActivity();
        // one MP4 that holds the frames of both, the second's after the first's
        long[] merged = RecorderTestSupport.videoTimes(result.getStringExtra("extra_video_path"));
        assertEquals(recorded[0].length + recorded[1].length, merged.length);
        long second = merged[recorded[0].length];
        assertTrue(second > recorded[0][recorded[0].length - 1]);
        for (int i = 0; i < merged.length; i++) {
            assertEquals(i < recorded[0].length ? recorded[0][i] : second + recorded[1][i - recorded[0].length],
                    merged[i], 1000);
        }
    }

    @Test
    public void thePicturesChosenInTheToolsTabAreStitchedTogether() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        for (int number = 1; number <= 2; number++) {
            try (FileOutputStream out = new FileOutputStream(shared("Pictures/shot" + number + ".png"))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shared("Pictures/shot" + number + ".png").setLastModified(number * 100000);
        }
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.durec_stitch_picture).performClick();
        closeToolAd(controller);
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();

        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, request.intent).setup().visible().get();
        final RecyclerView grid = picker.findViewById(R.id.rv_photos);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3;
            }
        });
        // the camera comes first; each picture is chosen by its badge
        for (int position = 1; position < 3; position++) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 4000);
            grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.v_selected).performClick();
        }
        TextView done = picker.findViewById(R.id.__picker_done);
        assertEquals(picker.getString(R.string.__picker_done_without_count, 2), done.getText().toString());
        done.performClick();
        assertTrue(picker.isFinishing());

        shadowOf(home).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent stitch = shadowOf(home).getNextStartedActivity();
        assertEquals(PictureCompositionActivity.class.getName(), stitch.getComponent().getClassName());
        ArrayList<String> paths = (ArrayList<String>) stitch.getSerializableExtra("extra_image_paths");
        assertEquals(shared("Pictures/shot2.png").getPath(), paths.get(0));
        assertEquals(shared("Pictures/shot1.png").getPath(), paths.get(1));

        final PictureCompositionActivity stitcher = Robolectric.buildActivity(PictureCompositionActivity.class, stitch)
                .setup().visible().get();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stitcher.findViewById(R.id.durec_picture_snitch_loading).getVisibility() == View.GONE;
            }
        });
        stitcher.findViewById(R.id.durec_picture_stitch_submit).performClick();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return stitcher.isFinishing();
            }
        });
        assertEquals(stitcher.getString(R.string.durec_picture_save_success), LocalVideosFragmentTest.toast());
    }
}
