/*
 * Samples the current viewer count once per backoff bracket of elapsed live time, using the same
 * bracket bounds as the poll controller but indexed by sampleCount. recordDuration is fed elapsed
 * times; when one falls inside the current bracket the count is appended to an underscore-joined
 * string and added to a running sum, which totalDuration holds despite its name. reportAndReset
 * logs the sample string and the integer average, then clears every static field.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.stream;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class ViewerStats {

    private static int sampleCount;
    private static int reportedCount;
    private static int totalDuration;
    private static String reportBuffer = "";

    /**
     * Called at 20 minutes with sampleCount 0, the time is past [300000, 900000), so sampleCount
     * becomes 1 and the retry samples in the 15-to-35-minute bracket, leaving sampleCount at 2.
     * Times before the lower bound change nothing.
     */
    public static void recordDuration(long duration) {

        Logger.info("ytlvc", "duration:" + duration + " " + sampleCount);
        long lowerBound = 0L;
        long upperBound = 0L;
        if (sampleCount < 2) {
            lowerBound = (long) (5 * 60 * 1000 * (Math.pow(2d, sampleCount + 2 - 1) - 1));
            upperBound = (long) (5 * 60 * 1000 * (Math.pow(2d, sampleCount + 3 - 1) - 1));
        } else {
            int offset = 20;
            lowerBound = ((sampleCount - 2) * offset + 35) * 60000L;
            upperBound = ((sampleCount - 1) * offset + 35) * 60000L;
        }

        Logger.info("ytlvc", "[" + lowerBound + "," + upperBound + ")");
        if (duration >= lowerBound && duration < upperBound) {
            accumulateSegments();
            sampleCount += 1;
        } else if (duration < lowerBound) {
            Logger.info("ytlvc", "ignore");
        } else {
            sampleCount += 1;
            recordDuration(duration);
        }
    }

    private static void accumulateSegments() {
        AccountListener listener = LiveStreamManager
                .getInstance(DuRecorderApplication.getAppContext()).getLiveInfo();
        // With no live info nothing is appended, but the caller still advances sampleCount.
        if (listener != null) {
            int viewers = listener.getViewerCount();
            // Fill skipped brackets with the current viewer count.
            if (reportedCount < sampleCount) {
                // After one normal sample (reportedCount 0, sampleCount 1), a later call that
                // skipped one bracket arrives with sampleCount 2, so this loop appends 2 - 0 - 1 =
                // 1 filler value before the current one.
                for (int index = 0; index < sampleCount - reportedCount - 1; index++) {
                    reportBuffer = reportBuffer + "_" + viewers;
                    totalDuration += viewers;
                }
            }
            reportBuffer = reportBuffer + "_" + viewers;
            totalDuration += viewers;
            reportedCount = sampleCount;
        }
    }

    public static int getAverage() {
        // Integer division: a sum of 25 over 3 brackets gives 8, and zero brackets give 0.
        return sampleCount == 0 ? 0 : totalDuration / sampleCount;
    }

    public static void reportAndReset(String liveId) {
        // Both reports read the totals before they are cleared, so this order is required.
        reportSamples(liveId);
        reportAverageValue(liveId);
        sampleCount = 0;
        reportedCount = 0;
        totalDuration = 0;
        reportBuffer = "";
    }

    private static void reportSamples(String liveId) {
        Logger.info("ytlvc", "report number:" + sampleCount);
        if (sampleCount != 0) {
            // Every appended value already starts with "_", so id "L" and buffer "_3_5" give
            // "L__3_5".
            reportBuffer = liveId + "_" + reportBuffer;
            Logger.info("ytlvc", "report number:" + reportBuffer);
            LiveEventLogger.logViewerNumber(reportBuffer);
        }
    }

    private static void reportAverageValue(String liveId) {
        Logger.info("ytlvc", "report average:" + sampleCount);
        if (sampleCount != 0) {
            String result = liveId + "_" + getAverage();
            Logger.info("ytlvc", "report average:" + result);
            LiveEventLogger.logViewerAverage(result);
        }
    }
}
