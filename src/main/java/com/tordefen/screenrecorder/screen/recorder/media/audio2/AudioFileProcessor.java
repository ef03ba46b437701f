/*
 * Turns an audio file into a timed stream of 16-bit PCM buffers for the base processor, matched to
 * the sample rate and channel count in AudioPcmProcessFormat. prepare() picks the source: an
 * AudioTrackDecoder over the file when volume is above zero and its codec can be created, or else
 * a PcmProducer when useProducer is set. Either source calls processBuffer on its own thread.
 * processBuffer passes input straight through when nothing needs changing; otherwise it resamples,
 * converts channels, scales volume and mixes background audio into 2048-byte buffers taken from a
 * three-buffer pool. Consumers return pool buffers through bufferSink, and the running flag gates
 * processing, pool waits and those returns.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.media.audio.AudioTrackDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.transcode.BaseProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * audio-only processor
 * Modify pcm音频,支持BGM音量,混音等操作
 */

public class AudioFileProcessor extends BaseProcessor {

    /**
     * 音频文件路径
     */
    private String path;
    /**
     * 音频参数
     */
    private AudioPcmProcessFormat audioPcmProcessFormat;
    /**
     * 背景音混音器
     */
    private BackgroundAudioMixer bgmMixProcessor;
    /**
     * 是否使用生成器的方式
     */
    private boolean useProducer;
    /**
     * 重采样器
     */
    private AudioResampler resampler;
    /**
     * End of the timeline in producer mode: queueOutput stops once presentationUs reaches it. It
     * is -1 when looping, and because that check needs a value above zero, it then never stops the
     * stream.
     */
    private long durationUs;
    /**
     * Pool buffer being filled with processed audio; it survives between processBuffer calls until
     * it is full, or until the last frame of a non-looping stream is reached.
     */
    private MediaBuffer outBuffer;
    /**
     * Both resampling buffers stay null unless the decoder reports a sample rate different from
     * the target; allocateBuffers creates them once.
     */
    private ByteBuffer resampleBuffer;
    /**
     * Collects input bytes until a whole resampler block of writeSize bytes is ready, so the
     * resampler always gets full blocks except at end of stream.
     */
    private ByteBuffer mixBuffer;
    private boolean running = false;
    /**
     * These start equal to the target format and are replaced by the decoder's reported output
     * format; any difference turns on resampling or channel conversion.
     */
    private int outSampleRate, outChannels;
    /**
     * Timestamp given to the next output buffer; seekTo can set its start before processing
     * begins, and advanceTimeUs moves it forward.
     */
    private long presentationUs = 0;
    /**
     * -1 means no input time has been seen yet, so the first call to advanceTimeUs only records a
     * reference and does not move presentationUs.
     */
    private long lastInputUs = -1;
    private BaseMediaDecoder decoder;
    private PcmProducer producer;
    /**
     * Running count of processed bytes queued in the target format; processBuffer turns it into
     * elapsed time to drive presentationUs.
     */
    private long writtenBytes = 0;

    /**
     * Output buffers circulate between acquireBuffer and releaseBuffer; this list is also the
     * monitor those two wait and notify on.
     */
    private final List<MediaBuffer> pool = new ArrayList<>(3);

    /**
     * Target output format plus the crop window. A negative rangeEndUs means the end of the file,
     * volume above zero selects the decoder path, and loop keeps the stream from ever ending.
     */
    public static class AudioPcmProcessFormat {
        /**
         * 采样率
         */
        public int sampleRate;
        /**
         * 声道
         */
        public int channels;
        /**
         *  音量
         */
        public float volume;
        /**
         * 开始时间
         */
        public long rangeStartUs;
        /**
         * 结束时间
         */
        public long rangeEndUs;
        /**
         * 是否循环
         */
        public boolean loop;

        @Override
        public String toString() {
            return "AudioPCMProcessFormat:"
                    + this.hashCode()
                    + " <sampleRate:"
                    + sampleRate
                    + " channels:" + channels
                    + " range:" + rangeStartUs
                    + "~" + rangeEndUs
                    + " volume:" + volume
                    + " loop:" + loop
                    + ">";
        }
    }

    public AudioFileProcessor(String path, AudioPcmProcessFormat audioPcmProcessFormat,
                              boolean useProducer) {
        // Same as the four-argument constructor, with no background mixer.
        this(path, audioPcmProcessFormat, null, useProducer);
    }

