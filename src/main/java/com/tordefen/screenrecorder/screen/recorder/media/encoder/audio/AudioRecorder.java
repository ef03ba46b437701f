/*
 * Reads PCM from an AudioRecordWrapper on a single background thread and hands each chunk to the
 * Listener as a pooled MediaBuffer with a timestamp. initialize must run before start, so that the
 * source exists and the real rate and channel count are known. The control methods set volatile
 * flags under the object's monitor and call notifyAll, which wakes the thread while it waits in
 * pause. Timestamps come from the bytes delivered since the first frame, divided by a 16-bit byte
 * rate. At start and after each resume, chunks that arrive too quickly are dropped until two
 * chunks pass the check.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.audio;

import android.media.AudioFormat;

import com.tordefen.screenrecorder.screen.recorder.media.analytics.Logger;
import com.tordefen.screenrecorder.screen.recorder.media.audio2.AudioPcmUtils;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordFactory;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * AudioRecord wrapper class
 */
class AudioRecorder {
    public interface Listener {
        void onFrame(AudioRecorder recorder, MediaBuffer buffer);

        void onError(AudioRecorder recorder, Exception e);
    }

    private final Listener listener;
    private ExecutorService executor;           // AudioThreadを実行するためのExecutorService
    private AudioRecordWrapper source = null;        // AudioRecord
    private int sampleRate;                     // サンプリングレート
    private int channelCount;                   // チャンネル数(1=mono, 2=stereo)
    /**
     * The reading thread keeps its own copy of this value and rebuilds its buffers when this one
     * changes.
     */
    private int bufferSize;                     // AudioRecordのバッファーサイズ
    private volatile boolean stopped = true;    // 録音終了指示フラグ
    private volatile boolean paused;            // 一時停止中フラグ
    private volatile boolean rawMode;           // 録音データの代わりに無音(ゼロ)を書き込むフラグ
    private long samplesWritten = 0;            // 出力したバイト数の累計(PTS計算用)
    /**
     * A value of -1 means no frame has been timed yet.
     */
    private long startTimeUs = -1;              // 開始時刻[マイクロ秒]

    AudioRecorder(AudioRecordWrapper source, Listener listener) {
        this.source = source;
        this.bufferSize = 2048;
        this.listener = listener;
    }

    /**
     * constructor
     * @param samplingRate audio sampling rate[Hz]
     * @param channels number of channel
     * @param listener callback listener, called on AudioThread
     */
    AudioRecorder(final int samplingRate, final int channels, final Listener listener) {
        sampleRate = samplingRate;
        channelCount = channels;
        bufferSize = 2048;
        this.listener = listener;
    }

    /**
     * create internal AudioRecord instance
     * @return true if an audio source is available
     */
    public boolean initialize() {
        // create internal AudioRecord instance
        if (source == null) {
            // The factory may return null, and then initialize reports false.
            source = AudioRecordFactory.createAudioRecord(sampleRate, channelCount, 2048, true);
        }
        if (source != null) {
            // change to realtime sampling rate
            sampleRate = source.getSampleRate();
            channelCount = source.getChannelCount();
        }
        return (source != null);
    }

    /**
     * Non-positive sizes fall back to 2048. For example, -1 from a format without a max input size
     * gives 2048.
     */
    void setBufferSize(int size) {
        if (size <= 0) {
            size = 2048;
        }
        if (size != bufferSize) {
            bufferSize = size;
        }
    }

    public synchronized void start() {
        // stopped is cleared before the task is submitted, so the loop does not exit at once. Each
        // start creates a new executor and a new AudioThread.
        stopped = false;
        executor = Executors.newSingleThreadExecutor();
        executor.submit(new AudioThread());
    }

    public synchronized void stop() {
        // request stop recording
        stopped = true;
        // notifyAll wakes a thread blocked in the pause wait so it sees stopped and leaves the
        // loop. shutdown lets the running task finish rather than interrupting it.
        notifyAll();
        executor.shutdown();
    }

