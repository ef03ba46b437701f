/*
 * After a stop request, polls the recording service on a background thread every 500 ms, up to 8
 * times, to see whether it has returned to idle. It then reports the elapsed time and whether the
 * stop was observed. The given reason gets "_stoped" appended only when idle was seen; otherwise
 * it is reported unchanged after about 4 seconds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class RecordStopTimeReporter {
    public static void scheduleStopReport(final String reason) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                String reportReason = reason;
                // An interrupted sleep is ignored and still counts as a full slice, so the
                // reported time can exceed the real wait.
                final int MS_SLICE = 500;
                final int SLICE_COUNT = 8;
                int i = 0;
                // Poll until the recorder reports the stopped state (1) or the slices run out
                while (i < SLICE_COUNT) {
                    i++;
                    try {
                        Thread.sleep(MS_SLICE);
                    } catch (InterruptedException ignored) {
                    }
                    Context context = DuRecorderApplication.getAppContext();
                    boolean stopped = RecordService.getInstance(context).getState() == RecordService.STATE_IDLE;
                    if (stopped) {
                        reportReason += "_stoped";
                        break;
                    }
                }
                // The duration is counted in slices, not measured time. Idle seen on the 3rd poll
                // gives 1500 and "reason_stoped"; never seeing idle gives 4000 and the original
                // reason.
                int duration = i * MS_SLICE;
                reportStopTime(duration, reportReason);
            }
        });
    }

    private static void reportStopTime(int duration, String reason) {
        ReportHelper.getInstance().reportEvent("record_details", "record_stop_time", reason + "_duration=" + duration);
    }
}
