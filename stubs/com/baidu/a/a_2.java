// Stand-in for the Baidu mobile statistics SDK (not served by any registry): page resume/pause,
// touch and exception reports. The real one sent them to its server; this one logs them.
package com.baidu.a;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

public class a_2 {
    private static final String TAG = "BaiduStat";

    public static void a(Context context) {
        Log.d(TAG, "resume " + context.getClass().getName());
    }

    public static void b(Context context) {
        Log.d(TAG, "pause " + context.getClass().getName());
    }

    public static void a(MotionEvent event, Context context) {
        // touches are not recorded
    }

    public static void a(Throwable throwable) {
        Log.w(TAG, "exception", throwable);
    }
}
