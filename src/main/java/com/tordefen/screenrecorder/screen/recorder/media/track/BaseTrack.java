/*
 * Holds a track's properties taken from its MediaFormat, together with a sample table. The table
 * stores each sample's shifted offset and size, run-length-encoded timestamp deltas in timescale
 * units, and 1-based sync sample numbers. Subclasses call addSample from readSample while scanning
 * a file. setSampleTable clears everything and rebuilds it from a ready Track.SampleTable. Audio
 * tracks use their sample rate as timescale and all others use 90000. The getters return the live
 * lists themselves.
 */
package com.tordefen.screenrecorder.screen.recorder.media.track;

import android.media.MediaFormat;

import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Track;
import com.tordefen.screenrecorder.screen.recorder.media.source.FileSource;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseTrack {

    private long timeOffset = 0;
    private MediaFormat format;
    private List<Sample> samples = new ArrayList<>();
    private int timescale = 90000;
    private List<int[]> sampleDeltas = new ArrayList<>();
    private List<Integer> syncSamples = new ArrayList<>();
    private int lastDelta = -1;
    /**
     * A value of -1 means no sample has been added yet, so the first sample's delta is 0.
     */
    private long lastDts = -1;
    private long lastSampleTime = 0;

    private boolean audio;
    private int width;
    private int height;
    private int sampleRate;
    private int channelCount;

    public BaseTrack(MediaFormat format) {
        timescale = 90000;
        this.format = format;

        String mime = format.getString(MediaFormat.KEY_MIME);
        audio = mime.startsWith("audio/");
        if (audio) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            timescale = sampleRate;
        } else {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
        }
    }

    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setSampleTable(Track.SampleTable sampleTable) {
        lastDts = -1;
        lastDelta = -1;
        sampleDeltas.clear();
        samples.clear();
        syncSamples.clear();
        // A null or empty table leaves the track with empty lists after the reset above.
        if (sampleTable == null || sampleTable.sampleCount <= 0) return;
        for (int i = 0; i < sampleTable.sampleCount; i++) {
            addSample(sampleTable.offsets[i], sampleTable.sizes[i], sampleTable.timestamps[i], sampleTable.flags[i] == 1);
        }
    }

    public MediaFormat getFormat() {
        return format;
    }

    public List<Sample> getSamples() {
        return samples;
    }

    public long getLastSampleTime() {
        return lastSampleTime;
    }

    public void setLastSampleTime(long lastSampleTime) {
        this.lastSampleTime = lastSampleTime;
    }

    public boolean isAudio() {
        return audio;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public int getTimescale() {
        return timescale;
    }

    public List<int[]> getSampleDeltas() {
        return sampleDeltas;
    }

    public List<Integer> getSyncSampleNumbers() {
        return syncSamples;
    }

    public abstract long readSample(FileSource source, int bufferSize);

    public abstract boolean isSyncSample(byte[] header);

    public abstract byte[] getCodecSpecificData();

    public abstract int getCodecSpecificSize();

    void addSample(long offset, int size, long pts, boolean sync) {
        if (lastDts < 0) {
            lastDts = pts;
        }

        // Converts the microsecond gap into timescale units, rounding to nearest. At 90000, a gap
        // of 33333 µs gives (2999970000 + 500000) / 1000000 = 3000.
        int delta = (int) (((pts - lastDts) * timescale + 500000L) / 1000000L);

        // Runs are stored as {count, delta}. Timestamps 0, 33333, 66666 and 99999 at 90000 give
        // {1, 0} and then {3, 3000}.
        if (lastDelta != delta) {
            sampleDeltas.add(new int[] {
                    1, delta
            });
        } else {
            sampleDeltas.get(sampleDeltas.size() - 1)[0]++;
        }

        lastDelta = delta;
        lastDts = pts;
        // The timeUs field receives the byte offset minus timeOffset, not a time.
        samples.add(new Sample(offset - timeOffset, size));

        lastSampleTime = pts;

        if (sync) {
            // The number is read after the add, which makes sync sample numbers 1-based.
            syncSamples.add(samples.size());
        }
    }

    static int readBigEndianInt(byte[] data) {
        if (data.length < 4) {
            throw new IllegalArgumentException("data.length < 4");
        }
        // The masks prevent sign extension, so bytes 00 00 01 00 give 256.
        return (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
    }

    /**
     * This is a non-static inner class, so each Sample is tied to the BaseTrack that created it.
     */
    public class Sample {

        public long timeUs;
        public int size;

        Sample(long timeUs, int size) {
            this.timeUs = timeUs;
            this.size = size;
        }
    }
}
