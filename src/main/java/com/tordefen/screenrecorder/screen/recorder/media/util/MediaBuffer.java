/*
 * Carries one chunk of codec data between pipeline stages: the ByteBuffer, its timestamp and, when
 * known, the codec buffer index, track index and MediaCodec.BufferInfo. Whoever fills it may pass
 * a MediaBufferListener so the consumer can call notifyListener to hand the buffer back; without a
 * listener that call does nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class MediaBuffer {
    /**
     * Optional; it is null in the two-argument constructor and in end-of-stream markers.
     */
    private MediaBufferListener listener;

    public int trackIndex;

    public int bufferIndex;

    public MediaCodec.BufferInfo info;

    public ByteBuffer data;

    public long timeUs;

    public MediaBuffer(ByteBuffer data, long timeUs) {
        this.data = data;
        this.timeUs = timeUs;
    }

    public MediaBuffer(MediaBufferListener listener, ByteBuffer data, long timeUs) {
        this.listener = listener;
        this.data = data;
        this.timeUs = timeUs;
    }

    public MediaBuffer(MediaBufferListener listener, int bufferIndex, ByteBuffer data, long timeUs) {
        this.listener = listener;
        this.bufferIndex = bufferIndex;
        this.data = data;
        this.timeUs = timeUs;
    }

    public MediaBuffer(MediaBufferListener listener, int bufferIndex, int trackIndex, MediaCodec.BufferInfo info, ByteBuffer data, long timeUs) {
        this.listener = listener;
        this.bufferIndex = bufferIndex;
        this.trackIndex = trackIndex;
        this.info = info;
        this.data = data;
        this.timeUs = timeUs;
    }

    /**
     * timeUs stays 0 here, so the timing fields of info are the only timestamp this form records.
     */
    public MediaBuffer(MediaBufferListener listener, ByteBuffer data, MediaCodec.BufferInfo info) {
        this.listener = listener;
        this.data = data;
        this.info = info;
    }

    public void notifyListener() {
        notifyListener(false);
    }

    /**
     * readyNextMsg is passed through unchanged so the owner can tell whether to continue with the
     * next buffer; the no-argument form sends false.
     */
    public void notifyListener(boolean readyNextMsg) {
        if (listener != null) {
            listener.onBufferReady(this, readyNextMsg);
        }
    }

    public int getRemaining() {
        // Null data, as in an end-of-stream marker, counts as zero bytes left.
        return data == null ? 0 : data.remaining();
    }

    /**
     * Builds a marker with no data, time 0 and a fresh BufferInfo flagged
     * BUFFER_FLAG_END_OF_STREAM, so consumers detect the end by testing info.flags.
     */
    public static MediaBuffer createEndOfStream() {
        MediaBuffer buffer = new MediaBuffer(null, 0L);
        buffer.info = new MediaCodec.BufferInfo();
        buffer.info.flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;

        return buffer;
    }

    @Override
    public String toString() {
        return "MediaBuffer[trackIndex:" + trackIndex + ", bufferIndex:" + bufferIndex + ", timeStampUs:" + timeUs + ", bufferInfo:" + (info == null ? "null" : "[offset:" + info.offset + ", size:" + info.size + ", pts:" + info.presentationTimeUs + ", flags:" + info.flags + "]") + "]";
    }
}
