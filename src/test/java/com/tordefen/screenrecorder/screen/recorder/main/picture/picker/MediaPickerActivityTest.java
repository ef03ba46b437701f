package com.tordefen.screenrecorder.screen.recorder.main.picture.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureCompositionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert.GifConvertActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.merge.MergeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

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
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Picking videos from the media store for the home screen's tools: GIF (one video) and merge (several). */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** The system's media store, holding two videos and two pictures. */
    public static class MediaStoreProvider extends ContentProvider {
        /** The pictures, newest first (shot2, shot1), in the app's folder where a test may write them. */
        public static File picture(int number) {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot" + number + ".png");
        }

        /** The videos, newest first (new.mp4, old.mp4), in the app's folder where a test may write them. */
        public static String video(String name) {
            return new File(RuntimeEnvironment.getApplication().getFilesDir(), name).getPath();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE,
                    MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT});
            if (uri.equals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{2, video("new.mp4"), 200L, "video/mp4", 40L, "new.mp4", 3000L, 1280, 720});
                cursor.addRow(new Object[]{1, video("old.mp4"), 100L, "video/mp4", 40L, "old.mp4", 5000L, 1280, 720});
            } else if (uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                cursor.addRow(new Object[]{4, picture(2).getPath(), 400L, "image/png", 40L, "shot2.png", 0L, 40, 30});
                cursor.addRow(new Object[]{3, picture(1).getPath(), 300L, "image/png", 40L, "shot1.png", 0L, 40, 30});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theVideoPickedForTheGifToolIsOpenedInTheConverter() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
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
        assertEquals(MediaStoreProvider.video("old.mp4"), convert.getStringExtra("extra_video_path"));
    }

    @Test
    public void theVideosChosenForTheMergeToolAreMergedInTheOrderShown() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.durec_stitch_video).performClick();
        // the tool's ad is shown first (when one is loaded); the picker follows when home is back
        controller.pause().resume();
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
        assertEquals(2, videos.size());
        assertEquals(MediaStoreProvider.video("new.mp4"), videos.get(0).getPath());
        assertEquals(MediaStoreProvider.video("old.mp4"), videos.get(1).getPath());

        // the two videos are recordings made from home
        long[][] recorded = new long[2][];
        for (int i = 0; i < 2; i++) {
            Files.copy(RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 1000).toPath(),
                    Paths.get(videos.get(i).getPath()));
            recorded[i] = RecorderTestSupport.videoTimes(videos.get(i).getPath());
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
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        for (int number = 1; number <= 2; number++) {
            try (FileOutputStream out = new FileOutputStream(MediaStoreProvider.picture(number))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        home.findViewById(R.id.durec_stitch_picture).performClick();
        controller.pause().resume();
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
        assertEquals(MediaStoreProvider.picture(2).getPath(), paths.get(0));
        assertEquals(MediaStoreProvider.picture(1).getPath(), paths.get(1));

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
