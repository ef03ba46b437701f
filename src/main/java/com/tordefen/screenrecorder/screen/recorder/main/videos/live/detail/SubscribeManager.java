/*
 * Checks, adds and removes the logged-in user's subscription to a channel through YouTubeApi, and
 * delivers every outcome on the UI thread. subscribe and unsubscribe both begin with
 * checkOwnChannel. It loads the user's own channel and rejects a match; otherwise a worker thread
 * tests the cached Subscription and, on a miss, asks the network. Two static fields are shared
 * across all callers and threads: cancelled, reset by each public entry and set by cancel, and
 * subscription, the one cached entry that unsubscribe takes its id from. A successful subscribe or
 * unsubscribe also sends a local broadcast with the new state and the channel id.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;
import java.util.List;

public class SubscribeManager {

    /**
     * Read only when a queued notification runs on the UI thread. Each public entry resets it, so
     * after a new call the results of older, still-running work are delivered again.
     */
    private static boolean cancelled = false;
    /**
     * Holds a single subscription at a time. It is set by a network check or a subscribe, and
     * cleared by an unsubscribe or by cancel.
     */
    private static Subscription subscription;

    public interface CheckCallback{
        void onResult(boolean subscribed);
        /**
         * Used for the own-channel case, not for errors.
         */
        void onFailure();
        /**
         * A lookup that failed, as on a network error. It counts as not subscribed unless the
         * caller tells the two apart.
         */
        default void onError(){
            onResult(false);
        }
    }

    /**
     * 1.校验是否是自己的频道
     * 2.校验是否已订阅该频道
     */
    public static void checkOwnChannel(final String channelId, final CheckCallback callback){
        // Not logged in, or an empty own-channel lookup, gives onResult(false), and a failed one
        // onError. A target equal to the user's own channel gives onFailure. Otherwise the
        // subscription check runs on a new thread.
        cancelled = false;
        if(!isLoggedIn()){
            String reason = "检查是否订阅失败，原因:用户未登录";
            Logger.info("SubscribeManager", reason);
            notifyCheckResult(callback, false, false);
            return;
        }
        Logger.info("SubscribeManager", "检查是否为登录用户本人频道");
        LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {
            @Override
            public void onChannelLoaded(LiveAuthHelper.ChannelInfo ownChannel) {
                String userChannelId = ownChannel.getChannelId();
                if(isSameChannel(channelId, userChannelId)){
                    String reason = "当前用户channelId与订阅channelId一致，为主播本人";
                    Logger.info("SubscribeManager", reason);
                    notifyCheckResult(callback, false, true);
                }else{
                    new Thread(new CheckSubscriptionTask(channelId, callback)).start();
                }
            }

            @Override
            public void onEmpty() {
                String reason = "获取用户channelId失败:";
                Logger.info("SubscribeManager", reason);
                notifyCheckResult(callback, false, false);
            }

            @Override
            public void onFailure(Exception e) {
                String reason = "获取用户channelId失败:";
                Logger.infoWithError("SubscribeManager", reason, e);
                notifyCheckError(callback);
            }
        });
    }

    /**
     * TextUtils.equals handles null: two nulls count as the same channel, while one null counts as
     * different.
     */
    private static boolean isSameChannel(String channelId, String userChannelId){
        return TextUtils.equals(channelId, userChannelId);
    }

    /**
     * Answers from the cache alone, matching the subscribed channel in the snippet's resource id;
     * the snippet's own channel id is only logged. Any null level gives false. Example: with
     * channel A cached, a check for B returns false, so CheckSubscriptionTask goes on to the
     * network.
     */
    private static boolean isSubscribedTo(String channelId){
        boolean match = false;
        if(subscription!=null){
            SubscriptionSnippet snippet = subscription.getSnippet();
            if(snippet!=null){
                ResourceId resourceId = snippet.getResourceId();
                if(resourceId!=null) {
                    Logger.info("SubscribeManager", "  - Id: " + subscription.getId());
                    Logger.info("SubscribeManager", "  - ChannelId: " + snippet.getChannelId());
                    Logger.info("SubscribeManager", "  - AuthorChannelId: " + resourceId.getChannelId());
                    Logger.info("SubscribeManager", "\n-------------------------------------------------------------\n");
                    String authorChannelId = resourceId.getChannelId();
                    match = TextUtils.equals(authorChannelId, channelId);
                }
            }
        }
        return match;
    }

    /**
     * ownChannel takes precedence: it calls onFailure whatever result is. A true result is sent
     * right after the check matched or stored the cached subscription, which is put back before
     * the callback: a check or unsubscribe for another channel may replace or clear the cache
     * while the result waits for the UI thread.
     */
    private static void notifyCheckResult(final CheckCallback callback, final boolean result, final boolean ownChannel){
        final Subscription found = subscription;
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(cancelled){
                    return;
                }
                if(ownChannel){
                    callback.onFailure();
                }else {
                    if(result){
                        subscription = found;
                    }
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Goes through onError, whose default turns an error into onResult(false). unsubscribe
     * overrides it to report a failure instead.
     */
    private static void notifyCheckError(final CheckCallback callback){
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!cancelled){
                    callback.onError();
                }
            }
        });
    }

    /**
     * Runs off the UI thread because the network list call blocks.
     */
    private static class CheckSubscriptionTask implements Runnable{

        private String channelId;
        private CheckCallback callback;

        private CheckSubscriptionTask(String channelId, CheckCallback callback) {
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            //本地检查
            if(isSubscribedTo(channelId)){
                String reason = "本地检查已经订阅";

                Logger.info("SubscribeManager", reason);
                notifyCheckResult(callback, true, false);
            }else {
                Logger.info("SubscribeManager", "开始网络检查是否订阅");
                try {
                    List<Subscription> subscriptions = YouTubeApi.listSubscriptions(channelId);
                    // A non-empty list counts as subscribed, and only its first entry is cached,
                    // for isSubscribedTo and for unsubscribe's id.
                    if (subscriptions != null && !subscriptions.isEmpty()) {
                        Logger.info("SubscribeManager", "检查是否已经订阅成功:" + true);
                        subscription = subscriptions.get(0);
                        notifyCheckResult(callback, true, false);
                    } else {
                        Logger.info("SubscribeManager", "检查是否已经订阅成功:" + false);
                        notifyCheckResult(callback, false, false);
                    }
                } catch (IOException e) {
                    Logger.infoWithError("SubscribeManager", "检查是否订阅失败:", e);
                    notifyCheckError(callback);
                }
            }
        }
    }

    /**
     * onSubscribed reports success for both subscribe and unsubscribe. onResult reports failure,
     * with true when the channel is the user's own.
     */
    public interface SubscribeCallback{
        void onSubscribed(String channelId);
        void onResult(boolean ownChannel);
    }

    /**
     * Trace: if already subscribed, success comes without a request. Own channel gives
     * onResult(true). This callback keeps the default onError, so a failed check becomes
     * onResult(false) and still starts a SubscribeTask.
     */
    public static void subscribe(final String channelId, final SubscribeCallback callback){
        cancelled = false;
        checkOwnChannel(channelId, new CheckCallback() {
            @Override
            public void onResult(boolean subscribed) {
                Logger.info("SubscribeManager", "本地检查该频道订阅状态:"+subscribed);
                if(subscribed) {
                    notifySubscribeResult(true, false, channelId, callback);
                }else{
                    new Thread(new SubscribeTask(channelId, callback)).start();
                }
            }

            @Override
            public void onFailure() {
                notifySubscribeResult(false, true, channelId, callback);
            }
        });
    }

    /**
     * On success it calls onSubscribed and broadcasts state true. On failure it calls onResult
     * with the own-channel flag.
     */
    private static void notifySubscribeResult(final boolean result, final boolean ownChannel, final String channelId, final SubscribeCallback callback){
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(cancelled){
                    Logger.info("SubscribeManager", "被取消");
                    return;
                }
                if(result){
                    callback.onSubscribed(channelId);
                    Context context = DuRecorderApplication.getAppContext();
                    Intent intent = new Intent("action_subscribe_state_change");
                    intent.putExtra("extra_subscribe_state", true);
                    intent.putExtra("extra_channel_id", channelId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else {
                    callback.onResult(ownChannel);
                }
            }
        });
    }

    private static class SubscribeTask implements Runnable{

        private String channelId;
        private SubscribeCallback callback;

        private SubscribeTask(String channelId, SubscribeCallback callback) {
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Logger.info("SubscribeManager", "开始订阅请求 "+channelId);
                // Blocking call. A null return counts as a plain failure.
                Subscription subscriptionRet = YouTubeApi.subscribe(channelId);
                if(subscriptionRet != null){
                    Logger.info("SubscribeManager", "订阅成功");
                    // Cached so that a later unsubscribe can take its id without another lookup.
                    subscription = subscriptionRet;
                    notifySubscribeResult(true, false, channelId, callback);
                }else{
                    Logger.info("SubscribeManager", "订阅失败");
                    notifySubscribeResult(false, false, channelId, callback);
                }
            }catch (Exception e){
                String errMessage = e.getMessage();
                Logger.info("SubscribeManager", "订阅失败:"+errMessage);
                // An error message containing both "400" and "own channel" is reported as the
                // own-channel case. Any other exception is a plain failure.
                if(errMessage!=null&&errMessage.contains("400")&&errMessage.contains("own channel")){
                    notifySubscribeResult(false, true, channelId, callback);
                }else {
                    notifySubscribeResult(false, false, channelId, callback);
                }
            }
        }
    }

    /**
     * Not subscribed and own channel both count as success, so the caller treats the channel as
     * unsubscribed. A check that failed on the network is a failure.
     */
    public static void unsubscribe(final String channelId, final SubscribeCallback callback){
        cancelled = false;
        checkOwnChannel(channelId, new CheckCallback() {
            @Override
            public void onResult(boolean subscribed) {
                Logger.info("SubscribeManager", "检查该频道订阅状态:"+subscribed);
                if(subscribed) {
                    // Reads the cache that notifyCheckResult restored just before this callback,
                    // so the id is the one the check matched or found.
                    new Thread(new UnsubscribeTask(subscription.getId(), channelId, callback)).start();
                }else{
                    notifyUnsubscribeResult(true, channelId, callback);
                }
            }

            @Override
            public void onFailure() {
                notifyUnsubscribeResult(true, channelId, callback);
            }

            @Override
            public void onError() {
                notifyUnsubscribeResult(false, channelId, callback);
            }
        });
    }

    /**
     * Carries the subscription id taken on the UI thread, so clearing the cache later does not
     * change which entry is deleted.
     */
    private static class UnsubscribeTask implements Runnable{

        private String subscriptionId;
        private String channelId;
        private SubscribeCallback callback;

        private UnsubscribeTask(String subscriptionId, String channelId, SubscribeCallback callback) {
            this.subscriptionId = subscriptionId;
            this.channelId = channelId;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                Logger.info("SubscribeManager", "开始删除订阅 "+subscriptionId);
                YouTubeApi.unsubscribe(subscriptionId);
                Logger.info("SubscribeManager", "删除订阅成功");
                // Cleared after deletion so that later checks go to the network. On an exception
                // the cache is kept.
                subscription = null;
                notifyUnsubscribeResult(true, channelId, callback);
            }catch (Exception e){
                Logger.info("SubscribeManager", "删除订阅失败:"+e.getMessage());
                notifyUnsubscribeResult(false, channelId, callback);
            }
        }
    }

    /**
     * Success calls onSubscribed and broadcasts state false. Failure always passes false, because
     * an own channel already counts as success here.
     */
    private static void notifyUnsubscribeResult(final boolean result, final String channelId, final SubscribeCallback callback){
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(cancelled){
                    Logger.info("SubscribeManager", "被取消");
                    return;
                }
                if(result){
                    callback.onSubscribed(channelId);
                    Context context = DuRecorderApplication.getAppContext();
                    Intent intent = new Intent("action_subscribe_state_change");
                    intent.putExtra("extra_subscribe_state", false);
                    intent.putExtra("extra_channel_id", channelId);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }else {
                    callback.onResult(false);
                }
            }
        });
    }

    private static boolean isLoggedIn(){
        return YouTubeLoginManager.getInstance(DuRecorderApplication.getAppContext()).isLoggedIn();
    }

    /**
     * Running threads are not stopped. While the flag stays set their queued results are dropped,
     * but a worker that finishes can still refill the cache.
     */
    public static void cancel(){
        cancelled = true;
        subscription = null;
    }
}
