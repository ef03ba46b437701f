/*
 * Turns connectivity broadcasts into wifi, mobile and lost callbacks for a subclass, and holds
 * them back while inactive. Once registered, the receiver calls onNetworkChanged, which classifies
 * the connection with NetworkUtils. It then either calls the matching hook or, when inactive,
 * stores the state in pendingNetType. setActive(true) after an inactive period replays the stored
 * state once.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

public abstract class NetworkAwarePlayer {

    private boolean active = true;
    /**
     * Null means no change arrived while inactive; otherwise 1 is wifi, 4 is mobile and -1 is
     * lost, matching what setActive replays. Only the latest change is kept.
     */
    private Integer pendingNetType;
    private BroadcastReceiver netReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("CustomYouTubePlayer", "action:" + intent.getAction());
            onNetworkChanged(context);
        }
    };

    public void onNetworkChanged(Context context) {
        if (NetworkUtils.isNetworkConnected(context)) {
            Logger.info("CustomYouTubePlayer", "Current net is available");
            Logger.info("CustomYouTubePlayer", "current net :" + NetworkUtils.getSimpleNetworkType(context));
            // Connected types other than 1 and 4 call no hook and leave pendingNetType as it was.
            if (NetworkUtils.getSimpleNetworkType(context) == 1) {
                Logger.info("CustomYouTubePlayer", "Wifi net");
                if (active) {
                    onWifiNetwork();
                } else {
                    pendingNetType = 1;
                }
            } else if (NetworkUtils.getSimpleNetworkType(context) == 4) {
                Logger.info("CustomYouTubePlayer", "Mobile net");
                if (active) {
                    onMobileNetwork();
                } else {
                    pendingNetType = 4;
                }
            }
        } else {
            Logger.info("CustomYouTubePlayer", "Current net is invalid!");
            if (active) {
                onNetworkLost();
            } else {
                pendingNetType = -1;
            }
        }
    }

    protected abstract void onWifiNetwork();

    protected abstract void onMobileNetwork();

    protected abstract void onNetworkLost();

    public void setActive(boolean active) {
        // Replay happens only on a change from inactive to active. Calling with true while already
        // active does nothing extra, and false only stops dispatch.
        if (!this.active && active) {
            if (pendingNetType == null) {
                Logger.info("CustomYouTubePlayer", "No network changed before");
            } else if (pendingNetType == 1) {
                onWifiNetwork();
            } else if (pendingNetType == 4) {
                onMobileNetwork();
            } else if (pendingNetType == -1) {
                onNetworkLost();
            }
            pendingNetType = null;
        }
        this.active = active;
    }

    public void registerNetReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Must be paired with unregisterNetReceiver on the same context.
        context.registerReceiver(netReceiver, filter);
    }

    public void unregisterNetReceiver(Context context) {
        context.unregisterReceiver(netReceiver);
    }
}
