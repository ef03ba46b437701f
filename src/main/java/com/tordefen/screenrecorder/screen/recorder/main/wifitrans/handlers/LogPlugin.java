/*
 * Writes each request's path, headers and parameters to the log, one line per entry, and returns
 * null so the request always continues to the next handler; it changes nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.Map;
import java.util.Set;

public class LogPlugin implements RequestHandler {
    @Override
    public fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> header, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        // Each part is checked for null separately, so a request that lacks one still has the
        // others logged.
        if (uri != null) {
            Logger.info("LogPlugin", "uri:" + uri);
        }
        if (header != null) {
            Set<String> headerSet = header.keySet();
            Logger.info("LogPlugin", "====headers====");
            for (String s : headerSet) {
                Logger.info("LogPlugin", s + ":" + header.get(s));
            }
        }
        if (parms != null) {
            Set<String> parmsSet = parms.keySet();
            Logger.info("LogPlugin", "====parms====");
            for (String s : parmsSet) {
                Logger.info("LogPlugin", s + ":" + parms.get(s));
            }
        }
        return null;
    }
}
