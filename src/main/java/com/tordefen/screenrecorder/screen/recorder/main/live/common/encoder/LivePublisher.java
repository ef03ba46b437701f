/*
 * Runs a live stream by joining a LiveEncoder, which produces audio and video samples, to an
 * FlvMuxer, which sends them over the session passed to publish(). start() asks for the audio
 * permission and then the screen projection permission, and reports the outcome through
 * PublishListener.onPermissionResult. publish() starts the muxer and, after a 100 ms pause on a
 * background thread, starts the encoders; while the muxer is connected, each encoded sample is
 * written to the track index that addTrack stored. A connection failure stops the muxer and
 * restarts it after a growing delay, up to nine attempts, before reporting an error. StatusHandler
 * tells the listener the connection is BAD while a reconnect goes on too long and GOOD once it
 * recovers.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter.ConnectionQuality;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.AudioPermissionHelper;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaSource;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;

public class LivePublisher {

    private FlvMuxer muxer;
    private LiveEncoder encoder;
    private PublishListener listener;
    private TimeListener timeListener;
    /**
     * Kept so that each reconnect restarts the muxer with the same session that publish()
     * received.
     */
    private com.c.a.a.d_2 session;
    /**
     * True from the moment reconnect() stops the muxer until its delayed thread restarts it, so
     * further error callbacks during that wait do not start a second reconnect thread.
     */
    private boolean waitingForReconnect = false;
    /**
     * Set at the first reconnect attempt and cleared on recovery, so the logged outage covers all
     * retries together.
     */
    private long startTimeMillis = 0;

    private Handler handler;
    /**
     * Set by publish() and cleared by stop() or stopPublishing(); the delayed publish and
     * reconnect threads check it again after sleeping, so a stop during their wait cancels their
     * work.
     */
    private boolean publishing = false;
    /**
     * Restarts made since the last success; it picks the backoff delay and is checked against the
     * cap of nine. Only the success callback and a cancelled reconnect set it back to zero.
     */
    private int reconnectCount;
    private int videoTrackIndex;
    private int audioTrackIndex;

    /**
     * A pending check turns into a BAD report unless reportGoodStatus removes it first.
     */
    private void scheduleStatusCheck(long millis) {
        Message msg = handler.obtainMessage(StatusHandler.MSG_DELAY_CHECK);
        handler.sendMessageDelayed(msg, millis);
    }

    private void reportGoodStatus() {
        // Removing every pending message cancels both the first delayed check and its repeating 10
        // s follow-ups, so BAD reports stop before GOOD is posted.
        handler.removeCallbacksAndMessages(null);
        Message msg = handler.obtainMessage(StatusHandler.MSG_GOOD_STATUS);
        handler.sendMessage(msg);
    }

    public interface TimeListener {
        void onTimeUpdate(long time);
    }

    public interface PublishListener {
        void onStreaming();

        void onNetworkQualityChanged(ConnectionQuality quality, String info);

        void onError(LivePublisher publisher, Exception exception);

        void onProgress(LivePublisher publisher, int code, long time);

        void onStarted(LivePublisher publisher);

        void onPreparing(LivePublisher publisher);

        void onPermissionResult(LivePublisher publish, int code);
    }

    /**
     * The anonymous listeners are built first because the muxer and the encoder take them in their
     * constructors.
     */
    public LivePublisher() {
        rtmpListener = new com.c.a.a.c_2.a_2() {

            public void a(final String msg) {
                Logger.info(TAG, "rtmp connecting.");
            }

            public void b(String msg) {
                Logger.info(TAG, "rtmp connected.");
            }

            public void a() {
                // Runs only after at least one reconnect. For example, a first retry at 1000 ms
                // and success at 13000 ms logs a 12000 ms outage, and the count is reset so the
                // next failure starts again at the 2 s delay.
                if (reconnectCount > 0) {
                    long duration = System.currentTimeMillis() - startTimeMillis;
                    startTimeMillis = 0;
                    reportGoodStatus();
                    reconnectCount = 0;
                    reportRecovered();
                    reportDuration(duration);
                }
                if (listener != null) {
                    listener.onStreaming();
                }
            }

            public void b() {
            }

            public void c() {
                Logger.info(TAG, "rtmp stopped.");
            }

            /** socket 关闭*/
            public void d() {
                Logger.info(TAG, "rtmp disconnected");
                // Each failure callback here and below passes its error to handleConnectError,
                // which either schedules a retry or, once the cap is reached, ends publishing.
                handleConnectError(new Exception("server disconnected."));

            }

            /** socket连接失败*/
            @Override
            public void e() {
                handleConnectError(new Exception("Failed to connect."));
            }

            @Override
            public void f() {
                handleConnectError(new Exception("Failed to create stream."));
            }

            public void a(double bandwidth) {
            }

            public void b(double ratio) {
            }

            public void c(double fps) {
            }

            @Override
            public void a(SocketException e) {
                Logger.info(TAG, "onRtmpSocketException:");
                handleConnectError(new Exception("RtmpSocketException", e));
            }

            @Override
            public void a(IOException e) {
                Logger.info(TAG, "onRtmpIOException:");
                handleConnectError(new Exception("RtmpIOException", e));
            }

            @Override
            public void a(IllegalArgumentException e) {
                Logger.info(TAG, "onRtmpIllegalArgumentException:");
                handleConnectError(new Exception("RtmpIllegalArgumentException", e));
            }

            @Override
            public void a(IllegalStateException e) {
                Logger.info(TAG, "onRtmpIllegalStateException:");
                handleConnectError(new Exception("onRtmpIllegalStateException", e));
            }
        };

        muxer = new FlvMuxer(new com.c.a.a.c_2(rtmpListener));
        handler = new StatusHandler();
        encoderListener = new LiveEncoder.LiveEncoderListener() {

            public void onStarted() {
                if (listener != null)
                    listener.onStarted(LivePublisher.this);
            }

            public void onFinished() {
                Logger.info(TAG, "Exception,cancel to publish.");
            }

            // Reports the final presentation time with progress code 0.
            public void onStopped(long presentationTimeUs) {
                if (listener != null)
                    listener.onProgress(LivePublisher.this, 0, presentationTimeUs);
            }

            // The time listener is only told about video presentation times (isAudio false).
            public void onProgress(long presentationUs, boolean isAudio) {
                if (timeListener != null && !isAudio)
                    timeListener.onTimeUpdate(presentationUs);
            }

            public void onError(Exception e) {
                if (listener != null)
                    listener.onError(LivePublisher.this, e);
            }

            public void onSample(boolean isAudio, ByteBuffer bb, MediaCodec.BufferInfo bi) {
                // Samples that arrive while the muxer is not connected, for example during a
                // reconnect wait, are dropped and not buffered.
                if (muxer.isConnected())
                    if (isAudio)
                        muxer.writeSampleData(audioTrackIndex, bb, bi);

                    else
                        muxer.writeSampleData(videoTrackIndex, bb, bi);
            }

            public int onAddTrack(MediaSource mediaSource, boolean isAudio, MediaFormat format) {
                // The returned 0 is not a track index; the real indices are kept in
                // videoTrackIndex and audioTrackIndex.
                addTrack(format);
                return 0;
            }
        };
        encoder = new LiveEncoder(encoderListener);
    }

    /**
     * Built with the default Handler constructor, so it binds to the Looper of the thread that
     * constructs the LivePublisher.
     */
    private class StatusHandler extends Handler {
        private static final int MSG_DELAY_CHECK = 255;
        private static final int MSG_GOOD_STATUS = 254;
        /**
         * Remembers that BAD was reported, so GOOD is sent only as a recovery and not on every
         * successful connection.
         */
        private boolean badSignaled;

        StatusHandler() {
            badSignaled = false;
        }

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GOOD_STATUS:
                    if (publishing && listener != null && badSignaled) {
                        badSignaled = false;
                        listener.onNetworkQualityChanged(ConnectionQuality.GOOD, null);
                    }
                    break;
                // For example, a first reconnect at 0 s schedules this check for 30 s; if the
                // stream has not recovered by then, BAD is reported at 30 s, 40 s, 50 s and so on
                // until reportGoodStatus clears the queue or publishing stops.
                case MSG_DELAY_CHECK:
                    if (publishing) {
                        badSignaled = true;
                        if (listener != null)
                            listener.onNetworkQualityChanged(ConnectionQuality.BAD, null);

                        // keep reporting a bad connection until the stream recovers
                        sendEmptyMessageDelayed(MSG_DELAY_CHECK, 10000);
                    }
                    break;
            }
        }
    }

    private com.c.a.a.c_2.a_2 rtmpListener;
    private LiveEncoder.LiveEncoderListener encoderListener;
    private static final String TAG = "LivePublish";

    /**
     * Does nothing while already publishing. The audio request comes first, and both its success
     * and failure paths go on to the projection request, so streaming can still go ahead without
     * the microphone.
     */
    public void start(final Context context) {

        if (!publishing){

            if (listener != null) {
                listener.onPreparing(this);
            }

            AudioPermissionHelper.requestAudioPermissionWithSources(FlvMuxer.audioSources, context,
                    new AudioPermissionHelper.AudioRecordCallback() {

                        @Override
                        public void onSuccess() {
                            checkPermissions(context);
                        }

                        @Override
                        public void onFailure(int failType) {
                            // A failType of 2 only chooses a different toast; the permission flow
                            // goes on in the same way.
                            if (failType == 2) {
                                ToastUtils.showLong(R.string.durec_cannot_goto_audio_perm_activity);
                            } else {
                                ToastUtils.showLong(R.string.durec_microphone_permission_error);
                            }

                            checkPermissions(context);
                        }

                        @Override
                        public void onDismiss() {
                            // Dismissing the audio prompt ends the flow with result code 1, and no
                            // projection request is made.
                            listener.onPermissionResult(LivePublisher.this, 1);
                        }
                    });
        }

    }


    private void checkPermissions(Context context) {
        ProjectionPermissionManager.requestProjection(
                context,
                new ProjectionPermissionManager.ProjectionCallback() {
                    @Override
                    public void onProjectionResult(ProjectionPermissionManager.ProjectionHolder permission) {
                        // The result code is 0 when a projection was granted and 2 when it is
                        // null; on failure the audio recorder obtained earlier is released.
                        boolean success = (permission.projection != null);

                        if (!success) {
                            AudioPermissionHelper.releaseAudioRecord();
                        }

                        int code = 0;
                        if (listener != null)
                            listener.onPermissionResult(LivePublisher.this,
                                    !success ? 2 : code);
                    }
                });
    }

    private void startEncoding(Context context) {
        Logger.info(TAG, "start encode.");
        // Stopping any running encoders first lets prepare() start from a clean state when
        // publishing starts again.
        encoder.stopEncoders();
        if (!encoder.prepare(context)) {

            Logger.info(TAG, "live encoder prepared failed");
            // On a failed prepare the audio recorder is released and a RuntimeException goes to
            // the listener; encoding is never begun.
            AudioPermissionHelper.releaseAudioRecord();

            if (listener != null)
                listener.onError(this, new RuntimeException("Prepare LiveEncoder failed!"));
        } else {
            encoder.begin();
        }
    }

    public void setAudioEnabled(boolean enabled) {
        encoder.setAudioEnabled(enabled);
    }

    public void publish(com.c.a.a.d_2 session, final Context context) {
        if (!publishing) {
            publishing = true;
            this.session = session;
            // The muxer is started before the encoders, so its tracks and connection exist when
            // the first samples arrive.
            muxer.start(session);
            new Thread(new Runnable() {

                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt only shortens the wait; the publishing check below still
                        // decides whether encoding starts.
                        e.printStackTrace();
                    }
                    if (publishing)
                        startEncoding(context);
                }
            }, "Live Publisher").start();
        }
    }

    // 2s, 4s, 8s, then 8s for every further attempt
    private long getReconnectDelay(int reconnectCount) {
        if (reconnectCount < 3) {
            // With a count of 0, 1 or 2 this gives 2, 4 or 8, which become delays of 2000, 4000
            // and 8000 ms.
            int pow = (int) Math.pow(2.0D, reconnectCount + 1);
            return (long) (1000 * pow);
        }
        return 8000;
    }

    private void reconnect() {
        Logger.info(TAG, "reconnect,publishing:" + publishing + ", waiting for reconnect:" + waitingForReconnect
                + ",reconnect nums:" + reconnectCount);

        int RECONNECT_MAX = 9;
        // Skips the attempt when publishing has stopped, when a retry is already waiting, or when
        // nine restarts have been made.
        if (publishing && !waitingForReconnect && reconnectCount < RECONNECT_MAX) {
            if (reconnectCount == 0) {
                startTimeMillis = System.currentTimeMillis();
                // Only the first attempt in a run arms the 30 s quality check and records the
                // start time.
                scheduleStatusCheck(30000);
            }

            muxer.stop();
            waitingForReconnect = true;
            reportReconnect();
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // The delay is read before the count is incremented, so attempts one to
                        // nine wait 2, 4, 8 and then 8 s each, 62 s in total.
                        long interval = getReconnectDelay(reconnectCount);
                        Logger.info(TAG, "reconnect interval:" + interval);
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {
                    }
                    // If stop was called during the wait, the muxer is not restarted and
                    // the reconnect state is cleared.
                    if (publishing) {
                        muxer.start(session);
                        // Counted only once the muxer is actually restarted; the success callback
                        // sets it back to zero.
                        reconnectCount++;
                        waitingForReconnect = false;
                        reportPublishStart();
                    } else {
                        // A stop during the wait cancels the retry, and clearing both fields lets
                        // a later publish start without any leftover reconnect state.
                        reconnectCount = 0;
                        waitingForReconnect = false;
                    }
                }
            }, "reconnect_" + reconnectCount).start();
        }
    }

    /**
     * Used when the retry cap is reached. It asks the encoder to stop through requestStop, whereas
     * stop() calls stopEncoders, and it does nothing if publishing has already ended.
     */
    private void stopPublishing() {
        Logger.info(TAG, "publishing:" + publishing + ",waiting for reconnect:" + waitingForReconnect);
        if (publishing) {
            encoder.requestStop();
            muxer.stop();
            publishing = false;
        }
    }

    public void stop() {
        // Unconditional: it stops the encoders and the muxer even when not publishing, and
        // clearing the flag cancels any pending publish or reconnect thread.
        encoder.stopEncoders();
        muxer.stop();
        publishing = false;
    }

    public void pauseEncoding() {
        if (publishing)
            encoder.pause();
    }

    public void resumeEncoding() {
        if (publishing)
            encoder.resume();
    }

    /**
     * Synchronized, so concurrent onAddTrack calls update the two indices one at a time. A MIME
     * type starting with "video" sets the video index and any other type sets the audio index;
     * once the indices equal 100 and 101, further calls throw.
     */
    private synchronized void addTrack(MediaFormat trackFormat) {
        if (videoTrackIndex == 100 && audioTrackIndex == 101)
            throw new IllegalStateException("FlvMuxer has started.");

        if (trackFormat.getString("mime").startsWith("video")) {
            videoTrackIndex = muxer.addTrack(trackFormat);
            Logger.info(TAG, "trackIx=[" + videoTrackIndex + "],format=" + trackFormat);
        } else {
            audioTrackIndex = muxer.addTrack(trackFormat);
            Logger.info(TAG, "trackIx=[" + audioTrackIndex + "],format=" + trackFormat);
        }
    }

    /**
     * Passes the configured resolution to the muxer as the video size before handing the whole
     * configuration to the encoder.
     */
    public void writeFrame(LiveEncoderConfig configuration) {
        muxer.setVideoSize(configuration.resolution.width, configuration.resolution.height);
        encoder.setConfig(configuration);
    }

    public void setListener(PublishListener listener) {
        this.listener = listener;
    }

    private void handleConnectError(Exception e) {
        Logger.info(TAG, "handle connect exception, reconnect nums:" + reconnectCount);
        int RECONNECT_MAX = 9;
        // Uses the same cap of nine as reconnect(). Below it, reconnect() may still do nothing if
        // a retry is already waiting; in every case the error is logged afterwards.
        if (reconnectCount >= RECONNECT_MAX) {
            notifyFailure(e);
        } else {
            reconnect();
        }

        reportConnectError(e);
    }


    private void notifyFailure(Exception e) {
        // stopPublishing clears the flag, so the listener gets this error and the disconnect event
        // only once, and later failures are only logged.
        if (publishing) {
            stopPublishing();
            if (listener != null) {
                listener.onError(this, e);
            }

            String platform  = getPlatformName();
            if (!TextUtils.isEmpty(platform)) {
                LiveEventLogger.logState(platform, "disconnect");
            }
        }
    }

    private void reportConnectError(Exception e) {
        String platform  = getPlatformName();
        if (!TextUtils.isEmpty(platform)) {
            String errInfo = platform;
            // The platform name becomes the message of a wrapper exception that keeps the
            // connection error as its cause.
            Exception error = new Exception(errInfo, e);
            LiveEventLogger.logError(platform, "NetConnect", error);
        }
    }

    /**
     * Returns null for any other selection; every caller then skips its analytics event through
     * the TextUtils.isEmpty check.
     */
    private String getPlatformName() {
        PlatformSelector.PlatformType platformType = PlatformSelector.getSelected();
        String platformName = null;
        if (platformType == PlatformSelector.PlatformType.YOUTUBE) {
            platformName = "YouTube";
        } else if (platformType == PlatformSelector.PlatformType.FACEBOOK) {
            platformName = "Facebook";
        } else if (platformType == PlatformSelector.PlatformType.TWITCH) {
            platformName = "Twitch";
        } else if (platformType == PlatformSelector.PlatformType.MULTICAST) {
            platformName = "multicast";
        }
        return platformName;
    }

    private void reportPublishStart() {
        String platform  = getPlatformName();

        if (!TextUtils.isEmpty(platform)) {
            // Logged each time a reconnect restarts the muxer.
            LiveEventLogger.logInterrupt(platform);
        }
    }

    private void reportReconnect() {
        String platform  = getPlatformName();
        if (!TextUtils.isEmpty(platform)) {
            LiveEventLogger.logReconnectStart(platform);
        }
    }

    private void reportRecovered() {
        String platform  = getPlatformName();
        if (!TextUtils.isEmpty(platform)) {
            LiveEventLogger.logReconnectSuccess(platform);
        }
    }

    private void reportDuration(long duration) {
        String platform  = getPlatformName();
        if (!TextUtils.isEmpty(platform)) {
            LiveEventLogger.logReconnectSuccessDuration(platform, duration);
        }
    }


}
