// Stand-in for the DianXin "data pipe" notify library (not served by any registry). The real one
// delivered server pushes per category id to the registered callbacks. Here the server's data is a
// folder on this machine, named by the system property datapipe.dir, holding one file per category
// id: a callback registered for an id that has a file gets its content at once, as after a push,
// and c returns the file's content as the last data received (null without such a file).
package com.dianxinos.library.notify;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class c_2 {
    private static final Map<String, b_2> callbacks = new HashMap<>();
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

    public static void a(String cateId, b_2 callback) {
        synchronized (c_2.class) {
            callbacks.put(cateId, callback);
        }
        String body = c(cateId);
        if (body != null) {
            callback.a(cateId, body);
        }
    }

    /** The last data received for a category, or null. */
    public static String c(String cateId) {
        String dir = System.getProperty("datapipe.dir");
        if (dir == null || dir.isEmpty()) {
            return null;
        }
        File file = new File(dir, cateId);
        try {
            return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
