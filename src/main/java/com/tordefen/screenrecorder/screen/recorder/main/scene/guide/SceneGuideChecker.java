/*
 * Watches app launches through the shared usage monitor. The first time a launched app matches a
 * stored scene type of game, live or call, it shows a top heads-up guide window plus a
 * notification and records that type as shown. startCheck registers the single static listener
 * only when usage access is granted, at least one type is still unshown and at least one remote
 * switch is on; it also picks the lookup level that handleLaunchedApp uses. Launch callbacks move
 * to the UI thread and look the name up in SceneGuideStore. Once all three types are shown,
 * stopCheck unregisters the listener, and the guide window calls back reportGuideClick when
 * tapped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.guide;

import com.tordefen.screenrecorder.screen.recorder.ui.notification.BuiltNotification;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.FloatingWindowManager;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.notification.NotificationHelper2;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.UsageAccessUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.usage.MulticastPlatform;
import com.tordefen.screenrecorder.screen.recorder.utils.usage.UsageMonitor;

import java.util.List;

/**
 * <p> Description: 场景化引导检查器 </p>
 */
public class SceneGuideChecker {

    // 1：按包名检查，2：按类名检查
    private static int checkLevel = 1;

    /**
     * One shared instance, so stopCheck removes exactly what startCheck added. Launches are
     * ignored while the floating window center is showing, so no guide appears on top of it.
     */
    private static MulticastPlatform.AppLaunchListener launchListener = new MulticastPlatform.AppLaunchListener() {
        @Override
        public void onAppLaunched(String packageName) {
            Context context = DuRecorderApplication.getAppContext();
            if (!FloatingWindowManager.getInstance(context).isCenterShowing()) {
                Logger.info("scgimge","应用 "+packageName+" 已启动");
                // The monitor calls from its poll thread; the guide is a window and a notification.
                ThreadUtils.runOnUiThread(() -> handleLaunchedApp(context, packageName));
            }
        }
    };

    /**
     * 开启检查
     */
    public static void startCheck(Context context) {
        // Without usage access the method returns before touching the monitor; it runs again each
        // time SceneGuideParser stores a new config.
        if (!UsageAccessUtils.hasUsageAccess(context)){
            Logger.info("scgimge","没有UsageAccess权限，不开启轮询");
            return;
        }
        if (!allGuidesShown()){
            // Both switches are written by SceneGuideParser from the config object before it calls
            // this method.
            boolean pkgEnabled = AppSettings.isSceneGuidePkgEnabled();
            boolean clsEnabled = AppSettings.isSceneGuideClsEnabled();
            if (!pkgEnabled && !clsEnabled) {
                Logger.info("scgimge","云端开关关闭，不启动轮询检查");
                return;
            }

            UsageMonitor monitor = UsageMonitor.getInstance(context);
            // Class lookup wins when both switches are on: pkg=true with cls=false gives 1, while
            // cls=true gives 2 whatever pkg is. The level is set on the monitor before the
            // listener is added, and handleLaunchedApp reads the same static value.
            checkLevel = clsEnabled ? 2 : 1;
            monitor.setLevel(checkLevel);
            monitor.addListener(launchListener);
            Logger.info("scgimge","启动轮询检查 sCheckLevel="+checkLevel);
        }else {
            Logger.info("scgimge","所有需要展示的场景化已经展示完成，不再启动轮询检查");
        }
    }

