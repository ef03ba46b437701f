package com.tordefen.screenrecorder.screen.recorder.main.videos.merge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * Merging picked videos: the stitching itself runs on the device's codecs; the screen is taken up
 * to its start and through what it does when a source is missing.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    private static VideoItem item(int id, String path, int width, int height) {
        return new VideoItem(new MediaItem(id, path, 0, 5000, MediaItem.MediaType.VIDEO), "v" + id, 5000, width, height);
    }

    private static MergeActivity open(VideoItem... items) {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<VideoItem> list = new ArrayList<>();
        for (VideoItem item : items) {
            list.add(item);
        }
        MediaNavigator.mergeVideos(home, list);
        return Robolectric.buildActivity(MergeActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void videosOfDifferentSizesAskFirstAndAMissingSourceReopensThePickerForAnotherTry() throws Exception {
        // in the shared storage, where the media store finds it (the app keeps the storage of its first test)
        String dir = new File(Environment.getExternalStorageDirectory(), "Movies").getPath();
        File one = LocalVideosFragmentTest.video(dir, "one.mp4", 100);
        // ids unlike the media store's, so the picker opened again starts with nothing chosen
        MergeActivity activity = open(item(11, one.getAbsolutePath(), 1280, 720),
                item(12, new File(dir, "gone.mp4").getAbsolutePath(), 720, 1280));

        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        warning.findViewById(R.id.pos_btn).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.durec_video_not_found),
                LocalVideosFragmentTest.toast());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());

        // the media store lists the video there is; one alone is not merged
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MediaPickerActivity pickerScreen = Robolectric.buildActivity(MediaPickerActivity.class, picker).setup().visible().get();
        final RecyclerView grid = pickerScreen.findViewById(R.id.rv_photos);
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1;
            }
        });
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        pickerScreen.findViewById(R.id.__picker_done).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.durec_video_merge_enable),
                LocalVideosFragmentTest.toast());
        assertFalse(pickerScreen.isFinishing());
    }

    @Test
    public void videosOfOneSizeAreMergedWithoutAskingAndUnreadableOnesAreRefused() throws Exception {
        String dir = StoragePaths.VideoEditDirs.getRecordMasterRootDir();
        File one = LocalVideosFragmentTest.video(dir, "one.mp4", 100);
        File two = LocalVideosFragmentTest.video(dir, "two.mp4", 200);
        final MergeActivity activity = open(item(1, one.getAbsolutePath(), 0, 0),
                item(2, two.getAbsolutePath(), 1280, 720), item(3, two.getAbsolutePath(), 1280, 720));

        assertNull(ShadowDialog.getLatestDialog());
        // the files hold no video, so the stitcher refuses them once it reads them
        LocalVideosFragmentTest.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.durec_merge_video_fail_by_not_available),
                LocalVideosFragmentTest.toast());
        assertEquals(MediaPickerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
