/*
 * Turns a source audio file into an audio stream that matches a requested sample rate, channel
 * count, time range, volume and speed list, and hands the result to BaseProcessor's notify
 * methods. start picks one of three paths. When nothing needs changing, compressed samples pass
 * straight from SampleExtractor with retimed timestamps. Otherwise AudioTrackDecoder output is
 * resampled, channel-converted, volume-scaled and optionally mixed in processBuffer, then fed to
 * an AudioEncoder. With no file, zero volume or a failed setup (and fallback allowed), PcmProducer
 * output fills the range length instead. The running flag gates every path, chunks come from a
 * small recycled pool, and outputTimeUs is one clock advanced only through the synchronized
 * advanceTimeUs.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.media.audio.AudioTrackDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.decoder.BaseMediaDecoder;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.audio.AudioEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.base.AbstractEncoder;
import com.tordefen.screenrecorder.screen.recorder.media.muxer.MediaSource;
import com.tordefen.screenrecorder.screen.recorder.media.transcode.BaseProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.transcode.SampleExtractor;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedConfig;
import com.tordefen.screenrecorder.screen.recorder.media.speed.SpeedHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBufferListener;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaFormatUtil;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaLog;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Lifecycle: optional seekTo while stopped, then start, then stop, which notifyStopped also
 * triggers from the end and stop callbacks.
 */
public class AudioProcessor extends BaseProcessor {
    private AudioProcessFormat config;
    private boolean allowFallback;
    private BackgroundAudioMixer effect;
    private SampleExtractor extractor;
    /**
     * Holds the AudioTrackDecoder on the decode path; it stays null on the pass-through and
     * PcmProducer paths.
     */
    private BaseMediaDecoder encoder;
    private PcmProducer reader;
    /**
     * The AudioEncoder that receives the processed PCM chunks; it is created on the decode and
     * PcmProducer paths but not on the pass-through path.
     */
    private AbstractEncoder pcmOutput;
    /**
     * Only read while reader is non-null: once outputTimeUs reaches it, writeChunk stops the
     * reader and signals end of stream.
     */
    private long endTimeUs;
    /**
     * Start at the config values and are replaced by the source's rate and channel count in
     * setOutputFormat, so they describe the input side of resampling and channel conversion.
     */
    private int sampleRate;
    private int channelCount;
    private SpeedHelper speedCalculator;
    private String path;
    private boolean running = false;
    private MediaFormat outputFormat;
    /**
     * Speed-adjusted target rate of the current resampler; start resets it to -1 so the first
     * getResampledRate call always builds or clears a resampler.
     */
    private int lastRate;
    private AudioResampler resampler;
    /**
     * Collects decoded input until it holds enough bytes for one resampling pass; resampledBuffer
     * receives that pass's output.
     */
    private ByteBuffer pendingBuffer;
    private ByteBuffer resampledBuffer;
    /**
     * Cumulative count of PCM bytes written; output time is derived from it rather than from input
     * timestamps.
     */
    private long bytesWritten = 0;
    private long outputTimeUs = 0;
    /**
     * -1 means no input time has been seen yet, so the first advanceTimeUs call only records a
     * baseline.
     */
    private long lastInputTimeUs = -1;

    /**
     * Filled with three direct buffers when pcmOutput reports its format, and refilled by
     * recycleBuffer while running.
     */
    private final List<MediaBuffer> bufferPool = new ArrayList<>(3);
    /**
     * Chunk still being filled; it survives across processBuffer calls so input of any size can be
     * packed into full chunks.
     */
    private MediaBuffer outputChunk;

    public AudioProcessor(String path, AudioProcessFormat format, BackgroundAudioMixer effect, boolean allowFallback) {
        // sampleRate and channelCount begin as the requested values and change only once a source
        // format is read.
        if (format == null) throw new IllegalArgumentException("The format is null!");

        this.path = path;
        config = format;
        sampleRate = config.sampleRate;
        channelCount = config.channels;
        this.effect = effect;
        this.allowFallback = allowFallback;
    }

    @Override
    protected boolean isAudio() {
        return true;
    }

