// Stand-in for the ad SDK's initialisation (not served by any registry): keeps the application
// context; there is no ad server to contact.
package com.appadxads.android;

import android.content.Context;

public class b_2 {
    private static Context appContext;

    public static void a(Context context) {
        appContext = context.getApplicationContext();
    }
}
