// Stand-in for the DianXin statistics SDK's licence-channel ("lc") lookup (not served by any
// registry). The channel is read from the application's meta-data "DX_LC", or "" when none.
package com.dianxinos.DXStatService.stat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class c_2 {
    public static String a(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("DX_LC") != null) {
                return String.valueOf(info.metaData.get("DX_LC"));
            }
        } catch (Exception e) {
            // no meta-data: no channel
        }
        return "";
    }
}
