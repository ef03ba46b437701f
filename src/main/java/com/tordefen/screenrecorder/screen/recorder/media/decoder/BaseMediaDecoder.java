package com.tordefen.screenrecorder.screen.recorder.media.decoder;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaCodecWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;

/**
 * Decodes one track of a media file on its own thread: a MediaExtractor feeds a MediaCodec, and
 * each output buffer goes to the StateListener as a MediaBuffer. The listener gives the buffer back
 * with notifyListener(render), which releases it to the codec, rendered to the output surface when
 * render is true.
 * <p>
 * The decoder reads from the range start set by seek to the range end (none when negative). At the
 * end of the stream it reports onDecodeReachEOS; then, when keepReading is set and the listener did
 * not pause it, the thread ends and reports onDecodeStop. Otherwise it waits for a seek, flush,
 * resume or stop.
 */
public abstract class BaseMediaDecoder {

    public interface StateListener {
        void onDecodeStart(BaseMediaDecoder decoder, boolean audio);

        void onDecodeStop(BaseMediaDecoder decoder, boolean audio);

        void onDecodeError(BaseMediaDecoder decoder, boolean audio, Exception e);

        void onInputFormatReceived(BaseMediaDecoder decoder, boolean audio, MediaFormat format);

        void onOutputFormatReceived(BaseMediaDecoder decoder, boolean audio, MediaFormat format);

        void onBufferReady(BaseMediaDecoder decoder, boolean audio, MediaBuffer buffer);

        void onDecodeReachEOS(BaseMediaDecoder decoder, boolean audio);
    }

    public interface SeekListener {
        void onSeekCompleted(BaseMediaDecoder decoder, boolean audio);
    }

    private static final long TIMEOUT_US = 10000;

    private final Object lock = new Object();
    private MediaExtractor extractor;
    private MediaFormat format;
    private MediaCodecWrapper codec;
    private int generation;
    /** Output buffers of this generation handed out and not given back yet. */
    private int buffersOut;
    private boolean flushPending;
    private Thread thread;
    private StateListener stateListener;
    private SeekListener seekListener;

    private volatile boolean paused;
    private volatile boolean stopRequested;
    private boolean inputDone;
    private volatile boolean endReached;
    private boolean keepReading = true;
    private boolean roundTimestamps;
    private boolean accurate;
    private long rangeStartUs = 0;
    private long rangeEndUs = -1;
    private long lastTimeUs = -1;

    protected abstract boolean isAudio();

    /** Selects the track to decode and returns its format, or null when there is none. */
    protected abstract MediaFormat extractFormat(MediaExtractor extractor);

    /** A configured, started codec for the format, or null. */
    protected abstract MediaCodecWrapper createCodecWrapper(MediaFormat format);

    protected void logDebug(String message) {
        MediaLog.info(getClass().getSimpleName(), message);
    }

