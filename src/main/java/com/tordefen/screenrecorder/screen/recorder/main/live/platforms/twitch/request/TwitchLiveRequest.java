/*
 * Prepares a Twitch live stream before it goes out. It fetches user info when the stream key or
 * channel URL is missing, and the RTMP server when its URL is missing, then updates the live title
 * and category and tells the view it is ready. pendingCount counts the outstanding fetches; each
 * success decrements it and calls startLiveInner, which acts only at zero. Stop and errors cancel
 * every request under TAG and set the count to -1, so a late callback can only push it lower.
 * handleError turns request error codes into view errors and analytics events.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.BasePresenter;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class TwitchLiveRequest extends BasePresenter {

    private static final String TAG = "twilrequest";

    private TwitchLiveConfig config;
    private String liveTitle;

    public TwitchLiveRequest(Context context, TwitchLiveConfig config) {
        super(context);
        this.config = config;
    }

    @Override
    public void onStart() {
        liveTitle = config.getTitle();
        Logger.info(TAG, "start live title = " + liveTitle);
        // Clears a -1 left by an earlier stop or error, so a restart can reach zero.
        pendingCount.set(0);
        // The user lookup supplies both missing values: the id becomes the stream key and the url
        // the channel URL.
        if (config.getStreamKey() == null || TextUtils.isEmpty(config.getChannelUrl())) {
            pendingCount.incrementAndGet();
            TwitchAccountManager.obtainUser(config.getAuthorization(),
                    TAG, userInfoListener);
            Logger.info(TAG, "start live StreamKey is null");
        }
        if (TextUtils.isEmpty(config.getRtmpServerUrl())) {
            pendingCount.incrementAndGet();
            TwitchAccountManager.obtainRtmpServer(TAG, rtmpServerListener);
            Logger.info(TAG, "start live rtmpServer is null");
        }
        // With nothing to fetch, the count is 0 and the update starts at once. Otherwise this call
        // does nothing: if both are missing the count is 2, the first success leaves 1 and the
        // second reaches 0 and starts it.
        startLiveInner();
    }

    private TwitchAccountManager.TwitchAccountCallback userInfoListener = new TwitchAccountManager.TwitchAccountCallback() {
        @Override
        public void onAccount(UserInfo info) {
            // The stream key field receives the user id, which getChannelId and getLiveId return,
            // while the account's own stream key goes to setUserStreamKey.
            config.setStreamKey(info.id);
            config.setUserStreamKey(info.streamKey);
            config.setProfileUrl(info.url);
            config.setChannelUrl(info.url);
            pendingCount.decrementAndGet();

            // Display name and channel link are also kept in app settings.
            AppSettings.setTwitchUserName(info.displayName);
            TwitchLiveSettings.getInstance().setStreamLink(info.url);
            startLiveInner();
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            TwitchLiveRequest.this.onError(errorCode, "getUserInfo", error);
        }
    };

    private TwitchAccountManager.StreamUrlCallback rtmpServerListener = new TwitchAccountManager.StreamUrlCallback() {
        @Override
        public void onUrl(String server) {
            config.setRtmpServer(server);
            pendingCount.decrementAndGet();
            startLiveInner();
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            TwitchLiveRequest.this.onError(errorCode, "getRtmpServer", error);
        }
    };

    private TwitchAccountManager.UpdateCallback liveInfoListener = new TwitchAccountManager.UpdateCallback() {
        @Override
        public void onSuccess() {
            Logger.info(TAG, "TwitchLiveRequest, onUpdateLiveInfoSuccess");
            // The presenter's view may be detached, so it is checked before use.
            if (view != null) {
                view.onLiveReady();
            }
        }

        @Override
        public void onError(int errorCode, VolleyError error) {
            TwitchLiveRequest.this.onError(errorCode, "updateLiveInfo", error);
        }
    };

    /**
     * Number of fetches still outstanding; -1 after stop or error, which keeps startLiveInner from
     * firing.
     */
    private AtomicInteger pendingCount = new AtomicInteger();

    // Starts the live broadcast once all pending info requests have finished
    private void startLiveInner() {
        if (pendingCount.get() == 0) {
            Logger.info(TAG, "startLiveInner, count down = 0");
            TwitchAccountManager.updateLiveInformation(config.getAuthorization(),
                    config.getStreamKey(),
                    liveTitle, config.getCategory(), TAG, liveInfoListener);
        }
    }

    @Override
    public void onStop() {
        Logger.info(TAG, "Twitch cancelRequest...");
        TwitchRequestManager.cancelRequest(TAG);
        // Any callback still arriving after the cancel decrements below zero and never starts the
        // live.
        pendingCount.set(-1);
        if (view != null) {
            view.onCancelled();
        } else {
            Logger.info(TAG, "cancelRequest...callback is null");
        }
    }

    /**
     * Returns the text after the last dot, such as "ServerError" for
     * "com.android.volley.ServerError", or "" for null, empty or dot-free input.
     */
    private String getExtension(String error) {
        if (!TextUtils.isEmpty(error)) {
            int dotIndex = error.lastIndexOf('.');
            if (dotIndex >= 0  && dotIndex < error.length()) {
                return error.substring(dotIndex + 1);
            }
        }
        return "";
    }

    /**
     * Cancelling first and setting -1 stops the other pending fetch from triggering the update
     * after this failure.
     */
    private void onError(int errorCode, String method, VolleyError error) {
        TwitchRequestManager.cancelRequest(TAG);
        pendingCount.set(-1);
        handleError(errorCode, method, error);
    }

    /**
     * Codes 1, 2 and 4 map to view errors 3, 1 and 2; code 5 also gives 2 but is logged as an API
     * limit. Code 6 asks the view for a new login, and any other code gives view error 1.
     */
    private void handleError(int errorCode, String method, VolleyError error) {
        if (errorCode == 1) {
            //  超时
            Logger.info(TAG, "twitch request timeout");
            if (view != null) {
                view.onError(3, null);
            }
            LiveEventLogger.logTwitchApiError(method + " timeout");
        } else if (errorCode == 2) {
            //  网络未连接
            Logger.info(TAG, "twitch request non network");
            if (view != null) {
                view.onError(1, null);
            }
            LiveEventLogger.logTwitchApiError(method + " non network");
        } else if (errorCode == 4) {
            //  服务器问题
            Logger.info(TAG, "twitch request server error = " + error);
            if (view != null) {
                view.onError(2, error);
            }
            // The analytics event carries only the last dotted segment of the error text.
            if (error != null) {
                LiveEventLogger.logTwitchApiError(
                        method + " " + getExtension(error.toString()));
            } else {
                LiveEventLogger.logTwitchApiError(
                        method + " error is null");
            }
        } else if (errorCode == 5) {
            Logger.info(TAG, "twitch request server error = " + error);
            if (view != null) {
                view.onError(2, error);
            }
            LiveEventLogger.logTwitchApiError(method + " apiLimit");
        } else if (errorCode == 6) {
            // Code 6 always logs "user remove auth"; a null error adds an extra analytics event
            // first, while a non-null error is only logged locally.
            if (error != null) {
                Logger.info(TAG, "twitch request auth failed error = "
                        + getExtension(error.toString()));
            } else {
                LiveEventLogger.logTwitchApiError(
                        method + " error is null");
            }
            if (view != null) {
                view.onNeedLogin();
            }
            LiveEventLogger.logTwitchApiError(method + " user remove auth");
        } else {
            if (view != null) {
                view.onError(1, null);
            }
            if (error != null) {
                LiveEventLogger.logTwitchApiError(method + " fail normal "
                        + getExtension(error.toString()));
            } else {
                LiveEventLogger.logTwitchApiError(method + " fail normal error is null");
            }
        }
    }

}
