// Stand-in for the DianXin "data pipe" notify library (not served by any registry). The real one
// delivered server pushes per category id to the registered callbacks; there is no such server
// here, so callbacks are kept and no data arrives (c returns null: nothing received yet).
package com.dianxinos.library.notify;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private static final Map<String, b_2> callbacks = new HashMap<>();
    private static final Map<String, String> received = new HashMap<>();
    private static Context context;

    public interface b_2 {
        void a(String cateId, String body);
    }

    /** Configuration of the notify library. */
    public static class d_2 {
        public Context a;
        public boolean b;
        public String d;
    }

    public static synchronized void init(Context appContext) {
        context = appContext;
    }

    public static synchronized void a(String cateId, b_2 callback) {
        callbacks.put(cateId, callback);
    }

    /** The last data received for a category, or null. */
    public static synchronized String c(String cateId) {
        return received.get(cateId);
    }
}
