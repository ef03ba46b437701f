/*
 * Coordinates one live-streaming session as a process-wide singleton, driving a four-value state
 * machine between a presenter that negotiates the session and a publisher that encodes and sends
 * the stream. prepare() moves from STOPPED to PREPARED and starts the presenter, whose results
 * reach LiveSessionHandler; its onLiveReady starts the publisher. The publisher's events reach
 * RecorderCallback, whose onPermissionResult begins publishing and enters STARTED. cancel() marks
 * a PREPARED session CANCELLED so that later presenter or publisher callbacks finish it as a
 * cancelled start. Failure and stop paths return to STOPPED, notify registered listeners, log
 * analytics and call reset(), which discards presenter, handler and publisher so the next
 * prepare() builds new ones.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.BasePresenter;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.PresenterCallback;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LiveStreamManager {
    /**
     * cancel() enters CANCELLED only from PREPARED; setState treats PREPARED and STARTED as live
     * for RecordingState.liveEnabled.
     */
    public enum StreamState {
        PREPARED,
        CANCELLED,
        STARTED,
        STOPPED
    }

    private static final String TAG = "LiveStreamManager";
    private static LiveStreamManager instance;
    private LivePublisher.PublishListener recorderListener;
    /**
     * Starts at STOPPED, the only state in which prepare() does anything and in which release()
     * resets directly instead of stopping.
     */
    private StreamState state = StreamState.STOPPED;
    private ConnectionQuality status;

    /**
     * Session details supplied through setLiveInfo; onPermissionResult dereferences it, so it must
     * be set before the publisher reports its permission result.
     */
    private AccountListener liveInfo;

    private BasePresenter presenter;
    private LiveSessionHandler sessionHandler;
    private LivePublisher recorder;
    private Context context;
    /**
     * Backed by a ConcurrentHashMap, so listeners can be added or removed while a notify loop
     * iterates without a ConcurrentModificationException; adding the same listener twice keeps one
     * entry.
     */
    private Set<LiveStreamListener> listeners;

    public LiveStreamManager(Context context) {
        this.context = context;
        listeners = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    public static LiveStreamManager getInstance(Context context) {
        // Converted to the application context before caching, so the singleton does not keep the
        // caller's Activity or Service context alive.
        context = context.getApplicationContext();
        // Locking on the class makes concurrent first calls create a single instance; later calls
        // return it whatever context they pass.
        synchronized (LiveStreamManager.class) {
            if (instance == null) {
                instance = new LiveStreamManager(context);
            }
            return instance;
        }
    }

    public void setState(StreamState state) {
        this.state = state;
        // Mirrors the state into the shared RecordingState.liveEnabled flag: true for PREPARED and
        // STARTED, false for CANCELLED and STOPPED.
        if (state == StreamState.PREPARED || state == StreamState.STARTED) {
            RecordingState.liveEnabled = true;
        } else {
            RecordingState.liveEnabled = false;
        }
    }

    public void setLiveInfo(AccountListener liveInfo) {
        this.liveInfo = liveInfo;
    }

    public AccountListener getLiveInfo() {
        return liveInfo;
    }

    private void attachPresenter(BasePresenter presenter) {
        // Each piece is created only when missing, so a presenter passed while one is still
        // attached is ignored, and the handler is set as the presenter's view only when newly
        // built. After reset() all four are null and get rebuilt.
        if (this.presenter == null) {
            this.presenter = presenter;
        }

        if (sessionHandler == null) {
            sessionHandler = new LiveSessionHandler();
            this.presenter.setView(sessionHandler);
        }

        if (recorder == null) {
            recorder = new LivePublisher();
        }

        if (recorderListener == null) {
            recorderListener = new RecorderCallback();
            // The callback is wired to the publisher here; reset() unwires it with
            // setListener(null) before dropping both references.
            recorder.setListener(recorderListener);
        }
    }

    public void setAudioEnabled(boolean enabled) {
        // Ignored before prepare() or after reset(), when no publisher exists; onLiveReady also
        // overwrites this flag from LiveManager before starting.
        if (recorder != null)
            recorder.setAudioEnabled(enabled);
    }

    /**
     * pause live
     */
    public void pauseRecording() {
        if (recorder != null)
            recorder.pauseEncoding();
    }

    /**
     * resume live
     */
    public void resumeRecording() {
        if (recorder != null)
            recorder.resumeEncoding();
    }

    public boolean isLive() {
        return state == StreamState.STARTED;
    }

    public boolean isPrepared() {
        return state == StreamState.PREPARED;
    }

    /**
     * start streaming
     */
    public synchronized void prepare(BasePresenter presenter) {
        // Only a STOPPED manager can be prepared; a call while PREPARED, CANCELLED or STARTED does
        // nothing, so a second prepare cannot replace a running session.
        if (state == StreamState.STOPPED) {
            attachPresenter(presenter);
            setState(StreamState.PREPARED);
            status = ConnectionQuality.GOOD;
            if (this.presenter != null) {
                // The presenter's results arrive on LiveSessionHandler, which attachPresenter set
                // as its view.
                this.presenter.onStart();
            }
        }
    }

    /**
     * Synchronized with prepare() so teardown from posted callbacks cannot interleave with a new
     * session being built. The publisher is stopped and its callback unwired before the references
     * are nulled.
     */
    private synchronized void reset() {
        if (presenter != null) {
            presenter.detach();
            presenter = null;
        }
        sessionHandler = null;
        if (recorder != null) {
            recorder.stop();
            recorder.setListener(null);
            recorderListener = null;
            recorder = null;
        }
    }

    public synchronized void release() {
        // While a session is not STOPPED, release only asks the publisher to stop and calls
        // presenter.onResume(), leaving reset() to the callbacks that return the state to STOPPED;
        // only an already STOPPED manager is reset here.
        if (state != StreamState.STOPPED) {
            if (recorder != null) {
                recorder.stop();
            }
            if (presenter != null) {
                presenter.onResume();
            }
        } else {
            Logger.info(TAG, "release:");
            reset();
        }
    }

    public synchronized void cancel() {
        // Cancelling works only before the stream starts; once STARTED it is logged and ignored.
        // onLiveReady, onCancelled, onPermissionResult and the publisher callbacks later see
        // CANCELLED, report onStartCancelled and return to STOPPED.
        if (state == StreamState.PREPARED) {
            setState(StreamState.CANCELLED);
            if (recorder != null) {
                recorder.stop();
            }
            if (presenter != null) {
                presenter.onStop();
            }
        } else {
            Logger.info(TAG, "Live has started or stopped");
        }
    }

    private void sendLiveStartBroadcast() {
        // Both broadcasts use the same action and differ only in the isLiveStart extra;
        // LocalBroadcastManager delivers them within this process only.
        Intent stopIntent = new Intent("com.tordefen.screenrecorder.rec.living");
        stopIntent.putExtra("isLiveStart", true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
    }

    private void sendLiveStopBroadcast() {
        Intent stopIntent = new Intent("com.tordefen.screenrecorder.rec.living");
        stopIntent.putExtra("isLiveStart", false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(stopIntent);
    }

    private LiveEncoderConfig getLiveQuality() {
        String name = LiveManager.getResolutionName();
        Logger.info(TAG, "Get config :" + name);
        // With no resolution name, the 360p preset is used.
        if (name == null) {
            return LiveEncoderConfig.create360p();
        }
        return LiveEncoderConfig.presets.get(name);
    }

    private void logLiveInfo(AccountListener liveInfo) {
        String playUrl = liveInfo.getPlayUrl();
        String thumbnail = liveInfo.getThumbnail();
        int viewCount = liveInfo.getViewCount();
        int chatCount = liveInfo.getChatCount();
        // The session details are logged only in debug builds, but listeners are told the live
        // stopped either way.
        if (BuildFlags.debugEnabled) {
            Logger.info(TAG, "LiveInfo \nplayUrl:" + playUrl + ";\nthumbnail:" + thumbnail + ";\nviewcount:" + viewCount + ";\nchatcount:" + chatCount);
        }
        notifyLiveStop(liveInfo);
    }

    private void notifyNeedLogin() {
        Logger.info(TAG, "need login.");
        // Each notify method logs once and then calls the matching method on every registered
        // listener, on whichever thread invoked it.
        for (LiveStreamListener listener : listeners) {
            listener.onNeedLogin();
        }
    }

    private void notifyNeedMobilePermission() {
        Logger.info(TAG, "NEED MOBILE PERMISSION.");
        for (LiveStreamListener listener : listeners) {
            listener.onNeedMobilePermission();
        }
    }

    private void notifyConnectFailed() {
        Logger.info(TAG, "Failed to connect to server.");
        for (LiveStreamListener listener : listeners) {
            listener.onConnectFailed();
        }
    }

    private void notifyLiveBegin() {
        Logger.info(TAG, "live begin.");
        for (LiveStreamListener listener : listeners) {
            // Passes the liveInfo field, whereas notifyLiveStop receives its value as an argument.
            listener.onLiveBegin(liveInfo);
        }
    }

    private void notifyStartFailed(int reason, Exception e) {
        Logger.infoWithError(TAG, "failed to start living.", e);
        for (LiveStreamListener listener : listeners) {
            listener.onStartFailed(reason, e);
        }
    }

    private void notifyStartCancelled() {
        Logger.info(TAG, "cancel start living");
        for (LiveStreamListener listener : listeners) {
            listener.onStartCancelled();
        }
    }

    private void notifyLiveStop(AccountListener liveInfo) {
        Logger.info(TAG, "live stop.");
        for (LiveStreamListener listener : listeners) {
            listener.onLiveStop(liveInfo);
        }
    }

    private void notifyStatus(ConnectionQuality status, String extraInfo) {
        Logger.info(TAG, "notifyLiveStatus");
        for (LiveStreamListener listener : listeners) {
            listener.onStatus(status, extraInfo);
        }
    }

    public void addListener(LiveStreamListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LiveStreamListener listener) {
        listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    // ********************************************
    // ****************  Analytics ****************
    // ********************************************

    private void reportStopReason(int reason) {
        // Maps the numeric reason to an analytics label: 1 NORMAL, 3 TIMEOUT, 4 EXCEPTION, 5
        // MEDIA. Any other code, such as 2, returns without logging; LiveSessionHandler.onError
        // rewrites 2 to 4 before calling here.
        String reasonDescription;
        if (reason == 1) {
            reasonDescription = "NORMAL";
        } else if (reason == 3) {
            reasonDescription = "TIMEOUT";
        } else if (reason == 4) {
            reasonDescription = "EXCEPTION";
        } else if (reason == 5) {
            reasonDescription = "MEDIA";
        } else {
            return;
        }
        // Only YouTube, Facebook and Twitch selections are logged; any other selection drops the
        // report.
        if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
            LiveEventLogger.logYoutubeConnectFailure(reasonDescription);
        } else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
            LiveEventLogger.logFacebookConnectFailure(reasonDescription);
        } else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
            LiveEventLogger.logTwitchConnectFailure(reasonDescription);
        }
    }

    private void reportError(String error, Throwable e) {
        PlatformSelector.PlatformType platformType = PlatformSelector.getSelected();
        // Only YouTube and Facebook give a name; for Twitch or any other selection platform stays
        // null, TextUtils.isEmpty(null) is true, and nothing is logged.
        String platform = null;
        if (platformType == PlatformSelector.PlatformType.YOUTUBE) {
            platform = "YouTube";
        } else if (platformType == PlatformSelector.PlatformType.FACEBOOK) {
            platform = "Facebook";
        }
        if (!TextUtils.isEmpty(platform)) {
            LiveEventLogger.logError(platform, error, e);
        }
    }

    /**
     * Callback to monitor certain types of event occurred during live generation.
     */
    public interface LiveStreamListener {
        /**
         * trigger when live is just started.
         *
         * @param liveInfo LiveInfo for current session
         */
        void onLiveBegin(AccountListener liveInfo);

        /**
         * trigger when livestreaming is stopped.
         *
         * @param liveInfo LiveInfo for current session
         */
        void onLiveStop(AccountListener liveInfo);

        /**
         * trigger when the connection status is reported.
         * You may use {@code status} to evaluate connect condition between local device
         * and streaming server.
         *
         * @param status    Current connection status
         * @param extraInfo condition description
         */
        void onStatus(ConnectionQuality status, String extraInfo);

        /**
         * trigger when connection with server failed.
         */
        void onConnectFailed();

        /**
         * trigger when failed to start livestreaming.
         *
         * @param errorReason Reason of failure
         * @param e           Exception caused errorReason. Can be null
         */
        void onStartFailed(int errorReason, Exception e);

        /**
         * trigger when user need login
         */
        void onNeedLogin();

        /**
         * trigger when starting the live is cancelled.
         */
        void onStartCancelled();

        /**
         * trigger when livestreaming needs permission to use mobile data.
         */
        void onNeedMobilePermission();
    }

    /**
     * Progress and error handling is deferred through ThreadUtils.post, so those runnables read
     * the state when they run, not when the event arrived.
     */
    private class RecorderCallback implements LivePublisher.PublishListener {

        @Override
        public void onStreaming() {
        }

        @Override
        public void onPreparing(LivePublisher recorder) {
        }

        @Override
        public void onProgress(LivePublisher recorder, int fps, long bitrate) {

            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    // Each progress report runs this teardown: stop broadcast, a state-specific
                    // outcome, then reset(). STARTED ends as a normal stop via logLiveInfo,
                    // PREPARED as start failure 5 (MEDIA in analytics), CANCELLED as a cancelled
                    // start; in STOPPED only the broadcast and reset happen.
                    sendLiveStopBroadcast();
                    if (state == StreamState.STARTED) {
                        setState(StreamState.STOPPED);
                        logLiveInfo(liveInfo);
                    } else if (state == StreamState.PREPARED) {
                        setState(StreamState.STOPPED);
                        notifyStartFailed(5, null);
                        reportStopReason(5);
                    } else if (state == StreamState.CANCELLED) {
                        setState(StreamState.STOPPED);
                        notifyStartCancelled();
                    }
                    reset();
                }

            });

        }

        @Override
        public void onError(LivePublisher recorder, final Exception error) {

            ThreadUtils.post(new Runnable() {
                @Override
                public void run() {
                    // PREPARED fails the start with code 5 and the exception and also reports
                    // pb_error, CANCELLED reports cancellation, STARTED reports a connection
                    // failure; reset() runs in every state.
                    sendLiveStopBroadcast();
                    if (state == StreamState.PREPARED) {
                        setState(StreamState.STOPPED);
                        notifyStartFailed(5, error);
                        reportStopReason(5);
                        reportError("pb_error", error);
                    } else if (state == StreamState.CANCELLED) {
                        setState(StreamState.STOPPED);
                        notifyStartCancelled();
                    } else if (state == StreamState.STARTED) {
                        Logger.info(TAG, "live request:" + presenter);
                        // presenter.onResume() has to run before reset(), which detaches and nulls
                        // the presenter.
                        if (presenter != null) {
                            presenter.onResume();
                        }
                        setState(StreamState.STOPPED);
                        notifyConnectFailed();
                    }
                    reset();
                }
            });

        }

        @Override
        public void onStarted(LivePublisher recorder) {
        }

        @Override
        public void onPermissionResult(LivePublisher recorder, int errorCode) {
            // Read once into a final local so the posted runnable and the checks below use the
            // same object.
            final AccountListener liveInfo = LiveStreamManager.this.liveInfo;
            // A missing live or channel id, or any nonzero errorCode, ends the session as a
            // mobile-permission request; errorCode 0 with both ids set goes on to publish.
            if (TextUtils.isEmpty(liveInfo.getLiveId())
                    || TextUtils.isEmpty(liveInfo.getChannelId())
                    || errorCode != 0) {
                ThreadUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(StreamState.STOPPED);
                        notifyNeedMobilePermission();
                        reset();
                    }
                });
            } else {
                // Holding the manager's lock makes the PREPARED check and the switch to STARTED
                // atomic with respect to cancel(), prepare(), release() and reset().
                synchronized (LiveStreamManager.this) {
                if (LiveStreamManager.this.state == StreamState.PREPARED) {
                    LiveEncoderConfig config = getLiveQuality();
                    Logger.info(TAG, "rtmp url:" + liveInfo.getRtmpUrl() + ",resolution:" + config);
                    //start current livestreaming.
                    if (LiveStreamManager.this.recorder != null) {
                        // The encoder configuration is applied before publish() opens the session
                        // built from liveInfo.
                        LiveStreamManager.this.recorder.writeFrame(config);
                        LiveStreamManager.this.recorder.publish(liveInfo.createPublishSession(), DuRecorderApplication.getAppContext());
                    }
                    // The state becomes STARTED before listeners are notified, so isLive() already
                    // returns true inside onLiveBegin.
                    setState(StreamState.STARTED);
                    notifyLiveBegin();
                    sendLiveStartBroadcast();
                    if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.YOUTUBE) {
                        LiveEventLogger.logStartConfirmed("YouTube");
                    } else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.FACEBOOK) {
                        LiveEventLogger.logStartConfirmed("Facebook");
                    } else if (PlatformSelector.getSelected() == PlatformSelector.PlatformType.TWITCH) {
                        LiveEventLogger.logStartConfirmed("Twitch");
                    }
                } else {
                    // The session left PREPARED, for example through cancel(), before the
                    // permission result arrived, so it ends as a cancelled start.
                    setState(StreamState.STOPPED);
                    notifyStartCancelled();
                    reset();
                }
                }
            }
        }

        @Override
        public void onNetworkQualityChanged(ConnectionQuality status, String extraInfo) {
            // Quality changes go straight to listeners on the calling thread without touching the
            // state.
            notifyStatus(status, extraInfo);
        }
    }

    /**
     * These methods run directly on the thread the presenter calls them from; none of them is
     * posted.
     */
    private class LiveSessionHandler implements PresenterCallback {
        @Override
        public void onNeedLogin() {
            Logger.info(TAG, "Failed to auth.");
            setState(StreamState.STOPPED);
            notifyNeedLogin();
            reset();
            // Besides resetting, a login failure turns live mode off through LiveManager and calls
            // its onPause.
            LiveManager.setLiveEnabled(context, false);
            LiveManager.onPause(context);
        }

        @Override
        public void onLiveReady() {
            Logger.info(TAG, "start live");
            // A cancel() that arrived while the presenter was working ends here without starting
            // the publisher.
            if (state == StreamState.CANCELLED) {
                setState(StreamState.STOPPED);
                notifyStartCancelled();
                reset();
            } else if (state == StreamState.PREPARED && recorder != null) {
                // The audio flag follows LiveManager.isAudioEnabled() before start is called.
                recorder.setAudioEnabled(LiveManager.isAudioEnabled());
                // RecorderCallback.onPermissionResult is where publishing begins and the state
                // becomes STARTED.
                recorder.start(context);
            }
        }

        @Override
        public void onError(int what, final Throwable extra) {
            Throwable error = null;
            // Only a PREPARED session reacts; errors after start or after cancel are ignored here.
            if (state == StreamState.PREPARED) {
                if (what == 1) {
                    Logger.info(TAG, "failed to start live");
                    setState(StreamState.STOPPED);
                } else if (what == 3) {
                    Logger.info(TAG, "Live start live TimeOut");
                    setState(StreamState.STOPPED);
                } else if (what == 2) {
                    setState(StreamState.STOPPED);
                    // Code 2 is reported as 4, so what = 2 gives onStartFailed(4, extra) and
                    // analytics logs EXCEPTION. Codes 1 and 3 pass a null exception; other codes
                    // keep their value and pass extra, so 5 logs MEDIA while 6 is not reported.
                    what = 4;
                    error = extra;
                } else {
                    Logger.info(TAG, "live life exception");
                    setState(StreamState.STOPPED);
                    error = extra;
                }
                notifyStartFailed(what, (Exception) error);
                reportStopReason(what);
                reset();
            }
        }

        @Override
        public void onCancelled() {
            // Unlike the other cancellation paths, this one does not call reset(); presenter and
            // publisher stay attached until a later reset, such as release() while STOPPED.
            if (state == StreamState.CANCELLED) {
                setState(StreamState.STOPPED);
                notifyStartCancelled();
            }
        }
    }
}
