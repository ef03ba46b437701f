/*
 * Adapts the shared RecordService to the three-state model the home-page button uses: 0 idle, 1
 * busy, 2 recording. bind stores a single listener, attaches the recorder and duration callbacks,
 * then reports the recorder's current state and elapsed time at once so the caller starts in sync.
 * Recorder callbacks are mapped to states: interrupted to 1, start to 2, and error, saved and stop
 * to 0. Each elapsed tick is formatted as text. startRecording and stopRecording reach the
 * recorder only between bind and release, because release detaches both callbacks and drops the
 * recorder.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.homepage;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;

public class RecordStatusController {

    private RecordService recorder;
    private RecordService.RecordListener recorderListener = new RecordService.RecordListener() {
        @Override
        public void onInterrupted() {
            if (listener != null) {
                // An interruption is shown as busy, which makes the home button non-clickable
                // until a later callback changes the state.
                listener.onStateChanged(1);
            }
        }

        @Override
        public void onStart() {
            if (listener != null) {
                listener.onStateChanged(2);
            }
        }

        @Override
        public void onError(Exception e) {
            if (listener != null) {
                listener.onStateChanged(0);
            }
        }

        @Override
        public void onSaved(int reason, String path, long durationMs) {
            if (listener != null) {
                listener.onStateChanged(0);
            }
        }

        @Override
        public void onStop() {
            if (listener != null) {
                listener.onStateChanged(0);
            }
        }

        // Pause, resume, countdown, restart and rotation callbacks leave the view state
        // unchanged.
        @Override
        public void onPause() {

        }

        @Override
        public void onResume() {

        }

        @Override
        public void onCountdown(int result) {

        }

        @Override
        public void onCountdownEnd() {

        }

        @Override
        public void onRotationChanged(int rotation) {

        }

        @Override
        public void onRestart() {

        }
    };

    private RecordService.DurationListener timeListener = new RecordService.DurationListener() {
        @Override
        public void onElapsed(long durationMillis) {
            String timeFormat = TimeUtil.formatDuration(durationMillis);
            if (listener != null) {
                listener.onTimeChanged(timeFormat);
            }
        }
    };

    /**
     * Holds a single listener; a later bind replaces it.
     */
    private RecordStatusListener listener;

    public void bind(RecordStatusListener listener) {
        this.listener = listener;

        // The recorder is fetched once and reused. release sets it back to null, so the next bind
        // fetches it again.
        if(recorder == null) {
            recorder = RecordService.getInstance(DuRecorderApplication.getAppContext());
        }

        recorder.addListener(recorderListener);
        recorder.addTimeListener(timeListener);

        // A null listener still registers the callbacks but skips the initial sync.
        if (listener != null) {
            // 同步最新状态
            int state = recorder.getState();
            // Countdown maps to busy and paused maps to recording, so a paused session still shows
            // the stop button. Any other service state sends no state update and leaves the
            // caller's previous state.
            if (state == RecordService.STATE_COUNTDOWN) {
                listener.onStateChanged(1);
            } else if(state == RecordService.STATE_RECORDING || state == RecordService.STATE_PAUSED){
                listener.onStateChanged(2);
            } else if(state == RecordService.STATE_IDLE){
                listener.onStateChanged(0);
            }

            // Sent in every state, including idle, so a new view starts with the service's current
            // elapsed time.
            String timeFormat = TimeUtil.formatDuration(recorder.getElapsedTime());
            listener.onTimeChanged(timeFormat);
        }
    }

    public void startRecording() {
        if (recorder != null) {
            recorder.startRecord();
        }
    }

    public void stopRecording() {
        if (recorder != null) {
            recorder.stopRecord();
        }
    }

    /**
     * Without this call the service keeps these callbacks, and through them this controller and
     * its listener.
     */
    public void release() {
        if (recorder != null) {
            recorder.removeListener(recorderListener);
            recorder.removeTimeListener(timeListener);
        }
        recorder = null;
    }

    public interface RecordStatusListener {
        public void onStateChanged(int state);
        public void onTimeChanged(String time);
    }
}
