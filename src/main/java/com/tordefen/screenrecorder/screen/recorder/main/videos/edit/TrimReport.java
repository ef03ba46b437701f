/*
 * Wraps the shared ReportHelper instance so editing screens can log a user action with one static
 * call. Every method reports under the "trim_details" category with a fixed or caller-given action
 * string and an optional data value, which is null when there is none. Two calls, for video save
 * success and failure, add a trailing true flag. Three calls send a duration through
 * reportTimedEvent instead. The methods keep no state and need no call order.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class TrimReport {
    /**
     * Events with no extra detail pass null as the data argument, as every no-argument method
     * below does.
     */
    public static void reportVolumePreview() {
        ReportHelper.getInstance().reportEvent("trim_details", "volume_preview", null);
    }

    public static void reportVolumeSave() {
        ReportHelper.getInstance().reportEvent("trim_details", "volume_save", null);
    }

    public static void reportSlider() {
        ReportHelper.getInstance().reportEvent("trim_details", "slider", null);
    }

    public static void reportTrimCancel() {
        ReportHelper.getInstance().reportEvent("trim_details", "trim_cancel", null);
    }

    /**
     * data1 is forwarded unchanged as the event's data value, so the caller decides its text.
     */
    public static void reportPreviewVideo(String data1){
        ReportHelper.getInstance().reportEvent("trim_details", "preview_video", data1);
    }

    /**
     * The caller chooses the action name, with null data; a call with the same tag reports the
     * same event as reportEventById.
     */
    public static void reportTrimEvent(String tag) {
        ReportHelper.getInstance().reportEvent("trim_details", tag, null);
    }

    public static void reportSaveVideo(String data1){
        ReportHelper.getInstance().reportEvent("trim_details", "save_video", data1);
    }

    public static void reportSaveVideoCancel() {
        ReportHelper.getInstance().reportEvent("trim_details", "save_video_cancel", null);
    }

    public static void reportSaveVideoSuccess() {
        // Uses the four-argument reportEvent overload with a trailing true, as reportSaveVideoFail
        // does; no other method here passes that flag.
        ReportHelper.getInstance().reportEvent("trim_details", "save_video_suc", null, true);
    }

    public static void reportSaveVideoFail() {
        ReportHelper.getInstance().reportEvent("trim_details", "save_video_fail", null, true);
    }

    /**
     * The duration goes to reportTimedEvent rather than into the data value. VideoCutter calls
     * this with the milliseconds elapsed since its listener's onStart, and with data1 set to
     * "success", "cancel" or "fail".
     */
    public static void reportTrimSaveTime(long duration, String data1) {
        ReportHelper.getInstance().reportTimedEvent("trim_details", "trim_save_time", data1, duration);
    }

    public static void reportAddMusic() {
        ReportHelper.getInstance().reportEvent("trim_details", "add_music", null);
    }

    public static void reportMusicMove() {
        ReportHelper.getInstance().reportEvent("trim_details", "music_move", null);
    }

    /**
     * value is passed through as the data string; any formatting of the volume is left to the
     * caller.
     */
    public static void reportVolumeMove(String value) {
        ReportHelper.getInstance().reportEvent("trim_details", "volume_move", value);
    }

    /**
     * Turns the flag into the data value: true sends "on" and false sends "off".
     */
    public static void reportLoopMusic(boolean loop) {
        String data1 = loop ? "on" : "off";
        ReportHelper.getInstance().reportEvent("trim_details", "loop_music", data1);
    }

    public static void reportMusicPreview() {
        ReportHelper.getInstance().reportEvent("trim_details", "music_preview", null);
    }

    public static void reportMusicDelete() {
        ReportHelper.getInstance().reportEvent("trim_details", "music_delete", null);
    }

    /**
     * Same report as reportTrimEvent: the caller supplies the action and the data is null.
     */
    public static void reportEventById(String tag) {
        ReportHelper.getInstance().reportEvent("trim_details", tag, null);
    }

    public static void reportImageRecommendClick(String data1) {
        ReportHelper.getInstance().reportEvent("trim_details", "image_recommend_click", data1);
    }

    public static void reportImageLocalAdd(String data1) {
        ReportHelper.getInstance().reportEvent("trim_details", "image_local_add", data1);
    }

    public static void reportImageAdjustOk() {
        ReportHelper.getInstance().reportEvent("trim_details", "image_adjust_ok", null);
    }

    public static void reportBgImageDelete() {
        ReportHelper.getInstance().reportEvent("trim_details", "bg_image_delete", null);
    }

    public static void reportAddSubtitle() {
        ReportHelper.getInstance().reportEvent("trim_details", "add_subtitle", null);
    }

    public static void reportSubtitleOk() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_ok", null);
    }

    public static void reportSubtitleTime() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_time", null);
    }

    /**
     * Shares the "subtitle_change" action with reportSubtitleChange; only the data value "edit"
     * versus "subtitle" tells the two apart in reports.
     */
    public static void reportSubtitleEdit() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_change", "edit");
    }

    public static void reportSubtitleChange() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_change", "subtitle");
    }

    public static void reportSubtitleSlider() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_slider", null);
    }

    public static void reportSubtitleDelete() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_delete", null);
    }

    public static void reportSubtitleAdjust() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_adjust", null);
    }

    public static void reportSubtitleColor() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_color", null);
    }

    public static void reportSubtitleMove() {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_move", null);
    }

    /**
     * The count arrives already as a string and is sent unchanged as data.
     */
    public static void reportSubtitleNumber(String value) {
        ReportHelper.getInstance().reportEvent("trim_details", "subtitle_number", value);
    }

    /**
     * The duration is endTime minus beginTime, in whatever unit the caller uses; for example,
     * begin 2000 and end 5500 give 3500. Nothing clamps the result, so an end before the begin
     * gives a negative duration.
     */
    public static void reportSubtitleLength(long beginTime, long endTime) {
        long duration = endTime - beginTime;
        ReportHelper.getInstance().reportTimedEvent("trim_details", "subtitle_length", null, duration);
    }

    public static void reportVideoSlide(String value) {
        ReportHelper.getInstance().reportEvent("trim_details", "video_slide", value);
    }

    public static void reportRotateClick() {
        ReportHelper.getInstance().reportEvent("trim_details", "rotate_click", null);
    }

    public static void reportWatermarkDelete() {
        ReportHelper.getInstance().reportEvent("trim_details", "watermark_delete", null);
    }

    public static void reportMusicVideoSlider() {
        ReportHelper.getInstance().reportEvent("trim_details", "music_video_slider", null);
    }

    public static void reportMusicVideoNumber(String value) {
        ReportHelper.getInstance().reportEvent("trim_details", "music_video_number", value);
    }

    public static void reportCropAdjust() {
        ReportHelper.getInstance().reportEvent("trim_details", "crop_adjust", null);
    }

    public static void reportCropMove() {
        ReportHelper.getInstance().reportEvent("trim_details", "crop_move", null);
    }

    public static void reportSliderClick() {
        ReportHelper.getInstance().reportEvent("trim_details", "slider_click", null);
    }

    public static void reportGifSlider() {
        ReportHelper.getInstance().reportEvent("trim_details", "gif_slider", null);
    }

    public static void reportGifSliderClick() {
        ReportHelper.getInstance().reportEvent("trim_details", "gif_slider_click", null);
    }

    public static void reportSaveGifCancel() {
        ReportHelper.getInstance().reportEvent("trim_details", "save_gif_cancel", null);
    }

    /**
     * Unlike reportSaveVideoSuccess, this uses the three-argument overload with no trailing true
     * flag.
     */
    public static void reportSaveGifSuccess() {
        ReportHelper.getInstance().reportEvent("trim_details", "save_gif_suc", null);
    }

    public static void reportFullPlayer() {
        ReportHelper.getInstance().reportEvent("trim_details", "full_player", null);
    }

    public static void reportConfirmVideo(String value) {
        ReportHelper.getInstance().reportEvent("trim_details", "confirm_video", value);
    }

    public static void reportEditPage() {
        ReportHelper.getInstance().reportEvent("trim_details", "edit_page", null);
    }

    /**
     * title becomes the data value, as in every intro/outro report here that takes a title.
     */
    public static void reportIntroOutroEdit(String title) {
        ReportHelper.getInstance().reportEvent("trim_details", "introoutro_edit", title);
    }

    public static void reportIntroOutroDelete(String title) {
        ReportHelper.getInstance().reportEvent("trim_details", "introoutro_delete", title);
    }

    public static void reportIntroTabShow() {
        ReportHelper.getInstance().reportEvent("trim_details", "intro_tab_show", null);
    }

    public static void reportOutroTabShow() {
        ReportHelper.getInstance().reportEvent("trim_details", "outro_tab_show", null);
    }

    public static void reportIntroOutroLocalAdd(String title) {
        ReportHelper.getInstance().reportEvent("trim_details", "introoutro_local_add", title);
    }

    public static void reportIntroOutroAdjustOk(String title) {
        ReportHelper.getInstance().reportEvent("trim_details", "introoutro_adjust_ok", title);
    }

    public static void reportIntroOutroImageDelete(String title) {
        ReportHelper.getInstance().reportEvent("trim_details", "introoutro_image_delete", title);
    }

    /**
     * Intro and outro choices use separate actions ("intro_choose" and "outro_choose") with the
     * same title-as-data shape.
     */
    public static void reportIntroChoose(String title) {
        ReportHelper.getInstance().reportEvent("trim_details", "intro_choose", title);
    }

    public static void reportOutroChoose(String title) {
        ReportHelper.getInstance().reportEvent("trim_details", "outro_choose", title);
    }

    public static void reportIntroOutroPreview() {
        ReportHelper.getInstance().reportEvent("trim_details", "introoutro_preview", null);
    }

    public static void reportSpeedVideoSlider() {
        ReportHelper.getInstance().reportEvent("trim_details", "speed_video_slider", null);
    }

    public static void reportSpeedClick() {
        ReportHelper.getInstance().reportEvent("trim_details", "speed_click", null);
    }

    public static void reportSpeedSlide() {
        ReportHelper.getInstance().reportEvent("trim_details", "speed_slide", null);
    }

    public static void reportSpeedTime() {
        ReportHelper.getInstance().reportEvent("trim_details", "speed_time", null);
    }

    public static void reportSpeedOk() {
        ReportHelper.getInstance().reportEvent("trim_details", "speed_ok", null);
    }

    /**
     * number is sent as the data string unchanged.
     */
    public static void reportSpeedNumber(String number) {
        ReportHelper.getInstance().reportEvent("trim_details", "speed_number", number);
    }

    public static void reportSpeedDelete() {
        ReportHelper.getInstance().reportEvent("trim_details", "speed_delete", null);
    }

    /**
     * Computes endTime minus beginTime like reportSubtitleLength, with the same sign and unit
     * behaviour, under the action "speed_length".
     */
    public static void reportSpeedLength(long beginTime, long endTime) {
        long duration = endTime - beginTime;
        ReportHelper.getInstance().reportTimedEvent("trim_details", "speed_length", null, duration);
    }

}
