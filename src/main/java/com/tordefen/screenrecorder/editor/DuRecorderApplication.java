package com.tordefen.screenrecorder.editor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.appalytic.android.Appalytic;
import com.appalytic.android.AppalyticOptions;
import com.appalytic.android.AppalyticPolicyEncryptor;
import com.dianxinos.b.c.g_2;
import com.google.firebase.FirebaseApp;
import com.tordefen.screenrecorder.editor.config.AppConfig2;
import com.tordefen.screenrecorder.editor.config.SdkInitializer;
import com.tordefen.screenrecorder.editor.main.picture.manager.PictureManager;
import com.tordefen.screenrecorder.editor.main.recorder.RecorderConfigManager;
import com.tordefen.screenrecorder.editor.main.settings.SettingsStore;
import com.tordefen.screenrecorder.editor.report.PastaReporter;
import com.tordefen.screenrecorder.editor.report.analytics.Analytics;
import com.tordefen.screenrecorder.editor.startup.AppInitializer;
import com.tordefen.screenrecorder.editor.util.DeviceUtil;
import com.tordefen.screenrecorder.editor.util.task.TaskExecutor;

public class DuRecorderApplication extends Application {

    private static String analyticsKey = "YOUR_ANALYTICS_KEY";
    private static String analyticsSecret = "YOUR_ANALYTICS_SECRET";
    private static Context appContext;
    private PictureManager pictureManager = new PictureManager();
    private void initAppalytic() {
        FirebaseApp.initializeApp(this);

        AppalyticOptions options = new AppalyticOptions.Builder(this)
                .withDevKey("YOUR_APPALYTIC_DEV_KEY")
                .attachFirebaseApp()
                .enableLogging()
                .enableRetrieveDeviceId()
                .enablePolicyData()
                .withPolicyEncryptor(AppalyticPolicyEncryptor.AES)
                .build();

        Appalytic.initialize(this, options);

        Appalytic.getInstance().identifyUser();
    }

    public static Context getAppContext() {
        return appContext;
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        android.support.b.a_2.a(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initAppalytic();

        appContext = this;
        SdkInitializer.init(getApplicationContext());


        TaskExecutor.init();
        initStatsSdk();

        PastaReporter.getInstance(appContext).reportAlive();

        AppInitializer.init(this);

        initNotifySdk();

        DaemonService.startDaemon(getApplicationContext());

        scheduleAliveAlarm();
        restoreSettings();
        Analytics.getInstance().onAppCreate();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        restoreSettings();
        RecorderConfigManager.getInstance(this).onConfigurationChanged(newConfig);
    }

    private void restoreSettings() {
        String settings = AppConfig2.getSettings(null);
        if (settings != null) {
            SettingsStore.applySettings(settings);
        }
    }

    /**
     * 定期唤醒一次，用于业务数据上报
     */
    private void scheduleAliveAlarm() {
        Intent intent = new Intent(getApplicationContext(), DuReceiver.class);
        intent.setAction("action_pasta_alive");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                AlarmManager.INTERVAL_HALF_DAY, pendingIntent);
    }

    private void initNotifySdk() {
        g_2 config = new g_2();
        config.a = getApplicationContext();
        config.b = false;
        config.d = "prod";
        com.dianxinos.notify.ui.b_2.a(config);
    }

    private void initStatsSdk() {
        com.a.a.a_2.a(this, analyticsSecret);
        Context ctx = getApplicationContext();
        com.a.a.a_2.a(com.dianxinos.a.a.e.a(ctx));
        com.a.a.a_2.a(false);
        com.a.a.a_2.b(false);
        com.a.a.a_2.d(true);
        com.a.a.a_2.c(false);
        com.a.a.a_2.a("PackageName", getPackageName());
        com.a.a.a_2.b(DeviceUtil.getDeviceInfo(ctx));
    }
}