    public AudioProcessFormat getFormat() {
        return config;
    }

    /**
     * Returns true once some path has started and false when setup fails and fallback is not
     * allowed, or when the encoder cannot be prepared.
     */
    public boolean start() {
        boolean useEncoder;
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            if (config.volume <= 0) {
                /* It is not need to decode and encode the mute audio.*/
                useEncoder = true;
            } else {
                extractor = new SampleExtractor(path, true);
                MediaFormat format = extractor.prepare();
                // A null format or a negative seek result means the track can be neither read nor
                // positioned.
                if (format == null || extractor.seekTo(config.rangeStartUs, config.rangeEndUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC) < 0) {
                    /* Can not to extract the audio format or can not seek the audio track.*/
                    useEncoder = true;
                } else if (!needsProcessing(format)) {
                    // Pass-through: running is set here without a resampler or encoder, since
                    // samples only get their times rewritten.
                    setOutputFormat(format);/* The audio needs no processing, the samples are passed through.*/
                    extractor.setListener(extractorCallback);
                    extractor.start();
                    running = true;
                    return true;
                } else {
                    // The probe extractor is discarded because the decoder opens the file on its
                    // own.
                    extractor.stop();
                    useEncoder = false;
                }
            }
        } else {
            /* No source file, silence is generated instead.*/
            useEncoder = true;
        }

