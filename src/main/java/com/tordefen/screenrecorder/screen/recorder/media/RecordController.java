/*
 * Wraps a RecordEngine so that start, stop, pause, resume, finish, the audio toggle, the start
 * offset and shutdown run on one private HandlerThread. Each request posts a numbered Message, and
 * handleMessage forwards it to the engine, so these steps run one at a time in the order they were
 * sent. Plain setters, getters and listener methods call the engine directly on the caller's
 * thread and are not ordered with that queue.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

/**
 * {@link RecordEngine} 的控制器, 私有 thread 执行不能立即返回结果的方法, 释放资源
 */
public class RecordController implements Handler.Callback {

    // 0: advanced, 1: default, 2: stable
    public static final int[] supportedLevels = new int[]{0, 1, 2};
    private RecordEngine engine;
    private HandlerThread thread;
    private Handler handler;
    private volatile boolean audioEnabled;

    /**
     * The thread is started before the Handler is built because getLooper only returns a looper
     * once the thread is running.
     */
    public RecordController(Context context) {
        engine = new RecordEngine(context);
        // create private thread
        thread = new HandlerThread("Record Thread");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // Returning false for an unknown code lets the Handler fall back to its own handleMessage.
        // Codes: 1 is the audio toggle with arg1 1 for on, 2 is start with a RecordRequest in obj,
        // 3 stop, 4 pause, 5 resume, 6 finish, 7 release and quit, and 8 the start offset in arg1.
        boolean handle = true;
        switch (message.what) {
            case 1:
                applyAudioEnabled(message.arg1 == 1);
                break;
            case 2:
                RecordRequest request = (RecordRequest) message.obj;
                startRecordInternal(request.projection, request.callback);
                break;
            case 3:
                stop();
                break;
            case 4:
                pause();
                break;
            case 5:
                resume();
                break;
            case 6:
                finish();
                break;
            case 7:
                quitThread();
                break;
            case 8:
                applyStartOffset(message.arg1);
                break;
            default:
                handle = false;
                break;
        }
        return handle;
    }

    /**
     * 必须在 {@link #startRecord(MediaProjection, AudioRecordWrapper)} 之前调用
     */
    public void setOutputPath(String outputPath) {
        this.engine.setOutputPath(outputPath);
    }

    /**
     * This and the other direct setters write engine fields at once on the caller's thread. A
     * queued start reads them when it runs, so values set before startRecord reach that recording.
     */
    public void setAudioSource(int source) {
        engine.setAudioSource(source);
    }

    public void setBitRate(int bitRate) {
        engine.setBitRate(bitRate);
    }

    /**
     * The engine keeps only the shorter side, recomputes the other from the screen's aspect ratio
     * and rounds both up to multiples of 16, so getSize can differ from the pair passed in.
     */
    public void setSize(int width, int height) {
        engine.setSize(width, height);
    }

    public Size getSize() {
        return engine.getSize();
    }

    public void setFrameRate(int frameRate) {
        engine.setFrameRate(frameRate);
    }

    public void setFilterEnabled(boolean enabled) {
        engine.setFilterEnabled(enabled);
    }

    public void setSpeedPercent(int speedPercent) {
        engine.setSpeedPercent(speedPercent);
    }

    /**
     * @param startOffset 起始时间
     */
    public void setStartOffset(int startOffset) {
        // The offset rides in arg1 and is applied on the record thread, so it lands in order with
        // queued starts. For example, setStartOffset(5000) followed by startRecord passes 5000 to
        // the muxer when it starts, unless the speed percent is not 100.
        Message msg = handler.obtainMessage(8, startOffset, 0);
        msg.sendToTarget();
    }

    private void applyStartOffset(int startOffset) {
        engine.setStartOffset(startOffset);
    }

    public void setEncoderLevel(int level) {
        engine.setEncoderLevel(level);
    }

    public boolean isRecording() {
        return engine.isRecording();
    }

