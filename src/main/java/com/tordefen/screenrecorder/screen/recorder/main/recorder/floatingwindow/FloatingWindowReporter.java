/*
 * Sends analytics events about the floating recording window through the shared ReportHelper
 * instance, all under the "record_details" category. Each method maps one user action or recording
 * outcome to a fixed event name and a detail value. The detail is a fixed marker such as "window",
 * null, a source string from the caller, or text built from the current recording settings. The
 * class keeps no state besides the context given to its constructor, so its methods can be called
 * in any order.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.FormatUtils;

public class FloatingWindowReporter {
    private final Context context;

    public FloatingWindowReporter(Context context) {
        this.context = context;
    }

    /**
     * Besides the creation event, every call also triggers reportDailyActive, so main-window
     * creation is what drives the daily-active signal here.
     */
    void reportMainCreated() {
        ReportHelper.getInstance().reportEvent("record_details", "fw_mainc", null);
        ReportHelper.getInstance().reportDailyActive();
    }

    void reportOpen() {
        // This is the only event here whose detail is an empty string instead of null or a marker.
        ReportHelper.getInstance().reportEvent("record_details", "open", "");
    }

    void reportRecordStart() {
        ReportHelper.getInstance().reportEvent("record_details", "record_start", "window");
    }

    void reportPsc() {
        ReportHelper.getInstance().reportEvent("record_details", "fw_psc", null);
    }

    void reportRecordPause() {
        ReportHelper.getInstance().reportEvent("record_details", "record_pause", "window");
    }

    void reportRuc() {
        ReportHelper.getInstance().reportEvent("record_details", "fw_ruc", null);
    }

    void reportRecordContinue() {
        ReportHelper.getInstance().reportEvent("record_details", "record_continue", "window");
    }

    void reportRecordStop() {
        ReportHelper.getInstance().reportEvent("record_details", "record_stop", "window");
    }

    void reportAppStart(String from) {
        ReportHelper.getInstance().reportEvent("record_details", "record_app_start", from);
    }

    void reportApp(String from) {
        ReportHelper.getInstance().reportEvent("record_details", "record_app", from);
    }

    void reportAppsInRecording(String from) {
        ReportHelper.getInstance().reportEvent("record_details", "record_apps_in_recording", from);
    }

    void reportLocalVideos() {
        ReportHelper.getInstance().reportEvent("record_details", "local_videos", "window");
    }

    /**
     * This is the only event in this class sent through the four-argument reportEvent, passing
     * true; every other method uses the three-argument form.
     */
    void reportExit() {
        ReportHelper.getInstance().reportEvent("record_details", "exit", "window", true);
    }

    void reportRecordMove() {
        ReportHelper.getInstance().reportEvent("record_details", "record_move", null);
    }

    void reportHide() {
        ReportHelper.getInstance().reportEvent("record_details", "hide", null);
    }

    void reportRecordTime(long recordTime) {
        // The recording time is passed to reportTimedEvent as a numeric value instead of being
        // folded into the detail text.
        ReportHelper.getInstance().reportTimedEvent("record_details", "record_time", null, recordTime);
    }

    void reportQuality() {
        android.support.v4.util.Pair<Integer, Integer> videoResolution = MediaRecordParams.getVideoResolution();
        int storedFrameRate = MediaRecordParams.getStoredVideoFrameRate();
        int storedBitrate = MediaRecordParams.getStoredVideoBitrate();
        int audioSampleRate = MediaRecordParams.getAudioSampleRate();
        int frameRate = MediaRecordParams.getVideoFrameRate();
        int bitrate = MediaRecordParams.getVideoBitrate();
        // The detail joins the values in a fixed order that differs from the order of the locals:
        // resolution, stored frame rate, stored bitrate, active frame rate, active bitrate, then
        // audio sample rate. For example, 1280x720, stored 30 and 8000000, active 30 and 8000000,
        // and 44100 Hz give "1280X720_30_8000000_30_8000000_44100".
        String quality = videoResolution.first + "X" + videoResolution.second
                + "_" + storedFrameRate
                + "_" + storedBitrate
                + "_" + frameRate
                + "_" + bitrate
                + "_" + audioSampleRate;
        ReportHelper.getInstance().reportEvent("record_details", "record_quality", quality);
    }

    void reportRecordFileNull(int reason) {
        // The reason code is embedded as text, so reason 3 gives the detail "reason = 3".
        ReportHelper.getInstance().reportEvent("record_details", "record_file_null", "reason = " + reason);
    }

    /**
     * Value format is "reason_durationMs_<fileLength in MB>MB". Only the file length is
     * formatted; the other two are raw numbers.
     */
    void reportRecordFinish(int reason, long durationMs, long fileLength) {
        // For example, reason 2 and 15000 ms give "2_15000_" followed by the formatMegabytes text
        // for the byte count, then "MB".
        String detail = new StringBuffer()
                .append(reason)
                .append("_")
                .append(durationMs)
                .append("_")
                .append(FormatUtils.formatMegabytes(fileLength))
                .append("MB")
                .toString();
        ReportHelper.getInstance().reportEvent("record_details", "record_finish", detail);
    }
}
