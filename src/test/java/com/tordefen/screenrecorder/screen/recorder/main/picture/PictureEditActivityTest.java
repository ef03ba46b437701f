package com.tordefen.screenrecorder.screen.recorder.main.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.crop.CropImageView;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.ui.MosaicView;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** Editing a screenshot: tools, a mosaic stroke, a crop, and saving the result as a new picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditActivityTest {

    /** One-pixel black and white columns, which a mosaic evens out. */
    private static File stripes() throws Exception {
        File dir = new File(StoragePaths.RecordMasterEditDirs.getScreenshotDir());
        LocalVideosFragmentTest.clear(new File(StoragePaths.RecordMasterEditDirs.getEditDir()));
        Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 480; x++) {
            for (int y = 0; y < 360; y++) {
                bitmap.setPixel(x, y, x % 2 == 0 ? Color.BLACK : Color.WHITE);
            }
        }
        File file = new File(dir, "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static PictureEditActivity open(File picture) throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MediaNavigator.editPicture(home, picture.getAbsolutePath(), 0);
        final PictureEditActivity activity = Robolectric.buildActivity(PictureEditActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().visible().get();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.durec_save).isEnabled()
                        && ((MosaicView) activity.findViewById(R.id.durec_picture_mosaic_view)).getMosaicBitmap() != null;
            }
        });
        return activity;
    }

    private static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() * 0.2f, y, 0));
        for (int i = 3; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, view.getWidth() * i / 10f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 9, MotionEvent.ACTION_UP, view.getWidth() * 0.8f, y, 0));
    }

    /** The one picture the editor saved. */
    private static File saved() throws Exception {
        File[] saved = new File(StoragePaths.RecordMasterEditDirs.getEditDir()).listFiles(new FileFilter() {
            public boolean accept(File file) {
                return file.getName().endsWith("_rmedited.jpg");
            }
        });
        assertEquals(1, saved.length);
        return saved[0];
    }

    private static int grey(Bitmap bitmap, int x, int y) {
        return Color.red(bitmap.getPixel(x, y));
    }

    @Test
    public void aMosaicStrokeIsSavedIntoANewPictureThatOpensInThePreview() throws Exception {
        File source = stripes();
        final PictureEditActivity activity = open(source);
        activity.findViewById(R.id.durec_picture_edit_mosaics_view).performClick();
        assertTrue(activity.findViewById(R.id.durec_picture_edit_mosaics_view).isSelected());
        stroke(activity.findViewById(R.id.durec_picture_mosaic_view));

        activity.findViewById(R.id.durec_save).performClick();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(activity.getString(R.string.durec_picture_save_success), ShadowToast.getTextOfLatestToast());
        Intent preview = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());

        Bitmap result = BitmapFactory.decodeFile(saved().getAbsolutePath());
        assertEquals(480, result.getWidth());
        assertEquals(360, result.getHeight());
        // under the stroke the columns are evened out; away from it they still alternate
        assertTrue(Math.abs(grey(result, 240, 180) - grey(result, 241, 180)) < 64);
        assertTrue(Math.abs(grey(result, 240, 20) - grey(result, 241, 20)) > 128);
    }

    @Test
    public void aCropSavesOnlyTheKeptPartOfThePicture() throws Exception {
        final PictureEditActivity activity = open(stripes());
        activity.findViewById(R.id.durec_picture_edit_crop_view).performClick();
        CropImageView crop = activity.findViewById(R.id.durec_picture_crop_view);
        // the right edge is dragged to the middle of the picture
        Rect rect = crop.getCropRect();
        long t = SystemClock.uptimeMillis();
        float y = rect.centerY();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.right, y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 1, MotionEvent.ACTION_MOVE, rect.centerX(), y, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 2, MotionEvent.ACTION_UP, rect.centerX(), y, 0));

        activity.findViewById(R.id.durec_save).performClick();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Bitmap result = BitmapFactory.decodeFile(saved().getAbsolutePath());
        assertEquals(240, result.getWidth(), 4);
        assertEquals(360, result.getHeight(), 4);
    }

    @Test
    public void toolsToggleAndLeavingWithEditsAsksFirstUnlessTheyAreReset() throws Exception {
        PictureEditActivity activity = open(stripes());
        View mosaic = activity.findViewById(R.id.durec_picture_edit_mosaics_view);
        View crop = activity.findViewById(R.id.durec_picture_edit_crop_view);
        View brush = activity.findViewById(R.id.durec_picture_edit_brush_view);
        brush.performClick();
        crop.performClick();
        assertTrue(crop.isSelected());
        assertFalse(brush.isSelected() || mosaic.isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.durec_picture_crop_view).getVisibility());
        crop.performClick();
        assertFalse(crop.isSelected());

        brush.performClick();
        stroke(activity.findViewById(R.id.durec_picture_mosaic_view));
        Dialog before = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(ask);
        assertTrue(ask != before && ask.isShowing());
        assertFalse(activity.isFinishing());
        ask.dismiss();

        activity.findViewById(R.id.durec_picture_edit_reset_view).performClick();
        assertFalse(brush.isSelected());
        assertEquals(View.GONE, activity.findViewById(R.id.durec_picture_crop_view).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