    public synchronized void pause() {
        paused = true;
        notifyAll();
    }

    public synchronized void resume() {
        paused = false;
        notifyAll();
    }

    public synchronized void enableRawMode() {
        rawMode = true;
        notifyAll();
    }

    public synchronized void disableRawMode() {
        rawMode = false;
        notifyAll();
    }

    /**
     * get the sampling rate of sound data
     * @return sampling rate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * get the number of sound data channel
     * @return channel number
     */
    public int getChannelCount() {
        return channelCount;
    }

    /**
     * audio sample reader, runs on AudioThread
     */
    private class AudioThread implements Runnable {
        /**
         * Buffers come back to this pool through the recycler once the consumer is done with them,
         * and they are reused while their capacity is large enough.
         */
        final ConcurrentLinkedQueue<MediaBuffer> bufferPool = new ConcurrentLinkedQueue<MediaBuffer>();
        MediaBufferListener recycler = new MediaBufferListener() {
            @Override
            public void onBufferReady(MediaBuffer buffer, boolean success) {
                buffer.data.clear();
                bufferPool.add(buffer);
            }
        };

        int bufferSize;
        int chunkSize;
        byte[] buffer;
        ByteBuffer directBuffer;

        /**
         * Example for 8-bit input with size 2048: chunkSize becomes 1024, so 1024 bytes go into
         * directBuffer, and widening them fills the 2048-byte output.
         */
        private void configure() {
            MediaLog.info("zsn", "mBufferSize:" + AudioRecorder.this.bufferSize);
            bufferSize = AudioRecorder.this.bufferSize;
            chunkSize = bufferSize;
            buffer = new byte[bufferSize];
            directBuffer = null;

            if (source.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT) {
                // 8 bit samples are read at half size and widened to 16 bit later
                chunkSize /= 2;

                directBuffer = ByteBuffer.allocateDirect(bufferSize);
            }
        }

