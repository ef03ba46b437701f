// Stand-in for the Baidu crash reporter (not served by any registry): writes the exception to the
// log instead of sending it.
package com.baidu.crash;

import android.util.Log;

public class CrashReporter {
    public static void reportException(Throwable throwable) {
        Log.e("CrashReporter", "reported exception", throwable);
    }
}
