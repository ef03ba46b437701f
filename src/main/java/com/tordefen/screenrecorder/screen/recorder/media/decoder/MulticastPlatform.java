/*
 * Runs a MediaExtractor and a MediaCodec in a decode loop on its own thread and hands decoded
 * output buffers to a StateListener, either directly or posted to a Handler. Callers set a data
 * source, create the codec, then call start(). Each pass of run() waits while paused, applies any
 * pending flush or seek, drains output, then feeds input. A window from startTimeUs to endTimeUs
 * limits what is queued and delivered, and the loop pauses once end of stream is output. Buffers
 * handed out are counted in pendingBuffers until they return through onBufferReady, and release()
 * and codec flushes wait for that count to reach zero. Subclasses decide audio or video, choose
 * the format and build the codec wrapper.
 */
package com.tordefen.screenrecorder.screen.recorder.media.decoder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaCodecWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.FileDescriptor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public abstract class MulticastPlatform implements Runnable, MediaBufferListener {

    /**
     * Poll interval for the timed waits in release() and handleFlush(), which recheck loopActive
     * and pendingBuffers each time it elapses.
     */
    private static final long WAIT_PENDING_BUFFER_BACK_INTERVAL_MILLISECOND = 10L;

    /**
     * Monitor for the pause, stop and flush flags, pendingBuffers and freeBuffers. pause(),
     * resume() and stop() notify it to wake the loop's paused wait.
     */
    private final Object lock = new Object();
    private boolean seekToSync = false;
    private long startTimeUs = 0;
    private long endTimeUs = -1;
    private MediaFormat format;
    private MediaExtractor extractor;
    private MediaCodecWrapper codec;
    private SeekListener seekCallback;
    private StateListener listener;
    /**
     * Recycled MediaBuffer wrappers. onBufferReady adds them back and dispatchOutputBuffer reuses
     * them before allocating new ones.
     */
    private List<MediaBuffer> freeBuffers = new ArrayList<MediaBuffer>();
    /**
     * Output buffers given to the listener and not yet returned through onBufferReady. It must
     * reach zero before the codec is flushed or stopped, or the held indices would be invalidated.
     */
    private int pendingBuffers = 0;
    private Exception error = null;
    private boolean roundTimestamps = false;
    private volatile boolean keepReading = true;
    private boolean running, inputEnded, outputEnded;
    private volatile boolean stopRequested, paused, released;
    private volatile boolean flushRequested = false;
    // True while the decode loop in run() is active
    private volatile boolean loopActive = false;
    /**
     * True only until the first pass of run() ends, so handleFlush does not flush the codec on
     * that first pass.
     */
    private volatile boolean started = true;
    // Cleared while createCodec() tears down an existing codec, so the extractor survives
    private boolean releaseExtractor = true;
    /**
     * Timestamp of the last video sample queued inside the window. An output buffer with this time
     * is treated as end of stream. Minus one means none is set.
     */
    private long eosPositionUs;
    /**
     * Set once a sample at or after startTimeUs has been queued, and cleared on every flush.
     */
    private boolean pastSeekPosition = false;
    private boolean endReached = false;
    private boolean outputFormatChanged = false;
    /**
     * Output index held back by drainOutputBuffer while the format change is reported first. Minus
     * one means none is held.
     */
    private int outputBufferIndex = -1;
    private Handler callbackHandler = null;
    private BufferInfo bufferInfo = new BufferInfo();

    public void setRoundTimestamps(boolean shouldRound) {
        roundTimestamps = shouldRound;
    }

    /**
     * Seeks with a sync-frame start and with the codec buffers cleared.
     */
    public void seek(long us, long endUs) {
        seek(us, endUs, true, true);
    }

    public void seek(long us, long endUs, boolean sync) {
        seek(us, endUs, sync, true);
    }

    public void seek(long us, long endUs, boolean sync,
                     boolean clearMediaCodecBuffers) {
        // Negative start times are clamped, so seek(-500, e) starts at 0. The new values take
        // effect on the decode thread in handleFlush.
        startTimeUs = Math.max(us, 0);
        endTimeUs = endUs;
        seekToSync = sync;

        // After end of stream, a flush is always requested, even when clearing is off, so that
        // input and output restart.
        if (clearMediaCodecBuffers || outputEnded || inputEnded) {
            flush();
        }
    }

    /**
     * Call this before {@link #start()}, then {@link #getFormat()} can be
     * called to extract format information. Call it before {@link #createCodec}
     * , then {@link #createCodec} will use the extracted format to configure
     * MediaCodec internally.
     *
     * @return true if set data successfully
     */
    public boolean setDataSource(String source) {
        // The format comes from the subclass's extractFormat. An exception here is only printed,
        // and the return value reflects whether a format is set.
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(source);
            format = extractFormat(extractor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format != null;
    }

    /**
     * Call this before {@link #start()}, then {@link #getFormat()} can be
     * called to extract format information. Call it before {@link #createCodec}
     * , then {@link #createCodec} will use the extracted format to configure
     * MediaCodec internally.
     *
     * @return true if set data successfully
     */
    public boolean setDataSource(FileDescriptor fd) {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(fd);
            format = extractFormat(extractor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format != null;
    }

    /**
     * {@link #getFormat()} will return null if {@link #setDataSource(String)} or
     * {@link #setDataSource(FileDescriptor)} has not succeeded.
     */
    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Creates the codec for the extracted format. The result is false if there
     * is no format or the codec could not be created.
     */
    public boolean createCodec() {
        // An existing codec is torn down through release(), which blocks until outstanding buffers
        // return. The extractor is kept for the new codec.
        if (codec != null) {
            releaseExtractor = false;
            try {
                release();
            } finally {
                releaseExtractor = true;
            }
        }
        running = false;

        if (format != null) {
            onInputFormatReceived(format);
            codec = createCodecWrapper(format);
            return codec != null;
        }
        return false;
    }

    /**
     * Swaps only the codec, built from the current format, and leaves the extractor, the loop
     * flags and pending buffers as they are.
     */
    public boolean recreateCodec() {
        if (codec != null) {
            codec.release();
        }

        codec = createCodecWrapper(format);
        return codec != null;
    }

    public void start() {
        synchronized (lock) {
            // State is reset under the lock before the thread exists, so run() sees a fresh,
            // unpaused, unstopped decoder.
            running = true;
            inputEnded = outputEnded = false;
            stopRequested = false;
            paused = false;
            released = false;
            eosPositionUs = -1;
        }

        new Thread(this, "mDecoder").start();

    }

    /**
     * Requests the decode loop to stop. If the decoder is not running, it is
     * released right away.
     */
    public void stop() {
        synchronized (lock) {
            logDebug("stop " + stopRequested);
            // With no decode loop to notice stopRequested, the resources are freed here on the
            // caller's thread.
            if (!running) {
                release();
            }
            if (!stopRequested) {
                stopRequested = true;
                lock.notifyAll();
            }
        }
    }

    public void pause() {
        synchronized (lock) {
            // Pausing is ignored unless running and not stopping. The notify wakes nothing new;
            // the loop checks paused at the start of its next pass.
            if (running && !stopRequested && !paused) {
                paused = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * Reports paused only while running, so a decoder that was never started reads as not paused.
     */
    public boolean isPaused() {
        synchronized (lock) {
            return running && paused;
        }
    }

    public void resume() {
        synchronized (lock) {
            if (running && !stopRequested && paused) {
                if (paused) {
                    paused = false;
                }
                lock.notifyAll();
            }
        }
    }

    /**
     * When false, run() does at most one drain and one feed per pass instead of looping until each
     * call reports no progress.
     */
    public void setKeepReading(boolean keep) {
        keepReading = keep;
    }

    /**
     * Requests a flush of the MediaCodec buffers. <br>
     * NOTICE: the flush itself is carried out by the decode loop in run().
     */
    public void flush() {
        synchronized (lock) {
            logDebug("flush media decoder");
            // Once a stop is requested, flushes are dropped because the loop is about to exit.
            if (!stopRequested) {
                flushRequested = true;
            }
        }
    }

    /**
     * Call this to finish MediaCodec and release Decoder buffer as well. <br>
     * NOTICE: This method will keep waiting until all buffers are back.
     */
    public void release() {
        synchronized (lock) {
            if (!stopRequested) {
                stopRequested = true;
                lock.notifyAll();
            }

            // Marks the release so onBufferReady can log when the last outstanding buffer comes
            // back.
            released = true;
            if (pendingBuffers > 0) {
                logDebug("wait for all buffers back. count: " + pendingBuffers);
            }

            if (loopActive) {
                logDebug("wait for breaking run work");
            }
            try {

                // Waits in short slices until the loop has left run() and every buffer handed out
                // has returned. An interrupt ends the wait early and release continues.
                while (loopActive || pendingBuffers > 0) {

                    lock.wait(WAIT_PENDING_BUFFER_BACK_INTERVAL_MILLISECOND);
                }

            } catch (InterruptedException e) {
            }
            // codec.release() and clearing the reference sit in finally, so they happen even if
            // stop throws.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    logError("failed stop MediaCodec", e);
                } finally {
                    logDebug("release MediaCodec dec");
                    codec.release();
                    codec = null;
                }

            }
            // releaseExtractor is false only while createCodec rebuilds the codec, so the
            // extractor and its position survive.
            if (extractor != null && releaseExtractor) {
                extractor.release();
                extractor = null;
            }
            // The recycled wrappers refer to the old codec's buffers and are dropped with it.
            freeBuffers.clear();
        }
    }

    public boolean isEndReached() {
        return endReached;
    }

    @Override
    public void run() {
        // started is set again here because createCodec followed by start() reuses the object, and
        // the first pass must not flush the codec.
        notifyStart();
        started = true;
        // loopActive makes release() wait for this thread. It is cleared before the release() call
        // at the end so that call does not wait on itself.
        loopActive = true;
        while (!stopRequested) {
            synchronized (lock) {
                // Blocks here after end of stream or pause() until resume() or stop(). An
                // interrupt just leaves the wait.
                while (!stopRequested && paused) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            // Seeks and flushes run on this thread between drain and feed, never while the codec
            // is being fed.
            handleFlush();

            // Output is drained before input is fed so that finished buffers free codec space
            // before new samples are queued.
            while (drainOutputBuffer() && keepReading) {
            }

            while (feedInputBuffer() && keepReading) {
            }

            started = false;
        }

        loopActive = false;
        release();

        if (error != null) {
            notifyError(error);
        } else {
            notifyStop();
        }
    }

    /**
     * The request flag is consumed under the lock so that a flush() arriving during the work below
     * is kept for the next pass.
     */
    private void handleFlush() {
        boolean flush = false;
        synchronized (lock) {
            if (!stopRequested && flushRequested) {
                flushRequested = false;
                flush = true;
            }
        }
        if (flush) {
            boolean needFlush;
            if (seekCallback != null) {
                seekCallback.onSeek(this, isAudio());
            }

            // The extractor is moved only when its current sample is not already at startTimeUs,
            // and only then is a codec flush needed for the seek itself.
            if (this.extractor != null && startTimeUs != this.extractor.getSampleTime()) {
                needFlush = true;
                seekExtractor();
                // For a non-sync seek, the start becomes where the extractor landed. For example,
                // a start of 2,000,000 landing at 2,500,000 with an end of 2,200,000 sets both
                // start and end to 2,500,000.
                if (!seekToSync) {
                    startTimeUs = extractor.getSampleTime();
                    if (endTimeUs >= 0 && startTimeUs > endTimeUs) {
                        endTimeUs = startTimeUs;
                    }
                }
            } else {
                needFlush = false;
            }

            // The codec is flushed only after the first pass, and only if a stream end was seen or
            // the extractor moved. Pending buffers are awaited first because a flush invalidates
            // the output indices the listener still holds.
            if (codec != null && !started && (inputEnded || outputEnded || needFlush)) {
                synchronized (lock) {
                    if (pendingBuffers > 0) {
                        logDebug("wait for all buffers back. count: "
                                + pendingBuffers);
                    }
                    try {
                        while (!stopRequested
                                && pendingBuffers > 0) {
                            lock.wait(
                                    WAIT_PENDING_BUFFER_BACK_INTERVAL_MILLISECOND);
                        }
                    } catch (InterruptedException e) {
                    }
                }

                logDebug("flush MediaCodec");
                try {
                    codec.flush();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
            // Every flush resets the window state, including end of stream, so the next pass
            // decodes from the new position.
            pastSeekPosition = false;
            endReached = false;
            inputEnded = outputEnded = false;
            eosPositionUs = -1;

        }
    }

    /**
     * Sync seeks for video try to land on a sync frame at or before startTimeUs. Previous sync is
     * tried first, then next and closest while the sample time is still past the start, then
     * previous sync again.
     */
    private void seekExtractor() {
        if (seekToSync) {

            extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            if (!isAudio()) {

                if (extractor.getSampleTime() > startTimeUs) {

                    extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
                }
                if (extractor.getSampleTime() > startTimeUs) {
                    extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                }
                if (extractor.getSampleTime() > startTimeUs) {
                    extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                }
            }

        } else {
            // Non-sync seeks go to the closest sync frame, which may be after startTimeUs.
            // handleFlush then adopts that time as the new start.
            extractor.seekTo(startTimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        }

    }

    protected abstract boolean isAudio();

    protected abstract MediaCodecWrapper createCodecWrapper(MediaFormat format);

    protected abstract MediaFormat extractFormat(MediaExtractor extractor);

    /**
     * Returns true only when a sample with data was queued, so run() keeps feeding. It returns
     * false when no input buffer is free, when end of stream was queued, or when the loop must
     * stop.
     */
    private boolean feedInputBuffer() {
        if (codec == null || inputEnded || stopRequested || error != null
                || paused) {
            return false;
        }

        try {
            int index = codec.dequeueInputBuffer(10000L);
            if (index >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(index);
                if (buffer != null) {
                    int size = extractor.readSampleData(buffer, 0);
                    long timeUs = extractor.getSampleTime();
                    // The extractor is advanced before queueing so the next sample time can show
                    // whether this sample is the last inside the window. A negative time means the
                    // extractor has no more samples.
                    extractor.advance();

                    long nextTimeUs = extractor.getSampleTime();
                    boolean pastEndTime = (nextTimeUs < 0 || (endTimeUs >= 0 && nextTimeUs > endTimeUs));


                    // For video, reaching the end before any sample at or after the start marks
                    // endReached, so dispatchOutputBuffer delivers frames earlier than startTimeUs
                    // instead of dropping them.
                    if (!pastSeekPosition && pastEndTime
                            && !isAudio()) {
                        // the end comes before any frame at or after startTimeUs was queued
                        endReached = true;
                    }

                    // Samples past the end are turned into end of stream, unless endReached is
                    // set. Rounding lets 5,000,999 pass an end of 5,000,000, since it rounds down
                    // to 5,000,000.
                    if (endTimeUs >= 0 && roundTimestamp(timeUs) > endTimeUs
                            && !endReached) {
                        size = 0;
                    }

                    if (size > 0) {
                        if (timeUs >= startTimeUs) {
                            pastSeekPosition = true;
                        }
                        codec.queueInputBuffer(index, 0, size, timeUs, 0);
                        // For video, the last sample in the window is queued normally and its time
                        // is remembered. drainOutputBuffer then ends the stream when that frame
                        // comes out, without waiting for a codec EOS flag.
                        if (pastEndTime
                                && !isAudio()) {
                            logDebug("saw input EOS ~1. <" + size + " " + timeUs
                                    + ">");
                            eosPositionUs = timeUs;
                        }
                        return true;
                    }

                    // Reached when the extractor returned no data, a negative size, or when the
                    // sample lay past the end.
                    logDebug("saw input EOS ~2.");
                    codec.queueInputBuffer(index, 0, 0, 0,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            error = e;
            stop();
        }
        return false;
    }

    /**
     * Truncates to whole milliseconds when enabled, so 1,234,567 becomes 1,234,000.
     */
    private long roundTimestamp(long timeUs) {
        return roundTimestamps ? (timeUs / 1000) * 1000 : timeUs;
    }

    /**
     * Returns true while the codec produced something, including a format or buffers change, so
     * run() keeps draining. Any other index, such as a try-again-later timeout, returns false and
     * lets run() move on to feeding input.
     */
    private boolean drainOutputBuffer() {
        try {
            if (codec == null || outputEnded || stopRequested || error != null
                    || paused) {
                return false;
            }

            int index;
            if (outputBufferIndex >= 0) {
                index = outputBufferIndex;
            } else {
                index = codec.dequeueOutputBuffer(bufferInfo, 10000L);
            }
            // Hold the first output buffer back until the output format has been reported
            if (index >= 0 && !outputFormatChanged) {
                outputBufferIndex = index;
                index = MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
            }

            if (index >= 0) {
                outputBufferIndex = -1;
                ByteBuffer buffer = codec.getOutputBuffer(index);
                // End of stream is either the codec's own flag or, for video, the frame whose time
                // was recorded as the last inside the window.
                boolean eos = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                        || (!isAudio()
                        && eosPositionUs >= 0 && bufferInfo.presentationTimeUs == eosPositionUs);
                if (eos) {
                    bufferInfo.flags |= MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    // An empty end-of-stream buffer is given an empty range so consumers read no
                    // stale bytes.
                    if (bufferInfo.size <= 0) {
                        if (buffer != null) {
                            buffer.position(0);
                            buffer.limit(0);
                        }
                        bufferInfo.size = 0;
                    }
                }
                dispatchOutputBuffer(index, buffer, bufferInfo, eos);
                if (eos) {
                    logDebug("saw output EOS. <" + bufferInfo.size + " "
                            + bufferInfo.presentationTimeUs + ">");
                    // The loop pauses at end of stream. Output restarts only after a seek or flush
                    // followed by resume().
                    pause();
                    outputEnded = true;
                    notifyEos();
                }
                if (eos) {
                    return false;
                } else {
                    return true;
                }

            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!outputFormatChanged) {
                    outputFormatChanged = true;
                    onOutputFormatChanged();
                }
                return true;
            } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                return true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
            error = e;
            stop();
        }

        return false;
    }

    private void onOutputFormatChanged() {
        MediaFormat outputFormat = codec.getOutputFormat();
        logInfo("output format has changed to " + outputFormat);
        notifyOutputFormat(outputFormat);
        // Audio output with more than two channels is reported to analytics with the channel
        // count.
        if (isAudio()) {
            int channelCount = MediaFormatUtil.getInt(outputFormat,
                    MediaFormat.KEY_CHANNEL_COUNT);
            if (channelCount > 2) {
                Logger.logMessage("media_sdk", "audio_mult_ch", "" + channelCount);
            }
        }
    }

    /**
     * Wraps the codec's output in a MediaBuffer and passes it to the listener. Buffers before
     * startTimeUs are released unrendered unless they end the stream or endReached is set.
     */
    private void dispatchOutputBuffer(int index, ByteBuffer buffer,
                                      BufferInfo info, boolean eosStream) {
        if (listener != null) {
            MediaBuffer mediaBuffer;
            synchronized (lock) {
                if (freeBuffers.isEmpty()) {
                    // New wrappers are built with this decoder so their return reaches
                    // onBufferReady.
                    mediaBuffer = new MediaBuffer(this, index, buffer,
                            info.presentationTimeUs);
                    mediaBuffer.info = new BufferInfo();
                    mediaBuffer.info.set(info.offset, info.size,
                            info.presentationTimeUs, info.flags);
                } else {
                    mediaBuffer = freeBuffers.remove(0);
                    mediaBuffer.data = buffer;
                    mediaBuffer.timeUs = info.presentationTimeUs;
                    mediaBuffer.bufferIndex = index;
                    mediaBuffer.info.set(info.offset, info.size,
                            info.presentationTimeUs, info.flags);
                }
            }

            if (info.presentationTimeUs >= startTimeUs || eosStream || endReached) {
                synchronized (lock) {
                    // The count rises before the listener is notified, so a fast return cannot
                    // drive it below zero.
                    pendingBuffers++;
                }
                notifyBuffer(mediaBuffer);
            } else {
                codec.releaseOutputBuffer(index, false);
            }
        } else {
            // With no listener, each output buffer is released to the codec's surface with
            // rendering on, and nothing is counted.
            codec.releaseOutputBuffer(index, true);
        }
    }

    private void onInputFormatReceived(MediaFormat format) {
        logDebug("onInputFormatReceived " + format);
        notifyInputFormat(format);
    }

    protected void logDebug(String message) {
        MediaLog.info("mdr", buildLogMessage(isAudio(), message));
    }

    /**
     * Prefixes the message with [audio] or [video] so the two decoders' logs can be told apart.
     */
    private static String buildLogMessage(boolean isAudio, String message) {
        StringBuffer sb = new StringBuffer();
        sb.append("[").append(isAudio ? "audio" : "video").append("]")
                .append(message);

        return sb.toString();
    }

    private void logInfo(String message) {
        MediaLog.warn("mdr", buildLogMessage(isAudio(), message));
    }

    private void logError(String message, Exception e) {
        MediaLog.error("mdr", buildLogMessage(isAudio(), message), e);
    }

    @Override
    public void onBufferReady(MediaBuffer mediaBuffer, boolean endOfStream) {
        synchronized (lock) {
            pendingBuffers--;
            // After release() clears the codec, late returns only lower the count. Their wrappers
            // are not recycled.
            if (codec != null) {
                try {
                    // Render only when requested and the buffer holds data.
                    codec.releaseOutputBuffer(mediaBuffer.bufferIndex,
                            endOfStream && mediaBuffer.info.size > 0);
                    freeBuffers.add(mediaBuffer);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            if (released) {
                if (pendingBuffers <= 0) {
                    logDebug("all buffers back");
                }
            }
        }
    }

    public void setStateListener(StateListener listener) {
        setStateListener(listener, null);
    }

    public void setStateListener(final StateListener listener, Handler handler) {
        this.listener = listener;
        // A handler is used only if it has a looper. Otherwise callbacks run on whatever thread
        // raises them, mostly the decode thread.
        if (handler != null && handler.getLooper() != null) {
            callbackHandler = handler;
        } else {
            callbackHandler = null;
        }
    }

    private void notifyStart() {
        // The listener is read once so that a posted callback goes to the listener current at
        // notify time.
        final StateListener currentListener = listener;
        if (currentListener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onStart(MulticastPlatform.this, isAudio());
                    }
                });
            } else {
                currentListener.onStart(this, isAudio());
            }
        }
    }

    private void notifyStop() {
        final StateListener currentListener = listener;
        if (currentListener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onStop(MulticastPlatform.this, isAudio());
                    }
                });
            } else {
                currentListener.onStop(this, isAudio());
            }
        }
    }

    private void notifyError(final Exception e) {
        final StateListener currentListener = listener;
        if (currentListener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onError(MulticastPlatform.this, isAudio(), e);
                    }
                });
            } else {
                currentListener.onError(this, isAudio(), e);
            }
        }
    }

    private void notifyInputFormat(final MediaFormat format) {
        final StateListener currentListener = listener;
        if (currentListener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onInputFormat(MulticastPlatform.this, isAudio(), format);
                    }
                });
            } else {
                currentListener.onInputFormat(this, isAudio(), format);
            }
        }
    }

    private void notifyOutputFormat(final MediaFormat format) {
        final StateListener currentListener = listener;
        if (currentListener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onOutputFormat(MulticastPlatform.this, isAudio(), format);
                    }
                });
            } else {
                currentListener.onOutputFormat(this, isAudio(), format);
            }
        }
    }

    private void notifyBuffer(final MediaBuffer buffer) {
        final StateListener currentListener = listener;
        if (currentListener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onBuffer(MulticastPlatform.this, isAudio(), buffer);
                    }
                });
            } else {
                currentListener.onBuffer(this, isAudio(), buffer);
            }
        }
    }

    private void notifyEos() {
        final StateListener currentListener = listener;
        if (currentListener != null) {
            if (callbackHandler != null) {
                callbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentListener.onEos(MulticastPlatform.this, isAudio());
                    }
                });
            } else {
                currentListener.onEos(this, isAudio());
            }
        }
    }

    public void setSeekListener(SeekListener listener) {
        this.seekCallback = listener;
    }

    /**
     * Called on the decode thread when a flush is applied, before the extractor is moved.
     */
    public interface SeekListener {
        void onSeek(MulticastPlatform decoder, boolean isAudio);
    }

    /**
     * Lifecycle and data callbacks, delivered on the handler given to setStateListener or else on
     * the calling thread. onBuffer receivers should return each buffer through onBufferReady so
     * release and flush do not wait on it.
     */
    public interface StateListener {
        void onStart(MulticastPlatform decoder, boolean isAudio);

        void onInputFormat(MulticastPlatform decoder, boolean isAudio,
                           MediaFormat format);

        void onBuffer(MulticastPlatform decoder, boolean isAudio,
                      MediaBuffer buffer);

        void onError(MulticastPlatform decoder, boolean isAudio, Exception e);

        void onStop(MulticastPlatform decoder, boolean isAudio);

        void onOutputFormat(MulticastPlatform decoder, boolean isAudio,
                            MediaFormat format);

        void onEos(MulticastPlatform decoder, boolean isAudio);
    }
}
