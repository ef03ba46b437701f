/*
 * Lazily builds one RequestQueue just for downloads. The queue uses HurlStack through
 * DownloadNetWork, a disk cache in the app cache's "downloadCache" directory, four network
 * threads, and delivery on the main looper. VolleyLog debugging follows the build's debug flag.
 */
package com.tordefen.screenrecorder.screen.recorder.network.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

import java.io.File;

public class DownloadRequestQueue {

    private static volatile RequestQueue queue;

    private static void initQueue(Context context) {
        VolleyLog.DEBUG = BuildFlags.debugEnabled;
        File downloadCacheDir = new File(context.getCacheDir(), "downloadCache");
        HurlStack stack = new HurlStack();
        // This one delivery posts results to the main thread. It is shared by the queue and the
        // network, so both deliver through the same handler.
        ExecutorDelivery delivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        DownloadNetWork network = new DownloadNetWork(stack, delivery);
        // The 4 is the number of network dispatcher threads, so at most four downloads run at
        // once.
        RequestQueue newQueue = new RequestQueue(new DiskBasedCache(downloadCacheDir), network, 4, delivery);
        // The queue is started before it is published to the field, so getQueue never hands out a
        // queue that has not started.
        newQueue.start();
        queue = newQueue;
    }

    /**
     * The context is used only when the first call builds the queue; later calls ignore it.
     */
    public static RequestQueue getQueue(Context context) {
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
