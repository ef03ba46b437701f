package com.tordefen.screenrecorder.screen.recorder.main.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The update check that home runs: with no update server nothing newer is known, so nothing is offered. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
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
}
