/*
 * Lazily creates one Volley RequestQueue on the application context and lets callers add requests
 * to it or cancel requests by tag. The queue is built on first use by whichever method is called
 * first, and every later call reuses it.
 */
package com.tordefen.screenrecorder.screen.recorder.network;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

/**
 * 网络请求管理类
 */
public class RequestManager {
    /**
     * volatile, so a thread that sees a non-null queue in the unlocked check also sees it fully
     * built.
     */
    private volatile static RequestQueue requestQueue;

    private RequestManager() {

    }

    public static RequestQueue getRequestQueue() {
        // The outer check skips locking once the queue exists. The inner check stops a second
        // thread that waited on the lock from building another queue.
        if (requestQueue == null) {
            synchronized (RequestManager.class) {
                if (requestQueue == null) {
                    requestQueue = Volley.newRequestQueue(DuRecorderApplication.getAppContext());
                }
            }
        }
        return requestQueue;
    }

    public static void addToRequestQueue(Request<?> request) {
        getRequestQueue().add(request);
    }

    /**
     * Cancels every queued or running request whose tag equals the given one. If no queue exists
     * yet, this builds one first.
     */
    public static void cancelAll(String tag) {
        getRequestQueue().cancelAll(tag);
    }
}
