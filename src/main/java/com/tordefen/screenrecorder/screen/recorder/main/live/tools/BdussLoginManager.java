/*
 * Coordinates re-logins to the backend so that many waiting requests share a single login attempt.
 * Listeners queue in a shared list, and the first one added to an empty list starts refreshLogin.
 * That login chains a YouTube ID token request, a channel lookup and the backend login call. Any
 * outcome wakes and removes every queued listener at once. On success the new bduss and the
 * account and channel ids are stored, and isBdussValid and isAccountChanged later check those
 * stored values against the current YouTube settings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeIdTokens;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.LoginResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BdussLoginManager {

    public interface BdussListener {
        void onSuccess();
        void onFailure(String message);
    }

    /**
     * A non-empty list means a login is in flight; entries are removed only when that login
     * reports success or failure.
     */
    private static final LinkedList<BdussListener> listeners = new LinkedList<>();

    static void notifyFailure(String message) {
        invokeFailureListeners(message);
    }

    static void notifySuccess() {
        invokeSuccessListeners();
    }

    /**
     * A null listener still starts a login when the list is empty but is not queued, so the list
     * stays empty and the next caller starts another login.
     */
    public static void addListener(BdussListener listener) {
        synchronized (listeners) {
            // Only the first waiting listener starts a login; later ones wait for its result.
            boolean execute = listeners.isEmpty();
            if (listener != null) {
                listeners.add(listener);
            }

            if (execute) {
                refreshLogin();
            }
        }
    }


    /**
     * The listeners are copied and the list cleared before any callback runs, so iteration is
     * unaffected if a callback calls addListener, and such a call starts a new login instead of
     * joining the finished one.
     */
    private static void invokeSuccessListeners() {
        synchronized (listeners) {
            List<BdussListener> list = new ArrayList<>(listeners);
            listeners.clear();
            for (BdussListener item : list) {
                item.onSuccess();
            }
        }
    }

    private static void invokeFailureListeners(String message) {
        synchronized (listeners) {
            List<BdussListener> list = new ArrayList<>(listeners);
            listeners.clear();
            for (BdussListener item : list) {
                item.onFailure(message);
            }
        }
    }

    /**
     * Each step runs only after the one before it succeeds; a failure at any step ends the chain
     * with notifyFailure and its own message, so every queued listener is released whichever step
     * fails.
     */
    private static void refreshLogin() {
        YoutubeIdTokens.requestIdToken(new YoutubeIdTokens.IdTokenCallback() {
            @Override
            public void onSuccess(final String idToken) {
                LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {
                    @Override
                    public void onChannelLoaded(LiveAuthHelper.ChannelInfo channel) {
                        final String channelId = channel.getChannelId();
                        final String channelTitle = channel.getChannelTitle();
                        final String accountId = YoutubeSettings.getInstance().getAccountId();
                        ApiClient.getService(DonateApi.class)
                                .login(3, channelId, channelTitle, accountId, idToken)
                                .enqueue(new Callback<LoginResponse>() {
                                    @Override
                                    public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                                        LoginResponse body = response.body();
                                        if (body != null && body.isLoggedIn()) {
                                            LoginResponse.LoginResult result = body.result;

                                            // The accountId and channelId saved here are the
                                            // values isAccountChanged later compares with the
                                            // current YouTube settings.
                                            LiveToolsPreferences.setSessionUserName(result.bduss);
                                            LiveToolsPreferences.setOpenId(accountId);
                                            LiveToolsPreferences.setChannelId(channelId);
                                            LiveToolsPreferences.saveLiveAccount(result.userInfo);
                                            LiveToolsPreferences.setMessageRobotEnabled(result.messageRobotEnabled);
                                            Logger.info("bdussmgr", "bduss updated");
                                            notifySuccess();

                                        } else {
                                            notifyFailure("body is invalid");
                                        }
                                    }

                                    @Override
                                    public void onFailure(Call<LoginResponse> call, Throwable t) {
                                        notifyFailure("Login error.");
                                    }
                                });
                    }

                    @Override
                    public void onEmpty() {
                        notifyFailure("Request Channel Id onFail.");
                    }

                    @Override
                    public void onFailure(Exception e) {
                        notifyFailure("Request Channel Id exception.");
                    }
                });
            }

            @Override
            public void onFailure() {
                notifyFailure("Refresh Token error.");
            }
        });
    }

    /**
     * True when either the stored open id differs from the current account id or the stored
     * channel id differs from the live channel id in YoutubeSettings; TextUtils.equals treats two
     * nulls as equal.
     */
    public static boolean isAccountChanged() {
        String curOpenId = LiveToolsPreferences.getOpenId();
        YoutubeSettings youtubeSettings = YoutubeSettings.getInstance();
        String accountId = youtubeSettings.getAccountId();
        return (! TextUtils.equals(curOpenId, accountId)) ||
                (! TextUtils.equals(LiveToolsPreferences.getChannelId(), youtubeSettings.getLiveChannelId()));
    }

    /**
     * A stored session counts as valid only if it is non-empty and belongs to the account and
     * channel now selected.
     */
    public static boolean isBdussValid() {
        return (! TextUtils.isEmpty(LiveToolsPreferences.getSessionUserName())) && ! isAccountChanged();
    }
}
