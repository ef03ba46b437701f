package com.tordefen.screenrecorder.screen.recorder.main.picture.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureListFragmentTest;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.BackHandlingFragment;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/** Previewing pictures: paging, editing and deleting from the preview, and choosing in it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {

    private static String picture(String name) throws Exception {
        return PictureListFragmentTest.picture(StoragePaths.RecordMasterEditDirs.getScreenshotDir(), name, 100,
                Bitmap.CompressFormat.PNG).getAbsolutePath();
    }

    private static MediaPreviewActivity open(MediaPreviewBuilder.PreviewOptions options) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        options.startForResult(caller, 666);
        final MediaPreviewActivity activity = Robolectric.buildActivity(MediaPreviewActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager(activity) != null;
            }
        });
        return activity;
    }

    private static BackHandlingFragment pager(MediaPreviewActivity activity) {
        return (BackHandlingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static ArrayList<String> list(String... paths) {
        ArrayList<String> list = new ArrayList<>();
        for (String path : paths) {
            list.add(path);
        }
        return list;
    }

    @Test
    public void pagesThroughThePicturesAndEditsTheShownOneButNotAGif() throws Exception {
        String png = picture("a.png");
        String gif = picture("b.gif");
        MediaPreviewActivity activity = open(MediaPreviewBuilder.create().setPaths(list(png, gif)).setCurrentItem(0));
        pager(activity).getViewPager().setCurrentItem(1);
        assertEquals(View.GONE, activity.findViewById(R.id.durec_picture_edit).getVisibility());
        pager(activity).getViewPager().setCurrentItem(0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.durec_picture_edit).getVisibility());

        activity.findViewById(R.id.durec_picture_edit).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(png, edit.getStringExtra("path"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingTheShownPictureDropsItsPageAndTheLastOneClosesThePreview() throws Exception {
        String first = picture("a.png");
        String second = picture("b.png");
        final MediaPreviewActivity activity = open(MediaPreviewBuilder.create().setPaths(list(first, second)).setCurrentItem(1));
        delete(activity);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager(activity).getPaths().size() == 1;
            }
        });
        assertFalse(new File(second).exists());
        assertEquals(first, pager(activity).getPaths().get(0));

        delete(activity);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertFalse(new File(first).exists());
    }

    @Test
    public void aDeletedPicturesPageShowsThePictureThatTakesIt() throws Exception {
        String a = picture("a.png");
        String b = picture("b.gif");
        String c = picture("c.png");
        final MediaPreviewActivity activity = open(MediaPreviewBuilder.create().setPaths(list(a, b, c)).setCurrentItem(0));
        delete(activity);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager(activity).getPaths().size() == 2;
            }
        });
        assertEquals("b", ((TextView) activity.findViewById(R.id.__picker_title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.durec_picture_edit).getVisibility());
        pager(activity).getViewPager().setCurrentItem(1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.durec_picture_edit).getVisibility());
    }

    private static void delete(MediaPreviewActivity activity) {
        activity.findViewById(R.id.durec_picture_delete).performClick();
        Intent confirm = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), confirm.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, confirm).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
    }

    @Test
    public void aRecreatedPreviewStillShowsItsPictures() throws Exception {
        String a = picture("a.png");
        String b = picture("b.png");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPreviewBuilder.create().setPaths(list(a, b)).setCurrentItem(1).startForResult(caller, 666);
        ActivityController<MediaPreviewActivity> controller = Robolectric.buildActivity(MediaPreviewActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        final MediaPreviewActivity first = controller.get();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager(first) != null;
            }
        });
        // e.g. a rotation: the cached list was taken by the first instance
        final MediaPreviewActivity activity = controller.recreate().get();
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pager(activity) != null || activity.isFinishing();
            }
        });
        assertFalse(activity.isFinishing());
        assertEquals(list(a, b), pager(activity).getPaths());
    }

    @Test
    public void theFirstPageIsTitledAndChosenLikeAnyOther() throws Exception {
        String a = picture("a.png");
        String b = picture("b.png");
        MediaPreviewActivity activity = open(MediaPreviewBuilder.create().setPaths(list(a, b)).setCurrentItem(0)
                .setPreviewType(1).setSelectedPaths(list(b)).setMaxCount(2));
        assertEquals("a", ((TextView) activity.findViewById(R.id.__picker_title)).getText().toString());
        TextView badge = activity.findViewById(R.id.__picker_selected);
        badge.performClick();
        assertEquals("2", badge.getText().toString());

        activity.finish();
        assertEquals(list(b, a), shadowOf(activity).getResultIntent().getStringArrayListExtra("pathList"));
    }

    @Test
    public void choosingInThePreviewKeepsToTheMostAndReturnsTheChoice() throws Exception {
        String a = picture("a.png");
        String b = picture("b.png");
        MediaPreviewActivity activity = open(MediaPreviewBuilder.create().setPaths(list(a, b)).setCurrentItem(1)
                .setPreviewType(1).setSelectedPaths(list(a)).setMaxCount(1));
        TextView badge = activity.findViewById(R.id.__picker_selected);
        assertFalse(badge.isSelected());
        badge.performClick();
        assertFalse(badge.isSelected());
        assertEquals(activity.getString(R.string.__picker_over_max_count_tips, 1), LocalVideosFragmentTest.toast());

        pager(activity).getViewPager().setCurrentItem(0);
        assertTrue(badge.isSelected());
        assertEquals("1", badge.getText().toString());
        badge.performClick();
        pager(activity).getViewPager().setCurrentItem(1);
        badge.performClick();
        assertEquals("1", badge.getText().toString());

        activity.finish();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(list(b), result.getStringArrayListExtra("pathList"));
    }
}
