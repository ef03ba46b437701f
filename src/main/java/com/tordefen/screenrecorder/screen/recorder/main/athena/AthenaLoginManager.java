/*
 * Runs a two-step login for Athena: a stored Google credential from YouTubeLoginManager, then a
 * valid live-tools session checked by BdussLoginManager. login(Context) reports the outcome to
 * every listener in the shared set. login(Context, LoginListener) answers only the listener it is
 * given. When the credential is missing, Google authorization runs first. After that,
 * startLoginFlow clears a session left by another account and waits on BdussLoginManager. While
 * the set is non-empty, a local broadcast receiver turns YouTube login and logout broadcasts into
 * the same notifications.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BdussLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class AthenaLoginManager {
    /**
     * Created once when the class loads, so every caller shares one listener set and one receiver.
     */
    private static AthenaLoginManager instance = new AthenaLoginManager();
    /**
     * Every method that touches the set guards it by its own monitor. Adding a listener already
     * present is ignored, and equality falls back to LoginListener's identity comparison.
     */
    private final Set<LoginListener> listeners = new HashSet<>();
    /**
     * A true extra means the Google side logged in: the live-tools flow starts if its session is
     * not valid, otherwise listeners hear at once. A false or missing extra counts as a logout.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "action_youtube_login")) {
                boolean autoLogin = intent.getBooleanExtra("extra_youtube_login", false);
                if (autoLogin) {
                    if (!BdussLoginManager.isBdussValid()) {
                        startLoginFlow();
                    } else {
                        notifyLoggedIn();
                    }
                } else {
                    notifyLoggedOut();
                }
            }
        }
    };

    public static AthenaLoginManager getInstance() {
        return instance;
    }

    public void addListener(LoginListener listener) {
        synchronized (listeners) {
            // Registration happens before the first listener goes in, so later adds leave it
            // alone.
            if (listeners.isEmpty()) {
                onFirstListenerAdded();
            }
            listeners.add(listener);
        }
    }

    public void removeListener(LoginListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            // Checked after removal, so it also unregisters when the set was already empty and the
            // listener was absent.
            if (listeners.isEmpty()) {
                onLastListenerRemoved();
            }
        }
    }

    /**
     * With no listeners in the set, the outcome reaches no one except the failure toast.
     */
    public void login(final Context context) {
        if (isLoggedIn(context)) {
            /* already logged in */
            notifyLoggedIn();
            return;
        }

        if (hasYoutubeAuth(context)) {
            /* Google account is authorized, only the live tools login is missing */
            startLoginFlow();
        } else {
            /* authorize the Google account first */
            YouTubeLoginManager.getInstance(context).setCallback(new CountCallback() {
                @Override
                public void onReset() {
                }

                @Override
                public void onCount(int errorCode) {
                    Logger.info("AthenaLoginManager", "errorCode = " + errorCode);
                    notifyError("errorCode = " + errorCode);
                    ToastUtils.showLong(R.string.durec_fail_to_login_google);
                }
            }).start();
        }
    }

    /**
     * Makes the same decision but answers only the given listener, which need not be in the set.
     * After Google authorization, onReset continues into the live-tools step.
     */
    public void login(Context context, LoginListener listener) {
        if (isLoggedIn(context)) {
            /* already logged in */
            listener.onReady();
            return;
        }

        if (hasYoutubeAuth(context)) {
            /* Google account is authorized, only the live tools login is missing */
            startLoginFlow(listener);
        } else {
            /* authorize the Google account first */
            YouTubeLoginManager.getInstance(context).setCallback(new CountCallback() {
                @Override
                public void onReset() {
                    startLoginFlow(listener);
                }

                @Override
                public void onCount(int errorCode) {
                    Logger.info("AthenaLoginManager", "errorCode = " + errorCode);
                    listener.onError("errorCode = " + errorCode);
                    ToastUtils.showLong(R.string.durec_fail_to_login_google);
                }
            }).start();
        }
    }

    /**
     * When BdussLoginManager reports a different account, the stored live session is cleared
     * first. Each call then registers another BdussListener that forwards success or failure.
     */
    private void startLoginFlow(final LoginListener listener) {
        if (BdussLoginManager.isAccountChanged()) {
            LiveToolsPreferences.clearLiveSession();
        }
        BdussLoginManager.addListener(new BdussLoginManager.BdussListener() {

            @Override
            public void onSuccess() {
                listener.onReady();
            }

            @Override
            public void onFailure(String error) {
                listener.onError(error);
            }
        });
    }

    private void startLoginFlow() {
        if (BdussLoginManager.isAccountChanged()) {
            LiveToolsPreferences.clearLiveSession();
        }
        BdussLoginManager.addListener(new BdussLoginManager.BdussListener() {

            @Override
            public void onSuccess() {
                notifyLoggedIn();
            }

            @Override
            public void onFailure(String error) {
                notifyError(error);
            }
        });
    }

    /**
     * Needs both a Google credential and a valid live-tools session; a credential alone sends
     * login into startLoginFlow.
     */
    public boolean isLoggedIn(Context context) {
        return hasYoutubeAuth(context) && BdussLoginManager.isBdussValid();
    }

    public boolean hasYoutubeAuth(Context context) {
        return YouTubeLoginManager.getInstance(context).hasCredential();
    }

    /**
     * Callbacks run while the set's lock is held. notifyLoggedIn iterates over a copy, so onReady
     * may add or remove listeners. In the other notify methods a listener that does so from inside
     * a callback changes the set mid-iteration, and the HashSet iterator then throws
     * ConcurrentModificationException.
     */
    private void notifyLoggedIn() {
        synchronized (listeners) {
            for (LoginListener listener : new HashSet<>(listeners)) {
                listener.onReady();
            }
        }
    }

    private void notifyError(String error) {
        synchronized (listeners) {
            for (LoginListener listener : listeners) {
                listener.onError(error);
            }
        }
    }

    private void notifyLoggedOut() {
        synchronized (listeners) {
            for (LoginListener listener : listeners) {
                listener.onLoggedOut();
            }
        }
    }

    private void registerLoginReceiver() {
        IntentFilter filter = new IntentFilter("action_youtube_login");
        // The application context keeps registration independent of any caller's Context.
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext())
                .registerReceiver(loginReceiver, filter);
    }

    private void unregisterLoginReceiver() {
        LocalBroadcastManager.getInstance(DuRecorderApplication.getAppContext())
                .unregisterReceiver(loginReceiver);
    }

    private void onFirstListenerAdded() {
        registerLoginReceiver();
    }

    private void onLastListenerRemoved() {
        unregisterLoginReceiver();
    }

    /**
     * Only onReady must be implemented; the other callbacks default to doing nothing.
     */
    public static abstract class LoginListener {
        public abstract void onReady();

        public void onCanceled() {
        }

        public void onLoggedOut() {
        }

        public void onError(String error) {
        }
    }

}
