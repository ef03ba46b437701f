package com.tordefen.screenrecorder.screen.recorder.main.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Stitching pictures one under the other into a new picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureCompositionActivityTest {

    @Before
    public void setUp() throws Exception {
        LocalVideosFragmentTest.clear(new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir()));
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    private static String picture(String name, int width, int height, int color) throws Exception {
        File file = new File(StoragePaths.RecordMasterEditDirs.getScreenshotDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static PictureCompositionActivity open(String... paths) throws Exception {
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<String> selected = new ArrayList<>();
        for (String path : paths) {
            selected.add(path);
        }
        PictureCompositionActivity.launch(list, selected, "pictureList");
        final PictureCompositionActivity activity = Robolectric.buildActivity(PictureCompositionActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().visible().get();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing()
                        || activity.findViewById(R.id.durec_picture_snitch_loading).getVisibility() == View.GONE;
            }
        });
        return activity;
    }

    @Test
    public void stitchesTheReadablePicturesToOneWidthAndOpensTheResult() throws Exception {
        String red = picture("red.png", 40, 30, Color.RED);
        String blue = picture("blue.png", 20, 10, Color.BLUE);
        final PictureCompositionActivity activity = open(red, "/sdcard/gone.png", blue);

        activity.findViewById(R.id.durec_picture_stitch_submit).performClick();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(activity.getString(R.string.durec_picture_save_success), LocalVideosFragmentTest.toast());
        assertEquals(MediaPreviewActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        File[] saved = new File(StoragePaths.RecordMasterEditDirs.getEditDir()).listFiles();
        File stitched = null;
        for (File file : saved) {
            if (file.getName().endsWith("_stitched.jpg")) {
                stitched = file;
            }
        }
        Bitmap result = BitmapFactory.decodeFile(stitched.getAbsolutePath());
        // the blue picture is scaled to the red one's width: 10 rows become 20
        assertEquals(40, result.getWidth());
        assertEquals(50, result.getHeight());
        assertTrue(Color.red(result.getPixel(20, 15)) > 200 && Color.blue(result.getPixel(20, 15)) < 60);
        assertTrue(Color.blue(result.getPixel(20, 40)) > 200 && Color.red(result.getPixel(20, 40)) < 60);
    }

    @Test
    public void nothingReadableToStitchClosesTheScreen() throws Exception {
        PictureCompositionActivity activity = open("/sdcard/gone.png");
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.durec_picture_not_found), LocalVideosFragmentTest.toast());
    }
}
