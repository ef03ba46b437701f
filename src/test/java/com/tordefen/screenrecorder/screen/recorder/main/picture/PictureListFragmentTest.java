package com.tordefen.screenrecorder.screen.recorder.main.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.video.LocalVideo;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** The home screen's screenshot tab: listing, selecting, stitching, previewing and deleting. */
@RunWith(RobolectricTestRunner.class)
public class PictureListFragmentTest {

    private Application app;
    private File shot;
    private File edited;
    private File gif;

    /** A small picture file, dated (in seconds) as the app's own record of it. */
    public static File picture(String dir, String name, long date, Bitmap.CompressFormat format) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
            if (name.endsWith(".gif")) {
                out.write(new byte[2048]);
            }
        }
        LocalVideo record = new LocalVideo();
        record.setLocalPath(file.getAbsolutePath());
        record.setDate(date);
        VideoPersistence.insert(record);
        return file;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File root = new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir());
        LocalVideosFragmentTest.clear(root);
        shot = picture(StoragePaths.RecordMasterEditDirs.getScreenshotDir(), "shot.jpg", 100, Bitmap.CompressFormat.JPEG);
        edited = picture(StoragePaths.RecordMasterEditDirs.getEditDir(), "edited.png", 300, Bitmap.CompressFormat.PNG);
        gif = picture(StoragePaths.RecordMasterEditDirs.getGifDir(), "moving.gif", 200, Bitmap.CompressFormat.PNG);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
    }

    private RecyclerView open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final RecyclerView list = home.findViewById(R.id.durec_picture_list_recycle_view);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 4;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View cell(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void tick(RecyclerView list, int position) {
        cell(list, position).findViewById(R.id.durec_picture_list_tick).performClick();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    @Test
    public void ticksNumberTheSelectionAndStitchTakesItInThatOrder() throws Exception {
        RecyclerView list = open();
        View root = list.getRootView();
        // newest first: edited (300), gif (200), screenshot (100)
        tick(list, 3);
        tick(list, 1);
        TextView order = cell(list, 1).findViewById(R.id.durec_picture_list_order);
        assertEquals("2", order.getText().toString());
        assertTrue(order.isSelected());
        assertTrue(root.findViewById(R.id.durec_picture_list_stitch).isSelected());

        root.findViewById(R.id.durec_picture_list_stitch).performClick();
        Intent stitch = shadowOf(app).getNextStartedActivity();
        assertEquals(PictureCompositionActivity.class.getName(), stitch.getComponent().getClassName());
        ArrayList<String> paths = (ArrayList<String>) stitch.getSerializableExtra("extra_image_paths");
        assertEquals(shot.getAbsolutePath(), paths.get(0));
        assertEquals(edited.getAbsolutePath(), paths.get(1));

        tick(list, 2);
        root.findViewById(R.id.durec_picture_list_stitch).performClick();
        assertEquals(app.getString(R.string.durec_cannot_stitch_gifs), LocalVideosFragmentTest.toast());
    }

    @Test
    public void tappingAPicturePreviewsTheListFromIt() throws Exception {
        RecyclerView list = open();
        cell(list, 2).findViewById(R.id.durec_picture_list_image).performClick();
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void deletingTheSelectionRemovesTheFilesAndTheirCells() throws Exception {
        final RecyclerView list = open();
        tick(list, 1);
        list.getRootView().findViewById(R.id.durec_picture_list_delete).performClick();
        // the confirmation comes up in the app's dialog screen
        Intent dialogScreen = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), dialogScreen.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, dialogScreen).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
        assertFalse(edited.exists());
        assertTrue(shot.exists() && gif.exists());
    }
}
