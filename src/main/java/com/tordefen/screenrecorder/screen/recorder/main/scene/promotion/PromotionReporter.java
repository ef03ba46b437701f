/*
 * Wraps ReportHelper for the promotion screens. Every method sends an event in the category
 * video_details, with one action name per user step and a label made by joining its arguments with
 * underscores. Most labels begin with promotion alias and language; the app-show and app-click
 * events use only a package name. Because Java string concatenation is used, a null argument
 * appears in the label as the text null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class PromotionReporter {


    public static void reportPageShow(String promotionAlias, String language) {
        // With alias summer and language en, the label is summer_en.
        ReportHelper.getInstance().reportEvent("video_details", "activitypage_show", promotionAlias + "_" + language);
    }

    public static void reportSubmitClick(String promotionAlias, String language) {
        ReportHelper.getInstance().reportEvent("video_details", "submit_button_click", promotionAlias + "_" + language);
    }

    public static void reportSubmit(String promotionAlias, String language) {
        ReportHelper.getInstance().reportEvent("video_details", "submit_video", promotionAlias + "_" + language);
    }

    public static void reportSubmitSuccess(String promotionAlias, String language) {
        ReportHelper.getInstance().reportEvent("video_details", "submit_video_suc", promotionAlias + "_" + language);
    }

    public static void reportSubmitFail(String promotionAlias, String language) {
        ReportHelper.getInstance().reportEvent("video_details", "submit_video_fail", promotionAlias + "_" + language);
    }

    public static void reportActivityVideoShow(String promotionAlias, String language, String videoId) {
        // Video events append the video id, so summer, en and abc give summer_en_abc.
        ReportHelper.getInstance().reportEvent("video_details", "activity_video_show", promotionAlias + "_" + language + "_" + videoId);
    }

    public static void reportActivityVideoClick(String promotionAlias, String language, String videoId) {
        ReportHelper.getInstance().reportEvent("video_details", "activity_video_click", promotionAlias + "_" + language + "_" + videoId);
    }

    public static void reportActivityAppShow(String packageName) {
        // The label is the package name alone, with no alias or language.
        ReportHelper.getInstance().reportEvent("video_details", "activity_app_show", packageName);
    }

    public static void reportActivityAppClick(String packageName) {
        ReportHelper.getInstance().reportEvent("video_details", "activity_app_click", packageName);
    }

    public static void reportActivityRule(String promotionAlias, String language) {
        ReportHelper.getInstance().reportEvent("video_details", "activity_rule", promotionAlias + "_" + language);
    }

    public static void reportBannerShareClick(String promotionAlias, String language) {
        // Banner labels insert the fixed word activitypage after the language, giving
        // summer_en_activitypage.
        String label = promotionAlias + "_" + language + "_" + "activitypage";
        ReportHelper.getInstance().reportEvent("video_details", "vid_banner_shareclick", label);
    }

    public static void reportBannerShare(String promotionAlias, String language, String socialNetworkPackage, String socialNetworkName) {

        // Example: summer, en, package p and name n give summer_en_activitypage_p_n.
        String label = promotionAlias + "_" + language + "_" + "activitypage" + "_" + socialNetworkPackage + "_" + socialNetworkName;
        ReportHelper.getInstance().reportEvent("video_details", "vid_banner_share", label);

    }

    public static void reportActivityShareClick(String promotionAlias, String language) {
        ReportHelper.getInstance().reportEvent("video_details", "activity_share_click", promotionAlias + "_" + language);
    }

    public static void reportActivityShare(String promotionAlias, String language, String socialNetworkName) {
        // Only the network name is appended, not the package; PromotionActivity passes socialName
        // from onShared.
        ReportHelper.getInstance().reportEvent("video_details", "activity_share", promotionAlias + "_" + language + "_" + socialNetworkName);
    }
}