    public AudioFileProcessor(String path, AudioPcmProcessFormat audioPcmProcessFormat,
                              BackgroundAudioMixer bgmMixProcessor, boolean useProducer) {
        this.path = path;
        this.audioPcmProcessFormat = audioPcmProcessFormat;
        this.bgmMixProcessor = bgmMixProcessor;
        this.useProducer = useProducer;
        // Output format starts equal to the target, so no resampling happens until the decoder
        // reports a different format.
        this.outSampleRate = audioPcmProcessFormat.sampleRate;
        this.outChannels = audioPcmProcessFormat.channels;
        // Allocate a few buffers to iterate
        final int POOL_SIZE = 3;
        // Each pool buffer is 2048 bytes; at 44100 Hz stereo 16-bit that is 512 frames, about 11.6
        // ms of audio. bufferSink is their listener, so a consumer releasing one puts it back in
        // the pool.
        for (int i = 0; i < POOL_SIZE; ++ i) {
            final ByteBuffer data = ByteBuffer.allocateDirect(2048);
            final MediaBuffer mb = new MediaBuffer(bufferSink, data, new MediaCodec.BufferInfo());
            pool.add(mb);
        }
    }

    @Override
    protected boolean isAudio() {
        return true;
    }


    /**
     * Starts exactly one source and returns true. It returns false, with nothing started, when the
     * path is empty or missing, or when the decoder cannot be used and useProducer is false.
     */
    public boolean prepare() {

        // 判断是否有可用的音频文件
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return false;
        }

        // -- stage 1: use the decoder to convert file into PCM -- //

        // 如果音量大于0，则使用解码器的方式
        if (audioPcmProcessFormat.volume > 0.0f) {
            decoder = new AudioTrackDecoder();
            decoder.setDataSource(path);
            // Restricts decoding to the crop window held in the format.
            decoder.seek(audioPcmProcessFormat.rangeStartUs, audioPcmProcessFormat.rangeEndUs, false);
            decoder.setStateListener(decoderCallback);
            if (decoder.createCodec()) {
                // Set before the decoder starts, whose thread hands its first buffers to
                // processBuffer at once (which drops them while not running).
                running = true;
                decoder.start();
                return true;
            }
        }

        // -- stage 2: Use a virtual producer to complete the work of pcm generation, volume change, sampling rate standard -- //

        if (useProducer) {
            // Producer end time is the current presentation offset plus the cropped file length.
            // For example, a seek to 2,000,000 us and a crop of 1 s to 4 s give 5,000,000 us.
            if (audioPcmProcessFormat.loop) {
                // 当无限循环时，设置时间为负
                durationUs = -1;
            } else {
                durationUs = presentationUs + getFileDurationUs(path);
            }
            producer = new PcmProducer(audioPcmProcessFormat.sampleRate, audioPcmProcessFormat.channels);
            producer.setListener(producerCallback);
            // Set before start so that the first buffers from the producer thread are not dropped
            // by processBuffer.
            running = true;
            producer.start();
            return true;
        }

