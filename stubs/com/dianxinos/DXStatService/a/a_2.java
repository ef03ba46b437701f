// Stand-in for the device-information helper of the DianXin statistics SDK (not served by any
// registry). It answers from android.os.Build: l = device model, k = OS release, p = maker.
package com.dianxinos.DXStatService.a;

import android.content.Context;
import android.os.Build;

public class a_2 {
    public static String l(Context context) {
        return Build.MODEL;
    }

    public static String k(Context context) {
        return Build.VERSION.RELEASE;
    }

    public static String p(Context context) {
        return Build.MANUFACTURER;
    }
}
