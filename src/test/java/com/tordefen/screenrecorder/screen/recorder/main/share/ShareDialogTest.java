package com.tordefen.screenrecorder.screen.recorder.main.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sharing a file: the dialog lists the apps that take it, and the chosen one gets SEND with the file. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {
    private final List<String> shared = new ArrayList<>();
    private final ShareDialog.ShareDialogListener listener = new ShareDialog.ShareDialogListener() {
        @Override
        public void onShared(String appName, String shareItems) {
            shared.add(appName);
        }

        @Override
        public void onDismissed() {
        }
    };

    private static void installSharer(Activity host, String pkg, String type) throws Exception {
        ComponentName sharer = new ComponentName(pkg, pkg + ".Share");
        shadowOf(host.getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, type);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(sharer, filter);
    }

    private static RecyclerView shownList() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.durec_share_list_recycle_view);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        return list;
    }

    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.durec_share_label)).getText().toString());
        }
        return labels;
    }

    @Test
    public void aVideoGoesToTheChosenAppWhichComesFirstAmongTheOthersNextTime() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        for (String pkg : Arrays.asList("a.one", "a.two", "a.three", "a.four", "a.five", "a.six", "a.seven",
                "com.whatsapp", "com.google.android.youtube")) {
            installSharer(home, pkg, "video/*");
        }
        File video = new File(home.getFilesDir(), "clip.mp4");
        video.createNewFile();

        MediaNavigator.processExistingVideo(home, video.getPath(), listener);
        RecyclerView list = shownList();
        // YouTube and WhatsApp are ranked first; past eight apps the eighth slot is "More"
        assertEquals(8, list.getAdapter().getItemCount());
        List<String> first = labels(list);
        assertEquals(Arrays.asList("com.google.android.youtube.Share", "com.whatsapp.Share"), first.subList(0, 2));
        assertEquals(home.getString(R.string.durec_feed_video_more), first.get(7));
        list.getChildAt(7).findViewById(R.id.durec_share_item_layout).performClick();
        list = shownList();
        assertEquals(9, labels(list).size());

        list.getChildAt(6).findViewById(R.id.durec_share_item_layout).performClick();
        Intent send = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(first.get(6), send.getComponent().getClassName());
        assertEquals(1, shared.size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        MediaNavigator.processExistingVideo(home, video.getPath(), listener);
        assertEquals(first.get(6), labels(shownList()).get(2));
    }

    @Test
    public void severalPicturesGoTogetherButTwitterGetsOnlyTheFirst() throws Exception {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        installSharer(home, "a.gallery", "image/*");
        installSharer(home, "com.twitter.android", "image/*");
        ArrayList<String> pictures = new ArrayList<>(Arrays.asList("/sdcard/a.png", "/sdcard/b.png"));

        MediaNavigator.shareImages(home, pictures, listener);
        RecyclerView list = shownList();
        list.getChildAt(labels(list).indexOf("a.gallery.Share")).findViewById(R.id.durec_share_item_layout).performClick();
        Intent together = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, together.getAction());
        assertEquals(2, together.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        MediaNavigator.shareImages(home, pictures, listener);
        list = shownList();
        list.getChildAt(labels(list).indexOf("com.twitter.android.Share")).findViewById(R.id.durec_share_item_layout).performClick();
        Intent single = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, single.getAction());
        assertEquals(Uri.fromFile(new File("/sdcard/a.png")), single.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aVideoThatIsGoneOpensNoDialog() {
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowDialog.reset();
        MediaNavigator.processExistingVideo(home, new File(home.getFilesDir(), "gone.mp4").getPath(), listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.durec_toast_msg);
        assertEquals(home.getString(R.string.durec_video_not_found), toast.getText().toString());
    }
}
