package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.video.LocalVideo;
import com.tordefen.screenrecorder.screen.recorder.main.video.VideoPersistence;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.activity.YouTubePlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** The home screen's local video tab: listing, playing, deleting and repairing recorded videos. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosFragmentTest {

    private File older;
    private File newer;
    private File edited;

    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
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

    public static void clear(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            clear(children[i]);
        }
        file.delete();
    }

    @Before
    public void setUp() throws Exception {
        String root = StoragePaths.VideoEditDirs.getRecordMasterRootDir();
        // the storage folder outlives a test in this process
        clear(new File(root));
        older = video(root, "older.mp4", 100);
        newer = video(root, "newer.mp4", 300);
        edited = video(StoragePaths.VideoEditDirs.getVideoEditDir(), "edited.mp4", 200);
    }

    private RecyclerView open() throws Exception {
        return open(4);
    }

    private RecyclerView open(final int rows) throws Exception {
        return open(rows, null);
    }

    private RecyclerView open(final int rows, Intent intent) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        final RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == rows;
            }
        });
        layOut(list);
        return list;
    }

    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    private static Bitmap drawn(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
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
    public void aVideoWithoutARecordIsDatedByItsFile() throws Exception {
        File copied = new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "copied.mp4");
        try (FileOutputStream out = new FileOutputStream(copied)) {
            out.write(new byte[64]);
        }
        assertTrue(copied.setLastModified(250 * 1000L));
        RecyclerView list = open(5);
        assertEquals("newer", name(list, 1));
        assertEquals("copied", name(list, 2));
        assertEquals("edited", name(list, 3));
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

    /** At 720x1280, home's record card and live button float over the list's bottom. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so the card has its width
    public void theLastVideosMenuScrolledToTheEndOpensAndRenamesIt() throws Exception {
        for (int i = 0; i < 9; i++) {
            video(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "more" + i + ".mp4", 400 + i);
        }
        // as the splash opens home: on the videos tab, with the record card
        RecyclerView list = open(13, new Intent().putExtra(HomeActivity.HOME_ACTION_CHANGE_TAB_KEY,
                HomeActivity.HOME_TAB_LOCAL_VIDEOS));
        list.scrollToPosition(12);
        shadowOf(Looper.getMainLooper()).idle();
        View menu = list.findViewHolderForAdapterPosition(12).itemView.findViewById(R.id.durec_local_video_menu);
        int[] at = new int[2];
        menu.getLocationInWindow(at);
        float x = at[0] + menu.getWidth() / 2f;
        float y = at[1] + menu.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View window = list.getRootView();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup != null && popup.isShowing());

        popup.getContentView().findViewById(R.id.durec_menu_rename_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // untitled: no title band or line over the name
        assertEquals(View.GONE, dialog.findViewById(R.id.title_panel).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.dugame_quickaction_line).getVisibility());
        EditText name = dialog.findViewById(R.id.et_name_editor);
        View confirm = dialog.findViewById(R.id.pos_btn);
        name.setText("");
        Bitmap disabled = drawn(confirm);
        name.setText("renamed");
        assertFalse(disabled.sameAs(drawn(confirm)));
        confirm.performClick();
        assertFalse(older.exists());
        assertTrue(new File(older.getParent(), "renamed.mp4").exists());
    }

    /** Each recording's row shows the frame that the app's own grabber draws, at the picture's size (Glide's own fails). */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi") // a picture of 240x144, the grabber's own size
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // Android's picture decoder reads no video
    public void eachOwnRecordingShowsItsGrabbedFrame() throws Exception {
        clear(new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir()));
        RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 1000);
        RecorderTestSupport.recordFromHome(RuntimeEnvironment.getApplication(), 1000);
        RecyclerView list = open(3);
        for (int position = 1; position <= 2; position++) {
            final ImageView thumb = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.durec_local_video_thumb);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return thumb.getDrawable() != null;
                }
            });
            Bitmap shown = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
            assertEquals(thumb.getWidth() + "x" + thumb.getHeight(), shown.getWidth() + "x" + shown.getHeight());
            assertEquals(255, Color.alpha(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2))); // drawn, opaque
        }
    }

    @Test
    public void aLongPressStartsChoosingAndTheChosenVideosAreDeletedTogether() throws Exception {
        final RecyclerView list = open();
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        layOut(list);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        layOut(list);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.durec_local_video_select).isSelected());
        assertFalse(list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.durec_local_video_select).isSelected());
        View root = list.getRootView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.durec_local_batch_select_icon).getVisibility());

        root.findViewById(R.id.durec_local_batch_select_icon).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        assertFalse(newer.exists() || older.exists());
        assertTrue(edited.exists());
        assertEquals(View.GONE, root.findViewById(R.id.durec_local_batch_select_icon).getVisibility());
    }

    /** A recording left unfinished in the hidden .recording folder, listed above the videos. */
    private static File broken() throws Exception {
        File file = new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir() + "/.recording", "20260101_000000_vi_.mp4");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[4096]);
        }
        return file;
    }

    @Test
    public void tappingABrokenRecordingWhoseTracksAreReadableRepairsItIntoTheList() throws Exception {
        File broken = broken();
        // the system's extractor reads a video track from it, so the repair copies it as it is
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 1280, 720);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(broken.getAbsolutePath()), format, new byte[16]);
        final RecyclerView list = open(5);
        assertEquals(broken.getName(), ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.durec_repair_video_name)).getText().toString());

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemViewType(1) == 1 && list.getAdapter().getItemCount() == 5;
            }
        });
        assertFalse(broken.exists());
        layOut(list);
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertTrue(name(list, 1).startsWith("Repaired_"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.durec_local_video_repaired).getVisibility());
    }

    @Test
    public void aBrokenRecordingWithoutReadableVideoStaysListedAfterTheRepairFails() throws Exception {
        File broken = broken();
        final RecyclerView list = open(5);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.durec_common_video_fail), toast());
        assertTrue(broken.exists());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void cloudCardsShowAmongTheVideosOpenTheirActionsAndADeletedOneStaysGone() throws Exception {
        // the data pipe's cloud cards (release id of DataPipeManager's type 3): a YouTube video on
        // top, and below the videos an image that sends home to its tools tab
        File pipe = Files.createTempDirectory("datapipe").toFile();
        Files.write(new File(pipe, "591c31a3e4b0398c89fb3263").toPath(), ("{\"video\":[{\"isShow\":true,"
                + "\"thumbUrl\":\"\",\"title\":\"Cloud clip\",\"location\":0,\"isCanDelete\":true,\"action\":{\"jump\":"
                + "{\"action\":\"com.tordefen.screenrecorder.editor.VIEW_YOUTUBE_VIDEO\",\"data\":\"https://www.youtube.com/watch?v=c1\"}}}],"
                + "\"image\":[{\"isShow\":true,\"thumbUrl\":\"\",\"location\":1,\"isCanDelete\":true,\"action\":{\"send\":"
                + "{\"action\":\"" + HomeActivity.HOME_ACTION_CHANGE_TAB + "\",\"extras\":[{\"key\":\"key_tab\",\"type\":\"string\","
                + "\"value\":\"tools\"}]}}}]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("datapipe.dir", pipe.getPath());
        try {
            RecyclerView list = open(6);
            View video = list.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("Cloud clip", ((TextView) video.findViewById(R.id.video_title)).getText().toString());
            assertEquals("newer", name(list, 2));
            video.findViewById(R.id.durec_video_container).performClick();
            Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(YouTubePlayerActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(play, 0).activityInfo.name);
            assertEquals("https://www.youtube.com/watch?v=c1", play.getDataString());

            list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.image_card_container).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, ((ViewPager) list.getRootView().findViewById(R.id.durec_view_pager)).getCurrentItem());

            video.findViewById(R.id.video_delete).performClick();
            assertEquals(5, list.getAdapter().getItemCount());
            RecyclerView again = open(5);
            assertEquals("newer", name(again, 1));
            assertEquals(2, again.getAdapter().getItemViewType(4));
        } finally {
            System.clearProperty("datapipe.dir");
        }
    }
}
