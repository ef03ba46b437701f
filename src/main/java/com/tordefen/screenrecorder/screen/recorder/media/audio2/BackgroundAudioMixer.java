/*
 * Mixes background music into a stream of PCM frames according to where each clip belongs on the
 * video timeline. Clips are sorted by video start. For every source frame, mixFrame picks the clip
 * whose video range covers the frame's timestamp and starts an AudioFileProcessor that decodes
 * that file at the mixer's sample rate and channel count. It then pulls the decoded output from a
 * small queue filled by the processor's callbacks. The queue, the current processor and the end
 * flag are guarded by this object's monitor, with wait/notifyAll used in both directions;
 * prepare() must run before any clip can start, and release() stops mixing for good.
 */
package com.tordefen.screenrecorder.screen.recorder.media.audio2;

import android.media.MediaFormat;
import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.transcode.BaseProcessor;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaBuffer;
import com.tordefen.screenrecorder.screen.recorder.media.util.TimeRangeUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This is the audio mixer, combining background audio with original mix pts.
 */
public class BackgroundAudioMixer {
    /**
     * Gate for starting clips and accepting decoded frames; cleared by release.
     */
    private boolean prepared = false;
    private boolean released = false;
    /**
     * Sorted in place by the constructor and shrunk as clips end or fail to start.
     */
    private List<MixTrack> mixes;
    private MixTrack currentMix;
    /**
     * Decoder for currentMix; frames from any other processor are not queued.
     */
    private AudioFileProcessor currentTrack;
    /**
     * Decoded background frames, held to at most five by onBufferReady.
     */
    private final List<MediaBuffer> pendingFrames = new ArrayList<>();
    private boolean inputEnded = false;

    private AudioFileProcessor.AudioPcmProcessFormat trackFormat;
    /**
     * Heap buffer sized to each source frame and zero-filled, so any part without background data
     * mixes as silence.
     */
    private ByteBuffer mixBuffer;

    public BackgroundAudioMixer(List<MixTrack> mixes, int sampleRate, int channelCount) {
        this.mixes = mixes;
        // Sorts the caller's list in place; the comparator clamps the start difference to -1, 0 or
        // 1, so a gap of 3,000,000 us yields 1 rather than an int cast of a long.
        Collections.sort(this.mixes, new Comparator<MixTrack>() {
            @Override
            public int compare(MixTrack o1, MixTrack o2) {
                return compareByStart(o1, o2);
            }

            public int compareByStart(MixTrack t1, MixTrack t2) {
                return (int) Math.max(Math.min(TimeRangeUtil.getStart(t1.videoRange) - TimeRangeUtil.getStart(t2.videoRange), 1L), -1L);
            }
        });
        trackFormat = new AudioFileProcessor.AudioPcmProcessFormat();
        trackFormat.sampleRate = sampleRate;
        trackFormat.channels = channelCount;
    }

    public boolean prepare() {
        if (released) throw new IllegalStateException("BackgroundAudioMixer has been released!");
        prepared = true;
        return true;
    }

    public synchronized void release() {
        released = true;
        prepared = false;
        clearPending();
    }

    public int getSampleRate() {
        return trackFormat.sampleRate;
    }

    public int getChannelCount() {
        return trackFormat.channels;
    }

    /**
     * Configures the shared format from the clip, replaces any earlier processor and resets both
     * end flags before decoding begins.
     */
    private synchronized boolean startMix(MixTrack track) {
        if (!prepared) return false;

        Pair<Long, Long> range = track.musicRange;
        // A null music range becomes -1 for both bounds.
        trackFormat.rangeStartUs = range != null ? range.first : -1;
        trackFormat.rangeEndUs = range != null ? range.second : -1;
        trackFormat.volume = track.volume;
        trackFormat.loop = track.loop;

        clearPending();
        currentTrack = new AudioFileProcessor(track.path, trackFormat, false);
        currentTrack.setListener(processorListener);
        mixExhausted = false;
        inputEnded = false;
        // Wakes producers still blocked on the old processor so they see it was replaced.
        notifyAll();
        if (!currentTrack.prepare()) {
            currentTrack.release();
            currentTrack = null;
            return false;
        }

        return true;
    }

    private synchronized void clearPending() {
        if (currentTrack != null) {
            // The listener is detached before release, and queued frames are signalled and
            // dropped.
            currentTrack.setListener(null);
            currentTrack.release();
            currentTrack = null;
        }

        for (MediaBuffer buffer : pendingFrames) {
            buffer.notifyListener();
        }
        pendingFrames.clear();
        notifyAll();
    }

