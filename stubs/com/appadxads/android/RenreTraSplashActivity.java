// Stand-in for the ad SDK's splash entry point (not served by any registry). The project holds
// that splash as com.peldeto.android.activity.AppSplashActivity; this name hands on to it.
package com.appadxads.android;

import android.content.Context;

import com.peldeto.android.activity.AppSplashActivity;

public class RenreTraSplashActivity extends AppSplashActivity {
    public static void a(Context context, int index) {
        start(context, index);
    }
}
