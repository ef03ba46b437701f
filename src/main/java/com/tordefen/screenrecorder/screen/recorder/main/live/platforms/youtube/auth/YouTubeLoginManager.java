package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpRequestInitializer;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;

/**
 * Google sign-in for YouTube. A login picks the account, fetches an OAuth token for the YouTube
 * scope and keeps it as the credential of the YouTube API client. The callback gets onReset on
 * success and onCount with an error code on failure: 1001 when no account could be picked, 1005
 * when no token could be had.
 */
public class YouTubeLoginManager {
    private static final String TAG = "YouTubeLoginManager";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/youtube";
    public static final int ERROR_NO_ACCOUNT = 1001;
    public static final int ERROR_NO_TOKEN = 1005;

    private static volatile YouTubeLoginManager instance;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CountCallback callback;
    private volatile GoogleCredential credential;
    private volatile boolean loggingIn;
    private boolean paused;
    /** A result that arrived while paused, delivered on resume: 0 for success, else the code. */
    private Integer pendingResult;

    private YouTubeLoginManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static YouTubeLoginManager getInstance(Context context) {
        if (instance == null) {
            synchronized (YouTubeLoginManager.class) {
                if (instance == null) {
                    instance = new YouTubeLoginManager(context);
                }
            }
        }
        return instance;
    }

    public static YouTubeLoginManager getManager(Context context) {
        return getInstance(context);
    }

    public YouTubeLoginManager setCallback(CountCallback callback) {
        this.callback = callback;
        return this;
    }

    public void requestLogin(CountCallback callback) {
        setCallback(callback).login(null);
    }

    public void start() {
        login(null);
    }

    /**
     * Signs in on a worker thread; an account already signed in reports success at once.
     */
    public void login(Activity activity) {
        if (hasCredential() && credential != null) {
            deliver(0);
            return;
        }
        if (loggingIn) {
            return;
        }
        loggingIn = true;
        new Thread(() -> {
            int result;
            String accountName = GoogleAuthUtil.getSignedInAccountName(context);
            if (TextUtils.isEmpty(accountName)) {
                result = ERROR_NO_ACCOUNT;
            } else {
                try {
                    String token = GoogleAuthUtil.getToken(context, accountName, SCOPE);
                    String accountId = GoogleAuthUtil.getAccountId(context, accountName);
                    synchronized (YouTubeLoginManager.this) {
                        credential = new GoogleCredential().setAccessToken(token);
                    }
                    YoutubeSettings.getInstance().setAccountId(accountId);
                    YoutubeSettings.getInstance().setAppAccessToken(accountName);
                    YouTubeApi.refreshService();
                    result = 0;
                } catch (IOException e) {
                    Logger.info(TAG, "failed to get token: " + e);
                    result = ERROR_NO_TOKEN;
                }
            }
            loggingIn = false;
            final int code = result;
            mainHandler.post(() -> {
                deliver(code);
                // after the caller's own callback, so that a change it starts on sign-in (a
                // subscribe) is under way when the screens reload
                if (code == 0) {
                    notifyLoginChanged(true);
                }
            });
        }, "youtube_login").start();
    }

    private void deliver(int code) {
        if (paused) {
            pendingResult = code;
            return;
        }
        CountCallback cb = callback;
        callback = null;
        if (cb == null) {
            return;
        }
        if (code == 0) {
            cb.onReset();
        } else {
            cb.onCount(code);
        }
    }

    public boolean hasCredential() {
        return !TextUtils.isEmpty(YoutubeSettings.getInstance().getAccountId());
    }

    public boolean isLoggedIn() {
        return hasCredential();
    }

    /**
     * The credential for API requests, or null when no account is signed in. After a restart
     * the token is fetched again for the stored account.
     */
    public synchronized HttpRequestInitializer getCredential() {
        if (!hasCredential()) {
            return null;
        }
        if (credential == null) {
            try {
                String accountName = YoutubeSettings.getInstance().getAppAccessToken();
                credential = new GoogleCredential().setAccessToken(
                        GoogleAuthUtil.getToken(context, accountName, SCOPE));
            } catch (IOException e) {
                Logger.info(TAG, "failed to refresh token: " + e);
                return null;
            }
        }
        return credential;
    }

    /**
     * Disabling live drops the cached token, so the next request asks for a fresh one.
     */
    public synchronized void setLiveEnabled(boolean enabled) {
        if (!enabled) {
            credential = null;
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pendingResult != null) {
            int code = pendingResult;
            pendingResult = null;
            deliver(code);
        }
    }

    /**
     * Signs out: forgets the token and the account, and with clearChannel also the cached channel.
     */
    public void logout(boolean clearChannel) {
        synchronized (this) {
            credential = null;
        }
        YoutubeSettings settings = YoutubeSettings.getInstance();
        if (clearChannel) {
            settings.clearAccount();
        } else {
            settings.setAccountId(null);
        }
        YouTubeApi.refreshService();
        notifyLoginChanged(false);
    }

    /**
     * Tells the app's screens that the account signed in or out (delivered on the main thread).
     */
    private void notifyLoginChanged(boolean loggedIn) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("action_youtube_login").putExtra("extra_youtube_login", loggedIn));
    }

    public void setLoggedOut(boolean clearChannel) {
        logout(clearChannel);
    }
}
