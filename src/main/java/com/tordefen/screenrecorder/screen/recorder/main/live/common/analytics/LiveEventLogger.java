/*
 * Sends analytics events for the live-streaming feature by turning each call into a fixed action
 * string plus a label, then passing them to ReportHelper. Most methods call the singleton's
 * reportEvent with the category "live_details", an action name and a label built from their
 * arguments. Some also pass a trailing true flag. Others route through reportTimedEvent with a
 * long, reportCrash with a Throwable, the static reportJsonEvent, or reportEventData with a Bundle
 * of named values. The class keeps no state, so calls are independent and may come in any order;
 * the only outside read is the YouTube live channel id in logPaypalSubmitSuccess.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics;

import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

/**
 * Holds only static methods and no fields, so nothing needs to be set up before calling any of
 * them.
 */
public final class LiveEventLogger {

    /**
     * This and logNotificationClick share the action "live_window_click" and differ only in the
     * label, "window" or "noti", so the entry point can be told apart only by the label.
     */
    public static void logWindowClick() {
        ReportHelper.getInstance().reportEvent("live_details", "live_window_click", "window");
    }

    public static void logNotificationClick() {
        ReportHelper.getInstance().reportEvent("live_details", "live_window_click", "noti");
    }

    public static void logLogin(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_login", platform);
    }

    public static void logLoginSuccess(String platform) {
        // Unlike logLogin, this passes the extra true argument to reportEvent; the paired success
        // and failure reports below use the same four-argument form.
        ReportHelper.getInstance().reportEvent("live_details", "live_login_suc", platform, true);
    }

    /**
     * The label joins platform and message with an underscore through string concatenation, so a
     * null part appears as the text "null": platform "a" with message "timeout" gives "a_timeout",
     * and message null gives "a_null".
     */
    public static void logLoginFailure(String platform, String message) {
        ReportHelper.getInstance().reportEvent("live_details", "live_login_fail", (platform + "_" + message), true);
    }

    public static void logYoutubeReport() {
        // The label is null here, so the action name alone identifies the event; the other
        // argument-free methods below follow the same pattern.
        ReportHelper.getInstance().reportEvent("live_details", "ytb_rp", null);
    }

    public static void logYoutubeReportFailure() {
        ReportHelper.getInstance().reportEvent("live_details", "ytb_rp_fail", null);
    }

    public static void logYoutubeReportSuccess() {
        ReportHelper.getInstance().reportEvent("live_details", "ytb_rp_suc", null);
    }

    public static void logNoVerification() {
        ReportHelper.getInstance().reportEvent("live_details", "live_no_veri", null);
    }

    public static void logNoVerificationConfirm() {
        ReportHelper.getInstance().reportEvent("live_details", "no_veri_confirm", null);
    }

    public static void logVerificationSuccess() {
        ReportHelper.getInstance().reportEvent("live_details", "live_veri_suc", null, true);
    }

    public static void logFacebookVerificationSuccess() {
        ReportHelper.getInstance().reportEvent("live_details", "facebook_veri_suc", null, true);
    }

    public static void logFacebookVerificationFailure() {
        ReportHelper.getInstance().reportEvent("live_details", "facebook_veri_fail", null, true);
    }

    public static void logSettings(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_settings", platform);
    }

    public static void logTitleClose(String title, boolean cancelled) {
        // The flag picks the ending word. Title "t" with cancelled true gives "t_cancel"; with
        // cancelled false it gives "t_close".
        String suffix = title + "_" + (cancelled ? "cancel" : "close");
        ReportHelper.getInstance().reportEvent("live_details", "live_title_close", suffix);
    }

    public static void logTitle(String title) {
        // The raw title text is sent as the label without trimming or length checks;
        // logDescription does the same with the description.
        ReportHelper.getInstance().reportEvent("live_details", "live_title", title);
    }

    public static void logDescription(String description) {
        ReportHelper.getInstance().reportEvent("live_details", "live_description", description);
    }

    public static void logStartClick(String platform) {
        // Marks the tap on start, while logStartConfirmed reports the separate "live_start_true"
        // action once the start goes ahead.
        ReportHelper.getInstance().reportEvent("live_details", "live_start_click", platform);
    }

