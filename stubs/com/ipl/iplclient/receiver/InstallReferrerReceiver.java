// Stand-in for the IPL client's install-referrer receiver (not served by any registry): keeps the
// referrer of the install broadcast in preferences.
package com.ipl.iplclient.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().getString("referrer") != null) {
            context.getSharedPreferences("ipl_client", Context.MODE_PRIVATE).edit()
                    .putString("referrer", intent.getExtras().getString("referrer")).apply();
        }
    }
}
