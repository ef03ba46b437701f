package com.tordefen.screenrecorder.screen.recorder.main.wifitrans.handlers;

import java.util.Map;

/**
 * Http请求处理器
 * <p/>
 */
public interface RequestHandler {
    /**
     * 需要处理uri
     */
    fi.iki.elonen.NanoHTTPD.Response handle(Map<String, String> params, Map<String, String> files, fi.iki.elonen.NanoHTTPD.IHTTPSession session, String uri);
}