    public static void logYoutubeConnectSuccess() {
        ReportHelper.getInstance().reportEvent("live_details", "connect_youtube_suc", null, true);
    }

    public static void logYoutubeConnectFailure(String message) {
        // The failure message is passed as the label unchanged, so distinct messages produce
        // distinct labels under one action; the Facebook and Twitch failure methods work the same
        // way.
        ReportHelper.getInstance().reportEvent("live_details", "connect_youtube_fail", message, true);
    }

    public static void logFacebookConnectSuccess() {
        ReportHelper.getInstance().reportEvent("live_details", "connect_facebook_suc", null, true);
    }

    public static void logFacebookConnectFailure(String message) {
        ReportHelper.getInstance().reportEvent("live_details", "connect_facebook_fail", message, true);
    }

    public static void logResolution(String platform, int targetWidth, int targetHeight, int outputWidth, int outputHeight) {
        // Concatenates both sizes in decimal. Platform "p", target 1280 by 720 and output 1920 by
        // 1080 give "p_1280x720_1920x1080"; a negative dimension would carry its minus sign into
        // the label.
        String suffix = platform + "_" + targetWidth + "x" + targetHeight + "_" + outputWidth + "x" + outputHeight;
        ReportHelper.getInstance().reportEvent("live_details", "live_resolution", suffix, true);
    }

    public static void logPrivacy(String platform, String privacy) {
        String suffix = platform + "_" + privacy;
        ReportHelper.getInstance().reportEvent("live_details", "live_privacy", suffix, true);
    }

    public static void logShare(String platform, String message) {
        String suffix = platform + "_" + message;
        ReportHelper.getInstance().reportEvent("live_details", "share_live", suffix);
    }

    public static void logLogout(String platform) {
        // Generic logout takes the platform as the label, while logYoutubeLogout and
        // logYoutubeLogoutConfirm below use YouTube-specific action names with a null label.
        ReportHelper.getInstance().reportEvent("live_details", "live_logout", platform);
    }

    public static void logLogoutConfirm(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_logout_confirm", platform);
    }

    public static void logYoutubeLogout() {
        ReportHelper.getInstance().reportEvent("live_details", "logout_youtube", null);
    }

    public static void logYoutubeLogoutConfirm() {
        ReportHelper.getInstance().reportEvent("live_details", "logout_youtube_confirm", null);
    }

    public static void logRetry(String retryType) {
        // The retry type string becomes the label as given.
        ReportHelper.getInstance().reportEvent("live_details", "live_retry", retryType);
    }

    public static void logNoWifi(String platform) {
        // The no-Wi-Fi prompt has three actions for shown, accepted and cancelled, each labelled
        // with the platform.
        ReportHelper.getInstance().reportEvent("live_details", "live_nowifi", platform);
    }

    public static void logNoWifiOk(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_nowifi_ok", platform);
    }

    public static void logNoWifiCancel(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_nowifi_cancel", platform);
    }

    public static void logStartConfirmed(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_start_true", platform, true);
    }

    public static void logState(String platform, String state) {
        String suffix = platform + "_" + state;
        // Platform "p" and state "s" give the label "p_s"; any state string the caller uses is
        // accepted as is.
        ReportHelper.getInstance().reportEvent("live_details", "live_state", suffix, true);
    }

    public static void logDuration(String platform, long elapsedRealtime) {
        // Uses reportTimedEvent instead of reportEvent and passes the long through unchanged; the
        // caller decides what interval it measures.
        ReportHelper.getInstance().reportTimedEvent("live_details", "live_duration", platform, elapsedRealtime);
    }

    public static void logStop(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_stop", platform);
    }

    public static void logFinish(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_finish", platform, true);
    }

    public static void logCommentOpen(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_comment_open", platform);
    }

    public static void logCommentClose(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_comment_close", platform);
    }

    public static void logCommentsShown(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_comments_show", platform);
    }

    public static void logCameraOpen(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_camera_open", platform);
    }

    public static void logCameraClose(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_camera_close", platform);
    }

    public static void logTools(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_tools", platform);
    }

    public static void logInfoOpen(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_info_open", platform);
    }

    public static void logInfoClose(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_info_close", platform);
    }

    public static void logAudioOpen(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_audio_open", platform);
    }

    public static void logAudioClose(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_audio_close", platform);
    }

