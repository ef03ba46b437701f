// Stand-in for the DianXin notify library's package helper (not served by any registry): the
// installer package name of a package, or null.
package com.dianxinos.library.notify.n;

import android.content.Context;

public class e_2 {
    public static String b(Context context, String packageName) {
        try {
            return context.getPackageManager().getInstallerPackageName(packageName);
        } catch (Exception e) {
            return null;
        }
    }
}
