package com.tordefen.screenrecorder.screen.recorder.main.scene.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.PlayerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The result shown after a recording: share to the first apps (or more), play, and a GIF's own form. */
@RunWith(RobolectricTestRunner.class)
public class RecordResultActivityTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();
    private final Application app = RuntimeEnvironment.getApplication();

    private Dialog open(String path, boolean gif) {
        if (gif) {
            RecordResultActivity.startGifResult(app, path);
        } else {
            RecordResultActivity.startVideoResult(app, path);
        }
        Robolectric.buildActivity(RecordResultActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private void shareApp(String pkg) {
        ComponentName share = new ComponentName(pkg, pkg + ".Share");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the title measured with a real font
    public void videoResultSharesToTheFavouredAppsFirstThenPlays() throws Exception {
        File video = new File(StoragePaths.getRecordMasterDir(), "rec.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[16]);
        }
        for (String pkg : new String[]{"org.example.a", "com.whatsapp", "org.example.b", "com.google.android.youtube", "com.facebook.katana"}) {
            shareApp(pkg);
        }
        Dialog dialog = open(video.getPath(), false);
        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
        assertEquals(app.getString(R.string.durec_recorder_rsl_noti_title), title.getText().toString());
        assertEquals(1, title.getLayout().getLineCount());
        assertEquals(title.length(), title.getLayout().getLineEnd(0));
        assertNotNull(((ImageView) dialog.findViewById(R.id.play_btn)).getDrawable());
        assertNotNull(((ImageView) dialog.findViewById(R.id.close_btn)).getDrawable());
        ViewGroup shares = (ViewGroup) dialog.findViewById(R.id.share_list);
        assertEquals(4, shares.getChildCount());

        shares.getChildAt(0).performClick();
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("com.google.android.youtube", shared.getComponent().getPackageName());
        shares.getChildAt(2).performClick();
        assertEquals("com.facebook.katana", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        dialog.findViewById(R.id.play_btn).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(!dialog.isShowing());
    }

    /** After a recording from home, the result that the app opens shows a frame of the recording's size. */
    @Test
    public void resultAfterARecordingFromHomeShowsItsFrame() {
        View button = RecorderTestSupport.startFromHome(app);
        RecorderTestSupport.waitFor(() -> RecordService.getInstance(app).getElapsedTime() >= 2000);
        button.performClick();
        Intent[] result = new Intent[1];
        RecorderTestSupport.waitFor(() -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                result[0] = next.getComponent().getClassName().equals(RecordResultActivity.class.getName()) ? next : result[0];
            }
            return result[0] != null;
        });
        Robolectric.buildActivity(RecordResultActivity.class, result[0]).setup();
        ImageView thumb = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.video_thumb_view);
        RecorderTestSupport.waitFor(() -> thumb.getDrawable() != null);

        Bitmap frame = ((BitmapDrawable) thumb.getDrawable()).getBitmap();
        Resolution size = FileHelper.getVideoSize(result[0].getStringExtra("path"));
        assertEquals(size.getWidth() + "x" + size.getHeight(), frame == null ? null : frame.getWidth() + "x" + frame.getHeight());
    }

    @Test
    public void gifResultHasNoEditAndNoPathNoResult() {
        Dialog dialog = open(new File(app.getFilesDir(), "rec.gif").getPath(), true);
        assertEquals(app.getString(R.string.durec_gid_saved),
                ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.edit_btn).getVisibility());

        RecordResultActivity empty = Robolectric.buildActivity(RecordResultActivity.class,
                new Intent(app, RecordResultActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }
}
