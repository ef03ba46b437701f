package com.tordefen.screenrecorder.screen.recorder.main.scene.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Sharing the app (from the settings row): straight to an installed app, or the share sheet. */
@RunWith(RobolectricTestRunner.class)
public class SceneShareActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private SceneShareActivity open() {
        return Robolectric.buildActivity(SceneShareActivity.class,
                new Intent(app, SceneShareActivity.class).putExtra("form", "setting")).setup().get();
    }

    @Test
    public void installedWhatsAppGetsTheStoreLinkAndTheSheetCloses() {
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        SceneShareActivity share = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.durec_scene_share_facebook).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.durec_scene_share_more_app_layout).getVisibility());

        dialog.findViewById(R.id.durec_scene_share_whatsapp).performClick();
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=com.tordefen.screenrecorder.editor"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
    }

    @Test
    public void withoutThoseAppsTheShareButtonOpensTheShareSheet() {
        SceneShareActivity share = open();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.durec_scene_share_btn).getVisibility());
        dialog.findViewById(R.id.durec_scene_share_btn).performClick();
        assertEquals(DialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(share.isFinishing());
    }
}
