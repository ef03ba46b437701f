/*
 * Wraps one AudioRecord and forwards calls to it while it is held. After release, every call hits
 * a fixed fallback branch instead of the released platform object. A process-wide count of live
 * wrappers rises in the constructor, falls in release, and is logged under "ARWrapper" after each
 * change.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecordWrapper {
    private AudioRecord recorder;

    /**
     * Shared by all instances; being atomic, it keeps an exact count when wrappers are created and
     * released on different threads.
     */
    private static AtomicInteger instanceCount = new AtomicInteger();
    private static void incrementInstanceCount() {
        instanceCount.incrementAndGet();
    }

    private static void decrementInstanceCount() {
        instanceCount.decrementAndGet();
    }

    public static int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat) {
        return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    }

    /**
     * The count is raised only after the AudioRecord constructor returns, so a throwing
     * constructor leaves it unchanged. An uninitialized recorder still counts until release is
     * called.
     */
    public AudioRecordWrapper(int audioSource, int sampleRateInHz, int channelConfig,
                              int audioFormat, int bufferSizeInBytes) {
        recorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig,
                audioFormat, bufferSizeInBytes);

        incrementInstanceCount();
        Log.i("ARWrapper", "after create instance count ar:" + instanceCount.get());
    }

    /**
     * Returns -1 after release; the channel-count getter below does the same.
     */
    public int getSampleRate() {
        if (recorder != null) {
            return recorder.getSampleRate();
        } else {
            return -1;
        }
    }

    public int getChannelCount() {
        if (recorder != null) {
            return recorder.getChannelCount();
        } else {
            return -1;
        }
    }

    public int getState() {
        if (recorder != null) {
            return recorder.getState();
        } else {
            // A released wrapper reports uninitialized, so the factory's STATE_INITIALIZED check
            // rejects it.
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    public int getAudioFormat() {
        if (recorder != null) {
            return recorder.getAudioFormat();
        } else {
            // The fallback reports 16-bit PCM, the only encoding AudioRecordFactory ever requests.
            return AudioFormat.ENCODING_PCM_16BIT;
        }
    }

    public int getRecordingState() {
        if (recorder != null) {
            return recorder.getRecordingState();
        } else {
            return AudioRecord.RECORDSTATE_STOPPED;
        }
    }

    /**
     * Returns the byte count or the negative error code from AudioRecord.read; after release it
     * returns ERROR_DEAD_OBJECT so readers treat the wrapper as a dead recorder.
     */
    public int read(ByteBuffer audioBuffer, int sizeInBytes) {
        if (recorder != null) {
            return recorder.read(audioBuffer, sizeInBytes);
        } else {
            return AudioRecord.ERROR_DEAD_OBJECT;
        }
    }

    /**
     * Does nothing after release; the stop method below behaves the same way.
     */
    public void startRecording() {
        if (recorder != null) {
            recorder.startRecording();
        }
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    /**
     * The count is lowered only when it is positive, so it never goes below zero. Because the
     * recorder is cleared, a second release does nothing.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            if (instanceCount.get() > 0) {
                decrementInstanceCount();
                Log.i("ARWrapper", "after release instance count ar:" + instanceCount.get());
            }
        }
        recorder = null;
    }

}
