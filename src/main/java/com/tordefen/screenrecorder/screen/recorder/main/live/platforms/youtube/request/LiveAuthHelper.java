/*
 * Resolves the signed-in account's channel id, title and medium thumbnail. It reads them from
 * cached settings when all three are stored, and otherwise queries the API on a new thread. A
 * successful query writes the values back into the settings the cached path reads, and background
 * results are posted through one main-thread handler. When the account needs user consent, the
 * callback is parked in a static field, a local broadcast receiver is registered and an
 * authorization screen is started; the receiver's result either reruns the query or reports empty.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.YoutubeAuthorizationActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.exception.LiveChannelException;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

public class LiveAuthHelper {
    /**
     * Created at class load and bound to the main looper, so every posted callback runs on the UI
     * thread whichever thread posts it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A null callback makes this a no-op. On the cached path the callback runs synchronously on
     * the caller's thread; only the network path posts to the main thread.
     */
    public static void fetchChannel(final AuthCallback callback) {
        if (callback == null) {
            return;
        }

        String channelId = YoutubeSettings.getInstance().getLiveChannelId();
        String channelTitle = YoutubeSettings.getInstance().getLiveChatToken();
        String thumbnailUrl = AppSettings.getYoutubeAvatarUrl();      // avatar url
        // All three cached values must be non-null; if any one is missing, the call goes to the
        // network.
        if (channelId != null && channelTitle != null && thumbnailUrl != null) {
            ChannelInfo channelInfo = new ChannelInfo();
            channelInfo.setChannelId(channelId);
            channelInfo.setChannelTitle(channelTitle);
            channelInfo.setThumbnailUrl(thumbnailUrl);

            callback.onChannelLoaded(channelInfo);
        } else {
            Thread task = new Thread(() -> runChannelTask(callback));
            task.start();
        }
    }

    private static void runChannelTask(AuthCallback callback) {
        ChannelFetchTask fetchTask = new ChannelFetchTask();
        ChannelInfo channelInfo;
        try {
            // lets the compiler accept the ExecutionException catch below
            if (false) {
                throw (ExecutionException) null;
            }
            channelInfo = (ChannelInfo) fetchTask.call();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A consent-required cause is the only ExecutionException case acted on; any other
            // cause returns without invoking the callback at all.
            if (cause instanceof UserRecoverableAuthIOException) {
                UserRecoverableAuthIOException exception = (UserRecoverableAuthIOException) cause;
                Logger.info("mcir", "executeAsync user auth");
                // The callback must be stored before the receiver can fire, because the receiver
                // reads it. Unregistering before registering keeps the shared receiver from being
                // registered twice.
                pendingCallback = callback;
                releaseAuthReceiver();
                LiveAuthHelper.registerReceiver();
                Intent intent = exception.getIntent();
                YoutubeAuthorizationActivity.start(DuRecorderApplication.getAppContext(), intent, "avatar_manager");
            }
            return;
        } catch (Exception e) {
            // The failure callback is posted to the main thread while the error description and
            // logging continue on this worker thread.
            mainHandler.post(() -> callback.onFailure(e));
            String error = YoutubeErrorHandler.describeError(e);
            LiveChannelException channelException = new LiveChannelException(error, e);
            LiveEventLogger.logError("YouTube", error, channelException);
            return;
        }

        // A null result means the account had no usable channel, and it is reported as empty
        // rather than as a failure.
        if (channelInfo != null) {
            mainHandler.post(() -> callback.onChannelLoaded(channelInfo));
        } else {
            mainHandler.post(() -> callback.onEmpty());
        }
    }

    /**
     * Produces a result only when the channel, its snippet and a non-empty id are all present, and
     * otherwise returns null. The thumbnail URL may still be null when the medium size is absent.
     */
    private static ChannelInfo loadChannelInfo() throws IOException {
        ChannelInfo channelInfo = null;
        Channel channel = YouTubeApi.getMyChannel();
        if (channel != null) {
            ChannelSnippet snippet = channel.getSnippet();
            if (snippet != null) {
                String channelId = channel.getId();
                if (!TextUtils.isEmpty(channelId)) {

                    channelInfo = new ChannelInfo();
                    channelInfo.setChannelId(channelId);
                    channelInfo.setChannelTitle(snippet.getTitle());
                    ThumbnailDetails thumbnailDetails = snippet.getThumbnails();
                    String thumbnailUrl = null;
                    if (thumbnailDetails != null) {
                        Thumbnail thumbnail = thumbnailDetails.getMedium();
                        if (thumbnail != null) {
                            thumbnailUrl = thumbnail.getUrl();
                        }
                    }
                    channelInfo.setThumbnailUrl(thumbnailUrl);
                    Logger.info("mcir", "channel id:" + channelId + " thumbnail:" + thumbnailUrl);

                    // Fills the cache read by fetchChannel: the avatar URL, the id, and the title
                    // stored under the chat-token setting. The id is also stored as the stream URL
                    // setting.
                    AppSettings.setYoutubeAvatarUrl(thumbnailUrl);
                    YoutubeSettings.getInstance().setLiveChannelId(channelId);
                    YoutubeSettings.getInstance().setLiveChatToken(snippet.getTitle());
                    YoutubeSettings.getInstance().setLiveStreamUrl(channelId);
                }
            }
        }
        return channelInfo;
    }

    /**
     * Routes the channel query through the base task, so its failures are reported before being
     * rethrown.
     */
    private static class ChannelFetchTask extends YoutubeTask {
        @Override
        public Object compute() throws IOException {
            return queryChannel();
        }

        public ChannelInfo queryChannel() throws IOException {
            return loadChannelInfo();
        }
    }

    /**
     * Depending on the path taken, callbacks may run on the caller's thread, on the main thread,
     * or on whatever thread delivers the auth broadcast.
     */
    public interface AuthCallback {
        void onChannelLoaded(ChannelInfo channelInfo);

        void onFailure(Exception e);

        void onEmpty();
    }

    public static class ChannelInfo {
        private String channelId;
        private String channelTitle;
        private String thumbnailUrl;

        public String getChannelId() {
            return channelId;
        }

        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        public String getChannelTitle() {
            return channelTitle;
        }

        public void setChannelTitle(String channelTitle) {
            this.channelTitle = channelTitle;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public void setThumbnailUrl(String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
        }
    }

    /**
     * Acts only on a LIVE_AUTH broadcast whose "from" extra is "avatar_manager", the tag passed
     * when the authorization screen was started; a missing auth_result extra counts as failure.
     */
    private static BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            if (TextUtils.equals(action, "LIVE_AUTH")) {
                String from = intent.getStringExtra("from");
                Logger.info("mcir", "action_live_auth:" + from);
                if (TextUtils.equals(from, "avatar_manager")) {
                    boolean success = intent.getBooleanExtra("auth_result", false);
                    Logger.info("mcir", "request live auth,result:" + success);
                    if (success) {
                        // On success the whole query reruns on a new thread with the parked
                        // callback.
                        new Thread(() -> runChannelTask(pendingCallback)).start();
                    } else {
                        pendingCallback.onEmpty();
                    }
                }
            }
            // Runs for any non-null intent, matching or not, so the receiver handles at most one
            // broadcast per registration; a null intent returns early and leaves it registered.
            releaseAuthReceiver();
        }
    };

    /**
     * Only one pending callback is held, so a second consent request replaces the first.
     */
    private static AuthCallback pendingCallback;

    static void releaseAuthReceiver() {
        unregisterReceiver();
    }

    private static void unregisterReceiver() {
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).unregisterReceiver(authReceiver);
    }

    private static void registerReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LIVE_AUTH");
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext()).registerReceiver(authReceiver, intentFilter);
    }
}