    public static void logLink(String platform, String source) {
        String suffix = platform + "_" + source;
        ReportHelper.getInstance().reportEvent("live_details", "live_link", suffix, true);
    }

    public static void logVisitors(String platform, int visitors) {
        // The count is appended in decimal, so platform "p" with 42 visitors gives "p_42".
        // logComments and logQuota build their labels the same way.
        String suffix = platform + "_" + visitors;
        ReportHelper.getInstance().reportEvent("live_details", "live_visitors", suffix, true);
    }

    public static void logComments(String platform, int comments) {
        String suffix = platform + "_" + comments;
        ReportHelper.getInstance().reportEvent("live_details", "live_comments", suffix, true);
    }

    public static void logQuota(String platform, int quota) {
        String suffix = platform + "_" + quota;
        ReportHelper.getInstance().reportEvent("live_details", "live_quota", suffix, true);
    }

    public static void logError(String platform, String message, Throwable throwable) {
        // Goes to reportCrash instead of an event call, so the "live_details" category is not
        // used; the "platform_message" text travels with the Throwable.
        String suffix = platform + "_" + message;
        ReportHelper.getInstance().reportCrash(suffix, throwable);
    }

    public static void logGuideShow() {
        ReportHelper.getInstance().reportEvent("live_details", "live_guide_show", null);
    }

    public static void logGuideNext(String step) {
        // The step arrives as a string here, while logGuideSkip takes an int and converts it with
        // String.valueOf, so step 3 is sent as "3".
        ReportHelper.getInstance().reportEvent("live_details", "live_guide_next", step);
    }

    public static void logGuideSkip(int step) {
        ReportHelper.getInstance().reportEvent("live_details", "live_guide_skip", String.valueOf(step));
    }

    public static void logGuideEnd() {
        ReportHelper.getInstance().reportEvent("live_details", "live_guide_end", null);
    }

    public static void logPrivacyChange() {
        ReportHelper.getInstance().reportEvent("live_details", "live_privacy_change", null);
    }

    public static void logAddGroup() {
        ReportHelper.getInstance().reportEvent("live_details", "live_add_group", null);
    }

    public static void logGroupNameEntered() {
        ReportHelper.getInstance().reportEvent("live_details", "group_name_enter", null);
    }

    public static void logGroupSearch() {
        ReportHelper.getInstance().reportEvent("live_details", "group_search", null);
    }

    public static void logGroupResultClick(String result) {
        ReportHelper.getInstance().reportEvent("live_details", "group_result_click", result);
    }

    public static void logGroupSearchNoResult() {
        ReportHelper.getInstance().reportEvent("live_details", "group_search_noresult", null);
    }

    public static void logTwitchConnectSuccess() {
        ReportHelper.getInstance().reportEvent("live_details", "connect_twitch_suc", null, true);
    }

    public static void logTwitchConnectFailure(String message) {
        ReportHelper.getInstance().reportEvent("live_details", "connect_twitch_fail", message, true);
    }

    public static void logTwitchVerificationSuccess() {
        ReportHelper.getInstance().reportEvent("live_details", "twitch_veri_suc", null, true);
    }

    public static void logTwitchVerificationFailure(String message) {
        ReportHelper.getInstance().reportEvent("live_details", "twitch_veri_fail", message, true);
    }

    public static void logTwitchApiError(String message) {
        ReportHelper.getInstance().reportEvent("live_details", "twitch_api_error", message, true);
    }

    public static void logInterrupt(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_interrupt", platform);
    }

    public static void logReconnectStart(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_recon_start", platform);
    }

    public static void logReconnectSuccess(String platform) {
        // This and logReconnectSuccessDuration share the action "live_recon_suc"; one sends a
        // plain event and the other a timed event carrying the long.
        ReportHelper.getInstance().reportEvent("live_details", "live_recon_suc", platform);
    }

    public static void logReconnectSuccessDuration(String platform, long elapsedRealtime) {
        ReportHelper.getInstance().reportTimedEvent("live_details", "live_recon_suc", platform, elapsedRealtime);
    }

    public static void logYoutubeStartFailed(String message) {
        ReportHelper.getInstance().reportEvent("live_details", "youtube_start_failed", message);
    }

