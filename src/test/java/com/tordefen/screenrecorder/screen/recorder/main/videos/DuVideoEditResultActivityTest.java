package com.tordefen.screenrecorder.screen.recorder.main.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** The screen shown after an edit is saved: play the result, or share it to an app. */
@RunWith(RobolectricTestRunner.class)
public class DuVideoEditResultActivityTest {

    private static void shareApp(String type, String pkg, String label) {
        ComponentName share = new ComponentName(pkg, pkg + ".Share");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ActivityInfo info = pm.addActivityIfNotPresent(share);
        info.nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType(type);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(share, filter);
    }

    private static DuVideoEditResultActivity open(File file, int type) {
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        DuVideoEditResultActivity.start(editor, file.getAbsolutePath(), type);
        return Robolectric.buildActivity(DuVideoEditResultActivity.class,
                shadowOf(editor).getNextStartedActivity()).setup().get();
    }

    private static View shareSlot(Activity activity, int index) {
        return ((LinearLayout) activity.findViewById(R.id.share_content_line_1)).getChildAt(index);
    }

    @Test
    public void sharesTheSavedVideoToThePickedAppPreferredAppsFirst() throws Exception {
        shareApp("video/*", "org.example.other", "Other");
        shareApp("video/*", "com.google.android.youtube", "YouTube");
        shareApp("image/gif", "org.example.gifs", "Gifs");
        File video = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getVideoEditDir(), "cut.mp4", 100);
        DuVideoEditResultActivity activity = open(video, 0);

        assertEquals("YouTube", ((TextView) shareSlot(activity, 0).findViewById(R.id.durec_share_label)).getText());
        assertEquals("Other", ((TextView) shareSlot(activity, 1).findViewById(R.id.durec_share_label)).getText());
        assertEquals(View.INVISIBLE, shareSlot(activity, 2).getVisibility());

        activity.findViewById(R.id.play_btn).performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shareSlot(activity, 1).findViewById(R.id.durec_share_item_layout).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("org.example.other", sent.getComponent().getPackageName());
        assertEquals(Uri.fromFile(video), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aGifResultOffersGifAppsAndHasNoPlayButton() throws Exception {
        shareApp("video/*", "org.example.other", "Other");
        shareApp("image/gif", "org.example.gifs", "Gifs");
        File gif = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getVideoEditDir(), "clip.gif", 100);
        DuVideoEditResultActivity activity = open(gif, 4);

        assertEquals("Gifs", ((TextView) shareSlot(activity, 0).findViewById(R.id.durec_share_label)).getText());
        assertEquals(View.INVISIBLE, shareSlot(activity, 1).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play_btn).getVisibility());
    }

    @Test
    public void aMissingResultClosesTheScreen() {
        DuVideoEditResultActivity activity = open(new File("/sdcard/gone.mp4"), 0);
        assertTrue(activity.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.durec_video_not_found),
                LocalVideosFragmentTest.toast());
    }

    @Test
    public void turningTheDeviceAsksNoRating() throws Exception {
        File video = LocalVideosFragmentTest.video(StoragePaths.VideoEditDirs.getVideoEditDir(), "turn.mp4", 100);
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        DuVideoEditResultActivity.start(editor, video.getAbsolutePath(), 0);
        ActivityController<DuVideoEditResultActivity> result = Robolectric.buildActivity(
                DuVideoEditResultActivity.class, shadowOf(editor).getNextStartedActivity()).setup();
        result.recreate();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