    public boolean setDataSource(String path) {
        MediaExtractor ex = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(path);
            return useExtractor(ex);
        } catch (Exception e) {
            logDebug("setDataSource failed: " + e);
            if (ex != null) {
                ex.release();
            }
            return false;
        }
    }

    public boolean setDataSource(FileDescriptor fd) {
        MediaExtractor ex = null;
        try {
            ex = new MediaExtractor();
            ex.setDataSource(fd);
            return useExtractor(ex);
        } catch (Exception e) {
            logDebug("setDataSource failed: " + e);
            if (ex != null) {
                ex.release();
            }
            return false;
        }
    }

    private boolean useExtractor(MediaExtractor ex) {
        MediaFormat newFormat = extractFormat(ex);
        if (newFormat == null) {
            ex.release();
            return false;
        }
        synchronized (lock) {
            if (extractor != null) {
                extractor.release();
            }
            extractor = ex;
            format = newFormat;
        }
        return true;
    }

    public MediaFormat getFormat() {
        return format;
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void setListener(StateListener listener) {
        setStateListener(listener);
    }

    public void setSeekListener(SeekListener listener) {
        this.seekListener = listener;
    }

    /** Whether the thread keeps running for a new seek after the end of the stream. */
    public void setKeepReading(boolean keepReading) {
        this.keepReading = keepReading;
    }

    /** Makes output timestamps strictly increasing, as audio frames need. */
    public void setRoundTimestamps(boolean roundTimestamps) {
        this.roundTimestamps = roundTimestamps;
    }

    public boolean createCodec() {
        synchronized (lock) {
            if (format == null) {
                return false;
            }
            codec = createCodecWrapper(format);
            // Reported now, so a caller that prepares knows the track (its duration) before playing.
            if (codec != null && stateListener != null) {
                stateListener.onInputFormatReceived(this, isAudio(), format);
            }
            return codec != null;
        }
    }

    /** Builds a new codec, for instance after the output surface changed. */
    public boolean recreateCodec() {
        synchronized (lock) {
            releaseCodec();
            if (format == null) {
                return false;
            }
            codec = createCodecWrapper(format);
            rewind();
            return codec != null;
        }
    }

    public void seek(long startUs, long endUs) {
        seek(startUs, endUs, false, true);
    }

    public void seek(long startUs, long endUs, boolean accurate) {
        seek(startUs, endUs, accurate, true);
    }

    /**
     * Sets the range to decode. With accurate, frames before startUs are dropped. With
     * seekExtractor the reading moves to the sync frame at or before startUs and the codec is
     * flushed; without, only the range changes.
     */
    public void seek(long startUs, long endUs, boolean accurate, boolean seekExtractor) {
        synchronized (lock) {
            rangeStartUs = Math.max(startUs, 0);
            rangeEndUs = endUs;
            this.accurate = accurate;
            if (seekExtractor) {
                flush();
            }
        }
        SeekListener listener = seekListener;
        if (listener != null) {
            listener.onSeekCompleted(this, isAudio());
        }
    }

    /**
     * Drops what the codec holds and reads again from the range start. Buffers handed out hold the
     * codec's own memory, which a flushed codec writes again: while some are out, the codec is
     * flushed once they are given back, before the thread decodes on.
     */
    public void flush() {
        synchronized (lock) {
            if (buffersOut > 0) {
                flushPending = true;
            } else {
                flushCodec();
            }
            rewind();
        }
    }

    private void flushCodec() {
        flushPending = false;
        buffersOut = 0;
        if (codec != null) {
            try {
                codec.flush();
            } catch (IllegalStateException e) {
                logDebug("flush failed: " + e);
            }
            generation++;
        }
    }

    private void rewind() {
        if (extractor != null) {
            extractor.seekTo(rangeStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        }
        inputDone = false;
        endReached = false;
        lastTimeUs = -1;
        lock.notifyAll();
    }

    public void start() {
        synchronized (lock) {
            if (thread != null && thread.isAlive()) {
                return;
            }
            stopRequested = false;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    decodeLoop();
                }
            }, "MediaDecoder");
            thread.start();
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        synchronized (lock) {
            paused = false;
            lock.notifyAll();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isEndReached() {
        return endReached;
    }

    public void stop() {
        synchronized (lock) {
            stopRequested = true;
            lock.notifyAll();
        }
    }

    /** Stops the thread and frees the codec and the extractor. */
    public void release() {
        stop();
        Thread t = thread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (lock) {
            releaseCodec();
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                logDebug("stop failed: " + e);
            }
            codec.release();
            codec = null;
            generation++;
            flushPending = false;
            buffersOut = 0;
        }
    }

    private void decodeLoop() {
        boolean audio = isAudio();
        StateListener listener = stateListener;
        if (listener != null) {
            listener.onDecodeStart(this, audio);
            listener.onInputFormatReceived(this, audio, format);
        }
        try {
            while (true) {
                synchronized (lock) {
                    while (!stopRequested && (paused || (endReached && !keepReading))) {
                        lock.wait(paused ? 0 : 10);
                        if (!paused && endReached && !keepReading) {
                            break;
                        }
                    }
                    if (stopRequested) {
                        break;
                    }
                }
                if (endReached) {
                    continue;
                }
                MediaFormat newFormat = null;
                MediaBuffer buffer = null;
                synchronized (lock) {
                    if (codec == null || extractor == null) {
                        break;
                    }
                    if (flushPending) {
                        if (buffersOut > 0) {
                            lock.wait(TIMEOUT_US / 1000);
                            continue;
                        }
                        flushCodec();
                    }
                    boolean fed = feedInput();
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    int index = codec.dequeueOutputBuffer(info, 0);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        newFormat = codec.getOutputFormat();
                    } else if (index >= 0) {
                        boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                        if (eos) {
                            endReached = true;
                        }
                        if (!eos && accurate && info.presentationTimeUs < rangeStartUs) {
                            codec.releaseOutputBuffer(index, false);
                        } else {
                            ByteBuffer data = codec.getOutputBuffer(index);
                            if (data != null) {
                                data.position(info.offset);
                                data.limit(info.offset + info.size);
                            }
                            long timeUs = info.presentationTimeUs;
                            if (roundTimestamps && lastTimeUs >= 0 && timeUs <= lastTimeUs && !eos) {
                                timeUs = lastTimeUs + 1;
                            }
                            lastTimeUs = timeUs;
                            buffer = new MediaBuffer(new Releaser(generation), index, 0, info, data, timeUs);
                            buffersOut++;
                        }
                    } else if (!fed) {
                        // waits on the lock, not on the codec, so that a buffer can be given back meanwhile
                        lock.wait(TIMEOUT_US / 1000);
                    }
                }
                listener = stateListener;
                if (listener != null) {
                    if (newFormat != null) {
                        listener.onOutputFormatReceived(this, audio, newFormat);
                    }
                    if (buffer != null) {
                        listener.onBufferReady(this, audio, buffer);
                    }
                } else if (buffer != null) {
                    buffer.notifyListener(false);
                }
                if (endReached && buffer != null && (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (listener != null) {
                        listener.onDecodeReachEOS(this, audio);
                    }
                    synchronized (lock) {
                        if (keepReading && endReached && !paused) {
                            stopRequested = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            listener = stateListener;
            if (listener != null) {
                listener.onDecodeError(this, audio, e);
            }
        }
        listener = stateListener;
        if (listener != null) {
            listener.onDecodeStop(this, audio);
        }
    }

    private boolean feedInput() {
        if (inputDone) {
            return false;
        }
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) {
            return false;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        int size = input == null ? -1 : extractor.readSampleData(input, 0);
        long sampleTimeUs = extractor.getSampleTime();
        if (size < 0 || (rangeEndUs > 0 && sampleTimeUs > rangeEndUs)) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputDone = true;
        } else {
            codec.queueInputBuffer(index, 0, size, sampleTimeUs, extractor.getSampleFlags());
            extractor.advance();
        }
        return true;
    }

    /** Gives an output buffer back to the codec it came from, unless the codec was flushed since. */
    private class Releaser implements MediaBufferListener {
        private final int bufferGeneration;
        private boolean given;

        Releaser(int bufferGeneration) {
            this.bufferGeneration = bufferGeneration;
        }

        @Override
        public void onBufferReady(MediaBuffer buffer, boolean render) {
            synchronized (lock) {
                if (codec != null && bufferGeneration == generation && !given) {
                    given = true;
                    buffersOut--;
                    lock.notifyAll();
                    try {
                        codec.releaseOutputBuffer(buffer.bufferIndex, render);
                    } catch (IllegalStateException e) {
                        logDebug("release output buffer failed: " + e);
                    }
                }
            }
        }
    }
}