    public static void logYoutubeStartException(int code, String reason, String message) {
        // Builds a Bundle with the keys "code", "reason" and "message" and reports it under its
        // own event name with no "live_details" category. This goes through the singleton
        // instance, while the later Bundle methods call reportEventData statically.
        Bundle params = new Bundle();
        params.putInt("code", code);
        params.putString("reason", reason);
        params.putString("message", message);
        ReportHelper.getInstance().reportEventData("live_youtube_start_exception", params);
    }

    public static void logDroppedFrames(String message) {
        // The dropped-frame description text is the label; nothing is counted or parsed here.
        ReportHelper.getInstance().reportEvent("live_details", "drop_frames", message);
    }

    public static void logCategory(String category) {
        ReportHelper.getInstance().reportEvent("live_details", "live_category", category);
    }

    public static void logCategorySearch(String query) {
        // The user's search text goes out as the label as typed.
        ReportHelper.getInstance().reportEvent("live_details", "live_category_search", query);
    }

    public static void logCategoryAdd(String category) {
        ReportHelper.getInstance().reportEvent("live_details", "live_category_add", category);
    }

    public static void logViewerNumber(String tag) {
        ReportHelper.getInstance().reportEvent("live_details", "live_viewer_number", tag);
    }

    public static void logViewerAverage(String platform) {
        ReportHelper.getInstance().reportEvent("live_details", "live_viewer_average", platform);
    }

    public static void logEmbedOn() {
        ReportHelper.getInstance().reportEvent("live_details", "live_embed_on", null);
    }

    public static void logEmbedOff() {
        ReportHelper.getInstance().reportEvent("live_details", "live_embed_off", null);
    }

    public static void logPaypalChangeClick() {
        ReportHelper.getInstance().reportEvent("live_details", "paypal_change_click", null);
    }

    public static void logPaypalChange() {
        ReportHelper.getInstance().reportEvent("live_details", "paypal_change", null);
    }

    public static void logCustomEvent(String event, String message) {
        // The caller chooses the action name, so any string can appear under "live_details"
        // without a dedicated method.
        ReportHelper.getInstance().reportEvent("live_details", event, message);
    }

    public static void logMinimumAmount(String amount) {
        ReportHelper.getInstance().reportEvent("live_details", "minimum_amuont", amount);
    }

    public static void logPaypalInputClick() {
        ReportHelper.getInstance().reportEvent("live_details", "paypal_input_click", null);
    }

    public static void logPaypalSubmitSuccess() {
        // Reads the live channel id from YoutubeSettings at the moment of the call and uses it as
        // the label, so the report reflects whatever channel is stored then.
        String liveChannelId = YoutubeSettings.getInstance().getLiveChannelId();
        ReportHelper.getInstance().reportEvent("live_details", "paypal_submit_suc", liveChannelId);
    }

    public static void logBroadcasterRecSuccess(String tag) {
        ReportHelper.getInstance().reportEvent("live_details", "broadcaster_rec_suc", tag);
    }

    public static void logViewerShowDonation(String tag) {
        ReportHelper.getInstance().reportEvent("live_details", "viewer_show_donation", tag);
    }

    public static void logBroadcasterShowDonation(String tag) {
        ReportHelper.getInstance().reportEvent("live_details", "broadcaster_show_donation", tag);
    }

    public static void logBroadcasterShowSubscription(String tag) {
        ReportHelper.getInstance().reportEvent("live_details", "broadcaster_show_subscription", tag);
    }

    public static void logPaypalUnbind() {
        // Uses the static reportJsonEvent instead of the singleton's reportEvent, with a null
        // label; the later toggle and goal methods use the same route.
        ReportHelper.reportJsonEvent("live_details", "paypal_unbind", null);
    }

    public static void logPaypalUnbindConfirm() {
        ReportHelper.reportJsonEvent("live_details", "paypal_unbind_confirm", null);
    }

    public static void logDonateLinkToggle(boolean enabled) {
        // The boolean picks one of two action names: true sends "donate_link_enable" and false
        // sends "donate_link_disable".
        ReportHelper.reportJsonEvent("live_details", enabled ? "donate_link_enable" : "donate_link_disable", null);
    }