        // Every PcmProducer path, muted input included, requires allowFallback.
        if (useEncoder && !allowFallback) {
            return false;
        }
        lastRate = -1;
        resampler = null;
        pcmOutput = new AudioEncoder(config.sampleRate, config.channels, false);
        pcmOutput.setListener(decoderCallback);
        // If prepare fails nothing has started and running stays false.
        if (pcmOutput.prepare()) {
            pcmOutput.begin();
            // Must exist before getSegmentDuration below, which uses it to scale the range by the
            // speed list.
            speedCalculator = new SpeedHelper(config.speeds);
            // Set before the decoder or the reader starts, whose thread hands its first buffers to
            // processBuffer at once (which drops them while not running).
            running = true;
            if (!useEncoder) {
                encoder = new AudioTrackDecoder();
                encoder.setDataSource(path);
                if (encoder.createCodec()) {
                    encoder.setListener(encoderCallback);
                    encoder.seek(config.rangeStartUs, config.rangeEndUs, false);
                    encoder.start();
                } else if (allowFallback) {
                    useEncoder = true;
                } else {
                    return false;
                }
            }

            if (useEncoder) {
                sampleRate = config.sampleRate;
                channelCount = config.channels;
                // Without a file the length is the raw range, for example 2_000_000 to 7_000_000
                // gives 5_000_000 us; with a file it is the clamped, speed-adjusted range.
                long duration = TextUtils.isEmpty(path) || !new File(path).exists() ? config.rangeEndUs - config.rangeStartUs : getSegmentDuration(path);
                // Relative to the current clock, so after seekTo(10_000_000) a 5_000_000 us
                // segment ends at 15_000_000.
                endTimeUs = outputTimeUs + duration;

                reader = new PcmProducer(config.sampleRate, config.channels);
                reader.setListener(readerCallback);
                reader.start();
            }
            return true;
        }
        return false;
    }

    /* For the encoder*/
    private MediaSource.MediaSourceListener decoderCallback = new MediaSource.MediaSourceListener() {
        @Override
        public void onStarted(MediaSource source, boolean sourceVideo) {
        }

        @Override
        public void onEnded(MediaSource source, boolean sourceVideo) {
            notifyStopped();
        }

        @Override
        public void onError(MediaSource source, boolean sourceVideo, Exception e) {
            notifyError(e);
        }

        @Override
        public void onFormatChanged(MediaSource source, boolean sourceVideo, MediaFormat mediaFormat) {
            // 2048 bytes is the fallback chunk size when the format gives no positive maximum
            // input size.
            int bufferSize = 2048;
            if (mediaFormat != null && mediaFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                int size = mediaFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                bufferSize = size <= 0 ? bufferSize : size;
            }
            // Only three chunks exist, so obtainBuffer blocks once all of them are queued in
            // pcmOutput and none has been recycled.
            for (int i = 0; i < 3; i++) {
                MediaBuffer buffer = new MediaBuffer(bufferRecycler, ByteBuffer.allocateDirect(bufferSize), new MediaCodec.BufferInfo());
                bufferPool.add(buffer);
            }
        }

        @Override
        public int onFormatRequested(MediaSource source, boolean sourceVideo, MediaFormat mediaFormat) {
            notifyFormatChanged(mediaFormat);
            // The requested format is passed on unchanged; the returned 0 is all this listener
            // reports back.
            return 0;
        }

        @Override
        public void onSample(MediaSource source, boolean sourceVideo, MediaBuffer buffer) {
            // A buffer the downstream does not accept is released at once so it returns to the
            // pool.
            if (!notifyBufferReady(buffer)) {
                buffer.notifyListener();
            }
        }

        @Override
        public void onStopped(MediaSource source, boolean sourceVideo) {
            notifyStopped();
        }
    };

    /* For Reader*/
    private PcmProducer.BufferListener readerCallback = new PcmProducer.BufferListener() {
        @Override
        public void onBuffer(MediaBuffer buffer) {
            processBuffer(buffer);
        }
    };

    private SampleExtractor.ExtractorListener extractorCallback = new SampleExtractor.ExtractorListener() {
        @Override
        public void onStarted(SampleExtractor extractor, boolean video) {
            // outputFormat was set from the extractor's format before start, so downstream sees
            // the source's own format.
            notifyFormatChanged(outputFormat);
        }

        @Override
        public void onFinished(SampleExtractor extractor, boolean video) {
            notifyEndOfStream();
            notifyStopped();
        }

        @Override
        public void onSampleReady(SampleExtractor extractor, boolean video, MediaBuffer buffer) {
            // Source timestamps are mapped onto the shared output clock, keeping pass-through
            // output continuous after seekTo.
            buffer.timeUs = advanceTimeUs(buffer.timeUs);
            buffer.info.presentationTimeUs = buffer.timeUs;
            if (!notifyBufferReady(buffer)) {
                buffer.notifyListener();
            }
        }
    };

    /* For the decoder*/
    private BaseMediaDecoder.StateListener encoderCallback = new BaseMediaDecoder.StateListener() {
        @Override
        public void onDecodeStop(BaseMediaDecoder decoder, boolean video) {
            notifyEndOfStream();
        }

        @Override
        public void onDecodeStart(BaseMediaDecoder decoder, boolean video) {
        }

        @Override
        public void onDecodeError(BaseMediaDecoder decoder, boolean video, Exception e) {
            notifyError(e);
        }

        @Override
        public void onInputFormatReceived(BaseMediaDecoder decoder, boolean video, MediaFormat mediaFormat) {
        }

        @Override
        public void onOutputFormatReceived(BaseMediaDecoder decoder, boolean video, MediaFormat mediaFormat) {
            setOutputFormat(mediaFormat);
        }

        @Override
        public void onBufferReady(BaseMediaDecoder decoder, boolean video, MediaBuffer buffer) {
            processBuffer(buffer);
        }

        @Override
        public void onDecodeReachEOS(BaseMediaDecoder decoder, boolean video) {
            // The decoder is paused, not stopped, and an end marker is queued so pcmOutput can
            // drain what it holds.
            decoder.pause();
            signalEndOfStream();
        }
    };

    /**
     * Missing keys become 0, which makes any later resampler or channel conversion work from 0.
     */
    private void setOutputFormat(MediaFormat format) {
        outputFormat = format;
        sampleRate = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
        channelCount = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
    }

    @Override
    public void stop() {
        // Cleared first so processBuffer loops and obtainBuffer waits exit; each listener is
        // detached before its stop so no callback comes back in during shutdown.
        running = false;

        if (encoder != null) {
            encoder.setListener(null);
            encoder.stop();
        }

        if (reader != null) {
            reader.setListener(null);
            reader.stop();
        }

        if (pcmOutput != null) {
            pcmOutput.setListener(null);
            pcmOutput.stop();
        }

        if (extractor != null) {
            extractor.setListener(null);
            extractor.stop();
        }
    }

    @Override
    protected boolean notifyStopped() {
        // Releases every component before the base class reports the stop.
        stop();
        return super.notifyStopped();
    }

    private long getSegmentDuration(String path) {
        long duration = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);

            // A missing or non-numeric duration throws, is caught below, and leaves the duration
            // at 0.
            long durationMs = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            long durationUs = durationMs * 1000;

            long rangeStart = Math.max(config.rangeStartUs, 0);
            // Clamps the end to the file length, e.g. a 3 s to 20 s range on a 10 s file becomes 3
            // s to 10 s; an end before the start also becomes the file length. This writes into
            // the shared config.
            if (config.rangeEndUs > durationUs || config.rangeEndUs >= 0 && config.rangeEndUs < config.rangeStartUs) {
                config.rangeEndUs = durationUs;
            }
            // A negative end means up to the end of the file.
            long rangeEnd = config.rangeEndUs >= 0 ? config.rangeEndUs : durationUs;
            duration = speedCalculator.speedAdjustedDuration(rangeStart, rangeEnd);
        } catch (RuntimeException ignored) {
        } finally {
            try {
                // release is wrapped for IOException and runtime failures so cleanup cannot throw
                // out of this method.
                try { retriever.release(); } catch (java.io.IOException ignored) { }
            } catch (RuntimeException ignored) {
            }
        }
        return duration;
    }

    private boolean needsProcessing(MediaFormat format) {
        int sampleRate = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_SAMPLE_RATE, 0);
        int channelCount = MediaFormatUtil.getIntOrDefault(format, MediaFormat.KEY_CHANNEL_COUNT, 0);
        String mime = format.getString(MediaFormat.KEY_MIME);

        MediaLog.info("apor", "needToProcess:" +
                "<" + channelCount + " " + config.channels + ">" +
                ", <" + sampleRate + " " + config.sampleRate + ">" +
                ", <" + config.volume + ">" +
                ", <" + (effect != null) + ">" +
                ", <" + mime + ">" +
                ", <speed size:" + (config.speeds != null ? config.speeds.size() : null) + ">");

        // Any difference in layout, rate or codec, any volume other than 1, a mixer, or a
        // non-empty speed list forces the decode path.
        return channelCount != config.channels ||
                sampleRate != config.sampleRate ||
                config.volume != 1 ||
                effect != null ||
                !TextUtils.equals(mime, MediaFormat.MIMETYPE_AUDIO_AAC) ||
                (config.speeds != null && !config.speeds.isEmpty());
    }

    /**
     * Returns the output rate for the given input time and swaps the resampler when that rate
     * changes.
     */
    private int getResampledRate(long pts) {
        int newRate;
        if (reader != null) {
            // PcmProducer output is already at the target rate, so no resampler is built on that
            // path.
            newRate = config.sampleRate;
        } else {
            float speed = speedCalculator.getSpeed(pts);
            // Dividing by speed plays time faster, e.g. 44100 at speed 2.0 gives 22050; fewer
            // samples played back at 44100 take half the time.
            newRate = (int) (config.sampleRate / speed);
            if (lastRate != newRate) {
                /* The resampler is only replaced once the pending samples have been flushed.*/
                if (pendingBuffer == null || pendingBuffer.position() == 0) {
                    if (sampleRate != newRate) {
                        // Pending input holds 8192 bytes per channel, and the output buffer is
                        // sized by the resampler's own estimate for that amount.
                        int size = channelCount * 8192;
                        resampler = new AudioResampler(sampleRate, newRate, channelCount, size);
                        pendingBuffer = ByteBuffer.allocate(size);
                        resampledBuffer = ByteBuffer.allocate(resampler.estimateOutputSize(size));
                    } else {
                        resampler = null;
                    }
                    lastRate = newRate;
                }
            }
        }
        return newRate;
    }

    @Override
    public synchronized void seekTo(long timeUs) {
        // Only moves the clock while stopped; once running it is changed only through
        // advanceTimeUs.
        if (!running) {
            outputTimeUs = timeUs;
        }
    }

    /**
     * Adds only the increase since the last input time, e.g. after seekTo(5_000_000), inputs
     * 1_000_000 then 1_023_000 return 5_000_000 then 5_023_000; earlier times are ignored and
     * return the current clock.
     */
    private synchronized long advanceTimeUs(long timeUs) {
        if (timeUs >= lastInputTimeUs) {
            if (lastInputTimeUs >= 0) {
                long distance = timeUs - lastInputTimeUs;
                outputTimeUs += distance;
            }
            lastInputTimeUs = timeUs;
        }
        return outputTimeUs;
    }

    /**
     * Converts one PCM input buffer into full output chunks; the input is always released in
     * finally, even on early return or error.
     */
    private void processBuffer(MediaBuffer buffer) {
        ByteBuffer data = buffer.data;
        data.clear();
        data.position(buffer.info.offset);
        data.limit(buffer.info.offset + buffer.info.size);
        boolean endOfStream = (buffer.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        // At end of stream with pending or partly filled data but an empty input, a one-frame
        // window (4 bytes for stereo) is opened so the loop runs and flushes the leftovers.
        if (endOfStream && (pendingBuffer != null && pendingBuffer.position() > 0 || outputChunk != null)) {
            if (data.remaining() <= 0) {
                data.position(0);
                data.limit(channelCount * 2);
            }
        }
        try {
            while (running && data.remaining() > 0) {
                int rate = getResampledRate(buffer.info.presentationTimeUs);
                ByteBuffer remainder = null;
                int remaining;
                // With no resampler the whole window goes to channel conversion in one pass, so no
                // input counts as left for the flush test.
                if (resampler == null) {
                    remainder = AudioPcmUtils.convertChannels(data, channelCount, config.channels);
                    remaining = 0;
                } else {
                    // fillBuffer is checked only when the rate is unchanged; a rate change or end
                    // of stream resamples whatever is pending.
                    if (rate != lastRate || AudioPcmUtils.fillBuffer(data, pendingBuffer) || endOfStream) {
                        if (rate != lastRate || endOfStream) {
                            if (pendingBuffer.position() <= 0) {
                                // With nothing pending the loop runs again, and getResampledRate
                                // can now swap the resampler.
                                continue;
                            }
                            pendingBuffer.flip();
                        }
                        resampler.resample(
                                pendingBuffer,
                                resampledBuffer,
                                pendingBuffer.remaining(),
                                rate != lastRate || endOfStream && data.remaining() <= 0);
                        remainder = AudioPcmUtils.convertChannels(resampledBuffer, channelCount, config.channels);
                        pendingBuffer.clear();
                    }
                    remaining = data.remaining();
                }
                if (remainder != null) {
                    // A partly filled chunk is sent only at end of stream with no input left;
                    // otherwise it waits for more data.
                    boolean flush = endOfStream && remaining <= 0;
                    while (running && remainder.remaining() > 0) {
                        if (outputChunk == null) {
                            outputChunk = obtainBuffer();
                        }

                        if (outputChunk == null) {
                            // No chunk was available, which happens once running is cleared or the
                            // wait is interrupted.
                            return;
                        }

                        if (AudioPcmUtils.fillBuffer(remainder, outputChunk.data) || flush) {
                            if (flush && outputChunk.data.position() > 0) {
                                outputChunk.data.flip();
                                outputChunk.info.size = outputChunk.data.remaining();
                            } else {
                                // A chunk that fillBuffer reports as filled is sent at full
                                // capacity.
                                outputChunk.info.size = outputChunk.data.capacity();
                            }

                            if (config.volume != 1) {
                                AudioPcmUtils.applyVolume(outputChunk.data, outputChunk.data, config.volume, 0, outputChunk.data.remaining(), 16);
                            }

                            int bufferSize;
                            if (effect != null) {
                                // The mixer is given the chunk's output time before mixing; a
                                // negative result keeps the chunk's current length.
                                outputChunk.info.presentationTimeUs = outputTimeUs;
                                outputChunk.timeUs = outputTimeUs;
                                bufferSize = effect.mixFrame(outputChunk, outputChunk);
                                if (bufferSize < 0) {
                                    bufferSize = outputChunk.data.remaining();
                                }
                            } else {
                                bufferSize = outputChunk.data.remaining();
                            }

                            if (bufferSize > 0) {
                                outputChunk.info.offset = 0;
                                outputChunk.info.size = bufferSize;
                                bytesWritten += bufferSize;
                                outputChunk.info.set(0, bufferSize,
                                        outputTimeUs, buffer.info.flags);
                                outputChunk.timeUs = outputTimeUs;
                                writeChunk(outputChunk);

                                long bytesPerSecond = config.sampleRate * config.channels * /* bytes per sample */2L;
                                // Output time comes from the total bytes, e.g. 44100 Hz stereo is
                                // 176400 bytes/s, so 4096 bytes gives 23219 us and 8192 gives
                                // 46439 us; advanceTimeUs then moves the clock by the 23220 us
                                // difference.
                                long addedTime = bytesWritten * 1_000_000L / bytesPerSecond;
                                outputTimeUs = advanceTimeUs(addedTime);
                            }
                            outputChunk = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            buffer.notifyListener();
        }
    }

    private void writeChunk(MediaBuffer chunk) {
        this.pcmOutput.requestSample(chunk);

        // In PcmProducer mode this checks the clock before the current chunk's time is added, so
        // generation ends on the chunk written after the clock reaches endTimeUs.
        if (this.reader != null && outputTimeUs >= endTimeUs) {
            this.reader.stop();
            signalEndOfStream();
        }

    }

    /**
     * Polls in 10 ms waits until a chunk is recycled or running is cleared; returns null when
     * stopped, when the pool stays empty or when the wait is interrupted.
     */
    private MediaBuffer obtainBuffer() {
        try {
            synchronized (bufferPool) {
                while (running && bufferPool.isEmpty()) {
                    bufferPool.wait(10);
                }

                if (!bufferPool.isEmpty()) {
                    return bufferPool.remove(0);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private void recycleBuffer(MediaBuffer buffer) {
        synchronized (bufferPool) {
            // After stop, returned chunks are left out of the pool instead of being reused.
            if (running) {
                buffer.data.clear();
                buffer.info.flags = 0;
                buffer.info.size = 0;

                bufferPool.add(buffer);
                // Wakes an obtainBuffer call that is waiting on the pool.
                bufferPool.notifyAll();
            }
        }
    }

    private MediaBufferListener bufferRecycler = new MediaBufferListener() {
        @Override
        public void onBufferReady(MediaBuffer buffer, boolean reset) {
            recycleBuffer(buffer);
        }
    };

    /**
     * Queues a MediaBuffer built from null and 0 on pcmOutput; called at decoder end of stream and
     * when PcmProducer output reaches endTimeUs.
     */
    private void signalEndOfStream() {
        if (pcmOutput != null) {
            pcmOutput.requestSample(new MediaBuffer(null, 0L));
        }
    }

    /**
     * Mutable request settings: a negative rangeEndUs means to the end of the file, volume 1 keeps
     * the level, volume 0 or less takes the PcmProducer path, and a null or empty speeds list
     * means no speed change.
     */
    public static class AudioProcessFormat {
        public int sampleRate;
        public int channels;
        public long rangeStartUs;
        public long rangeEndUs;
        public float volume;

        public List<SpeedConfig> speeds;

        public AudioProcessFormat(int sampleRate, int channels, long startTimeUs, long endTimeUs, float volume) {
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.rangeStartUs = startTimeUs;
            this.rangeEndUs = endTimeUs;
            this.volume = volume;
        }

        @Override
        public String toString() {
            return "AudioProcessFormat:" + hashCode() +
                    " <sampleRate:" + sampleRate +
                    " channels:" + channels +
                    " range:" + rangeStartUs + "~" + rangeEndUs +
                    " volume:" + volume +
                    " speeds:" + speeds +
                    ">";
        }
    }
}
