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
    org.a.a.a.c.c_2 handle(Map<String, String> params, Map<String, String> files, org.a.a.a.c_2 session, String uri);
}
