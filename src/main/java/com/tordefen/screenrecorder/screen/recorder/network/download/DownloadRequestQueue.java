package com.tordefen.screenrecorder.screen.recorder.network.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.a.a.a.g;
import com.a.a.e_2;
import com.a.a.m;
import com.a.a.t;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

import java.io.File;

public class DownloadRequestQueue {

    private static m queue;

    /**
     * Builds the single download queue. Its cache lives in "downloadCache" under the app cache
     * directory, and one delivery object, built on a main-looper Handler, is shared by the network
     * and the queue.
     */
    private static void initQueue(Context context) {
        t.b = BuildFlags.debugEnabled;
        File downloadCacheDir = new File(context.getCacheDir(), "downloadCache");
        g stack = new g();
        e_2 delivery = new e_2(new Handler(Looper.getMainLooper()));
        DownloadNetWork network = new DownloadNetWork(stack, delivery);
        queue = new m(new com.a.a.a.c_2(downloadCacheDir), network, 4, delivery);
        queue.a();
    }

    /**
     * Only the context from the first call is used; later calls return the existing queue.
     */
    public static m getQueue(Context context) {
        if (queue == null) {
            synchronized (DownloadRequestQueue.class) {
                if (queue == null) {
                    initQueue(context);
                }
            }
        }
        return queue;
    }

}
