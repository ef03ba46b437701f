/*
 * Sends timing and click events to the ipl client's IplReporter, but only when two checks pass.
 * The package's first install time must equal its last update time, and the current time must be
 * within one hour after the stored first session time. Both inputs are read lazily into static
 * fields on first use and kept for the life of the process. Every public method repeats the same
 * check, logs under IPLRPT when debug is enabled, and reports a fixed event name. install_time and
 * open_time carry the current epoch milliseconds as a string; the click events carry an empty
 * string.
 */
package com.tordefen.screenrecorder.screen.recorder.report.timing;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

public class IplReporter {
    /**
     * Null until isSampled first runs; the boxed type lets null mean not yet computed.
     */
    private static Boolean sampleMatched;
    private static Long installTimestamp;

    /**
     * Compares the two PackageUtils times once; the cached answer then holds for the rest of the
     * process.
     */
    private static boolean isSampled() {
        if (sampleMatched == null) {
            Context context = DuRecorderApplication.getAppContext();
            sampleMatched = PackageUtils.getFirstInstallTime(context) == PackageUtils.getLastUpdateTime(context);
        }
        return sampleMatched;
    }

    /**
     * True when now minus the first session time falls in [0, 3,600,000) ms. For example, 30
     * minutes later gives 1,800,000, which is true. A clock behind the stored time gives a
     * negative difference, which is false. installTimestamp is fetched only once, so a later
     * change to the stored value is not seen.
     */
    private static boolean isWithinWindow() {
        if(null == installTimestamp) {
            installTimestamp = AppSettings.getFirstSessionTime();
        }
        return System.currentTimeMillis() - installTimestamp >= 0 && System.currentTimeMillis() - installTimestamp < 1 * 60 * 60 * 1000;
    }

    public static void reportInstallTime() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "install_time:" + System.currentTimeMillis());
            }

            // The time is read again here, so the reported value can differ slightly from the
            // logged one.
            com.ipl.iplclient.report.IplReporter.reportEvent("install_time", System.currentTimeMillis()+"");
        }
    }

    public static void reportOpenTime() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "open_time:" + System.currentTimeMillis());
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("open_time", System.currentTimeMillis()+"");
        }
    }

    public static void reportStartRecClick() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "clk_startRec");
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("clk_startRec", "");
        }
    }

    public static void reportRecStarted() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "rec_started");
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("rec_started", "");
        }
    }

    public static void reportStopRecClick() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "clk_stopRec");
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("clk_stopRec", "");
        }
    }

    public static void reportViewVideoClick() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "clk_viewVid");
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("clk_viewVid", "");
        }
    }

    public static void reportHomeClick() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "clk_enterHome");
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("clk_enterHome", "");
        }
    }

    public static void reportScreenshotClick() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "clk_screenshot");
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("clk_screenshot", "");
        }
    }

    public static void reportToolboxClick() {
        if (isSampled() && isWithinWindow()) {
            if (BuildFlags.debugEnabled) {
                com.tordefen.screenrecorder.screen.recorder.utils.Logger.info("IPLRPT", "clk_toolbox");
            }
            com.ipl.iplclient.report.IplReporter.reportEvent("clk_toolbox", "");
        }
    }
}
