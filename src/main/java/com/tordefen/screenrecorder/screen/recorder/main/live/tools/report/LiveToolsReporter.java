/*
 * Builds analytics events for the live-streaming tool screens and passes each one to
 * ReportHelper.reportEventData. Every method creates a new Bundle, fills it with fixed keys, and
 * sends it with one of four action names: "click", "show", "success" or "fail". Click and show
 * events name the screen under "page", and click events also name the control under "btn". Success
 * and fail events carry an "event" name instead, and most fail events add a "cause". The methods
 * share no state and can be called in any order.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.report;

import android.os.Bundle;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

/**
 * Stateless static helpers. Each call sends exactly one event and keeps nothing between calls.
 */
public class LiveToolsReporter {
    /**
     * These two constants are the only "btn" values that reportLiveToolOrientation and
     * reportWindowToolOrientation send, so a change here changes both events.
     */
    public static final String ORIENTATION_VERTICAL = "vertical";
    public static final String ORIENTATION_HORIZONTAL = "horizontal";

    /**
     * Reports the live-tools button on the live-creation screen. The "livetools" btn value is
     * reused by reportPosAdjustLiveToolsToggle under a different page.
     */
    public static void reportCreateLiveToolsClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create");
        bundle.putString("btn", "livetools");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same page as reportSettingButtonClick and reportCoverClick. Only the "btn" value separates
     * these setting-screen clicks.
     */
    public static void reportDelayClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", "delay");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The caller's title goes into "btn" unchanged, so whatever text the caller passes becomes the
     * button identifier in the event.
     */
    public static void reportSettingButtonClick(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", title);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The orientation flag is stored under the "broadcast" key as an int. For example,
     * horizontal=true sends broadcast=1 and false sends broadcast=0, with btn fixed to
     * "orientation".
     */
    public static void reportOrientationToggle(boolean horizontal) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pos_adjust");
        bundle.putString("btn", "orientation");
        bundle.putInt("broadcast", horizontal ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Uses the same page and "broadcast" key as reportOrientationToggle. Only btn="livetools"
     * separates the two events, and enable=true sends broadcast=1.
     */
    public static void reportPosAdjustLiveToolsToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pos_adjust");
        bundle.putString("btn", "livetools");
        bundle.putInt("broadcast", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The boolean chooses a string rather than an int. For example, vertical=true sends
     * btn="vertical" and false sends btn="horizontal" on the livetool page.
     */
    public static void reportLiveToolOrientation(boolean vertical) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", vertical ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * This and the next three methods are fixed-value clicks on the livetool page. Each differs
     * only in its "btn" string.
     */
    public static void reportDonationButtonClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "donation");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void reportNewMessageClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "new_message");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void reportRewardListClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "reward_list");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void reportLiveGoalClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "live_goal");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The page is supplied by the caller, so the same new-message toggle can be reported from
     * different screens. For example, enable=true and broadcast=false send enable=1 and
     * broadcast=0 with btn="new_message".
     */
    public static void reportNewMessageToggle(String page, boolean enable, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "new_message");
        bundle.putInt("enable", enable ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The int is sent as given under "value", with no unit conversion or range check. A disTime of
     * 30 is recorded as value=30.
     */
    public static void reportNewMessageSetTime(int disTime) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_new_msg");
        bundle.putString("btn", "set_time");
        bundle.putInt("value", disTime);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same shape as reportNewMessageToggle: a caller-chosen page, two flags each sent as 1 or 0,
     * and a fixed btn of "reward_list".
     */
    public static void reportRewardListToggle(String page, boolean enable, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "reward_list");
        bundle.putInt("enable", enable ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Sends only "enable" and no "broadcast" key, unlike the caller-paged toggles above.
     */
    public static void reportTopRewardToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_reward_list");
        bundle.putString("btn", "top_reward");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A caller-chosen page with enable and broadcast flags, each sent as 1 or 0. btn is fixed to
     * "live_goal_subscribe".
     */
    public static void reportLiveGoalSubscribeToggle(String page, boolean enable, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "live_goal_subscribe");
        bundle.putInt("enable", enable ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Identical to the subscribe-goal toggle except for btn="live_goal_donation".
     */
    public static void reportLiveGoalDonationToggle(String page, boolean enable, boolean broadcast) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "live_goal_donation");
        bundle.putInt("enable", enable ? 1 : 0);
        bundle.putInt("broadcast", broadcast ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * putLong keeps the whole count without narrowing to int. The key "value" is the same one
     * reportDonationValue uses as a float.
     */
    public static void reportSubscribeValue(long count) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_goals");
        bundle.putString("btn", "subscribe_value");
        bundle.putLong("value", count);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The amount goes under "value" as a float. For example, 4.5 is sent as 4.5f, so "value" holds
     * a long or a float depending on which goal btn the event has.
     */
    public static void reportDonationValue(float count) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_goals");
        bundle.putString("btn", "donation_value");
        bundle.putFloat("value", count);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same vertical/horizontal mapping as reportLiveToolOrientation, but on the window-tool page.
     * For example, vertical=false sends btn="horizontal".
     */
    public static void reportWindowToolOrientation(boolean vertical) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_window_tool");
        bundle.putString("btn", vertical ? ORIENTATION_VERTICAL : ORIENTATION_HORIZONTAL);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The donation page clicks below share page "youtube_live_donation" and differ by "btn".
     */
    public static void reportDonationEnableClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "enable_now");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void reportPaypalSubmitClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "submit_paypal");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A fail event with no "page" or "btn". Both message and cause are copied into the bundle
     * exactly as passed, under their own keys.
     */
    public static void reportPaypalSubmitFail(String message, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "paypal_submit_fail");
        bundle.putString("message", message);
        bundle.putString("cause", cause);
        ReportHelper.reportEventData("fail", bundle);
    }

    /**
     * A success event that carries only its "event" name and no further details.
     */
    public static void reportPaypalUnbindSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "paypal_unbind_success");
        ReportHelper.reportEventData("success", bundle);
    }

    /**
     * Sent under the "success" action with no value, so the minimum amount that was set is not
     * included.
     */
    public static void reportDonationMinSetSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "donation_min_set");
        ReportHelper.reportEventData("success", bundle);
    }

    /**
     * A plain click with no flags.
     */
    public static void reportCopyDonationUrlClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "copy_donation_url");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The toggle state is sent as enable=1 when true and enable=0 when false.
     */
    public static void reportDonationDescToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "donation_desc");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same encoding as reportDonationDescToggle: btn="enable_donation_url" and enable sent as 1 or
     * 0.
     */
    public static void reportDonationUrlToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_donation");
        bundle.putString("btn", "enable_donation_url");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The page is supplied by the caller, so this click can be attributed to whichever screen
     * opened the donation settings.
     */
    public static void reportOpenDonationSettingClick(String page) {
        Bundle bundle = new Bundle();
        bundle.putString("page", page);
        bundle.putString("btn", "open_donation_setting");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A cover click on the setting page. The cover-pick and cover-preview events that follow use
     * their own page names.
     */
    public static void reportCoverClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", "cover");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A show event carries only "page" and no "btn".
     */
    public static void reportCoverPickShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpick");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * Tapping an image on the cover-pick page.
     */
    public static void reportCoverPickImageClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpick");
        bundle.putString("btn", "image");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A show event for the cover-preview page.
     */
    public static void reportCoverPreviewShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpreview");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * The "ok" and "change" buttons share the cover-preview page, so "btn" separates them.
     */
    public static void reportCoverPreviewOkClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpreview");
        bundle.putString("btn", "ok");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The "change" button on the cover-preview page.
     */
    public static void reportCoverPreviewChangeClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpreview");
        bundle.putString("btn", "change");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Cover outcomes are reported with the "success" or "fail" action and an "event" name, not a
     * page.
     */
    public static void reportSetCoverSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_set_cover_success");
        ReportHelper.reportEventData("success", bundle);
    }

    /**
     * The cause string is passed through unchanged under "cause".
     */
    public static void reportSetCoverFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_set_cover_fail");
        bundle.putString("cause", cause);
        ReportHelper.reportEventData("fail", bundle);
    }

    /**
     * Shows and clicks for the create-fail dialog share one page value.
     */
    public static void reportCreateFailDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_fail_dialog");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * Tapping "repair" on the create-fail dialog.
     */
    public static void reportCreateFailRepairClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create_fail_dialog");
        bundle.putString("btn", "repair");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Unlike the other fail methods here, no cause is attached, so only the event name is sent.
     */
    public static void reportRepairStartLiveFail() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_repair_startlive_fail");
        ReportHelper.reportEventData("fail", bundle);
    }

    /**
     * The success event paired with reportRepairStartLiveFail.
     */
    public static void reportRepairStartLiveSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_repair_startlive_success");
        ReportHelper.reportEventData("success", bundle);
    }

    /**
     * This page name has no "youtube_" prefix, unlike most pages here.
     */
    public static void reportLiveStopDialogShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_stop_dialog");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * The "ok" button on the live-stop dialog page.
     */
    public static void reportLiveStopOkClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "live_stop_dialog");
        bundle.putString("btn", "ok");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A livetool-page entry click, like the donation, new-message, reward-list and live-goal
     * clicks above.
     */
    public static void reportMessageRobotClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_livetool");
        bundle.putString("btn", "message_robot");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Sends enable=1 when the robot is switched on and enable=0 when it is switched off.
     */
    public static void reportMessageRobotEnableToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "enable_robot");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A show and an "ok" click share the robot permission page.
     */
    public static void reportRobotPermissionShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_robot_manager_permission");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * The "ok" button on the robot permission page.
     */
    public static void reportRobotPermissionOkClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_robot_manager_permission");
        bundle.putString("btn", "ok");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Paired with reportEnableMessageRobotFail, which adds the cause string.
     */
    public static void reportEnableMessageRobotSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_enable_message_robot_success");
        ReportHelper.reportEventData("success", bundle);
    }

    /**
     * The cause string is passed through unchanged under "cause".
     */
    public static void reportEnableMessageRobotFail(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_enable_message_robot_fail");
        bundle.putString("cause", cause);
        ReportHelper.reportEventData("fail", bundle);
    }

    /**
     * The four message-robot toggles differ only by "btn" and all encode enable as 1 or 0.
     */
    public static void reportSubscribeMessageToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "subscribe_message");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same encoding, with btn="donation_message".
     */
    public static void reportDonationMessageToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "donation_message");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same encoding, with btn="welcome_message".
     */
    public static void reportWelcomeMessageToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "welcome_message");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same encoding, with btn="custom_message".
     */
    public static void reportCustomMessageToggle(boolean enable) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_message_robot");
        bundle.putString("btn", "custom_message");
        bundle.putInt("enable", enable ? 1 : 0);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A success event with no extra fields, so the custom message text is not reported.
     */
    public static void reportCustomMessageSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_robot_custom_message_success");
        ReportHelper.reportEventData("success", bundle);
    }
}