        @Override
        public void run() {
            try {
                if (source != null) {
                    try {
                        configure();
                        // Example: 44100 Hz mono gives 88200 bytes per second. 8-bit input is
                        // timed at 16 bits too, because it is widened before output.
                        final long byteRate = sampleRate * channelCount * 2L;  // 16bit=2 bytes per sample
                        long presentationTimeUs;
                        boolean checkDrop = true;
                        long dropCheckTimeUs = System.nanoTime() / 1000L;
                        int dropCount = 0;
                        while (!stopped) {
                            // The flags are checked once cheaply and again under the lock, so a
                            // resume that lands between the check and the wait is not missed.
                            // After waking, the drop check is armed again and the loop re-reads
                            // the flags.
                            if (!stopped && paused) {
                                synchronized (AudioRecorder.this) {
                                    if (!stopped && paused) {
                                        try {
                                            AudioRecorder.this.wait();
                                        } catch (final InterruptedException e) {
                                            // An interrupt ends the loop, and the finally block
                                            // still releases the source.
                                            break;
                                        }
                                        checkDrop = true;
                                        dropCheckTimeUs = System.nanoTime() / 1000L;
                                        dropCount = 0;
                                        continue;
                                    }
                                }
                            }
                            // setBufferSize may have been called from another thread, for example
                            // after the encoder reports its format.
                            if (bufferSize != AudioRecorder.this.bufferSize) {
                                configure();
                            }

                            MediaBuffer output = bufferPool.poll();
                            // A new direct buffer is made when the pool is empty or a pooled
                            // buffer is smaller than the current size.
                            if (output == null || output.data.capacity() < bufferSize) {
                                output = new MediaBuffer(recycler, ByteBuffer.allocateDirect(bufferSize), 0);
                            }

                            // read audio data from the source
                            final ByteBuffer buf = directBuffer != null ? directBuffer : output.data;
                            buf.clear();
                            final int readBytes = source.read(buf, chunkSize);

                            // A chunk read while paused or stopped is thrown away, so the pause
                            // gap gets no timestamps.
                            if (paused || stopped) {
                                continue;
                            }

                            if (checkDrop) {
                                long timeNow = System.nanoTime() / 1000L;
                                // Chunks that arrive faster than half their playback time are
                                // dropped, and the reference time moves forward either way.
                                if (shouldDropFrame(timeNow, dropCheckTimeUs, readBytes, byteRate)) {
                                    dropCheckTimeUs = timeNow;
                                    continue;
                                }
                                // After two chunks pass, checking is off until the next resume
                                // turns it back on.
                                if (++dropCount >= 2) {
                                    checkDrop = false;
                                }
                                dropCheckTimeUs = timeNow;
                            }
                            // A read of zero or fewer bytes produces no frame.
                            if (readBytes > 0) {
                                // set audio data to ByteBuffer
                                final ByteBuffer bb = output.data;
                                int sampleBytes = readBytes;
                                if (rawMode) {
                                    // This copies readBytes zero bytes from the array buffer,
                                    // which is never written to.
                                    bb.put(buffer, 0, readBytes);
                                } else if (directBuffer != null) {
                                    AudioPcmUtils.convert8To16(directBuffer, bb, 0, readBytes);
                                    // After widening, the frame's byte count is taken from the
                                    // output buffer rather than from readBytes.
                                    sampleBytes = bb.remaining();
                                }
                                // The position is reset to 0 and the limit set to sampleBytes, so
                                // the consumer reads exactly the frame.
                                bb.clear();
                                bb.limit(sampleBytes);
                                presentationTimeUs = computePresentationTimeUs(sampleBytes, byteRate);
                                output.timeUs = presentationTimeUs;
                                // The listener holds the buffer until the recycler puts it back
                                // into the pool.
                                listener.onFrame(AudioRecorder.this, output);
                            }
                        }
                    } finally {
                        // This cleanup runs on every exit from the loop, including exceptions.
                        bufferPool.clear();
                        source.release();
                    }
                } else {
                    MediaLog.error("arta", "failed to initialize AudioRecord");
                    listener.onError(AudioRecorder.this, new RuntimeException("failed to initialize AudioRecord"));
                }
            } catch (Exception e) {
                MediaLog.error("arta", "AudioThread#run", e);
                listener.onError(AudioRecorder.this, new RuntimeException("AudioThread#run error", e));
            }
            MediaLog.info("arta", "AudioThread:finished");
        }
    }

    private boolean shouldDropFrame(long presentationTimeUs, long dropCheckTimeUs, int readBytes, long byteRate) {
        boolean isDroppedFrame;
        // This is half the chunk's playback time in microseconds. For example, 2048 bytes at 88200
        // bytes per second give 2048000000 / 88200 = 23219, halved to 11609.
        long needMs = readBytes * 1000000L / byteRate / 2;
        long curCost = presentationTimeUs - dropCheckTimeUs;
        if (curCost <= needMs)    {
            isDroppedFrame = true;
            MediaLog.info("arta", "drop " + needMs + " " + curCost);
        } else {
            MediaLog.info("arta", "encode " + needMs + " " + curCost);
            isDroppedFrame = false;
        }
        return isDroppedFrame;
    }

    /**
     * The bytes are added before the division, so each timestamp marks the end of its chunk. For
     * example, the first 88200 bytes at 88200 bytes per second get startTimeUs + 1000000.
     */
    private long computePresentationTimeUs(int readBytes, long byteRate) {
        if (startTimeUs < 0) {
            startTimeUs = System.nanoTime() / 1000L;
            // A negative start time is only logged, and timing goes on from it.
            if (startTimeUs < 0) {
                Logger.logError(new RuntimeException("audio pts " + startTimeUs + " error"));
            }
        }
        samplesWritten += readBytes;
        return startTimeUs + samplesWritten * 1000000L / byteRate;
    }
}
