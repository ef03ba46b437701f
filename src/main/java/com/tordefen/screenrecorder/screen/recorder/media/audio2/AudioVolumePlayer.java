/*
 * Plays one audio file through an AudioTrack with adjustable volume, speed and playback range. A
 * decoder drives playback, and its callbacks feed a separate writer thread. The decoder's output
 * format opens the writer and each decoded buffer is queued to it. The writer thread converts,
 * scales and writes the PCM, updating the shared position and completion state as it goes. Callers
 * set the source, call prepare() to create the decoder, then use start(), pause(), seekTo() and
 * release(); a seek requested before start is held and applied once playback begins. State and the
 * playing flag are read from the caller's thread, the decoder callbacks and the writer thread.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.PlaybackParams;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.audio.AudioTrackDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This audio player supports setting volume, speed and range.
 *
 * On pre-M devices, speed is applied by resampling the audio.
 */
public class AudioVolumePlayer {
    private static final String TAG = "avp";

    // Not prepared.
    private static final int STATE_IDLE     = 0;
    // Prepared, not started yet.
    private static final int STATE_READY    = 1;
    // Started.
    private static final int STATE_PLAYING  = 2;
    // Reached the end of the range or the stream.
    private static final int STATE_COMPLETE = 3;

    /**
     * Called from the writer thread when playback reaches the end.
     */
    public interface CompletionListener {
        void onCompletion(AudioVolumePlayer player);
    }

    /**
     * Receives decoder errors, AudioTrack setup failures and write failures; a write failure is
     * reported after the player has already been released.
     */
    public interface ErrorListener {
        void onError(AudioVolumePlayer player, Exception e);
    }

    private String sourcePath;
    /**
     * Read by the writer thread each time it produces a new chunk, so a change takes effect from
     * the next decoded frame. Zero is accepted and mutes through the track volume.
     */
    private float  volume = 1.0f;
    /**
     * Read by the writer on each processed chunk; at 1.0 the pre-M path computes an unchanged rate
     * and uses no resampler.
     */
    private float  speed = 1.0f;
    /**
     * Range in microseconds; -1 for both bounds means no range is set. The writer thread also
     * reads range.end and retires frames once the position passes a positive end.
     */
    private final Range2  range = new Range2(-1, -1);

    /**
     * Null before prepare(), after release() and after a failed prepare().
     */
    private BaseMediaDecoder player;
    private CompletionListener completionListener;
    private ErrorListener errorListener;

    // Player's state, may be accessed from different callback threads.
    private volatile int state = STATE_IDLE;
    // Whether playback was requested by the user.
    private volatile boolean playing = false;

    /**
     * Seek target in ms stored while the player is idle or ready, -1 when none; start() applies it
     * after switching to playing.
     */
    private long pendingSeekMs = -1;
    /**
     * Set by seekTo and setRangeMs, and by the writer thread from each frame's timestamp.
     */
    private int positionMs = 0;
    /**
     * 0 until the input format is known; seekTo uses it as the end when no range end is set.
     */
    private int durationMs = 0;

    private String stateName(int state) {
        switch (state) {
            case STATE_IDLE: return "STATE_IDLE";
            case STATE_READY: return "STATE_READY";
            case STATE_PLAYING: return "STATE_PLAYING";
            case STATE_COMPLETE: return "STATE_COMPLETE";
            default: return "STATE_UNKNOWN";
        }
    }

