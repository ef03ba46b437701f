// Stand-in for the IPL client's event reporter (not served by any registry). The real one sent
// events to its server; this one writes them to the log.
package com.ipl.iplclient.report;

import android.util.Log;

import com.ipl.iplclient.level.IplLevels;

import org.json.JSONObject;

public class IplReporter {
    private static final String TAG = "IplReporter";

    public static void reportEvent(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }

    public static void report(JSONObject data) {
        Log.i(TAG, String.valueOf(data));
    }

    public static void reportActive(IplLevels.Level level) {
        Log.i(TAG, "active " + level);
    }
}