    /**
     * 如果可以, 录制过程中开启或关闭音频录制
     */
    public void setAudioEnabled(boolean enabled) {
        // Kept here too, so isAudioEnabled answers with it before the record thread applies it.
        audioEnabled = enabled;
        Message msg = handler.obtainMessage(1, enabled ? 1 : 0, 0);
        msg.sendToTarget();
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    private void applyAudioEnabled(boolean enabled) {
        engine.setAudioEnabled(enabled);
    }

    /**
     * Returns at once. Projection and audio wrapper are packed into one RecordRequest because a
     * Message carries a single obj. If the engine is already recording, the queued start only
     * releases the wrapper.
     */
    public void startRecord(MediaProjection projection, AudioRecordWrapper callback) {
        Message msg = handler.obtainMessage(
                2, new RecordRequest(projection, callback));
        msg.sendToTarget();
    }

    private void startRecordInternal(MediaProjection projection, AudioRecordWrapper callback) {
        engine.startRecord(projection, callback);
    }

    /**
     * 主线程立即返回, 录制线程 {@link #thread} 可能未结束, {@link #shutdown()} 必须等本方法执行
     */
    public void requestStop() {
        Message msg = handler.obtainMessage(3);
        msg.sendToTarget();
    }

    private void stop() {
        engine.stop();
    }

    /**
     * 主线程立即返回, 录制线程 {@link #thread} 可能未结束, {@link #shutdown()} 必须等本方法执行
     */
    public void requestFinish() {
        // Unlike requestStop, the engine's finish cancels a muxer-path recording instead of
        // stopping it. For the stable path, both requestStop and requestFinish call
        // StableRecorder.stop.
        handler.obtainMessage(6).sendToTarget();
    }

    private void finish() {
        engine.finish();
    }

    /**
     * Read directly on the caller's thread, so a pause or resume still waiting in the queue is not
     * reflected yet.
     */
    public boolean isPaused() {
        return engine.isPaused();
    }

    public void requestPause() {
        Message msg = handler.obtainMessage(4);
        msg.sendToTarget();
    }

    private void pause() {
        engine.pause();
    }

    public void requestResume() {
        Message msg = handler.obtainMessage(5);
        msg.sendToTarget();
    }

    private void resume() {
        engine.resume();
    }

    /**
     * Requests not yet run, including a queued stop or finish, are discarded before message 7 is
     * posted.
     */
    public void shutdown() {
        // drop pending requests, then let the private thread release and quit
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(7).sendToTarget();
    }

    /**
     * Runs on the record thread. release stops any recorder, the second removal clears messages
     * queued behind message 7, and quit ends the looper so later posts are not handled.
     */
    private void quitThread() {
        // call from private thread
        engine.release();
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

    /**
     * The list is read when a level-0 start builds its DecorationTimeline. The engine clears it
     * after a save, stop or error, so overlays must be added again for each recording.
     */
    public void addOverlay(DecorationItem overlay) {
        engine.addOverlay(overlay);
    }

    public void removeAllOverlays() {
        engine.removeAllOverlays();
    }

    public void setStateListener(RecordStateListener listener) {
        engine.setStateListener(listener);
    }

    public void setElapsedListener(ElapsedListener listener) {
        engine.setElapsedListener(listener);
    }

    public void setAdvancedCallback(AdvancedCallback callback) {
        engine.setAdvancedCallback(callback);
    }

    private static class RecordRequest {

        public MediaProjection projection;
        public AudioRecordWrapper callback;

        public RecordRequest(MediaProjection projection, AudioRecordWrapper audioRecord) {
            this.projection = projection;
            this.callback = audioRecord;
        }
    }

    /**
     * Called from the engine's notify methods. onError arrives after the engine has already
     * stopped the recording, and onSaved from the stable path reports a duration of 0.
     */
    public interface RecordStateListener {

        void onStart();

        void onPause();

        void onResume();

        void onError(Exception e);

        void onStop();

        void onSaved(String path, long duration);
    }

    public interface ElapsedListener {
        void onElapsed(long elapsedMillis);
    }

    public interface AdvancedCallback {
    }

}
