/*
 * Supplies the Twitch avatar URL to registered chat callbacks. It prefers the URL cached in
 * AppSettings and otherwise fetches the user record. bindStatus dispatches the cached URL when
 * logged in; otherwise it sets the fetching flag and requests the user with the tag
 * "twiavamanager". The response callback stores the logo, pushes it to the live config and
 * dispatches it. The fetching flag is the only guard against duplicate requests.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.login;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.ChatCallbackHub;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class TwitchAvatarManager extends ChatCallbackHub {
    private static volatile TwitchAvatarManager instance;
    /**
     * Volatile because the request callback can clear it on a thread other than the one that set
     * it.
     */
    private volatile boolean fetching = false;
    private TwitchAccountManager.TwitchAccountCallback avatarCallback = new TwitchAccountManager.TwitchAccountCallback() {
        @Override
        public void onError(int status, VolleyError error) {
            Logger.info("twiavamanager", "request avatar error.");
            fetching = false;
        }

        @Override
        public void onAccount(UserInfo info) {
            AccountListener listener = LiveStreamManager.getInstance(DuRecorderApplication.getAppContext()).getLiveInfo();
            // If the live config is no longer a Twitch one, the logo is dropped and fetching stays
            // true until resetFetching, clearAvatar or resetLoading clears it.
            if (listener instanceof TwitchLiveConfig) {
                AppSettings.setTwitchAvatarUrl(info.logo);
                listener.setLogo(info.logo);
                dispatchMessage(info.logo);
                fetching = false;
            }
        }
    };

    private TwitchAvatarManager() {
    }

    public static TwitchAvatarManager getInstance() {
        if (instance == null) {
            synchronized (TwitchAvatarManager.class) {
                if (instance == null) {
                    instance = new TwitchAvatarManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void bindStatus(AccountListener chatSetter) {
        // getSavedAvatar returns null when not logged in, so a cached URL is dispatched only while
        // an access token exists.
        String saved = getSavedAvatar();
        if (!TextUtils.isEmpty(saved)) {
            dispatchMessage(saved);
            return;
        }
        if (!fetching) {
            // A non-Twitch listener starts no request and leaves fetching false.
            if (chatSetter instanceof TwitchLiveConfig) {
                fetching = true;
                fetchAvatar((TwitchLiveConfig) chatSetter);
            }
        }
    }

    private void fetchAvatar(TwitchLiveConfig config) {
        // The tag matches the one resetFetching cancels, which ties cancellation to this request.
        TwitchAccountManager.obtainUser(config.getAuthorization(), "twiavamanager", avatarCallback);
    }

    public void resetFetching() {
        TwitchRequestManager.cancelRequest("twiavamanager");
        fetching = false;
    }

    public String getSavedAvatar() {
        if (TwitchLoginManager.getInstance().isActive()) {
            return AppSettings.getTwitchAvatarUrl();
        }
        return null;
    }

    public void clearAvatar() {
        // Cancels any pending request before wiping the cached URL, so a late response cannot
        // re-save a logo.
        resetFetching();
        AppSettings.setTwitchAvatarUrl(null);
        clearCallbacks();
    }

    public void resetLoading() {
        // Clears the flag without cancelling the request, so an in-flight response may still
        // dispatch.
        fetching = false;
    }
}