    private BaseProcessor.ProcessorListener processorListener = new BaseProcessor.ProcessorListener() {
        @Override
        public void onFormatChanged(BaseProcessor decoder, MediaFormat format, boolean audio) {}

        @Override
        public void onBufferReady(BaseProcessor decoder, MediaBuffer mediaBuffer, boolean audio) {
            synchronized (BackgroundAudioMixer.this) {
                // After release, frames are signalled back at once.
                if (!prepared) {
                    mediaBuffer.notifyListener();
                    return;
                }

                if (decoder == currentTrack) {
                    try {
                        // Back-pressure: the decoder thread blocks while five frames are queued,
                        // until mixFrame drains one or the clip is replaced.
                        while (prepared && decoder == currentTrack && pendingFrames.size() >= 5) {
                            BackgroundAudioMixer.this.wait();
                        }
                    } catch (InterruptedException e) {
                    }

                    // Rechecked after waiting, since the clip may have changed meanwhile.
                    if (prepared && decoder == currentTrack) {
                        pendingFrames.add(mediaBuffer);
                        BackgroundAudioMixer.this.notifyAll();
                    } else {
                        mediaBuffer.notifyListener();
                    }
                }
            }
        }

        @Override
        public void onEndOfStream(BaseProcessor decoder, boolean audio) {}

        @Override
        public void onStopped(BaseProcessor decoder, boolean audio) {
            synchronized (BackgroundAudioMixer.this) {
                if (decoder == currentTrack) {
                    inputEnded = true;
                }
            }
        }

        @Override
        public void onError(BaseProcessor decoder, Exception e, boolean audio) {
            synchronized (BackgroundAudioMixer.this) {
                if (decoder == currentTrack) {
                    inputEnded = true;
                }
            }
        }
    };

    /**
     * Handed to AudioPcmUtils.mixBuffers with the background first and the source second.
     */
    private final ByteBuffer[] mixBuffers = new ByteBuffer[2];
    /**
     * Set once the current clip has no more data; later frames in that clip's range return -1.
     */
    private boolean mixExhausted = false;

    /**
     * Returns -1 when no clip applies to src, 0 when mixing is abandoned because the mixer is not
     * prepared or the wait was interrupted, else the result of AudioPcmUtils.mixBuffers into dst.
     */
    public int mixFrame(MediaBuffer src, MediaBuffer dst) {
        // A clip whose video range lies before this frame is retired.
        if (currentMix != null && TimeRangeUtil.isAfter(src.timeUs, currentMix.videoRange)) {
            mixes.remove(currentMix);
            currentMix = null;
        }

        if (mixes.isEmpty()) return -1;

        if (currentMix == null) {
            // Mixes whose video range has already passed are dropped before the next one is chosen.
            while (!mixes.isEmpty() && TimeRangeUtil.isAfter(src.timeUs, mixes.get(0).videoRange)) {
                mixes.remove(0);
            }
            if (mixes.isEmpty()) return -1;

            MixTrack mix = mixes.get(0);
            // A frame before the next clip's range gets no mix, and the clip waits for later
            // frames.
            if (!TimeRangeUtil.isWithin(src.timeUs, mix.videoRange)) return -1;

            // A clip whose file cannot be prepared is dropped for good.
            if (!startMix(mix)) {
                mixes.remove(mix);
                return -1;
            }

            currentMix = mix;
        }

        if (mixExhausted) return -1;

        synchronized (this) {
            // Grows to the source capacity only when too small; the limit is set to the source's
            // remaining bytes.
            if (mixBuffer == null || mixBuffer.capacity() < src.data.remaining()) {
                mixBuffer = ByteBuffer.allocate(src.data.capacity());
            }
            mixBuffer.clear();
            mixBuffer.position(0);
            mixBuffer.limit(src.data.remaining());
            Arrays.fill(mixBuffer.array(), (byte) 0);

            // Keeps taking queued frames until fillBuffer reports true or background input has
            // ended.
            boolean hasData;
            do {
                if (!prepared) return 0;

                try {
                    // Polls in 10 ms steps until background data arrives, input ends or the mixer
                    // is released.
                    while (prepared && pendingFrames.isEmpty() && !inputEnded) {
                        wait(10);
                    }
                } catch (InterruptedException e) {
                }

                if (!prepared || (!inputEnded && pendingFrames.isEmpty())) return 0;

                hasData = false;
                if (!pendingFrames.isEmpty()) {
                    // Frames are drained across calls; a frame is removed, and a blocked producer
                    // woken, only when its data is used up.
                    MediaBuffer mixed = pendingFrames.get(0);
                    hasData = AudioPcmUtils.fillBuffer(mixed.data, mixBuffer);
                    if (mixed.data.remaining() <= 0) {
                        mixed.notifyListener();
                        pendingFrames.remove(mixed);
                        notifyAll();
                    }
                }

                // Background input is over: mix silence for the rest of this frame.
                if (!hasData && inputEnded) {
                    mixExhausted = true;
                    mixBuffer.clear();
                    mixBuffer.limit(src.data.remaining());
                    hasData = true;
                }
            } while (!hasData);

            mixBuffers[0] = mixBuffer;
            mixBuffers[1] = src.data;
            return AudioPcmUtils.mixBuffers(mixBuffers, dst.data);
        }
    }
}