    /**
     * 从数据库查询出应用后，处理显示情况
     */
    private static void handleLaunchedApp(Context context, String packageName) {
        // Stays "unknown" when the store has no matching row or the level is neither 1 nor 2; an
        // unknown type matches none of the three branches below.
        String type = "unknown";
        // 包名级别查询的是pkg列
        if (checkLevel == 1) {
            type = queryTypeByPkg(packageName);
        }else if (checkLevel == 2) {
             // At level 2 the name passed in by the monitor is matched against the className
             // column instead of the pkg column.
             type = queryTypeByClassName(packageName);
        }
        // 该场景是否已经展示过
        if (AppSettings.isSwitchGuideShown(type)){
            Logger.info("scgimge",type + " 类应用已经展示过");
            return;
        }

        // The three branches differ only in string resource, type key and report event; the same
        // text feeds both the window and the notification, and the shown flag is set last, after
        // the guide is displayed and reported.
        if (TextUtils.equals(type,"game")){
            Logger.info("scgimge","符合显示游戏类应用场景化,显示通知");
            String guideText = context.getString(R.string.durec_scene_guide_type_game,context.getString(R.string.app_name));
            new SceneGuideDialog(context,guideText,"game").showWithGravity(Gravity.TOP);
            BuiltNotification notification = NotificationHelper.buildSceneGuideNotification(context, guideText,"game");
            NotificationHelper2.showNotification(context, notification);
            reportGuideShow("guide_game_show");
            AppSettings.setSwitchGuideShown("game",true);
        }else if (TextUtils.equals(type,"live")){
            Logger.info("scgimge","符合显示视频/直播类应用场景化,显示通知");
            String guideText = context.getString(R.string.durec_scene_guide_type_live,context.getString(R.string.app_name));
            new SceneGuideDialog(context,guideText,"live").showWithGravity(Gravity.TOP);
            BuiltNotification notification = NotificationHelper.buildSceneGuideNotification(context, guideText,"live");
            NotificationHelper2.showNotification(context, notification);
            // The live type is reported under the video event names, matching getClickEventName.
            reportGuideShow("guide_video_show");
            AppSettings.setSwitchGuideShown("live",true);
        }else if (TextUtils.equals(type,"call")){
            Logger.info("scgimge","符合显示了视频通话类应用场景化,显示通知");
            String guideText = context.getString(R.string.durec_scene_guide_type_call,context.getString(R.string.app_name));
            new SceneGuideDialog(context,guideText,"call").showWithGravity(Gravity.TOP);
            BuiltNotification notification = NotificationHelper.buildSceneGuideNotification(context, guideText,"call");
            NotificationHelper2.showNotification(context, notification);
            reportGuideShow("guide_call_show");
            AppSettings.setSwitchGuideShown("call",true);
        }

        // Checked after every handled launch, so the listener is removed as soon as the third type
        // is marked shown.
        if(allGuidesShown()){
            Logger.info("scgimge","所有需要展示的场景化已经展示完成，关闭轮询检查");
            stopCheck(context);
        }
    }

    /**
     * 停止检查
     */
    public static void stopCheck(Context context) {
        // Undoes the addListener call in startCheck by passing the same static listener instance.
        UsageMonitor monitor = UsageMonitor.getInstance(context);
        monitor.removeListener(launchListener);
    }

    private static boolean allGuidesShown(){
        // True only when all three types have their shown flag; startCheck and handleLaunchedApp
        // both use it to decide whether polling is still needed.
        return AppSettings.isSwitchGuideShown("game")
                && AppSettings.isSwitchGuideShown("live")
                && AppSettings.isSwitchGuideShown("call");
    }

    /**
     * 查询应用类型
     */
    private static String queryTypeByPkg(String packageName) {
        String type  = "unknown";
        // SceneGuideStore.query returns null when no row matches, so null and empty both leave
        // "unknown"; with several matches the first row's type is used.
        List<SceneGuideItem> list  = SceneGuideStore.query("pkg=?",new String[]{packageName},null);
        if (list!=null && list.size()>0)
            type = list.get(0).getType();
        Logger.info("scgimge","根据包名:" + packageName + "查询到的类型为:" + type);
        return type;
    }

    /**
     * 查询应用类型
     */
    private static String queryTypeByClassName(String className) {
        String type  = "unknown";
        // Same lookup as queryTypeByPkg but against the className column; null or no rows yields
        // "unknown".
        List<SceneGuideItem> list  = SceneGuideStore.query("className=?",new String[]{className},null);
        if (list!=null && list.size()>0)
            type = list.get(0).getType();
        Logger.info("scgimge","根据className:" + className + "查询到的类型为:" + type);
        return type;
    }

    /**
     * 上报引导气泡展示
     * @param eventName 事件名
     */
    private static void reportGuideShow(String eventName){
        // Null or empty event names are not reported.
        if (!TextUtils.isEmpty(eventName)){
            ReportHelper.getInstance().reportEvent("record_details", eventName, null);
        }
    }

    /**
     * 根据场景类型获取点击事件名
     * @param type   场景类型
     */
    private static String getClickEventName(String type){
        // Maps a scene type to its click event; any other type, including "unknown" or null,
        // yields null.
        String eventName = null;
        if (TextUtils.equals(type,"game")){
            eventName =  "guide_game_click";
        }else if (TextUtils.equals(type,"live")){
            eventName =  "guide_video_click";
        }else if (TextUtils.equals(type,"call")){
            eventName =  "guide_call_click";
        }

        return eventName;
    }

    /**
     * 上报引导气泡点击
     * @param type   场景类型
     */
    public static void reportGuideClick(String type){
        String eventName = getClickEventName(type);
        // A null event name from an unrecognised type means no report is sent.
        if (! TextUtils.isEmpty(eventName)){
            ReportHelper.getInstance().reportEvent("record_details", eventName, null);
        }
    }


}
