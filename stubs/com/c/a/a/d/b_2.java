// Stand-in for the RTMP library's statistics hook (the library is not served by any registry):
// the app registers a callback, and the library's events are handed to it.
package com.c.a.a.d;

public class b_2 {
    private static a_2 callback;

    public static synchronized void a(a_2 cb) {
        callback = cb;
    }

    public static synchronized void report(String category, String action, String label) {
        if (callback != null) {
            callback.a(category, action, label);
        }
    }
}
