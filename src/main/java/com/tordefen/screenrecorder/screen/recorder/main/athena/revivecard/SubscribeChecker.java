/*
 * Checks for, or creates, the signed-in user's YouTube subscription to a fixed channel id. Both
 * public entry points require a network connection, log in through AthenaLoginManager, and then
 * run the YouTube call on a new thread. The outcome is posted back to the main thread through
 * ThreadUtils, with an IOException becoming onError via CallbackRunnable. When offline, only a
 * network-error toast is shown and the listener gets no callback.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard;

import android.content.Context;

import com.google.api.services.youtube.model.Subscription;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.List;

public class SubscribeChecker {

    /**
     * Reports onResult(true) when the subscription listing for the channel has at least one item.
     */
    public static void checkSubscribed(final Context context, final SubscribeStateListener listener) {
        if (NetworkUtils.isNetworkConnected(context)) {
            AthenaLoginManager.getInstance().login(context, new AthenaLoginManager.LoginListener() {

                @Override
                public void onReady() {
                    queryChannelSubscription("YOUR_YOUTUBE_CHANNEL_ID", listener);
                }
            });
        } else {
            ToastUtils.showLong(R.string.durec_network_error);
        }
    }

    /**
     * Reports onResult(true) when YouTubeApi.subscribe returns a Subscription, and false when it
     * returns null.
     */
    public static void subscribe(final Context context, final SubscribeStateListener listener) {
        if (NetworkUtils.isNetworkConnected(context)) {
            AthenaLoginManager.getInstance().login(context, new AthenaLoginManager.LoginListener() {
                @Override
                public void onReady() {
                    querySubscribeStatus("YOUR_YOUTUBE_CHANNEL_ID", listener);
                }
            });
        } else {
            ToastUtils.showLong(R.string.durec_network_error);
        }
    }

    private static void queryChannelSubscription(final String channelId, final SubscribeStateListener listener) {
        new Thread(() -> {
            try {
                List<Subscription> items = YouTubeApi.listSubscriptions(channelId);
                // A null list and an empty list both count as not subscribed.
                boolean subscribed = items != null && items.size() > 0;
                notifyResult(listener, subscribed);
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(listener);
            }
        }).start();
    }

    private static void querySubscribeStatus(final String channelId, final SubscribeStateListener listener) {
        new Thread(() -> {
            try {
                Subscription subscription = YouTubeApi.subscribe(channelId);
                boolean subscribed = subscription != null;
                notifyResult(listener, subscribed);
            } catch (IOException e) {
                e.printStackTrace();
                notifyError(listener);
            }
        }).start();
    }

    /**
     * Posting to the main thread lets listeners update views directly, as the activity's callbacks
     * do.
     */
    private static void notifyResult(final SubscribeStateListener listener, final boolean subscribed) {
        ThreadUtils.runOnMainThread(() -> listener.onResult(subscribed));
    }

    private static void notifyError(final SubscribeStateListener listener) {
        ThreadUtils.runOnMainThread(CallbackRunnable.of(listener));
    }

    /**
     * onResult carries either the subscribed state or whether subscribing succeeded, depending on
     * the caller; onError is sent when the YouTube call throws an IOException.
     */
    public interface SubscribeStateListener {
        void onResult(boolean subscribed);

        void onError();
    }
}
