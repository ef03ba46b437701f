/*
 * Supplies the Facebook access token to live-chat callers. The token comes from AppSettings when a
 * Facebook session is active, and from a background fetch otherwise. bindStatus sends a cached
 * token at once through dispatchMessage; without one it starts fetchTokenAsync, unless the
 * volatile fetching flag shows a fetch is already running. The fetch stores the token, gives it to
 * the caller's listener on the background thread, and then dispatches it and clears the flag on
 * the main thread. The single instance is made lazily with double-checked locking.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.manager;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallbackHub;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class FacebookLiveAccountManager extends ChatCallbackHub {

    // set while a token fetch is running so only one fetch is started
    private volatile boolean fetching = false;
    /**
     * volatile so the double-checked getInstance never hands out a partly built object.
     */
    private volatile static FacebookLiveAccountManager instance;

    private FacebookLiveAccountManager() {
    }

    public static FacebookLiveAccountManager getInstance() {
        if (instance == null) {
            synchronized (FacebookManager.class) {
                if (instance == null) {
                    instance = new FacebookLiveAccountManager();
                }
            }
        }

        return instance;
    }

    @Override
    public void bindStatus(final AccountListener callback) {
        final String token = getCachedToken();
        if (!TextUtils.isEmpty(token)) {
            dispatchMessage(token);
            return;
        }

        // A call made while a fetch runs just returns, and its callback is not handed to the
        // running fetch.
        if (!fetching) {
            fetching = true;
            fetchTokenAsync(callback);
        }
    }

    private void fetchTokenAsync(final AccountListener callback) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final String token = FacebookApi.getAccessToken();
                AppSettings.setFacebookAccessToken(token);

                // This listener call happens on the background thread, before the main-thread
                // dispatch.
                callback.onTokenReceived(token);

                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchMessage(token);
                        // The flag is cleared only after the dispatch, so calls in between do not
                        // start a second fetch.
                        fetching = false;
                    }
                });
            }
        });
    }

    public String getCachedToken() {
        // Without an active Facebook session this returns null even when a token is stored, so
        // bindStatus then fetches.
        return FacebookManager.getInstance().isActive() ? AppSettings.getFacebookAccessToken() : null;
    }

    public void logout() {
        AppSettings.setFacebookAccessToken(null);
        clearCallbacks();
    }

    public void resetFetching() {
        // Lets the next bindStatus start a fetch even while one is marked as running.
        this.fetching = false;
    }
}
