/*
 * Serves requests ending in .css as text/css from files under the root directory, leaving all
 * other requests to later handlers.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.io.File;
import java.util.Map;

public class CssFileHandler extends FileHandler {

    public CssFileHandler(String rootDir) {
        super(rootDir);
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> header, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        if (!uri.endsWith(".css")) {
            return null;
        }

        File file = new File(rootDir, uri);
        if (!isInsideRoot(file)) {
            return null;
        }
        // Unlike FileHandler, no Content-Disposition header is added, so the stylesheet is not
        // marked as a download.
        return serveRanged(uri, header, file, "text/css");
    }
}
