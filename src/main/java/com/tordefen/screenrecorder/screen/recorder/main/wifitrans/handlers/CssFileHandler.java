package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.io.File;
import java.util.Map;

public class CssFileHandler extends FileHandler {

    public CssFileHandler(String rootDir) {
        super(rootDir);
    }

    @Override
    public org.a.a.a.c.c_2 handle(Map<String, String> header, Map<String, String> parms, org.a.a.a.c_2 session, String uri) {
        if (!uri.endsWith(".css")) {
            return null;
        }

        File file = new File(rootDir, uri);
        if (!isInsideRoot(file)) {
            return null;
        }
        return serveRanged(uri, header, file, "text/css");
    }
}
