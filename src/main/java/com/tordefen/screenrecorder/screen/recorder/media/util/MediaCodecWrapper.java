/*
 * Wraps one MediaCodec and forwards lifecycle and buffer calls to it, while keeping process-wide
 * counts of live audio and video encoders and decoders. The three factories choose how the codec
 * is created: by MIME type as an encoder or decoder, or by exact codec name, in which case encoder
 * and audio are read from the codec's own info. Each construction increments one counter and each
 * release decrements the same one, logging all four counts. The counts therefore stay accurate
 * only if every instance is released exactly once. The usual MediaCodec call order applies:
 * configure, optional createInputSurface, start, buffer exchange, stop, release.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCodecWrapper {
    /**
     * These counters are static, so all wrappers share them. AtomicInteger lets codecs be created
     * and released from different threads without losing updates.
     */
    private static AtomicInteger audioEncoderCount = new AtomicInteger();
    private static AtomicInteger audioDecoderCount = new AtomicInteger();
    private static AtomicInteger videoEncoderCount = new AtomicInteger();
    private static AtomicInteger videoDecoderCount = new AtomicInteger();

    public static MediaCodecWrapper createEncoder(String type) {
        return new MediaCodecWrapper(type, true, true);
    }

    public static MediaCodecWrapper createDecoder(String type) {
        return new MediaCodecWrapper(type, true, false);
    }

    /**
     * Here name is a codec component name, not a MIME type; the constructor ignores its encoder
     * argument and asks the codec instead.
     */
    public static MediaCodecWrapper createByCodecName(String name) {
        return new MediaCodecWrapper(name, false, false);
    }

    private MediaCodec codec;

    private boolean encoder;
    private boolean audio;

    private MediaCodecWrapper(String name, boolean byType, boolean encoder) {
        try {
            if (byType) {
                if (encoder) {
                    codec = MediaCodec.createEncoderByType(name);
                } else {
                    codec = MediaCodec.createDecoderByType(name);
                }
            } else {
                codec = MediaCodec.createByCodecName(name);
            }
        } catch (IOException e) {
            // An IOException from creation escapes unchecked, so callers of the factories see it
            // without a throws clause and no wrapper is returned.
            throw sneakyThrow(e);
        }
        try {
            if (byType) {
                // For type-based creation the MIME prefix decides: "audio/mp4a-latm" counts as
                // audio and "video/avc" as video.
                audio = name.startsWith("audio/");
            } else {
                MediaCodecInfo codecInfo = codec.getCodecInfo();
                encoder = codecInfo.isEncoder();
                // Each supported type overwrites audio, so the last one in the list decides.
                for (String type : codecInfo.getSupportedTypes()) {
                    audio = type.startsWith("audio/");
                }
            }
            // Assigned after the name branch because that branch may have replaced the parameter
            // with the codec's own answer.
            this.encoder = encoder;
            // Counting happens only after creation succeeded, so a creation that throws never
            // touches the counters.
            incrementCount(audio, encoder);
            Log.i("MCWrapper", "[" + (audio ? "a" : "v") + (encoder ? "enc" : "dec") + "] after create instance count:" +
                    " ae:" + audioEncoderCount + " ad:" + audioDecoderCount + " ve:" + videoEncoderCount + " vd:" + videoDecoderCount);
        } catch (Exception ignored) {
        }
    }

    private static void incrementCount(boolean audio, boolean encoding) {
        if (audio) {
            if (encoding) {
                audioEncoderCount.incrementAndGet();
            } else {
                audioDecoderCount.incrementAndGet();
            }
        } else {
            if (encoding) {
                videoEncoderCount.incrementAndGet();
            } else {
                videoDecoderCount.incrementAndGet();
            }
        }
    }

    private static void decrementCount(boolean audio, boolean encoding) {
        if (audio) {
            if (encoding) {
                audioEncoderCount.decrementAndGet();
            } else {
                audioDecoderCount.decrementAndGet();
            }
        } else {
            if (encoding) {
                videoEncoderCount.decrementAndGet();
            } else {
                videoDecoderCount.decrementAndGet();
            }
        }
    }

    /**
     * Uses the audio and encoder flags fixed at construction, so the decrement hits the same
     * counter the constructor incremented.
     */
    public final void release() {
        codec.release();
        decrementCount(audio, encoder);
        Log.i("MCWrapper", "[" + (audio ? "a" : "v") + (encoder ? "enc" : "dec") + "] after release instance count:" +
                " ae:" + audioEncoderCount + " ad:" + audioDecoderCount + " ve:" + videoEncoderCount + " vd:" + videoDecoderCount);
    }

    public void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        codec.configure(format, surface, crypto, flags);
    }

    public final Surface createInputSurface() {
        return codec.createInputSurface();
    }

    public final void start() {
        codec.start();
    }

    public final void stop() {
        codec.stop();
    }

    public final void flush() {
        codec.flush();
    }

    public final void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    public final int dequeueInputBuffer(long timeoutUs) {
        return codec.dequeueInputBuffer(timeoutUs);
    }

    public final int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
        return codec.dequeueOutputBuffer(info, timeoutUs);
    }

    public final void releaseOutputBuffer(int index, boolean render) {
        codec.releaseOutputBuffer(index, render);
    }

    /**
     * This is valid only for codecs fed from an input surface made by createInputSurface.
     * Buffer-fed codecs end with a queued buffer flagged end of stream instead.
     */
    public final void signalEndOfStream() {
        codec.signalEndOfInputStream();
    }

    public final MediaFormat getOutputFormat() {
        return codec.getOutputFormat();
    }

    public final MediaFormat getInputFormat() {
        // Before API 21 there is no input-format query, so an empty MediaFormat is returned.
        // Callers must treat missing keys as unknown, for example through MediaFormatUtil
        // defaults.
        return Build.VERSION.SDK_INT >= 21 ? codec.getInputFormat() : new MediaFormat();
    }

    public ByteBuffer[] getInputBuffers() {
        return codec.getInputBuffers();
    }

    public ByteBuffer getInputBuffer(int index) {
        // API 21 added per-index buffer access; older releases index into the full array from
        // getInputBuffers.
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getInputBuffer(index);
        }
        return codec.getInputBuffers()[index];
    }

    public ByteBuffer getOutputBuffer(int index) {
        // Same split as getInputBuffer, using getOutputBuffers on older releases.
        if (Build.VERSION.SDK_INT >= 21) {
            return codec.getOutputBuffer(index);
        }
        return codec.getOutputBuffers()[index];
    }

    public final void setParameters(Bundle params) {
        codec.setParameters(params);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
