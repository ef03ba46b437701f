package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import java.io.IOException;

/**
 * Gets an ID token of the signed-in Google account, which the live tools back end takes as proof
 * of the account.
 */
public class YoutubeIdTokens {
    private static final String ID_TOKEN_SCOPE = "audience:server:client_id:live_tools";

    public interface IdTokenCallback {
        void onSuccess(String idToken);

        void onFailure();
    }

    /**
     * Runs on a worker thread; the callback is called on the main thread.
     */
    public static void requestIdToken(final IdTokenCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String token = null;
            String account = YoutubeSettings.getInstance().getAppAccessToken();
            if (!TextUtils.isEmpty(account)) {
                try {
                    token = GoogleAuthUtil.getToken(DuRecorderApplication.getAppContext(), account,
                            ID_TOKEN_SCOPE);
                } catch (IOException e) {
                    token = null;
                }
            }
            final String idToken = token;
            handler.post(() -> {
                if (TextUtils.isEmpty(idToken)) {
                    callback.onFailure();
                } else {
                    callback.onSuccess(idToken);
                }
            });
        }, "youtube_id_token").start();
    }
}
