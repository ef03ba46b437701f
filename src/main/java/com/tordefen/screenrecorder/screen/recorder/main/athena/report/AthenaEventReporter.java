/*
 * Builds analytics events for the Athena live feature and sends them through
 * ReportHelper.reportEventData. Each method fills a fresh Bundle and passes an event name that
 * fixes the bundle's shape. "show" carries a page, "click" a page and button, "fail" an event,
 * reason and network, "success" an event, network and live id, "input" a type, and "drec_json_v1"
 * an action, label and source. Live-room methods also add the live id. The class holds no state,
 * so each call is independent.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.report;

import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

public class AthenaEventReporter {
    /**
     * These constants are the bundle keys shared by all methods. Renaming one changes the key on
     * every event that uses it.
     */
    private static final String EVENT_KEY_PAGE = "page";
    private static final String EVENT_KEY_BTN = "btn";
    private static final String EVENT_KEY_LOGIN_STATE = "loginstate";
    private static final String EVENT_KEY_NET = "net";
    private static final String EVENT_KEY_EVENT = "event";
    private static final String EVENT_KEY_REASON = "reason";
    /**
     * Used with the label and source keys only by the YouTube login events, not by the page and
     * button events.
     */
    private static final String EVENT_KEY_ACTION = "ac";
    private static final String EVENT_KEY_LABEL = "label";
    private static final String EVENT_KEY_SOURCE = "source";
    private static final String EVENT_KEY_TYPE = "type";
    private static final String EVENT_KEY_LIVEID = "liveid";

    /**
     * The entrance events pair a show and a click with the same page value, and the click repeats
     * that value as the button.
     */
    public static void showLiveEntrance() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_live_entrance");
        ReportHelper.reportEventData("show", bundle);
    }

    public static void clickLiveEntrance() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_live_entrance");
        bundle.putString(EVENT_KEY_BTN, "athena_live_entrance");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The live card events use the same show-then-click pattern as the entrance, with the same
     * string for page and button.
     */
    public static void showLiveCard() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_live_card");
        ReportHelper.reportEventData("show", bundle);
    }

    public static void clickLiveCard() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_live_card");
        bundle.putString(EVENT_KEY_BTN, "athena_live_card");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The notice events follow the same show and click pair.
     */
    public static void showNotice() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_notice");
        ReportHelper.reportEventData("show", bundle);
    }

    public static void clickNotice() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_notice");
        bundle.putString(EVENT_KEY_BTN, "athena_notice");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void showPersonalPage() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_personalpage");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * loginState is passed through as given, so its values come from the caller. The page is the
     * personal page and the button is the withdrawals entry.
     */
    public static void clickWithdrawals(String loginState) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_personalpage");
        bundle.putString(EVENT_KEY_BTN, "athena_withdrawals");
        bundle.putString(EVENT_KEY_LOGIN_STATE, loginState);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same shape as clickWithdrawals, but with the revive button.
     */
    public static void clickRevive(String loginState) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_personalpage");
        bundle.putString(EVENT_KEY_BTN, "athena_revive");
        bundle.putString(EVENT_KEY_LOGIN_STATE, loginState);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Both invite-code clicks use the invite-code page. Only this one records the login state.
     */
    public static void clickWriteInviteCode(String loginState) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_invite_code");
        bundle.putString(EVENT_KEY_BTN, "athena_write_invite_code");
        bundle.putString(EVENT_KEY_LOGIN_STATE, loginState);
        ReportHelper.reportEventData("click", bundle);
    }

    public static void clickSubmitInviteCode() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_invite_code");
        bundle.putString(EVENT_KEY_BTN, "athena_submit_invite_code");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A "fail" event names the step under the event key instead of the page key, and adds the
     * caller's reason and network strings.
     */
    public static void failInviteCode(String reason, String net) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_EVENT, "athena_invite_code");
        bundle.putString(EVENT_KEY_REASON, reason);
        bundle.putString(EVENT_KEY_NET, net);
        ReportHelper.reportEventData("fail", bundle);
    }

    public static void clickSettingMore() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_personalpage");
        bundle.putString(EVENT_KEY_BTN, "athena_setting_more");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Page and button only, with no login state, unlike the withdrawals and revive clicks.
     */
    public static void clickEventDetails() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_personalpage");
        bundle.putString(EVENT_KEY_BTN, "athena_eventdetails");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void showRevive() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_revive");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * The flag picks the button value: true records opening notices and false records closing
     * them, both under the settings-more page.
     */
    public static void clickSettingNotice(boolean opening) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_setting_more");
        if (opening)
            bundle.putString(EVENT_KEY_BTN, "athena_setting_opennotice");
        else
            bundle.putString(EVENT_KEY_BTN, "athena_setting_closenotice");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * A personal-page click for entering the live room. Events inside the room are the
     * showLiveRoom family below.
     */
    public static void clickEnterLiveRoom() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_personalpage");
        bundle.putString(EVENT_KEY_BTN, "athena_enter_liveroom");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void showWithdrawals() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_withdrawals");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * The only "input" event, which carries a type key instead of page and button.
     */
    public static void inputPaypalAccount() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_TYPE, "athena_account_paypal");
        ReportHelper.reportEventData("input", bundle);
    }

    /**
     * The button value matches clickWithdrawals, but the page is the withdrawals page rather than
     * the personal page, so the page tells the two taps apart.
     */
    public static void clickWithdrawalsButton() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_withdrawals");
        bundle.putString(EVENT_KEY_BTN, "athena_withdrawals");
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * Same shape as failInviteCode, with the withdrawals step as the event.
     */
    public static void failWithdrawals(String reason, String net) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_EVENT, "athena_withdrawals");
        bundle.putString(EVENT_KEY_REASON, reason);
        bundle.putString(EVENT_KEY_NET, net);
        ReportHelper.reportEventData("fail", bundle);
    }

    public static void clickWithdrawalsRecord() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_withdrawals");
        bundle.putString(EVENT_KEY_BTN, "athena_withdrawals_record");
        ReportHelper.reportEventData("click", bundle);
    }


    public static void showSubscribeWindow() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_subscribe_window");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * btn comes from the caller, so the button value varies by which control in the subscribe
     * window was tapped.
     */
    public static void clickSubscribeWindow(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_subscribe_window");
        bundle.putString(EVENT_KEY_BTN, btn);
        ReportHelper.reportEventData("click", bundle);
    }

    public static void showLoginWindow() {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_loginwindow");
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * The caller supplies the page the share was tapped on, and the button is always the share
     * button. clickShare then records the choice made on the share page itself.
     */
    public static void clickShareFromPage(String page) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, page);
        bundle.putString(EVENT_KEY_BTN, "athena_share");
        ReportHelper.reportEventData("click", bundle);
    }

    public static void clickShare(String btn) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_share");
        bundle.putString(EVENT_KEY_BTN, btn);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The three login events share one event name and tell the stages apart by the action value:
     * attempt, success and failure.
     */
    public static void reportYouTubeLogin(String source) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_ACTION, "live_login");
        bundle.putString(EVENT_KEY_LABEL, "YouTube");
        bundle.putString(EVENT_KEY_SOURCE, source);
        ReportHelper.reportEventData("drec_json_v1", bundle);
    }

    public static void reportYouTubeLoginSuccess(String source) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_ACTION, "live_login_suc");
        bundle.putString(EVENT_KEY_LABEL, "YouTube");
        bundle.putString(EVENT_KEY_SOURCE, source);
        ReportHelper.reportEventData("drec_json_v1", bundle);
    }

    public static void reportYouTubeLoginFail(String reason, String source) {
        // The reason becomes part of the label. For example, reason "timeout" gives
        // "YouTube_timeout", and a null reason gives "YouTube_null" through Java string
        // concatenation.
        String label = "YouTube_" + reason;
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_ACTION, "live_login_fail");
        bundle.putString(EVENT_KEY_LABEL, label);
        bundle.putString(EVENT_KEY_SOURCE, source);
        ReportHelper.reportEventData("drec_json_v1", bundle);
    }


    /**
     * Load success and failure differ only in the event name, "success" or "fail". Both carry the
     * loading step, the network and the live id.
     */
    public static void reportLiveRoomLoadSuccess(String liveId, String net) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_EVENT, "athena_liveroom_loading");
        bundle.putString(EVENT_KEY_NET, net);
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("success", bundle);
    }

    public static void reportLiveRoomLoadFail(String liveId, String net) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_EVENT, "athena_liveroom_loading");
        bundle.putString(EVENT_KEY_NET, net);
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("fail", bundle);
    }

    public static void showLiveRoom(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * Chat and send clicks share the live-room page. The send button value is plain "send",
     * without the prefix used by the chat button.
     */
    public static void clickLiveRoomChat(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom");
        bundle.putString(EVENT_KEY_BTN, "athena_liveroom_chat");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("click", bundle);
    }

    public static void clickLiveRoomSend(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom");
        bundle.putString(EVENT_KEY_BTN, "send");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The room's subscribe window and quit prompt each have a show and a click event keyed by the
     * live id.
     */
    public static void showLiveRoomSubscribeWindow(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_subscribe_window");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("show", bundle);
    }

    public static void clickLiveRoomSubscribe(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_subscribe_window");
        bundle.putString(EVENT_KEY_BTN, "subscribe");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("click", bundle);
    }

    public static void showLiveRoomQuit(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_quit");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("show", bundle);
    }

    public static void clickLiveRoomQuit(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_quit");
        bundle.putString(EVENT_KEY_BTN, "quit");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("click", bundle);
    }

    /**
     * The no-access, complete and uncomplete screens each have only a show event, except the
     * complete screen, which also has a withdrawals click.
     */
    public static void showLiveRoomNoAccess(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_noaccess");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("show", bundle);
    }

    public static void showLiveRoomComplete(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_complete");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("show", bundle);
    }

    public static void showLiveRoomUncomplete(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_uncomplete");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("show", bundle);
    }

    /**
     * Reuses the withdrawals button value on the complete page, so the page value separates it
     * from the personal-page and withdrawals-page taps.
     */
    public static void clickLiveRoomCompleteWithdrawals(String liveId) {
        Bundle bundle = new Bundle();
        bundle.putString(EVENT_KEY_PAGE, "athena_liveroom_complete");
        bundle.putString(EVENT_KEY_BTN, "athena_withdrawals");
        bundle.putString(EVENT_KEY_LIVEID, liveId);
        ReportHelper.reportEventData("click", bundle);
    }

}
