package com.tordefen.screenrecorder.screen.recorder.network;

import com.a.a.l;
import com.a.a.m;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

/**
 * 网络请求管理类
 */
public class RequestManager {
    private volatile static m requestQueue;

    private RequestManager() {

    }

    /**
     * Lazy creation with double-checked locking; the volatile field makes the outer null check see
     * a fully built instance from other threads.
     */
    public static m getRequestQueue() {
        if (requestQueue == null) {
            synchronized (RequestManager.class) {
                if (requestQueue == null) {
                    requestQueue = com.a.a.a.m.a(DuRecorderApplication.getAppContext());
                }
            }
        }
        return requestQueue;
    }

    public static void addToRequestQueue(l<?> request) {
        getRequestQueue().a(request);
    }

    public static void cancelAll(String tag) {
        getRequestQueue().a(tag);
    }
}
