/*
 * Sends analytics events for the watermark personalization settings. Each method sends one event
 * through ReportHelper.reportEvent with the same first argument, an event name of its own and the
 * caller's mode string as the third argument, so the same action is counted per mode.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class WatermarkReporter {

    /**
     * The mode argument is passed through unchanged; callers decide what string stands for each
     * mode.
     */
    public static void reportClick(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_click", mode);
    }

    /**
     * reportRecordOn and reportRecordOff send different event names, so turning recording on and
     * turning it off are counted apart.
     */
    public static void reportRecordOn(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_record_on", mode);
    }

    public static void reportRecordOff(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_record_off", mode);
    }

    /**
     * Adding text and adding an image are reported as two separate events.
     */
    public static void reportAddText(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_add_text", mode);
    }

    public static void reportAddImage(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_add_image", mode);
    }

    /**
     * Preview switching and fullscreen have their own event names, so each is counted separately.
     */
    public static void reportPreviewSwitch(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_preview_switch", mode);
    }

    public static void reportFullscreen(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_fullscreen", mode);
    }

    public static void reportMove(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_move", mode);
    }

    /**
     * The text events below (enter, ok, edit, color, size) each send a distinct name, so every
     * step of text editing is counted on its own.
     */
    public static void reportTextEnter(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_text_enter", mode);
    }

    public static void reportTextOk(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_text_ok", mode);
    }

    public static void reportTextEdit(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_text_edit", mode);
    }

    public static void reportTextColor(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_text_color", mode);
    }

    public static void reportTextSize(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_text_size", mode);
    }

    /**
     * The image events (choose, edit, size) are the image counterparts of the text events above.
     */
    public static void reportImageChoose(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_image_choose", mode);
    }

    public static void reportImageEdit(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_image_edit", mode);
    }

    public static void reportImageSize(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_image_size", mode);
    }

    /**
     * reportDelete and reportDeleteOk send distinct event names, so the two deletion steps are
     * counted separately.
     */
    public static void reportDelete(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_delete", mode);
    }

    public static void reportDeleteOk(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_delete_ok", mode);
    }

    /**
     * Live and record counts are sent under different event names rather than split by the mode
     * argument alone.
     */
    public static void reportNumberLive(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_number_live", mode);
    }

    public static void reportNumberRecord(String mode) {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("settings_details", "per_watermark_number_record", mode);
    }
}
