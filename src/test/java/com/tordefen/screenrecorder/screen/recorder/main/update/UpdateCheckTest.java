package com.tordefen.screenrecorder.screen.recorder.main.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The update check: the data pipe brings the update info; with none nothing is offered, a higher version is. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public final TemporaryFolder pipe = new TemporaryFolder();

    @After
    public void clearPipe() {
        System.clearProperty("datapipe.dir");
    }

    @Test
    public void withNoUpdateServerHomeAndSettingsOfferNoUpdate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUpdateManager manager = AppUpdateManager.getInstance();
        manager.checkUpdate();
        Robolectric.buildActivity(HomeActivity.class).setup();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());

        // the settings screen's "check for updates"
        manager.checkUpdate();
        assertFalse(manager.showUpdateIfNeeded(app, 2, false));
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertFalse(DialogActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void anUpdateFromTheDataPipeWithAHigherVersionIsOfferedUntilAMalformedOneArrives() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppUpdateManager manager = AppUpdateManager.getInstance();
        // the data pipe's update category (release id of DataPipeManager's type 2)
        File update = new File(pipe.getRoot(), "5865fe5ee4b003bda6f16a90");
        Files.write(update.toPath(), ("{\"version_code\":2,\"version\":\"2.0\",\"update_text\":\"Faster saving\","
                + "\"update_forced\":false,\"download_url\":\"https://example.com/recorder.apk\"}")
                .getBytes(StandardCharsets.UTF_8));
        System.setProperty("datapipe.dir", pipe.getRoot().getPath());
        assertTrue(checkInSettingsUntil(manager, app, true));
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), prompt.getComponent().getClassName());
        Robolectric.buildActivity(DialogActivity.class, prompt).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("New version 2.0 available", ((TextView) dialog.findViewById(R.id.emoji_title)).getText().toString());
        assertEquals("Faster saving", ((TextView) dialog.findViewById(R.id.emoji_message)).getText().toString());

        Files.write(update.toPath(), "{\"version_code\":3,\"version\":".getBytes(StandardCharsets.UTF_8));
        assertTrue(checkInSettingsUntil(manager, app, false));
    }

    /** Taps the settings screen's "check for updates" until it offers an update or not, for 10 s at most. */
    private static boolean checkInSettingsUntil(AppUpdateManager manager, Application app, boolean offered)
            throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            manager.checkUpdate();
            if (manager.showUpdateIfNeeded(app, 2, false) == offered) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
