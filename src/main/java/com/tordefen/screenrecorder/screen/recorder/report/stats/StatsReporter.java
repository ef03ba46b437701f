package com.tordefen.screenrecorder.screen.recorder.report.stats;

import com.tordefen.screenrecorder.screen.recorder.report.timing.IplReporter;

/** The first-session funnel events of IplReporter, under the name some screens use. */
public class StatsReporter extends IplReporter {
}
