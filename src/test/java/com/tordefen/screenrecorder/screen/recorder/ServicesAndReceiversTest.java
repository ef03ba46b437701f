package com.tordefen.screenrecorder.screen.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.BuiltNotification;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/** The app's services and receivers, started and reached with the intents the app sends. */
@RunWith(RobolectricTestRunner.class)
public class ServicesAndReceiversTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();

    private final Application app = RuntimeEnvironment.getApplication();

    private List<Intent> startedServices(Class<?> type) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                found.add(intent);
            }
        }
        return found;
    }

    private int sceneGuidesShown() {
        int count = 0;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            count += "SCENE_GUIDE".equals(shown.getTag()) ? 1 : 0;
        }
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartSchedulesTheHourlyJobWhichIsScheduledAgainWhenStopped() {
        Intent start = startedServices(DuJobService.class).get(0);
        ServiceController<DuJobService> job = Robolectric.buildService(DuJobService.class, start).create().startCommand(0, 1);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo info = scheduler.getPendingJob(1);
        assertEquals(AlarmManager.INTERVAL_HOUR, info.getIntervalMillis());
        assertTrue(info.isPersisted());
        assertEquals(DuJobService.class.getName(), info.getService().getClassName());

        scheduler.cancelAll();
        job.get().onStopJob(null);
        assertNotNull(scheduler.getPendingJob(1));
    }

    @Test
    public void daemonGoesForegroundWithTheRecordNotificationOnlyWhileItShowsAndStopsOnRequest() {
        Intent atStart = startedServices(DaemonService.class).get(0);
        DaemonService idleDaemon = Robolectric.buildService(DaemonService.class, atStart).create().startCommand(0, 1).get();
        assertNull(shadowOf(idleDaemon).getLastForegroundNotification());

        ((DuRecorderApplication) app).showFloatWindow(true, "test");
        idle();
        DaemonService.startDaemon(app);
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class,
                startedServices(DaemonService.class).get(0)).create().startCommand(0, 1);
        Notification shown = shadowOf(daemon.get()).getLastForegroundNotification();
        assertEquals(RecordNotification.getInstance(app).getNotificationPair().second, shown);

        DaemonService.stopDaemon(app);
        daemon.withIntent(startedServices(DaemonService.class).get(0)).startCommand(0, 2);
        assertTrue(shadowOf(daemon.get()).isForegroundStopped());
    }

    @Test
    public void sceneGuideSwipeClearsOneAndTapClearsAllAndOpensTheFloatWindow() {
        BuiltNotification game = NotificationHelper.buildSceneGuideNotification(app, "Record your game", "game");
        BuiltNotification live = NotificationHelper.buildSceneGuideNotification(app, "Go live", "live");
        assertTrue(NotificationHelper2.showNotification(app, game));
        assertTrue(NotificationHelper2.showNotification(app, live));
        assertEquals(2, sceneGuidesShown());

        app.sendBroadcast(shadowOf(game.notification.deleteIntent).getSavedIntent());
        idle();
        assertEquals(1, sceneGuidesShown());
        assertFalse(RecordNotification.getInstance(app).isShowing());

        app.sendBroadcast(shadowOf(live.notification.contentIntent).getSavedIntent());
        idle();
        assertEquals(0, sceneGuidesShown());
        assertTrue(RecordNotification.getInstance(app).isShowing());
        assertFalse(startedServices(DaemonService.class).isEmpty());
    }

    @Test
    public void swipingTheSecondSceneGuideLeavesTheFirst() {
        BuiltNotification game = NotificationHelper.buildSceneGuideNotification(app, "Record your game", "game");
        BuiltNotification live = NotificationHelper.buildSceneGuideNotification(app, "Go live", "live");
        assertTrue(NotificationHelper2.showNotification(app, game));
        assertTrue(NotificationHelper2.showNotification(app, live));

        app.sendBroadcast(shadowOf(live.notification.deleteIntent).getSavedIntent());
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, sceneGuidesShown());
        assertEquals(game.id, manager.getActiveNotifications()[0].getId());
    }

    @Test
    public void unlockingBringsTheFloatWindowBackUnlessTheUserClosedIt() {
        // FreshProcess closed the window as the user does
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertFalse(RecordNotification.getInstance(app).isShowing());

        // a process that died while the window showed left this flag cleared
        AppSettings.setUpdateVersionQueryEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle();
        assertTrue(RecordNotification.getInstance(app).isShowing());
    }

    @Test
    public void theTwelveHourAlarmReachesTheReceiverWhichRecordsTodaysDailyReports() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HALF_DAY, alarm.getIntervalMs());
        assertEquals(0, AppSettings.getLastUsageAppStatTime());

        long before = System.currentTimeMillis();
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        idle();
        for (int i = 0; i < 50 && AppSettings.getLastRecordNotifyPostTime() == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(AppSettings.getLastUsageAppStatTime() >= before);
        assertTrue(AppSettings.getLastRecordNotifyPostTime() >= before);
    }
}
