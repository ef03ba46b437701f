/*
 * Sends analytics events for the local details screen through ReportHelper, every one under the
 * category "local_details" with an optional value. Most methods fire a fixed event name at once.
 * The pending pair is different: a card loader attaches a value to a card when it builds it, and
 * the screen later sends that value once, under an event name the screen picks when the card is
 * shown.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

import java.util.HashMap;
import java.util.Map;

public class LocalDetailsReport {
    /**
     * Holds one value per card for the lifetime of the process. An entry leaves the map only
     * through reportPendingShow.
     */
    private static Map<CardItem, String> pendingReports = new HashMap<>();

    /**
     * Shared path for events that carry no value: it passes null as the value, and the rename,
     * press, multi-delete, repair and menu methods below rely on it.
     */
    public static void reportEvent(String eventId) {
        ReportHelper.getInstance().reportEvent("local_details", eventId, null);
    }

    public static void reportVideoClick() {
        ReportHelper.getInstance().reportEvent("local_details", "video_click", "local");
    }

    public static void reportShareClick() {
        ReportHelper.getInstance().reportEvent("local_details", "share_click", "local");
    }

    public static void reportShare(String what) {
        ReportHelper.getInstance().reportEvent("local_details", "share", what);
    }

    public static void reportDelete() {
        ReportHelper.getInstance().reportEvent("local_details", "local_delete", "local");
    }

    public static void reportDeleteSuccess() {
        ReportHelper.getInstance().reportEvent("local_details", "local_delete_success", "local");
    }

    public static void reportDeleteFail() {
        ReportHelper.getInstance().reportEvent("local_details", "local_delete_fail", "local");
    }

    public static void reportRename() {
        reportEvent("rename");
    }

    public static void reportRenameConfirm() {
        reportEvent("rename_confirm");
    }

    public static void reportBannerClick(String playId) {
        ReportHelper.getInstance().reportEvent("local_details", "vid_banner_click", playId);
    }

    public static void reportVideoBannerShareClick() {
        ReportHelper.getInstance().reportEvent("local_details", "vid_banner_shareclick", "homepage");
    }

    public static void reportVideoBannerShare(String playId) {
        ReportHelper.getInstance().reportEvent("local_details", "vid_banner_share", playId);
    }

    public static void reportPicBannerClick(String value) {
        ReportHelper.getInstance().reportEvent("local_details", "pic_banner_click", value);
    }

    public static void reportVideoPress() {
        reportEvent("video_press");
    }

    public static void reportDeleteMulti() {
        reportEvent("local_delete_multi");
    }

    /**
     * Takes the checkbox count already as a string and sends it unchanged as the event value.
     */
    public static void reportCheckboxNumber(String number) {
        ReportHelper.getInstance().reportEvent("local_details", "video_checkbox_number", number);
    }

    /**
     * Keys are CardItem objects, and CardItem keeps Object's identity equality, so each newly
     * built card gets its own entry, and a second put for the same card object replaces the
     * earlier value.
     */
    public static void putPendingReport(CardItem cardItem, String what) {
        pendingReports.put(cardItem, what);
    }

    /**
     * Looks up the value stored for this card and, when it is non-empty, sends it under the given
     * event and removes the entry, so a later call for the same card sends nothing. A missing or
     * empty value sends nothing and leaves the map unchanged; an image card with no jump action
     * stores such an empty value.
     */
    public static void reportPendingShow(CardItem cardItem, String event) {
        String value = pendingReports.get(cardItem);
        if (!TextUtils.isEmpty(value)) {
            ReportHelper.getInstance().reportEvent("local_details", event, value);
            pendingReports.remove(cardItem);
        }
    }

    public static void reportRepairClick() {
        reportEvent("repair_click");
    }

    public static void reportRepairHorizontal() {
        reportEvent("repair_horizontal");
    }

    public static void reportRepairVertical() {
        reportEvent("repair_vertical");
    }

    public static void reportRepairDelete() {
        reportEvent("repair_delete");
    }

    public static void reportRepairCancel() {
        reportEvent("repair_cancel");
    }

    public static void reportRepairAgain() {
        reportEvent("repair_again");
    }

    public static void reportRepairFinish() {
        reportEvent("repair_finish");
    }

    public static void reportRepairFail() {
        reportEvent("repair_fail");
    }

    public static void reportMenuClick() {
        reportEvent("menu_click");
    }
}