    /**
     * The listener object is created once, so its two flags persist across prepare() calls for the
     * life of the player.
     */
    private BaseMediaDecoder.StateListener stateListener = new BaseMediaDecoder.StateListener() {
        boolean endOfStream = false;
        private boolean setupFailed = false;

        @Override
        public void onDecodeStart(BaseMediaDecoder mediaDecoder, boolean audio) {}

        @Override
        public void onDecodeStop(BaseMediaDecoder mediaDecoder, boolean audio) {
            // Releasing the writer ends its thread; a setup failure flagged in
            // onOutputFormatReceived is reported only here, once the decoder has stopped.
            audioWriter.release();
            if (setupFailed && errorListener != null) {
                errorListener.onError(AudioVolumePlayer.this, new RuntimeException("AudioTrack setup failed"));
            }
        }

        @Override
        public void onDecodeError(BaseMediaDecoder mediaDecoder, boolean audio, final Exception e) {
            // The writer is released, the error reported, and then the whole player released,
            // leaving it idle with no decoder.
            audioWriter.release();
            if (errorListener != null) {
                errorListener.onError(AudioVolumePlayer.this, e);
            }
            release();
        }

        @Override
        public void onInputFormatReceived(BaseMediaDecoder mediaDecoder, boolean audio, MediaFormat format) {
            // KEY_DURATION is in microseconds, so 12,345,678 becomes 12345 ms; a missing key gives
            // 0.
            durationMs = (int) (MediaFormatUtil.getLongOrDefault(format, MediaFormat.KEY_DURATION, 0) / 1000);
        }

        @Override
        public void onOutputFormatReceived(BaseMediaDecoder mediaDecoder, boolean audio, MediaFormat format) {
            // The track is built from the decoded format; a channel count of 0 from a missing key
            // makes open() fail because no channel mask matches it.
            int sampleRate = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
            int channels = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
            // On failure the flag is set for onDecodeStop to report, and the decoder is stopped
            // since its output cannot be played.
            if (!audioWriter.open(sampleRate, channels)) {
                setupFailed = true;
                audioWriter.release();
                mediaDecoder.stop();
            }
        }

        @Override
        public void onBufferReady(BaseMediaDecoder mediaDecoder, boolean audio, MediaBuffer mediaBuffer) {
            // Remembers whether the latest buffer carried the end flag, so onDecodeReachEOS does
            // not queue a second end marker.
            endOfStream = ((mediaBuffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
            audioWriter.enqueue(mediaBuffer);
        }

        @Override
        public void onDecodeReachEOS(BaseMediaDecoder mediaDecoder, boolean audio) {
            // The decoder is paused, and a synthetic end buffer is queued only when the last real
            // buffer lacked the flag, so the writer still reaches its completion result.
            mediaDecoder.pause();
            if (!endOfStream) {
                endOfStream = true;
                audioWriter.enqueue(MediaBuffer.createEndOfStream());
            }
        }
    };

    private BaseMediaDecoder.SeekListener seekListener = new BaseMediaDecoder.SeekListener() {
        @Override
        public void onSeekCompleted(BaseMediaDecoder decoder, boolean audio) {
            // Drops audio decoded before the seek so the writer does not play stale samples.
            audioWriter.clearBuffers();
        }
    };

    /**
     * Mutable start/end pair in microseconds, written by the caller and read by the writer thread.
     */
    private class Range2 {
        long start;
        long end;

        Range2(long start, long end) {
            this.start = start;
            this.end  = end;
        }
    }

    public AudioVolumePlayer() {
    }

    /**
     * Set the audio source path.
     * Must be called before prepare()
     * @return true if the file exists
     */
    public boolean setSource(String path) {
        // The path is kept only when it is non-empty and exists; otherwise the previous source
        // stays.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            sourcePath = path;
            return true;
        }
        return false;
    }

    /**
     * Set the volume, must be >= 0.
     * Values above the track's max volume are applied by scaling the samples.
     */
    public void setVolume(float volume) {
        if (volume < 0) throw new IllegalArgumentException("Make sure volume >= 0");
        this.volume = volume;
    }

    public void setSpeed(float speed) {
        if (speed <= 0) throw new IllegalArgumentException("Make sure speed > 0");
        this.speed = speed;
    }

    /**
     * During playback the decoder is re-seeked in place; otherwise seekTo moves to the new start,
     * or defers it if playback has not begun.
     */
    public void setRange(Pair<Integer, Integer> range) {
        setRangeWithSeek(range, !isPlaying());
    }

    public void setRangeWithSeek(Pair<Integer, Integer> range, boolean seek) {
        // Null clears the range to -1/-1 without touching the decoder; the cleared end is used by
        // the next seek.
        if (range == null) {
            this.range.start = -1;
            this.range.end  = -1;
        } else {
            setRangeMs(range.first, range.second, seek);
        }
    }

    public void setRangeMs(int startMs, int endMs, boolean seek) {
        // Stored in microseconds, so 1500 ms becomes 1,500,000; the long multiplier keeps large ms
        // values from overflowing int.
        range.start = startMs * 1000L;
        range.end  = endMs * 1000L;
        if (seek) {
            // seekTo may only record a pending seek when idle or ready; positionMs is set here
            // either way so getPosition reports the new start at once.
            seekTo(startMs);
            positionMs = startMs;
        } else if (player != null) {
            player.seek(range.start, range.end, true, false);
        }
    }

    /**
     * Update the end of the range and seek the decoder again if it exists.
     */
    public void setEndMs(int end) {
        range.end = end * 1000L;
        if (player != null) {
            // Keeps the current position if it lies before the new end, else restarts from the
            // range start: at 8000 ms with a new end of 5000 ms the decoder seeks to range.start.
            long seekPts = positionMs < end ? positionMs * 1000L : range.start;
            player.seek(seekPts, range.end, true, false);
            if (isPlaying()) {
                player.resume();
            }
        }
    }

    /**
     * Create audio decoder,
     * @return true if success.
     */
    public boolean prepare() {
        MediaLog.info(TAG,"prepare AudioVolumePlayer");
        if (TextUtils.isEmpty(sourcePath) || !new File(sourcePath).exists()) {
            return false;
        }
        // A repeated prepare releases the previous decoder before building a new one.
        if (player != null) {
            player.release();
        }
        player = new AudioTrackDecoder();
        player.setDataSource(sourcePath);
        player.setStateListener(stateListener);
        player.setSeekListener(seekListener);
        player.setKeepReading(false);
        if (player.createCodec()) {
            // The decoder is positioned at the current range before the state becomes ready;
            // start() repeats this seek with whatever range is set by then.
            player.seek(range.start, range.end);
            state = STATE_READY;
            return true;
        }

        // On failure the player returns to idle with no decoder, so start() and pause() return
        // without doing anything.
        player.release();
        player = null;
        state = STATE_IDLE;
        return false;
    }

    /**
     * True only after a successful prepare (any non-idle state) while the user asked to play;
     * completion makes it false because the writer clears playing.
     */
    public boolean isPlaying() {
        return state != STATE_IDLE && playing;
    }

    public void start() {
        MediaLog.info(TAG, "start when state is " + stateName(state));
        // Ignored until prepare() succeeds.
        if (state == STATE_IDLE || player == null) return;

        // playing is set before any seek below, so seekTo sees isPlaying() true and resumes the
        // decoder and writer.
        playing = true;
        // From ready the decoder is started fresh; from complete it is rewound to the range start,
        // e.g. 2,000,000 us gives 2000 ms, or to 0 with no range; when paused it is only resumed.
        if (state == STATE_READY) {
            player.seek(range.start, range.end);
            player.start();
        } else {
            if (state == STATE_COMPLETE) {
                seekTo(range.start > 0 ? range.start / 1000 : 0);
            }
            player.resume();
        }
        state = STATE_PLAYING;
        // A seek recorded while ready is applied only now, because seekTo defers in the ready
        // state.
        if (pendingSeekMs != -1) {
            seekTo(pendingSeekMs);
        }
        // The writer leaves its pause last, after the decoder has been started or resumed.
        audioWriter.resumePlayback();
    }

    public void pause() {
        MediaLog.info(TAG, "pause when state is " + stateName(state));
        if (state == STATE_IDLE) return;

        playing = false;
        // The writer stops first so no further PCM reaches the track while the decoder is being
        // paused.
        audioWriter.pausePlayback();
        if (player != null) {
            player.pause();
        }
    }

    public void seekTo(long posMs) {
        MediaLog.info(TAG, "seek to " + posMs + " ms when state is " + stateName(state));
        // Before playback starts the target is only stored; start() replays it.
        if (state == STATE_IDLE || state == STATE_READY || player == null) {
            pendingSeekMs = posMs;
            return;
        }

        pendingSeekMs = -1;
        positionMs = (int) posMs;
        // End in ms from the range, or the file duration when no range end is set; range.end
        // 10,000,000 gives 10000.
        int endMs = range.end >= 0 ? (int) (range.end / 1000) : durationMs;
        // While playing, writing halts and queued audio is dropped before the decoder moves, and a
        // target at or past the end marks completion.
        if (state == STATE_PLAYING) {
            audioWriter.pausePlayback();
            audioWriter.clearBuffers();
            player.pause();
            if (posMs >= endMs) {
                state = STATE_COMPLETE;
            }
        } else if (state == STATE_COMPLETE && posMs < endMs){
            state = STATE_PLAYING;
        }
        // Seeks with the current range end; the decoder and writer resume only if playback is
        // active.
        player.seek(posMs * 1000L, range.end);
        if (isPlaying()) {
            player.resume();
            audioWriter.resumePlayback();
        }
    }

    public void release() {
        // State drops to idle first so isPlaying() turns false; releasing the writer wakes its
        // thread, which exits because the track is gone.
        state = STATE_IDLE;
        playing = false;
        audioWriter.release();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public int getPosition() {
        return positionMs;
    }

    public int getDuration() {
        return durationMs;
    }

    public void setCompletionListener(CompletionListener listener) {
        completionListener = listener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Single writer owned by this player; its thread is started by the first open().
     */
    private final AudioTrackWriter audioWriter = new AudioTrackWriter();
    /**
     * Writes decoded PCM to an AudioTrack on its own thread.
     * Volumes above {@link AudioTrack#getMaxVolume()} are applied
     * by multiplying the buffer directly.
     */
    private class AudioTrackWriter implements Runnable {
        private int sampleRate;
        private int channelCount;

        /**
         * Null before open and after release; the writer thread exits when it finds it null.
         */
        private AudioTrack track = null;
        /**
         * FIFO of decoded frames from the decoder thread, guarded by this writer's monitor; the
         * head frame stays until writeFrame retires it.
         */
        private final List<MediaBuffer> pendingBuffers = new ArrayList<>(6);
        private boolean paused = false;

        /**
         * Staging for resampler input, one pass worth of bytes.
         */
        private ByteBuffer inputBuffer;
        private ByteBuffer resampleBuffer;
        /**
         * Copy of the decoded frame, or the scaled samples when volume exceeds the track maximum.
         */
        private ByteBuffer volumeBuffer;
        /**
         * Whichever buffer holds the bytes currently being written to the track.
         */
        private ByteBuffer writeBuffer;
        /**
         * Bytes of the head frame not yet taken in; 0 lets writeFrame retire the frame.
         */
        private int remainingBytes;
        /**
         * Bytes of writeBuffer still to be written; while nonzero no new input is processed, so
         * output left from a retired frame is written before the next frame is read.
         */
        private int pendingBytes;
        /**
         * Output rate the resampler was built for, -1 until set up; compared with the current rate
         * to detect a speed change.
         */
        private int lastRate = -1;
        private AudioResampler resampler;

        /**
         * Maps 1 to 8 channels to output masks; other counts throw, which open() turns into a
         * false return.
         */
        private int channelMask(int channelCount) {
            switch (channelCount) {
                case 1:
                    return AudioFormat.CHANNEL_OUT_MONO;
                case 2:
                    return AudioFormat.CHANNEL_OUT_STEREO;
                case 3:
                    return AudioFormat.CHANNEL_OUT_STEREO | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                case 4:
                    return AudioFormat.CHANNEL_OUT_QUAD;
                case 5:
                    return AudioFormat.CHANNEL_OUT_QUAD | AudioFormat.CHANNEL_OUT_FRONT_CENTER;
                case 6:
                    return AudioFormat.CHANNEL_OUT_5POINT1;
                case 7:
                    return AudioFormat.CHANNEL_OUT_5POINT1 | AudioFormat.CHANNEL_OUT_BACK_CENTER;
                case 8:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        return AudioFormat.CHANNEL_OUT_7POINT1;
                    } else {
                        return AudioFormat.CHANNEL_OUT_7POINT1_SURROUND;
                    }
                default:
                    throw new IllegalArgumentException("Unsupported channel count: " + channelCount);
            }
        }

        /**
         * Called from the decoder's output-format callback; returns false when the channel mask or
         * the AudioTrack cannot be built.
         */
        public synchronized boolean open(int sampleRate, int channelCount) {
            // A later format change replaces the track; only the first open starts the writer
            // thread.
            if (track != null) {
                track.release();
            } else {
                // The thread starts while this method holds the monitor, so run() cannot inspect
                // track until the new track is in place.
                new Thread(this, "audio volume player").start();
            }
            try {
                // Frames and staged bytes from the previous format are dropped.
                clearBuffers();
                this.sampleRate = sampleRate;
                this.channelCount = channelCount;
                int mask = channelMask(channelCount);
                int bufferSize = getBufferSize(sampleRate, channelCount);
                track = new AudioTrack(AudioManager.STREAM_MUSIC,
                                       sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT,
                                       bufferSize, AudioTrack.MODE_STREAM);
                // The track plays at once and the writer is unpaused, so PCM is written as soon as
                // frames arrive.
                track.play();
                resumePlayback();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        private int getBufferSize(int sampleRate, int channelCount) {
            int minSize = AudioTrack.getMinBufferSize(sampleRate, channelMask(channelCount), AudioFormat.ENCODING_PCM_16BIT);
            // Four times the platform minimum, capped at 750 ms of 16-bit audio; 44100 Hz stereo
            // caps at 44100 × 2 × 2 × 0.75 = 132300 bytes.
            int bufferSize = minSize * 4;

            // maximum 750ms for buffer
            int maxSize = (int) (750000L * sampleRate * channelCount * 2 / 1000000);
            // The cap applies only when it exceeds the minimum, so the result never falls below
            // getMinBufferSize.
            if (maxSize > minSize && bufferSize > maxSize) {
                bufferSize = maxSize;
            }
            MediaLog.info(TAG, "minBuffer:"+minSize+" maxBufferSize:"+maxSize+" bufferSize:"+bufferSize);
            return bufferSize;
        }

        /**
         * Drops the track and signals every queued frame through notifyListener; notifyAll wakes
         * run(), which then exits.
         */
        public synchronized void release() {
            if (track != null) {
                track.release();
                track = null;
            }
            for (MediaBuffer buffer : pendingBuffers) {
                buffer.notifyListener();
            }
            pendingBuffers.clear();
            notifyAll();
        }

        public synchronized void enqueue(MediaBuffer mediaBuffer) {
            // Without a track nothing would write the frame, so it is signalled straight away
            // instead of queued.
            if (track != null) {
                pendingBuffers.add(mediaBuffer);
                notifyAll();
            } else {
                mediaBuffer.notifyListener();
            }
        }

        public synchronized void setTrackVolume(float volume) {
            if (track != null) {
                track.setVolume(volume);
            }
        }

        /**
         * Signals and drops queued frames and resets staged byte counts, so the next frame starts
         * fresh; the resampler and lastRate are kept.
         */
        public synchronized void clearBuffers() {
            for (MediaBuffer buffer : pendingBuffers) {
                buffer.notifyListener();
            }
            pendingBuffers.clear();
            if (inputBuffer != null) inputBuffer.clear();
            if (resampleBuffer != null) resampleBuffer.clear();
            if (writeBuffer != null) writeBuffer.clear();
            remainingBytes = 0;
            pendingBytes = 0;
        }

        /**
         * Both this and resumePlayback change the flag under the monitor and notify, so run()
         * re-checks its wait condition.
         */
        public synchronized void pausePlayback() {
            this.paused = true;
            notifyAll();
        }

        public synchronized void resumePlayback() {
            this.paused = false;
            notifyAll();
        }

        @Override
        public void run() {
            // The loop waits for a frame while not paused and writes the head frame once per pass.
            // It stops when the track is released, the thread is interrupted or a write fails.
            boolean failed = false;

            while (true) {
                synchronized (this) {
                    try {
                        // wait() releases the monitor, letting enqueue, pause and clearBuffers run
                        // meanwhile.
                        while (track != null && (pendingBuffers.isEmpty() || paused)) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }

                    // The queue can be empty here only when the track is gone, which ends the
                    // thread.
                    if (track == null || pendingBuffers.isEmpty()) {
                        break;
                    }

                    MediaBuffer buffer = pendingBuffers.get(0);
                    if (buffer != null) {
                        // writeFrame returns 0 to keep the frame, 1 when it is finished, 2 on a
                        // write error and 3 once the end-of-stream frame is written out.
                        int result = writeFrame(buffer);
                        if (result == 1) {
                            pendingBuffers.remove(buffer);
                            buffer.notifyListener();
                        } else if (result == 3) {
                            pendingBuffers.remove(buffer);
                            buffer.notifyListener();
                            // Completion fires only if nothing was queued after the end frame; the
                            // listener runs on this thread while the writer's monitor is held.
                            if (pendingBuffers.isEmpty()) {
                                state = STATE_COMPLETE;
                                playing = false;
                                if (completionListener != null) {
                                    completionListener.onCompletion(AudioVolumePlayer.this);
                                }
                            }
                        } else if (result == 2) {
                            failed = true;
                            break;
                        }
                    }
                }

                // A 10 ms sleep between passes, outside the monitor, keeps the non-blocking writes
                // from spinning and lets other threads take the lock.
                if (state == STATE_PLAYING) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (failed) {
                // The player is released before the error is reported.
                AudioVolumePlayer.this.release();
                if (errorListener != null) {
                    errorListener.onError(AudioVolumePlayer.this, new RuntimeException("AudioTrack write error"));
                }
            }
        }

        /**
         * Consumes a frame across several calls, carrying progress between them in remainingBytes
         * and pendingBytes.
         */
        private int writeFrame(MediaBuffer frame) {
            boolean endOfStream = ((frame.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0);
            // Seeded from the frame size on the first call for a frame, then replaced by what is
            // actually left in frame.data after processing.
            if (remainingBytes == 0) {
                remainingBytes = frame.info.size;
            }
            // New input is processed only after the previous output is fully written.
            if (pendingBytes == 0) {
                pendingBytes = processBuffer(frame.data, endOfStream);
                remainingBytes = frame.data.remaining();
                // Volume is applied once per produced chunk, and the position follows that frame's
                // timestamp; timeUs 3,250,000 gives 3250 ms.
                if (pendingBytes > 0) {
                    applyVolume(writeBuffer, 0, pendingBytes);
                    positionMs = (int) (frame.timeUs / 1000);
                }
            }

            if (pendingBytes > 0) {
                // A non-blocking write may accept fewer bytes, or none, when the track buffer is
                // full; the rest stays pending for the next pass, and a negative result is treated
                // as failure.
                int bytesWritten = track.write(writeBuffer, pendingBytes, AudioTrack.WRITE_NON_BLOCKING);
                if (bytesWritten < 0) {
                    return 2;
                }
                pendingBytes -= bytesWritten;
            }

            // Once output is flushed, an end frame completes playback, and a position beyond a
            // positive range end retires the frame even if it still holds data.
            if ((pendingBytes == 0)) {
                if (endOfStream) {
                    return 3;
                } else if (range.end > 0 && positionMs * 1000L > range.end) {
                    return 1;
                }
            }

            // Otherwise the frame is retired only when all its data has been taken in; an end
            // frame is not retired here, so it can reach the completion result.
            return (remainingBytes == 0 && !endOfStream) ? 1 : 0;
        }

        /**
         * From M the track changes speed and pitch together and no resampling happens. Before M
         * the output rate becomes sampleRate / speed, e.g. 44100 / 1.5 = 29400.
         */
        private int applySpeed() {
            int rate;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PlaybackParams params = track.getPlaybackParams();
                params.setSpeed(speed);
                params.setPitch(speed);
                track.setPlaybackParams(params);
                rate = sampleRate;
            } else {
                rate = (int) (sampleRate / speed);
                // A rate change is deferred while inputBuffer holds data; processBuffer flushes
                // that data first with the old resampler.
                if (lastRate != rate && (inputBuffer == null || inputBuffer.position() == 0)) {
                    if (sampleRate != rate) {
                        // input buffer size for one resample pass, 8192 bytes per channel.
                        int outputBytes = channelCount * 8192;
                        resampler = new AudioResampler(sampleRate, rate, channelCount, outputBytes);
                        if (inputBuffer == null || inputBuffer.capacity() < outputBytes) {
                            inputBuffer = ByteBuffer.allocateDirect(outputBytes);
                        }
                        inputBuffer.clear();
                        // The output buffer is sized by the resampler's estimate for a full input
                        // pass; both buffers are reused when already large enough.
                        outputBytes = resampler.estimateOutputSize(outputBytes);
                        if (resampleBuffer == null || resampleBuffer.capacity() < outputBytes) {
                            resampleBuffer = ByteBuffer.allocateDirect(outputBytes);
                        }
                        resampleBuffer.clear();
                    } else {
                        // An unchanged rate needs no resampler.
                        resampler = null;
                    }
                    lastRate = rate;
                }
            }
            return rate;
        }

        /**
         * Returns the number of bytes ready in writeBuffer, or 0 while more input is needed.
         */
        private int processBuffer(ByteBuffer buffer, boolean endOfStream) {
            int outputBytes = 0;
            int rate = applySpeed();
            if (resampler != null) {
                // At a steady rate, input accumulates in inputBuffer; nothing is produced while
                // fillBuffer returns false and the stream has not ended.
                if (rate == lastRate && !AudioPcmUtils.fillBuffer(buffer, inputBuffer) && !endOfStream) {
                    return outputBytes;
                }
                // Flush the buffered input when the rate changed or the stream ended.
                if (rate != lastRate || endOfStream) {
                    // An empty staging buffer leaves nothing to flush.
                    if (inputBuffer.position() <= 0) {
                        return outputBytes;
                    }
                    inputBuffer.flip();
                }

                // The last argument is true for a rate change, or for an end frame whose data is
                // used up.
                resampler.resample(inputBuffer, resampleBuffer,
                        inputBuffer.remaining(),
                        rate != lastRate ||
                        endOfStream && buffer.remaining() <= 0);

                // Clearing the input after each pass lets applySpeed rebuild the resampler on the
                // next call.
                inputBuffer.clear();
                writeBuffer = resampleBuffer;
                outputBytes = writeBuffer.remaining();
            } else {
                // Without resampling the frame is copied into volumeBuffer, which is grown to the
                // frame's capacity when too small.
                if (buffer.remaining() > 0) {
                    if (volumeBuffer == null || volumeBuffer.capacity() < buffer.capacity()) {
                        volumeBuffer = ByteBuffer.allocateDirect(buffer.capacity());
                    }
                    writeBuffer = volumeBuffer;
                    writeBuffer.clear();

                    if (!AudioPcmUtils.fillBuffer(buffer, writeBuffer)) {
                        writeBuffer.flip();
                    }
                    outputBytes = writeBuffer.remaining();

                }
            }

            return outputBytes;
        }

        /**
         * Applies the volume through the track when it is within
         * {@link AudioTrack#getMaxVolume()}, else by scaling the samples.
         */
        private void applyVolume(ByteBuffer buffer, int offset, int length) {
            boolean done = false;
            if (volume != 1.0f) {
                // With volume 2.0 above the maximum, samples are scaled by 2.0 as 16-bit PCM and
                // the track stays at unity gain.
                if (volume <= AudioTrack.getMaxVolume()) {
                    audioWriter.setTrackVolume(volume);
                    writeBuffer = buffer;
                    done = true;
                } else {
                    if (volumeBuffer == null || volumeBuffer.capacity() < length) {
                        volumeBuffer = ByteBuffer.allocateDirect(length);
                    }
                    writeBuffer = volumeBuffer;
                    writeBuffer.clear();
                    AudioPcmUtils.applyVolume(buffer, writeBuffer, volume, offset, length, 16);
                    audioWriter.setTrackVolume(1.0f);
                    done = true;
                }
            }

            // A volume of exactly 1.0 resets the track to unity gain.
            if (!done) {
                audioWriter.setTrackVolume(1.0f);
                writeBuffer = buffer;
            }
        }
    }
}
