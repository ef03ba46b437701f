/*
 * Handles requests whose URI starts with /report: it reads the "report" entry from the second map,
 * logs it, and records it as a "wifi_transfer" event through ReportHelper.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.Map;

/**
 * 埋点统计服务
 */
public class ReportRequestHandler implements RequestHandler {
    private static final String TAG = "ReportActionPlugin";

    @Override
    public fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> header, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        if (uri.startsWith("/report")) {
            String action = parms.get("report");
            // A request without a report entry is ignored.
            if (action != null) {
                Logger.info(TAG, "action:" + action);
                ReportHelper.getInstance().reportEvent("wifi_transfer", action, null);
            }
        }
        // Returns null in every case, including after an event was recorded.
        return null;
    }
}
