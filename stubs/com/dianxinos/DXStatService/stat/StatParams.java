// Stand-in for the DianXin statistics SDK's common request parameters (not served by any
// registry): builds the query string from this device's values.
package com.dianxinos.DXStatService.stat;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.net.URLEncoder;

public class StatParams {
    public static String getLc(Context context) {
        return c_2.a(context);
    }

    public static String getCommonParams(Context context) {
        StringBuilder sb = new StringBuilder();
        sb.append("pkg=").append(encode(context.getPackageName()));
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("&v=").append(info.versionCode);
            sb.append("&vn=").append(encode(info.versionName));
        } catch (Exception e) {
            // package not found: version left out
        }
        sb.append("&lc=").append(encode(getLc(context)));
        sb.append("&tk=").append(encode(TokenManager.getToken(context)));
        sb.append("&model=").append(encode(Build.MODEL));
        sb.append("&sdk=").append(Build.VERSION.SDK_INT);
        return sb.toString();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
