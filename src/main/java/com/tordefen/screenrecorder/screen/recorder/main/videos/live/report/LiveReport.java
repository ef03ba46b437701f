/*
 * Static helpers that name and send analytics events for the live feed, playback, comments,
 * subscriptions and donations through ReportHelper. Most events go through reportEvent or
 * logLiveEvent under the "live_watch" category, with the event name as the action and one optional
 * string as the label. The immediately flag is true for load results and subscribe outcomes, and
 * false for taps and UI actions. Durations use reportTimedEvent. Load timings and feed cards go
 * through reportEventData with a Bundle and no category.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.report;

import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class LiveReport {

    /**
     * Uses the deferred path (immediately false) with no label.
     */
    public static void reportFeedShow() {
        reportEvent("live_feed_show", null);
    }

    public static void reportGameShow(String gameId) {
        reportEvent("live_game_show", gameId);
    }

    public static void reportVideoClick(String videoId) {
        reportEvent("live_video_click", videoId);
    }

    /**
     * Load outcomes go through logLiveEvent with immediately true, unlike plain user actions.
     */
    public static void reportFeedLoadSuccess() {
        logLiveEvent("live_feed_load_suc", null, true);
    }

    public static void reportFeedLoadFail(String errorCode) {
        logLiveEvent("live_feed_load_fail", errorCode, true);
    }

    public static void reportFeedLoadMore() {
        reportEvent("live_feed_load_more", null);
    }

    public static void reportFeedRefresh() {
        reportEvent("live_feed_refresh", null);
    }

    public static void reportFeedRetry() {
        reportEvent("live_feed_retry", null);
    }

    public static void reportVideoLoadSuccess() {
        logLiveEvent("live_video_load_suc", null, true);
    }

    public static void reportVideoLoadFail(String errorCode) {
        logLiveEvent("live_video_load_fail", errorCode, true);
    }

    public static void reportPageLoadSuccess() {
        logLiveEvent("live_page_load_suc", null, true);
    }

    public static void reportPageLoadFail(String errorCode) {
        logLiveEvent("live_page_load_fail", errorCode, true);
    }

    public static void reportVideoRetry(String videoId) {
        reportEvent("live_video_retry", videoId);
    }

    public static void reportPageRetry() {
        reportEvent("live_page_retry", null);
    }

    public static void reportVideoShareClick() {
        reportEvent("live_video_share_click", null);
    }

    public static void reportVideoShare(String shareChannel) {
        reportEvent("live_video_share", shareChannel);
    }

    public static void reportSubscribe(String broadcasterId) {
        reportEvent("live_subscribe", broadcasterId);
    }

    public static void reportSubscribeSuccess() {
        logLiveEvent("live_subscribe_suc", null, true);
    }

    /**
     * Builds the label "id_source_client_flag"; for example, "abc", "feed", "42", true give
     * "abc_feed_42_0". A null id becomes the fixed placeholder. A null source or clientId is
     * concatenated as "null". isFixed true maps to "0" and false to "1".
     */
    public static void reportSubscribeSuccessNew(String broadcasterId, String source,String clientId, boolean isFixed) {
        if(broadcasterId == null){
            broadcasterId = "00000000000";
        }
        String extra = broadcasterId + "_" + source +"_" + clientId +"_" + (isFixed?"0":"1");
        logLiveEvent("live_subscribe_suc_new", extra, true);
    }


    public static void reportSubscribeFail() {
        logLiveEvent("live_subscribe_fail", null, true);
    }

    public static void reportUnsubscribe(String broadcasterId) {
        reportEvent("live_unsubscribe", broadcasterId);
    }

    public static void reportUnsubscribeSuccess() {
        logLiveEvent("live_unsubscribe_suc", null, true);
    }

    public static void reportUnsubscribeFail() {
        logLiveEvent("live_unsubscribe_fail", null, true);
    }

    public static void reportCommentEnter(String videoId) {
        reportEvent("live_comment_enter", videoId);
    }

    public static void reportCommentSend(String videoId) {
        reportEvent("live_comment_send", videoId);
    }

    /**
     * Success goes through the deferred reportEvent, while the failure variants below are sent
     * immediately.
     */
    public static void reportCommentSendSuccess(String videoId) {
        reportEvent("live_comment_send_suc", videoId);
    }

    /**
     * Shares its event name with reportCommentSendFailReason. This version appends a fixed suffix,
     * so "403" becomes "403_send fail", while the reason variant gives "403_" followed by the
     * message.
     */
    public static void reportCommentSendFail(String errorCode) {
        logLiveEvent("live_comment_send_fail", errorCode + "_send fail", true);
    }

    public static void reportCommentSendFailReason(String errorCode, String errorMessage) {
        logLiveEvent("live_comment_send_fail", errorCode + "_" + errorMessage, true);
    }

    public static void reportCommentReply() {
        reportEvent("live_comment_reply", null);
    }

    public static void reportCommentDelete() {
        reportEvent("live_comment_delete", null);
    }

    public static void reportCommentMore() {
        reportEvent("live_comment_more", null);
    }

    /**
     * The duration is passed on unchanged, so its unit is whatever the caller measured.
     */
    public static void reportWatchDuration(String videoId, long duration) {
        ReportHelper.getInstance().reportTimedEvent("live_watch", "live_play_duration", videoId, duration);
    }

    public static void reportFullscreen() {
        reportEvent("live_fullscreen", null);
    }

    public static void reportDonateWatchClick(String videoId) {
        reportEvent("donate_watch_click", videoId);
    }

    public static void reportDonatePageLoadSuccess() {
        logLiveEvent("donate_page_load_suc", null, true);
    }

    public static void reportDonatePageLoadFail(String errorCode) {
        logLiveEvent("donate_page_load_fail", errorCode, true);
    }

    /**
     * The label is always the fixed string "recorder".
     */
    public static void reportDonationPaySuccess() {
        logLiveEvent("donation_pay_suc", "recorder", true);
    }

    /**
     * Deferred path: the err argument fills the label slot and often carries an id or channel
     * rather than an error.
     */
    public static void reportEvent(String type, String err) {
        logLiveEvent(type, err, false);
    }

    /**
     * Shared route for the "live_watch" category; only the flag differs between the immediate and
     * deferred helpers.
     */
    public static void logLiveEvent(String type, String err, boolean immediately) {
        ReportHelper.getInstance().reportEvent("live_watch", type, err, immediately);
    }

    /**
     * Uses the "live_details" category and the three-argument reportEvent, so it bypasses
     * logLiveEvent and its immediately flag.
     */
    public static void reportLiveWindowClickFeed() {
        ReportHelper.getInstance().reportEvent("live_details", "live_window_click", "feed");
    }

    /**
     * Also calls ReportHelper directly with three arguments instead of going through reportEvent.
     */
    public static void reportCommentShow(String videoId) {
        ReportHelper.getInstance().reportEvent("live_watch", "live_comment_show", videoId);
    }

    /**
     * actionType takes the label slot of the timed event.
     */
    public static void reportFeedDuration(long duration, String actionType) {
        ReportHelper.getInstance().reportTimedEvent("live_watch", "live_feed_duration", actionType, duration);
    }

    public static void reportFeedPicDuration(long duration) {
        ReportHelper.getInstance().reportTimedEvent("live_watch", "live_feed_pic_duration", null, duration);
    }

    /**
     * Sent through reportEventData with the duration under the "timing" key, not under the "live_watch"
     * category.
     */
    public static void reportFeedLoadDuration(long duration) {
        Bundle bundle = new Bundle();
        bundle.putLong("timing", duration);
        ReportHelper.getInstance().reportEventData("live_feed_load_duration", bundle);
    }

    /**
     * Same shape as reportFeedLoadDuration: the duration goes under the "timing" key with no
     * "live_watch" category.
     */
    public static void reportVideoLoadDuration(long duration) {
        Bundle bundle = new Bundle();
        bundle.putLong("timing", duration);
        ReportHelper.getInstance().reportEventData("live_video_load_duration", bundle);
    }

    /**
     * The game id is sent as an int, while the other helpers send ids as string labels.
     */
    public static void reportFeedLoadCard(String gameName, int gameId, int num) {
        Bundle bundle = new Bundle();
        bundle.putString("gameName", gameName);
        bundle.putInt("gameId", gameId);
        bundle.putInt("broadcasterCount", num);
        ReportHelper.getInstance().reportEventData("live_feed_load_card", bundle);
    }
}
