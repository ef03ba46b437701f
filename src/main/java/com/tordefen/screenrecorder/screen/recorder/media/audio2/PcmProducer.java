/*
 * Generates timestamped PCM buffers on a dedicated thread and hands each one to the listener.
 * Buffers come back through onBufferReady for reuse; if none is waiting, a new zero-filled
 * 4096-byte direct buffer is made. Timestamps come from the bytes produced since start, offset by
 * baseTimeUs. The loop has no delay of its own, so its pace is set by how long the listener's
 * onBuffer call takes.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import android.media.MediaCodec;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * pcm数据生产者
 */

public class PcmProducer implements MediaBufferListener {
    /**
     * pcm数据生产线程
     */
    private ProduceTask produceTask;
    /**
     * pcm缓冲池
     */
    private final List<MediaBuffer> bufferPool = new ArrayList<>(1);
    /**
     * 采样率
     */
    private int sampleRate;
    /**
     * 声道
     */
    private int channelCount;
    /**
     * 基准时间，默认从0开始
     */
    private long baseTimeUs = 0;

    /**
     * Read and written only under this object's monitor, so setListener waits for any onBuffer
     * call in progress.
     */
    private BufferListener listener;

    public PcmProducer(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    public void start() {
        // A restart first stops the old task, whose thread exits after its current iteration.
        if (produceTask != null) {
            produceTask.stop();
        }
        produceTask = new ProduceTask();
        new Thread(produceTask, "ProduceTask").start();
    }

    public void stop() {
        if (produceTask != null) {
            produceTask.stop();
            produceTask = null;
        }
    }

    public void setBaseTime(long time) {
        baseTimeUs = time;
    }

    private class ProduceTask implements Runnable {
        private volatile boolean isRunning = true;
        /**
         * Kept per task, so every start() begins timestamps again at baseTimeUs.
         */
        private long totalBytesRead = 0;

        public void stop() {
            isRunning = false;
        }

        @Override
        public void run() {
            while (isRunning) {
                final MediaBuffer outBuffer = obtainBuffer();
                // 计算时间戳
                outBuffer.timeUs = computeTimestamp(outBuffer.info.size);
                outBuffer.info.presentationTimeUs = outBuffer.timeUs;
                synchronized (PcmProducer.this) {
                    if (listener != null) {
                        listener.onBuffer(outBuffer);
                    }
                }
            }
        }

        private long computeTimestamp(int readSize) {
            // A zero rate or channel count would make the divisor zero, so every buffer then gets
            // baseTimeUs.
            if (sampleRate == 0 || channelCount == 0) {
                return baseTimeUs; // Avoid divide by zero
            }
            totalBytesRead += readSize;
            return baseTimeUs + (totalBytesRead * 1000000L) / (sampleRate * channelCount * 2L);
        }
    }

    @Override
    public void onBufferReady(MediaBuffer in, boolean isVideo) {
        // Buffers are created with this producer as their listener, so releasing one puts it back
        // in the reuse queue.
        enqueue(in);
    }

    private void enqueue(MediaBuffer in) {
        synchronized (bufferPool) {
            bufferPool.add(in);
        }
    }

    private MediaBuffer obtainBuffer() {
        synchronized (bufferPool) {
            final MediaBuffer outBuffer;
            if (bufferPool.isEmpty()) {
                // Used only when no buffer has been returned yet.
                final int BUFFER_SIZE = 4096;
                final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                info.offset = 0;
                info.size = BUFFER_SIZE;
                outBuffer = new MediaBuffer(this, ByteBuffer.allocateDirect(BUFFER_SIZE), info);
            } else {
                outBuffer = bufferPool.remove(0);
                // Only position and limit are reset; info keeps the values left by the last user.
                outBuffer.data.clear();
            }
            return outBuffer;
        }
    }

    public interface BufferListener {
        void onBuffer(MediaBuffer mediaBuffer);
    }

    public void setListener(BufferListener listener) {
        synchronized (PcmProducer.this) {
            this.listener = listener;
        }
    }
}
