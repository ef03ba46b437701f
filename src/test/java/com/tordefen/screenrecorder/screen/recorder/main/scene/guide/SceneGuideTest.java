package com.tordefen.screenrecorder.screen.recorder.main.scene.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.os.Looper;
import android.os.Process;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The scene guide: the data pipe names game, video and call apps; when one comes to the front the
 * guide to record it shows (a heads-up window and a notification) and is marked shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneGuideTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stop() {
        SceneGuideChecker.stopCheck(app);
    }

    @Test
    public void aListedGameComingToTheFrontShowsTheGameGuide() throws Exception {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        SceneGuideParser.parseAndStore("{\"config\":{\"pkgEnable\":true,\"clsEnable\":false},\"data\":{"
                + "\"game\":{\"pkg\":[\"com.example.game\"],\"cls\":[]},"
                + "\"call\":{\"pkg\":[\"com.example.call\"],\"cls\":[]}}}");
        // The game comes to the front (again while the check starts up: the monitor looks 2 s back).
        long end = System.currentTimeMillis() + 10000;
        while (!AppSettings.isSwitchGuideShown("game") && System.currentTimeMillis() < end) {
            shadowOf(app.getSystemService(UsageStatsManager.class)).addEvent("com.example.game",
                    System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.isSwitchGuideShown("game"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertTrue(!AppSettings.isSwitchGuideShown("call"));
    }
}