        return false;
    }

    @Override
    public void stop() {
        // Cleared first so the processing loops and any wait in acquireBuffer exit, and released
        // buffers are no longer returned to the pool.
        running = false;
        if (decoder != null) {
            // Listeners are detached before each source stops, so no callback reaches this object
            // while it shuts down.
            decoder.setStateListener(null);
            decoder.stop();
        }
        if (producer != null) {
            producer.setListener(null);
            producer.stop();
        }
    }

    @Override
    protected boolean notifyStopped() {
        // Both sources are halted before the base class records the stop, since stopping can
        // arrive from either source's callback.
        stop();
        return super.notifyStopped();
    }

    /**
     * 根据需要分配缓冲区
     */
    private void allocateBuffers() {
        // 如果重采样器不存在并且输出采样率与目标采样率不一致
        if (resampler == null && outSampleRate != audioPcmProcessFormat.sampleRate) {
            // The block is channels times 20480 bytes, for example 40960 bytes (10240 16-bit
            // frames) for stereo. resampleBuffer is sized by the resampler's estimate for a block
            // of that size.
            final int writeSize = outChannels * 20480;
            resampler = new AudioResampler(outSampleRate, audioPcmProcessFormat.sampleRate, outChannels, writeSize);
            mixBuffer = ByteBuffer.allocate(writeSize);
            resampleBuffer = ByteBuffer.allocate(resampler.estimateOutputSize(writeSize));
        }
    }


    /**
     * Returns the cropped length of the file, or 0 when the duration cannot be read or parsed. As
     * a side effect it clamps rangeEndUs in the shared format. Example: a 10,000 ms file with
     * range 2,000,000 to 15,000,000 us clamps the end to 10,000,000 and returns 8,000,000.
     */
    private long getFileDurationUs(String path) {
        // 创建多媒体数据检索对象
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            long durationUs;
            // 设置数据源路径
            retriever.setDataSource(path);
            // 取得文件的时长(毫秒)
            final String durationMs = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata duration is in milliseconds; it is multiplied as a long to get
            // microseconds.
            durationUs = Integer.parseInt(durationMs) * 1000L;
            // 获取音频文件实际起始时间范围与结束时间范围
            final long startTimeUs = Math.max(audioPcmProcessFormat.rangeStartUs, 0);
            if (audioPcmProcessFormat.rangeEndUs > durationUs ||
                    (audioPcmProcessFormat.rangeEndUs >= 0 && audioPcmProcessFormat.rangeEndUs < audioPcmProcessFormat.rangeStartUs)) {
                // Clamp a crop end time that exceeds the total duration or precedes the start time
                audioPcmProcessFormat.rangeEndUs = durationUs;
            }
            // A negative range end means up to the end of the file.
            final long endTimeUs = audioPcmProcessFormat.rangeEndUs >= 0 ? audioPcmProcessFormat.rangeEndUs : durationUs;
            durationUs = endTimeUs - startTimeUs;
            return durationUs;
        } catch (RuntimeException e) {
        } finally {
            try {
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            } catch (RuntimeException e) {
            }
        }
        return 0;
    }

    /**
     * Buffers skip all work only when the decoder's format already matches the target, volume is
     * exactly 1.0 and there is no mixer.
     */
    private boolean needsProcessing() {
        return outChannels != audioPcmProcessFormat.channels
                || outSampleRate != audioPcmProcessFormat.sampleRate
                || audioPcmProcessFormat.volume != 1.0f
                || bgmMixProcessor != null;
    }

    /**
     * Takes effect only before a source is running; it sets the starting presentation offset.
     */
    @Override
    public synchronized void seekTo(long timeUs) {
        if (!running) {
            presentationUs = timeUs;
        }
    }

    /**
     * 调整时间
     */
    private synchronized long advanceTimeUs(long inAdjustUs) {
        // Moves presentationUs by the forward step of the input clock and ignores backward steps.
        // Example: lastInputUs 100,000 and input 123,000 add 23,000 us. The passthrough path
        // passes decoder times; the processing path passes times derived from writtenBytes.
        if (inAdjustUs >= lastInputUs) {
            if (lastInputUs >= 0) {
                // Attempt to fill in some gaps in the input if we can
                presentationUs += (inAdjustUs - lastInputUs);
            }
            lastInputUs = inAdjustUs;
        }
        return presentationUs;
    }

    /**
     * Runs on the source's thread. The passthrough branch hands the input buffer itself downstream
     * and returns; every other branch returns the input through the finally block.
     */
    private void processBuffer(MediaBuffer in) {

        // 如果不需要处理
        if (!needsProcessing()) {
            presentationUs = advanceTimeUs(in.timeUs);
            in.timeUs = presentationUs;
            in.info.presentationTimeUs = presentationUs;
            queueOutput(in);
            return;
        }

        // Make sure we have the input buffers we need
        allocateBuffers();

        // 设置数据和缓冲信息
        final ByteBuffer data = in.data;
        // Limits the view to the bytes the source filled, from info.offset to offset plus size.
        data.clear();
        data.position(in.info.offset);
        data.limit(in.info.offset + in.info.size);

        // 如果不循环并且读到尽头，则说明音频处理结束
        final boolean reachingEndOfFile = !audioPcmProcessFormat.loop && (in.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // At the end of the stream, if mixBuffer or outBuffer still holds data while the input is empty,
        // feed one frame of input so that the remaining data still gets processed
        if (reachingEndOfFile && (mixBuffer != null && mixBuffer.position() > 0 || outBuffer != null)) {
            // An empty end-of-stream buffer would skip the loop and leave data stuck in mixBuffer
            // or outBuffer. The code therefore widens it to one frame (channels times 2 bytes) of
            // whatever the buffer holds at its start.
            if (data.remaining() <= 0) {
                data.position(0);
                data.limit(outChannels * 2);
            }
        }

        try {

            // Run the whole frame through bit by bit
            while (running && data.remaining() > 0) {

                // (1) -- resample and convert channels -- //

                final ByteBuffer resampledData;
                final int newPosition;
                // When the rates match, convertChannels consumes the whole input in one pass, or
                // returns data itself when the channel counts also match, which fillBuffer then
                // drains.
                if (outSampleRate == audioPcmProcessFormat.sampleRate) {
                    // No need to resample if we are already the correct sample rate
                    resampledData = AudioPcmUtils.convertChannels(data, outChannels, audioPcmProcessFormat.channels);
                    // Zero signals that all input has been handed over in this pass.
                    newPosition = 0;
                } else {
                    // Fill a full buffer size (Output may be smaller)
                    final boolean filled = AudioPcmUtils.fillBuffer(data, mixBuffer);

                    // 如果是最终帧 则做特殊操作
                    if (reachingEndOfFile && mixBuffer.position() > 0) {
                        // Final chunk with resampler - Force a flip
                        mixBuffer.flip();
                    }

                    // If we are at the last frame, then let's force to output
                    if (filled || reachingEndOfFile) {
                        // Usually a full block; at end of stream it can be the shorter flipped
                        // remainder.
                        final int inBytes = mixBuffer.remaining();
                        // Could also be reading a smaller set than writeSize
                        resampler.resample(mixBuffer, resampleBuffer, inBytes, reachingEndOfFile && data.remaining() <= 0);

                        // Channel conversion follows resampling, so the resampler works at the
                        // decoder's channel count.
                        resampledData = AudioPcmUtils.convertChannels(resampleBuffer, outChannels, audioPcmProcessFormat.channels);
                        // Ready to gather the next block; the flipped state left by fillBuffer
                        // must be cleared before reuse.
                        mixBuffer.clear();
                    } else {
                        // The input went into mixBuffer without completing a block, so there is
                        // nothing to emit yet.
                        resampledData = null;
                    }

                    // Input might be read but may be saved in the mixBuffer for the next round
                    newPosition = data.remaining();
                }

                if (resampledData != null) {
                    // 是否为最后一帧
                    final boolean loopOrEofAndEndOfFrame = reachingEndOfFile && newPosition <= 0;

                    // 消费音频
                    while (running && resampledData.remaining() > 0) {
                        // acquireBuffer waits in 10 ms steps until a consumer returns a buffer; it
                        // gives null only once running is cleared or the pool wait fails.
                        if (outBuffer == null) {
                            outBuffer = acquireBuffer();
                        }
                        // Make sure we have an output buffer
                        if (outBuffer == null) {
                            // The finally block still returns the input buffer to its source on
                            // this early exit.
                            return;
                        }

                        // 填充输出buffer
                        if (AudioPcmUtils.fillBuffer(resampledData, outBuffer.data) || loopOrEofAndEndOfFrame) {
                            // A full buffer was already flipped by fillBuffer, so its position is
                            // 0 and its size is the capacity. Only a partial final buffer needs
                            // flipping here.
                            if (loopOrEofAndEndOfFrame && outBuffer.data.position() > 0) {
                                // Final frame with an incomplete output size, do a flip()
                                outBuffer.data.flip();
                                outBuffer.info.size = outBuffer.data.remaining();
                            } else {
                                // Full 2048-byte block.
                                outBuffer.info.size = outBuffer.data.capacity();
                            }
                        } else {
                            // The output block is not complete yet, continue with the next iteration
                            continue;
                        }


                        // (2) -- adjust volume -- //
                        if (audioPcmProcessFormat.volume != 1.0f) {
                            // Scales in place from position 0 over the valid bytes. A volume
                            // outside 0 to 10 throws, and the catch below reports it through
                            // notifyError.
                            AudioPcmUtils.applyVolume(outBuffer.data, outBuffer.data,
                                    audioPcmProcessFormat.volume, 0, outBuffer.data.remaining(),
                                    16);
                        }

                        // (3) -- mix audio -- //
                        int playableSize;
                        if (bgmMixProcessor != null) {
                            outBuffer.info.presentationTimeUs = presentationUs;
                            outBuffer.timeUs = presentationUs;
                            // The mixer receives the buffer with the current timestamp and returns
                            // the playable byte count; a negative result means the whole buffer.
                            playableSize = bgmMixProcessor.mixFrame(outBuffer, outBuffer);
                            if (playableSize < 0) {
                                playableSize = outBuffer.data.remaining();
                            }
                        } else {
                            playableSize = outBuffer.data.remaining();
                        }

                        outBuffer.info.offset = 0;
                        outBuffer.info.size = playableSize;

                        writtenBytes += playableSize;

                        // Overwrites offset, size and time and resets flags to 0.
                        outBuffer.info.set(0, playableSize, presentationUs, 0);
                        outBuffer.timeUs = presentationUs;
                        queueOutput(outBuffer);
                        // Ownership has passed downstream; the next iteration acquires a fresh
                        // buffer.
                        outBuffer = null;

                        // 音频进度更新
                        presentationUs = advanceTimeUs(
                                (writtenBytes * 1000000L) / (audioPcmProcessFormat.sampleRate * audioPcmProcessFormat.channels * 2L /* bytes per sample */)
                        );
                    }
                }
            }
        } catch (Exception e) {
            // Reports failures such as unsupported channel counts from convertChannels or an
            // out-of-range volume.
            notifyError(e);
        } finally {
            // Returns the input buffer to its source in every case, including the early return
            // when no output buffer is available.
            in.notifyListener();
        }
    }

    private void queueOutput(MediaBuffer buffer) {
        // A buffer the base processor does not take is released at once, so pool buffers go back
        // into the pool.
        if (!notifyBufferReady(buffer)) {
            buffer.notifyListener();
        }

        // Only producer mode has a set end; a duration of -1 (loop) or 0 never triggers this stop.
        if (producer != null && durationUs > 0 && presentationUs >= durationUs) {
            // 生产者模式下达到文件时长后停止
            notifyStopped();
        }
    }

    /**
     * 获取一个空的音频buffer
     */
    private MediaBuffer acquireBuffer() {
        try {
            synchronized (pool) {
                // The bounded wait lets a stop end the wait even if no buffer comes back.
                while (running && pool.isEmpty()) {
                    pool.wait(10);
                }
                if (!pool.isEmpty()) {
                    return pool.remove(0);
                }
            }
        } catch (final Exception e) {
        }
        return null;
    }

    /**
     * 音频数据回收
     */
    private void releaseBuffer(final MediaBuffer buffer) {
        synchronized (pool) {
            // After stop, returned buffers are dropped rather than pooled, so acquireBuffer cannot
            // hand them out again.
            if (running) {
                buffer.data.clear();
                buffer.info.flags = 0;
                buffer.info.size = 0;
                pool.add(buffer);
                // Wakes a processing thread waiting in acquireBuffer.
                pool.notifyAll();
            }
        }
    }


    private final MediaBufferListener bufferSink = new MediaBufferListener() {
        @Override
        public void onBufferReady(MediaBuffer out, boolean isVideo) {
            //下一次循环会使用到mediaBuffer
            releaseBuffer(out);
        }
    };

    private final BaseMediaDecoder.StateListener decoderCallback = new BaseMediaDecoder.StateListener() {
        @Override
        public void onDecodeStart(BaseMediaDecoder decoder, boolean isVideo) {

        }

        @Override
        public void onDecodeError(BaseMediaDecoder decoder, boolean isVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onInputFormatReceived(BaseMediaDecoder decoder, boolean isVideo, MediaFormat newFormat) {

        }

        @Override
        public void onOutputFormatReceived(BaseMediaDecoder decoder, boolean isVideo, MediaFormat newFormat) {
            // 记录解码器实际输出的采样率和声道数
            outSampleRate = MediaFormatUtil.getIntOrDefault(newFormat, MediaFormat.KEY_SAMPLE_RATE, 0);
            outChannels = MediaFormatUtil.getIntOrDefault(newFormat, MediaFormat.KEY_CHANNEL_COUNT, 0);
        }

        @Override
        public void onBufferReady(BaseMediaDecoder decoder, boolean isVideo, MediaBuffer out) {
            processBuffer(out);
        }

        @Override
        public void onDecodeStop(BaseMediaDecoder decoder, boolean isVideo) {
            notifyEndOfStream();
        }

        @Override
        public void onDecodeReachEOS(BaseMediaDecoder decoder, boolean isVideo) {
            // Pauses first, so that on loop the flush and resume restart decoding with no buffers
            // in flight. Without loop, the stream is stopped.
            decoder.pause();
            if (running && audioPcmProcessFormat.loop) {
                decoder.flush();
                decoder.resume();
            } else {
                notifyStopped();
            }
        }
    };

    private final PcmProducer.BufferListener producerCallback = new PcmProducer.BufferListener() {
        @Override
        public void onBuffer(MediaBuffer mediaBuffer) {
            processBuffer(mediaBuffer);
        }
    };
}
