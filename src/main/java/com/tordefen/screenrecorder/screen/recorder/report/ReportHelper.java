package com.tordefen.screenrecorder.screen.recorder.report;

import android.content.Context;
import android.os.Bundle;

import com.baidu.crash.CrashReporter;
import com.ipl.iplclient.level.IplLevels;
import com.ipl.iplclient.report.IplReporter;
import com.tordefen.screenrecorder.screen.recorder.report.pasta.DxStatsReporter;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Set;

/**
 * Static facade over DxStatsReporter. init must run before any report method, because manager
 * stays null until then and every report call uses it.
 */
public class ReportHelper {

	private static DxStatsReporter manager;
    private static ReportHelper instance = new ReportHelper();

    public static void init(Context context) {
        manager = DxStatsReporter.getInstance(context);
    }

    /********
     * 为了实例化
     *********/
    private ReportHelper() {

    }

    public static ReportHelper getInstance() {
        return instance;
    }

    /**
     * Sends a daily-active count and the service start. The IPL level-1 active report then goes
     * out on a background thread.
     */
    public static void reportDailyActive() {
        manager.reportDrecEvent("dau", null);
        manager.reportStart();
        ThreadUtils.execute(new Runnable() {
			@Override
			public void run() {
			    IplReporter.reportActive(IplLevels.Level.LEVEL_1);
			}
		});
    }

    public static void reportEvent(String category) {
        manager.reportDrecEvent(category,null);
    }

    /**
     * Every report is handed to the stats service when it is made, so nothing is held back here
     * for a flush to send.
     */
    public void flush() {
    }

    public void reportError(Throwable throwable) {
        reportCrash(null, throwable);
    }
    /**
     * The exception is passed to CrashReporter on a background thread, so this returns before the
     * report is sent.
     */
    public static void reportCrash(final String tag, final Throwable throwable) {
	    ThreadUtils.execute(new Runnable() {
		    @Override
		    public void run() {
			    CrashReporter.reportException(throwable);
		    }
	    });
    }

    @Deprecated
    public static void reportEvent(String category, String action, String label) {
        reportEvent(category,action,label,false);
    }

    @Deprecated
    public static void reportEvent(String category, String action, String label, boolean immediately) {
        manager.reportDrecEvent(action, label);
    }

    /**
     * Record event to dx service.
     * @param category the category of event
     * @param data  the data of event
     */
    public static void reportEventData(String category, Bundle data) {
        // Each Bundle entry is copied under its own key, and putOpt skips entries whose value is
        // null. data itself must not be null.
        JSONObject jsonObject = new JSONObject();
        Set<String> keys = data.keySet();
        for (String key : keys) {
            try {
                jsonObject.putOpt(key, data.get(key));
            } catch (JSONException e) {
                // JSONException comes from values JSONObject cannot hold, such as NaN or infinite
                // doubles.
                Logger.throwIllegalStateCause("report error", e);
            }
        }
        manager.reportEvent(category, jsonObject);
    }

    @Deprecated
    public static void reportJsonEvent(String category, String action, String json) {
        manager.reportDrecJsonEvent(action,json);
    }

    /**
     * Report event with a numeric value
     * @param category the category of event
     * @param action the action of event
     * @param label the label of event
     * @param time the value of event
     */
    @Deprecated
    public static void reportTimedEvent(String category, String action, String label, long time) {
        manager.reportDrecValueEvent(action,label,time);
    }
}
