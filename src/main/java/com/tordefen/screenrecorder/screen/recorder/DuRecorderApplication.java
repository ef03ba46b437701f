/*
 * Application class that runs once per process start, stores a static context and, in every
 * process except the one named package + ":local", performs a fixed sequence of library setup,
 * reporting, scheduling and settings resets. Startup bookkeeping goes through handleStartup: a
 * once-only new-user event, install time kept in prefs under "k_it" and "k_s", then an
 * install-info report gated by a deep-link report count kept in AppSettings. Configuration changes
 * are forwarded to each floating window manager. showFloatWindow and closeFloatWindow flip the
 * shared static floatWindowClosed flag and start or pause the services registered under id 62.
 * Static helpers expose the context and whether the process is in the foreground.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.renretra.core.RenreTra;
import com.renretra.core.RenreTraOptions;
import com.renretra.core.EncryptorType;
import com.bumptech.glide.Glide;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.ApiConfig;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfoSource;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationStatsListener;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.OrientationHolder;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationGoalManager;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationInfoManager;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating.DonationRankManager;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating.LiveChatFloatingManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floating2.LivePanelManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.floatwindow.LiveFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.ImageListCache;
import com.tordefen.screenrecorder.screen.recorder.main.rate.RateManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.close.CloseCircleWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.AudioPermissionHelper;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.NotificationPermissionChecker;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.RemoteBrandMatcher;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.RequestNotiAccessPermissionActivity;
import com.tordefen.screenrecorder.screen.recorder.main.scene.guide.SceneGuideChecker;
import com.tordefen.screenrecorder.screen.recorder.main.storage.LanguageManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.storage.VideoThumbnailDecoder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.repair.VideoRepairManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.VideoListCache;
import com.tordefen.screenrecorder.screen.recorder.media.MediaSdk;
import com.tordefen.screenrecorder.screen.recorder.media.analytics.LogCallback;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.report.pasta.DxStatsReporter;
import com.tordefen.screenrecorder.screen.recorder.report.timing.IplReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.AdvertisingIdUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.AppInitializer;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.PrefsUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ProcessUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.SignatureChannel;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DuRecorderApplication extends Application {

    private static final String TAG = "DuRecorderApplication";

    /**
     * Assigned in onCreate only after init() and the call that follows it, so code running inside
     * those two calls would get null from getAppContext; reportNewUser reads it later, after
     * assignment.
     */
    private static Context appContext;
    /**
     * Written by showFloatWindow (false) and closeFloatWindow (true) and read by
     * isFloatWindowVisible; it starts as false in each new process.
     */
    private static boolean floatWindowClosed = false;

    /**
     * Builds the RenreTra options and initializes the library, then identifies the user; this runs
     * in every process, including ":local", because onCreate calls it before the process check.
     */
    private void init() {
        RenreTraOptions options = new RenreTraOptions.Builder(this)
            .withDevKey("YOUR_RENRETRA_DEV_KEY")
            .attachFirebaseApp()
            .enableRetrieveDeviceId()
            .enablePolicyData()
            .withPolicyEncryptor(EncryptorType.AES)
            .build();

        RenreTra.initialize(this, options);
        RenreTra.get().identifyUser();
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
        com.appadxads.android.b_2.a(this);


        appContext = this;

        // The ":local" process skips the app-wide initialization
        String localProcessName = getPackageName() + ":local";

        // Any process whose name is not exactly package + ":local" runs the whole block, including
        // the main process and any other suffixed process.
        if (!ProcessUtils.getCurrentProcessName(this).equals(localProcessName)) {

            AppInitializer.init(this);
            RateManager.register(this);

            ApiConfig.initEndpoints(getApplicationContext());

            if (BuildFlags.debugEnabled) {
            }

            Logger.info(TAG, "Facebook SDK initialized.");

            // ThreadUtils is initialized before handleStartup, because the install report it may
            // schedule is posted through ThreadUtils.postDelayed.
            ThreadUtils.init();

            // Video thumbnails: the first frame grabbed by the app's own decoder, ahead of Glide's.
            Glide glide = Glide.get(this);
            glide.getRegistry().prepend(ParcelFileDescriptor.class, Bitmap.class,
                    new VideoThumbnailDecoder(glide.getBitmapPool()));

            ReportHelper.init(this);

            DxStatsReporter.getInstance(this).reportAlive();

            initNotifications();

            DataPipeManager.getInstance().registerPipes();

            DaemonService.startDaemon(getApplicationContext());

            SceneGuideChecker.startCheck(getApplicationContext());

            scheduleHalfDayTask();

            // The stored language is applied at startup here and again on every configuration
            // change.
            applyStoredLocale();

            reserveHook();

            // The IPL client is configured before handleStartup, because reportInstallIfNeeded may
            // query it for IP info.
            initIplClient();

            try {
                JSONObject toolboxConfig = new JSONObject(getString(R.string.toolbox_json));
            } catch (JSONException e) {
                JSONObject empty = new JSONObject();
            }

            DuJobService.startJobService(getApplicationContext());
            // The mandatory-dialog state is reset on each launch; closeFloatWindow resets the same
            // pair.
            AppSettings.setMandatoryDialogOpenedYet(false);
            AppSettings.setMandatoryDialogCallbackCount(-1);

            // Read before handleStartup clears it, so only the first launch after install takes
            // the first-startup branch.
            boolean firstStartup = AppSettings.isFirstSessionFlag();
            handleStartup(firstStartup);


            if (AppSettings.isRecordNotificationPermissionShown()) {
                new RemoteBrandMatcher().fetchAndCheck();
            }

            // Clears any in-recording flag that was persisted before this process started.
            if (AppSettings.isInRecordingSession()) {
                AppSettings.setInRecordingSession(false);
            }

            initStatReporter();

            initDonationManager();
            initErrorReporter();

            MediaUtil.reportMaxResolution();
        }
    }

    /**
     * Connects MediaSdk logging to ReportHelper: a bare throwable goes to reportError, a module
     * with a throwable goes to reportCrash, and a module, event and log string go to
     * reportJsonEvent.
     */
    private void initErrorReporter() {
        MediaSdk.MediaConfig config = new MediaSdk.MediaConfig();
        config.context = getApplicationContext();
        config.debugMode = true;

        MediaSdk.init(config, new LogCallback() {
            @Override
            public void onLog(Throwable throwable) {
                ReportHelper.getInstance().reportError(throwable);
            }

            @Override
            public void onLog(String module, Throwable throwable) {
                ReportHelper.getInstance();
                ReportHelper.reportCrash(module, throwable);
            }

            @Override
            public void onLog(String module, String event, String log) {
                ReportHelper.getInstance();
                ReportHelper.reportJsonEvent(module, event, log);
            }
        });
    }

    /**
     * Adds a DonationStatsListener to the shared DonationInfoSource instance.
     */
    private void initDonationManager() {
        DonationInfoSource.getInstance().addListener(new DonationStatsListener());
    }

    /**
     * Order matters: the newUser event first (reportNewUser guards it so it fires once), then the
     * first-launch steps, then the install-info report, then the IPL install-time report unless
     * consumeInAppTutorialRead returns true.
     */
    private void handleStartup(boolean firstStartup) {
        reportNewUser();
        if (firstStartup) {
            boolean isInstallInfoReady = initInstallTime();
            if (isInstallInfoReady) {
                reportStartupState();
            }
            // The first-session time and the cleared flag are written even when initInstallTime
            // returned false, so reportStartupState is not retried on later launches.
            AppSettings.recordFirstSessionTime();
            AppSettings.setFirstSessionFlag(false);
        }

        reportInstallIfNeeded();

        if (!AppSettings.consumeInAppTutorialRead()) {
            IplReporter.reportInstallTime();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyStoredLocale();
        Logger.info(TAG, "onConfigurationChanged:");
        OrientationHolder.orientation = configuration.orientation;
        RecordService.getInstance(this).onConfigurationChanged(configuration);
        GifFloatWindowManager.onConfigurationChanged(configuration);
        LiveFloatWindowManager.onConfigurationChanged(configuration);
        LiveChatFloatingManager.onConfigurationChanged(configuration);
        LivePanelManager.onConfigurationChanged(configuration);
        ScreenshotWindowManager.onConfigurationChanged(configuration);
        BrushManager.onConfigurationChanged(configuration);
        DonationInfoManager.onConfigurationChanged(configuration);
        DonationGoalManager.onConfigurationChanged(configuration);
        RecordNotification.onConfigurationChanged(configuration);
        DonationRankManager.onConfigurationChanged(configuration);
        CloseCircleWindow.destroyInstance();
    }

    /**
     * getAppLanguage(null) returns null when no language is stored, and in that case the current
     * locale is left unchanged.
     */
    private void applyStoredLocale() {
        String language = AppSettings.getAppLanguage(null);
        if (language != null) {
            LanguageManager.setLanguage(language);
        }
    }

    /**
     * Sets a repeating RTC_WAKEUP alarm that broadcasts "action_half_day_task_trigger" to
     * DuReceiver, first at the current time and then every 12 hours. Request code 0 with
     * FLAG_UPDATE_CURRENT yields the same PendingIntent on each launch, so setRepeating replaces
     * the earlier alarm rather than adding a second one. A SecurityException is swallowed and
     * leaves no alarm set.
     */
    private void scheduleHalfDayTask() {
        Context context = getApplicationContext();

        Intent intent = new Intent(context, DuReceiver.class);
        intent.setAction("action_half_day_task_trigger");

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long triggerTime = System.currentTimeMillis();
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, which is well within int range before it is widened
        // to long.
        long interval = 12 * 60 * 60 * 1000;
        try {
            am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, interval, pi);
        } catch (SecurityException e) {
        }
    }

    private void initNotifications() {
        com.dianxinos.library.notify.c_2.d_2 config = new com.dianxinos.library.notify.c_2.d_2();
        config.a = getApplicationContext();
        config.b = false;
        config.d = "prod";
        com.dianxinos.notify.ui.b_2.a(config);
    }

    /**
     * Reports only on a first install whose deep-link report count is below 3, and only with a
     * network connection. With IPL enabled, the deep-link string, count and time come from the IP
     * info callback before the report is scheduled. Otherwise an empty string and a count of 3 are
     * stored and the report is scheduled directly. Example: in that path, later launches see 3 < 3
     * as false and skip, while the scheduled runnable still accepts 3 (3 <= 3) and then writes 4.
     */
    private void reportInstallIfNeeded() {
        boolean shouldReport = false;
        if (!AppSettings.isFirstInstall(getApplicationContext())) {
            if (BuildFlags.debugEnabled) {
                String logStr = "not new user, do not report install info";
                Logger.debug(TAG, logStr);
            }
        } else {
            int count = AppSettings.getDeepLinkReportCount();
            shouldReport = count < 3;
        }

        if (!shouldReport) return;

        boolean hasNetwork = NetworkUtils.isNetworkConnected(this);
        if (!hasNetwork) return;

        boolean isIplEnabled = isIplEnabled();
        if (isIplEnabled) {
            // scheduleInstallReport in this branch runs only when the client invokes this
            // callback.
            com.ipl.iplclient.a.a_2.a(new com.ipl.iplclient.a.a_2.e_2<com.ipl.iplclient.c.b_2>() {
                @Override
                public void a(com.ipl.iplclient.c.b_2 ipInfo) {
                    // A null deep-link value is stored as an empty string.
                    AppSettings.setDeepLinkString(ipInfo.e() == null ? "" : ipInfo.e());
                    AppSettings.setDeepLinkReportCount(ipInfo.f());
                    AppSettings.recordDeepLinkTime();

                    Context ctx = getApplicationContext();
                    scheduleInstallReport(ctx);
                }
            });
        } else {
            AppSettings.setDeepLinkString("");
            AppSettings.setDeepLinkReportCount(3);

            Context ctx = getApplicationContext();
            scheduleInstallReport(ctx);
        }
    }

    /**
     * Returns false and reports "system_settings_not_writable" when PrefsUtils cannot write.
     * Otherwise it stores the package's first-install time under "k_it" only when the saved value
     * is 0 (unset), keeping any existing value. true means writable, not that a value changed.
     */
    private boolean initInstallTime() {
        boolean stored = true;
        if (!PrefsUtils.canWrite(this)) {
            String logStr = "Settings.System is not writable.";
            Logger.info(TAG, logStr);
            ReportHelper.getInstance();
            ReportHelper.reportEvent("category_base", "system_settings_not_writable", null);
            stored = false;
        } else {
            long installTime = PrefsUtils.getLong(this, "k_it", 0L);
            if (installTime == 0) {
                installTime = PackageUtils.getFirstInstallTime(this);
                PrefsUtils.putLong(this, "k_it", installTime);
            }
            String logStr = "installTime : " + installTime;
            Logger.info(TAG, logStr);
        }

        return stored;
    }

    /**
     * Compares the saved "k_it" time with the current first-install time and reads "k_s" (-1 when
     * unset). Different times store the new time and set "k_s" to 0. Equal times with "k_s" at 0
     * report "clear_data" with the active storage dir. Any other case sets "k_s" to 0. Example: on
     * a fresh first run initInstallTime has just saved the same time and "k_s" is -1, so the last
     * branch runs.
     */
    private void reportStartupState() {
        long oldInstallTime = PrefsUtils.getLong(this, "k_it", 0L);
        int hasClearData = PrefsUtils.getInt(this, "k_s", -1);
        String logStr = "Saved installTime/isStartup : " + oldInstallTime + "/" + hasClearData;
        Logger.info(TAG, logStr);
        long newInstallTime = PackageUtils.getFirstInstallTime(this);

        if (newInstallTime != oldInstallTime) {
            logStr = "update installTime & hasStartup info.";
            Logger.info(TAG, logStr);

            // A failed write is swallowed, which leaves the old values in place.
            try {
                PrefsUtils.putLong(this, "k_it", newInstallTime);
                PrefsUtils.putInt(this, "k_s", 0);
            } catch (Exception e) {
            }
        } else if (hasClearData == 0) {
            logStr = "hasStartup is true, report save path.";
            Logger.info(TAG, logStr);

            // Stays empty when the storage dir lookup throws, so the event is still reported, with
            // an empty path.
            String recordPath = "";
            try {
                recordPath = StoragePaths.getActiveStorageDir();
            } catch (StoragePaths.StorageDirException e) {
            }
            logStr = "save media data file path:" + recordPath;
            Logger.info(TAG, logStr);

            ReportHelper.getInstance();
            ReportHelper.reportEvent("category_base", "clear_data", recordPath);
        } else {
            logStr = "hasStartup is false, record hasStartup as true.";
            Logger.info(TAG, logStr);

            PrefsUtils.putInt(this, "k_s", 0);
        }
    }

    /**
     * Fills the IPL parameters, including the isIplEnabled result, the signature channel and the
     * first-session time, and logs three of them in debug builds. The two client calls below run
     * only when a() returns true; otherwise the code logs "IPL params invalid" and skips them.
     */
    private void initIplClient() {
        com.ipl.iplclient.a.a_2.c_2 iplInitParamsConfig = new com.ipl.iplclient.a.a_2.c_2(this);
        iplInitParamsConfig.f = "prod";
        iplInitParamsConfig.c = false;
        iplInitParamsConfig.b = isIplEnabled();
        iplInitParamsConfig.e = SignatureChannel.getChannel(this);
        iplInitParamsConfig.g = com.dianxinos.DXStatService.stat.c_2.a(this);
        iplInitParamsConfig.d = AppSettings.getFirstSessionTime();
        iplInitParamsConfig.h = true;

        if (BuildFlags.debugEnabled) {
            Logger.info("IPL", "signature:" + iplInitParamsConfig.e);
            Logger.info("IPL", "lc:" + iplInitParamsConfig.g);
            Logger.info("IPL", "firstActiveTime:" + iplInitParamsConfig.d);
        }

        if (iplInitParamsConfig.a()) {
            com.ipl.iplclient.a.a_2.a(iplInitParamsConfig);
            com.ipl.iplclient.a.a_2.b();
        } else {
            String logStr = "IPL params invalid";
            Logger.info("IPL", logStr);
        }
    }

    /**
     * true only when the device is not restricted, the upper-cased board name lacks the listed
     * vendor string, and the API level is at least ICE_CREAM_SANDWICH_MR1. The same result decides
     * the IPL enabled flag and the branch taken in reportInstallIfNeeded.
     */
    private static boolean isIplEnabled() {
        return !DeviceUtils.isRestrictedDevice()
                && !Build.BOARD.toUpperCase().contains("MEIZU")
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    /**
     * Both flags are reset before the version check, so below LOLLIPOP the state changes even
     * though only an error is logged. On newer versions it shows the record notification, starts
     * the services for id 62 with the bundle, and then applies the camera window position.
     */
    public void showFloatWindow(boolean openMenu, String openFrom) {
        floatWindowClosed = false;
        RecordingState.recording = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Logger.error(TAG, "the sdk is not newer than LOLLIPOP so the float window can't display!");
        } else {
            RecordNotification.getInstance(this).show();
            Bundle b = new Bundle();
            // "open_menu" is left out of the bundle when the menu is already open.
            if (!FloatingWindowManager.getInstance(this).isMenuOpened()) {
                b.putBoolean("open_menu", openMenu);
            }
            b.putString("from", openFrom);
            b.putString("brush_type", "drag");

            ServiceController.startServices(62, b);

            CameraWindowManager.getInstance(this).applyPosition();
        }
    }

    public void closeFloatWindow() {
        floatWindowClosed = true;
        RecordService.getInstance(this).suspendRecord();
        // The camera's enabled setting is taken from whether the camera window is showing, so it
        // is read before release() below.
        CameraSettings.setEnabled(CameraWindowManager.getInstance(this).isShowing());

        CameraWindowManager.release();
        ToolboxManager.dismiss();
        RecordNotification.getInstance(this).destroy();

        ServiceController.pauseServices(62);
        // LocalBroadcastManager delivers QUIT_APP only to receivers registered in this process.
        sendQuitBroadcast(this);

        // These steps drop pending repairs, the image and video list caches and Glide's memory
        // cache.
        VideoRepairManager.cancelAll();
        AppSettings.setMandatoryDialogOpenedYet(false);
        AppSettings.setMandatoryDialogCallbackCount(-1);
        ImageListCache.clearAll();
        VideoListCache.clearAll();
        Glide.get(this).clearMemory();

        CostStats.logCost(7);
        CostStats.dumpCosts(7);

        AudioPermissionHelper.releaseAudioRecord();

        NotificationPermissionChecker.resetRequested();
    }

    public static void sendQuitBroadcast(Context ctx) {
        Intent notifyIntent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.QUIT_APP");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(notifyIntent);
    }

    /**
     * Reopens the floating window with the menu closed, passing the process name as its source,
     * and reports the death. It can also show a restart toast. For the "notification" process, it
     * asks for notification access when the listener is not enabled.
     */
    public void onRecordProcessDied(boolean showRestartPrompt, String process) {
        showFloatWindow(false, process);

        ReportHelper.getInstance();
        ReportHelper.reportEvent("record_details", "record_process_died", process);

        if (showRestartPrompt) {
            String appName = getString(R.string.app_name);
            ToastUtils.showLong(this, getString(R.string.durec_restart_process_prompt, appName, appName));
        }

        if ("notification".equals(process)
                && !DuNotificationListenerService.NotificationAccessHelper.isListenerEnabled(this)) {
            String prompt = getString(R.string.durec_open_notification_access_prompt);
            RequestNotiAccessPermissionActivity.start(this, prompt, false);
        }
    }

    /** True while no activity of this process is in the foreground. */
    public static boolean isInBackground() {
        // getMyMemoryState fills this fresh object for the calling process; any importance other
        // than foreground, such as visible or service, counts as background here.
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    // True once the user has closed the floating window; nothing is started again until shown.
    public static boolean isFloatWindowVisible() {
        // Returns the raw closed flag: true after closeFloatWindow, and false after
        // showFloatWindow or at process start.
        return floatWindowClosed;
    }

    public void reportNewUser() {
        String extraInfo;
        // The AppSettings marker makes the newUser event, tagged with the channel name, fire at
        // most once across launches.
        if (!AppSettings.isNewUserRecorded()) {
            ReportHelper.getInstance();
            extraInfo = PackageUtils.getChannelName(appContext);
            ReportHelper.reportEvent("category_base", "newUser", extraInfo);
            AppSettings.markNewUserRecorded();
        }
    }

    /**
     * The delay is 67,000 ms when no referrer is stored yet and the install is less than 67 s old,
     * and 0 otherwise. Example: installed 20 s ago with an empty referrer gives a 67 s wait; an
     * existing referrer or an older install posts immediately. installTime is captured now, while
     * the count, referrer and deep link are read again when the runnable runs.
     */
    private void scheduleInstallReport(Context context) {
        String referrer = AppSettings.getReferrer();
        long now = System.currentTimeMillis();
        long installTime = PackageUtils.getFirstInstallTime(context);
        int delay = TextUtils.isEmpty(referrer) && (now - installTime) < 67 * 1000 ? (67 * 1000) : 0;
        if (BuildFlags.debugEnabled) Logger.info(TAG, "reportInstallInfo delay time: " + delay);

        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                int reportCount = AppSettings.getDeepLinkReportCount();
                // The runnable accepts a count of 3 (<= 3) even though reportInstallIfNeeded only
                // proceeds below 3, so the value 3 written in the non-IPL path still allows one
                // report.
                boolean needReport = reportCount <= 3;

                if (needReport) {
                    String signature = SignatureChannel.getChannel(context);
                    if (signature == null) signature = "";

                    String gaid = AdvertisingIdUtils.getGaid(context);
                    if (gaid == null) gaid = "";

                    String deepLinkString = AppSettings.getDeepLinkString();

                    String referrer = AppSettings.getReferrer();
                    String packageName = context.getPackageName();
                    // A null installer name is sent as an empty string.
                    String installerPackageName = com.dianxinos.library.notify.n.e_2.b(context, packageName);

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("install_time", installTime);
                        jsonObject.put("sign", signature);
                        jsonObject.put("lc", com.dianxinos.DXStatService.stat.c_2.a(context));
                        jsonObject.put("referrer", referrer == null ? "" : referrer);
                        jsonObject.put("deep_link", deepLinkString);
                        jsonObject.put("deep_link_time", AppSettings.getDeepLinkTime());
                        jsonObject.put("deep_link_retry", reportCount);
                        jsonObject.put("aid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
                        jsonObject.put("gaid", gaid);
                        jsonObject.put("installer", installerPackageName == null ? "" : installerPackageName);
                        DxStatsReporter.getInstance(context).reportEvent("install_info", jsonObject);
                    } catch (JSONException e) {
                        if (BuildFlags.debugEnabled) Logger.error(TAG, e.getMessage());
                    }
                    // The count is set to 4 even when building the JSON failed, so later runs skip
                    // the report.
                    AppSettings.setDeepLinkReportCount(4);
                }
            }
        }, delay);
    }

    /**
     * Registers a callback that forwards each (category, action, label) event to
     * ReportHelper.reportEvent.
     */
    private void initStatReporter() {
        com.c.a.a.d.b_2.a(new com.c.a.a.d.a_2() {
            @Override
            public void a(String category, String action, String label) {
                ReportHelper.getInstance();
                ReportHelper.reportEvent(category, action, label);
            }
        });
    }

    private void reserveHook() {}
}
