package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.video.LocalVideo;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The home screen's local video tab: listing, playing and deleting recorded videos. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosFragmentTest {

    private File older;
    private File newer;
    private File edited;

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    public static File video(String dir, String name, long date) throws Exception {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        LocalVideo record = new LocalVideo();
        record.setLocalPath(file.getAbsolutePath());
        record.setDate(date);
        record.setDurationMs(5000);
        VideoPersistence.insert(record);
        return file;
    }

    /** The app's toasts carry their text in their own view. */
    public static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        View view = ShadowToast.getLatestToast().getView();
        return ((TextView) view.findViewById(R.id.durec_toast_msg)).getText().toString();
    }

    @Before
    public void setUp() throws Exception {
        String root = StoragePaths.VideoEditDirs.getRecordMasterRootDir();
        older = video(root, "older.mp4", 100);
        newer = video(root, "newer.mp4", 300);
        edited = video(StoragePaths.VideoEditDirs.getVideoEditDir(), "edited.mp4", 200);
    }

    private RecyclerView open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 4;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static String name(RecyclerView list, int position) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.durec_local_video_name)).getText().toString();
    }

    @Test
    public void listsRecordedAndEditedVideosNewestFirst() throws Exception {
        RecyclerView list = open();
        assertEquals("newer", name(list, 1));
        assertEquals("edited", name(list, 2));
        assertEquals("older", name(list, 3));
    }

    @Test
    public void tappingAVideoPlaysItAndAMissingOneIsReported() throws Exception {
        RecyclerView list = open();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());

        assertTrue(older.delete());
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.durec_video_not_found),
                toast());
    }

    @Test
    public void deletingFromTheMenuRemovesTheFileItsRecordAndItsRow() throws Exception {
        final RecyclerView list = open();
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.durec_local_video_menu).performClick();
        View delete = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.durec_menu_delete_layout);
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 3;
            }
        });
        assertFalse(edited.exists());
        assertNull(VideoPersistence.queryByPath(edited.getAbsolutePath()));
        assertTrue(newer.exists());
    }
}
