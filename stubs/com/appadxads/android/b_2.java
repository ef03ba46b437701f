// Stand-in for the ad SDK's initialisation (not served by any registry). There is no ad server
// to contact; it starts the project's splash-ad manager (com.peldeto.android.MngntApp) with no
// remote config, so that manager falls back to its built-in AppAdConfig.
package com.appadxads.android;

import android.content.Context;

import com.peldeto.android.MngntApp;

public class b_2 {
    public static void a(Context context) {
        MngntApp.initialize(context.getApplicationContext(), null);
    }
}