    public static void logYoutubeCreateNull(String liveChannelId) {
        // The channel id argument is the label, so a null id is passed straight to ReportHelper.
        ReportHelper.getInstance().reportEvent("live_details", "youtube_create_null", liveChannelId);
    }

    public static void logGoalBarToggle(boolean expanded) {
        // True sends "goal_bar_unfold" and false sends "goal_bar_fold".
        ReportHelper.reportJsonEvent("live_details", expanded ? "goal_bar_unfold" : "goal_bar_fold", null);
    }

    public static void logNewsNotiToggle(boolean enabled) {
        // True sends "news_noti_open" and false sends "news_noti_close".
        ReportHelper.reportJsonEvent("live_details", enabled ? "news_noti_open" : "news_noti_close", null);
    }

    private static String goalTypeName(int goalType) {
        // Only the value 1 maps to "sub_goal"; every other value, including 0, 2 and negatives,
        // maps to "donate_goal".
        return goalType == 1 ? "sub_goal" : "donate_goal";
    }

    public static void logGoalAmountClick(int goalType, String amount) {
        // The action is built from the goal type name. Type 1 with amount "5" sends
        // "sub_goal_amount_click" with label "5", and type 2 sends "donate_goal_amount_click".
        ReportHelper.reportJsonEvent("live_details", goalTypeName(goalType) + "_amount_click", amount);
    }

    public static void logChooseChannel() {
        ReportHelper.reportJsonEvent("live_details", "live_choose_channel", null);
    }

    public static void logWebLoginSuccess() {
        ReportHelper.reportJsonEvent("live_details", "live_login_web_suc", null);
    }

    public static void logWebLoginFailure(String platform) {
        // The platform is the label only for failures; logWebLoginSuccess sends a null label.
        ReportHelper.reportJsonEvent("live_details", "live_login_web_fail", platform);
    }

    public static void logPause() {
        // An empty Bundle is passed, so the event name alone carries the information; logContinue
        // and several verification methods do the same.
        ReportHelper.reportEventData("live_pause", new Bundle());
    }

    public static void logContinue() {
        ReportHelper.reportEventData("live_continue", new Bundle());
    }

    public static void logDrawOpen() {
        // The label is always the fixed text "live".
        ReportHelper.reportJsonEvent("live_details", "draw_open", "live");
    }

    public static void logCreateMode(String mode, boolean success, String type) {
        // The Bundle carries the mode string, the outcome as a boolean under "result", and the
        // type string under "error".
        Bundle params = new Bundle();
        params.putString("mode", mode);
        params.putBoolean("result", success);
        params.putString("error", type);
        ReportHelper.reportEventData("live_create_mode", params);
    }

    public static void logVerificationEnterClick(String status) {
        Bundle params = new Bundle();
        // The status string is stored under the key "status" before the Bundle is sent.
        params.putString("status", status);
        ReportHelper.reportEventData("veri_enter_click", params);
    }

    public static void logVerificationGuideApply() {
        ReportHelper.reportEventData("veri_guide_apply", new Bundle());
    }

    public static void logVerificationEditEmail() {
        ReportHelper.reportEventData("veri_edit_email", new Bundle());
    }

    public static void logVerificationEditGameClick() {
        ReportHelper.reportEventData("veri_edit_game_click", new Bundle());
    }

    public static void logVerificationEditGameSearch(String message) {
        // The message argument is stored under the key "game", not "message".
        Bundle params = new Bundle();
        params.putString("game", message);
        ReportHelper.reportEventData("veri_edit_game_search", params);
    }

    public static void logVerificationEditNote() {
        ReportHelper.reportEventData("veri_edit_note", new Bundle());
    }

    public static void logVerificationApplyClick() {
        ReportHelper.reportEventData("veri_apply_click", new Bundle());
    }

    public static void logVerificationRejectedReapplyClick() {
        ReportHelper.reportEventData("veri_rejected_reapply_click", new Bundle());
    }

    public static void logVerificationInReviewReapplyClick() {
        // The in-review reapply and rejected reapply clicks are separate event names with no
        // parameters, so the screen state is told apart only by the name.
        ReportHelper.reportEventData("veri_inreview_reapply_click", new Bundle());
    }

    public static void logVerificationApplySuccess() {
        ReportHelper.reportEventData("veri_apply_suc", new Bundle());
    }
}
