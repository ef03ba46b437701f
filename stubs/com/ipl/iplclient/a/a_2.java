// Stand-in for the IPL install-attribution client (not served by any registry). It keeps the
// configuration the app hands in; the attribution server can't be had, so an install-info query
// answers with no deep link and no earlier report.
package com.ipl.iplclient.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ipl.iplclient.c.b_2;

public class a_2 {
    private static c_2 config;
    private static boolean started;

    /** Client configuration. */
    public static class c_2 {
        public final Context context;
        public boolean b;
        public boolean c;
        public long d;
        public String e;
        public String f;
        public String g;
        public boolean h;

        public c_2(Context context) {
            this.context = context;
        }

        /** Valid when a context and an environment are given and the client is enabled. */
        public boolean a() {
            return context != null && f != null && f.length() > 0 && b;
        }
    }

    public interface e_2<T> {
        void a(T result);
    }

    public static synchronized void a(c_2 c) {
        config = c;
    }

    public static synchronized void b() {
        started = config != null;
    }

    public static void a(final e_2<b_2> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(new b_2(null, 0));
            }
        });
    }
}
