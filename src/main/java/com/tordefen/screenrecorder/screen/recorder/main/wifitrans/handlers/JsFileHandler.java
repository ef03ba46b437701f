/*
 * Serves requests ending in .js as text/javascript from files under the root directory, leaving
 * all other requests to later handlers.
 */
package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.io.File;
import java.util.Map;

/**
 * Javascript
 */
public class JsFileHandler extends FileHandler{

    public JsFileHandler(String rootDir) {
        super(rootDir);
    }

    @Override
    public fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> header, Map<String, String> parms, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri) {
        if (!uri.endsWith(".js")) {
            return null;
        }

        File file = new File(rootDir, uri);
        if (!isInsideRoot(file)) {
            return null;
        }
        // No Content-Disposition header is added here, so unlike FileHandler's responses the
        // script is not marked as a download.
        return serveRanged(uri, header, file, "text/javascript");
    }
}
