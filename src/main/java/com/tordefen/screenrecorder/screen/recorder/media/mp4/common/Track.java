package com.tordefen.screenrecorder.screen.recorder.media.mp4.common;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An MP4 track: identity, timescales, duration, edit lists, output format and sample table.
 * Everything except sampleTable is fixed at construction.
 */
public final class Track {

    /**
     * Four character code for the video media type.
     */
    public static final int TYPE_VIDEO = Mp4Util.fourCcToInt("vide");
    /**
     * Four character code for the audio media type.
     */
    public static final int TYPE_AUDIO = Mp4Util.fourCcToInt("soun");
    /**
     * Four character code for the text media type.
     */
    public static final int TYPE_TEXT = Mp4Util.fourCcToInt("text");
    /**
     * Four character code for the subtitle media type.
     */
    public static final int TYPE_SUBTITLE = Mp4Util.fourCcToInt("sbtl");
    /**
     * Four character code for the subtitle media type.
     */
    public static final int TYPE_SUBT = Mp4Util.fourCcToInt("subt");

    /**
     * The sample table of the track.
     */
    public SampleTable sampleTable;

    /**
     * Describes the output format of this track's samples.
     */
    public final TrackFormat format;


    public final int trackId;

    /**
     * The type of track. One of: {@link #TYPE_AUDIO}, {@link #TYPE_VIDEO}, {@link #TYPE_TEXT}, {@link #TYPE_SUBTITLE}
     * and {@link #TYPE_SUBT}.
     */
    public final int trackType;

    /**
     * The track timescale, defined as the number of time units that pass per second.
     */
    public final long timescale;

    /**
     * The movie timescale.
     */
    public final long movieTimescale;

    /**
     * The track duration, in microseconds.
     */
    public final long durationUs;

    /**
     * Gap/overlap timestamps.
     */
    public final long[] editTimestamps;

    /**
     * Scaled edit durations.
     */
    public final long[] editDurations;


    /**
     * Constructor to set all track info.
     *
     * @param trackId        A unique identifier for the track.
     * @param trackType      Type of the track. One of {@link #TYPE_VIDEO}, {@link #TYPE_AUDIO}, {@link #TYPE_TEXT},
     *                       {@link #TYPE_SUBTITLE} and {@link #TYPE_SUBT}.
     * @param timescale      The track's timescale. The number of time units that pass per second.
     * @param moveTimescale  The movie's timescale.
     * @param durationUs     The duration of the track in microseconds.
     * @param trackFormat    Format this track should output.
     * @param editTimestamps Edit timestamps.
     * @param editDurations  Edit durations.
     */
    public Track(int trackId, int trackType, long timescale, long moveTimescale, long durationUs,
                 TrackFormat trackFormat, long[] editTimestamps, long[] editDurations) {
        // The edit arrays are stored by reference, so later changes made by the caller show
        // through.
        this.trackId = trackId;
        this.trackType = trackType;
        this.timescale = timescale;
        this.movieTimescale = moveTimescale;
        this.durationUs = durationUs;
        this.format = trackFormat;
        this.editTimestamps = editTimestamps;
        this.editDurations = editDurations;
    }

    /**
     * Fields that do not apply to a media type hold -1. subsampleOffsetUs is Long.MAX_VALUE unless
     * a text format supplies one.
     */
    public static final class TrackFormat {

        /**
         * The mime type of the samples inside the track.
         */
        public final String mimeType;

        /**
         * The RFC 6381 codecs string, if known, null otherwise.
         */
        public final String codecs;

        /**
         * For video or audio samples, the peak bitrate in bits per second.
         */
        public int bitrate;

        /**
         * Always -1 for text formats.
         */
        public final int profile;

        /**
         * For video samples, the width in pixels. -1 for other media types.
         */
        public final int width;
        /**
         * For video samples, the height in pixels. -1 for other media types.
         */
        public final int height;

        /**
         * For video samples, the maximum size in bytes of a decodable sample in the track. -1 for other
         * media types.
         */
        public final int maxInputSize;
        /**
         * For video samples, the frame rate. -1 for other media types.
         */
        public final float frameRate;

        /**
         * For audio samples, the number of audio channels. -1 for other media types.
         */
        public final int channelCount;
        /**
         * For audio samples, the sample rate in Hz. -1 for other media types.
         */
        public final int sampleRate;

        /**
         * The language code.
         */
        public final String language;

        /**
         * For subtitle formats which need to use different timestamps for drawing, it needs to provided the subsample
         * time offset in microseconds.
         */
        public final long subsampleOffsetUs;

        /**
         * The decoder initialization data.
         */
        public final List<byte[]> initializationData;

        /**
         * false for every format built by the factories below.
         */
        public final boolean forced;

        /**
         * -1 for every format built by the factories below.
         */
        public final int encoderDelay;

        /**
         * -1 for every format built by the factories below.
         */
        public final int encoderPadding;

        /**
         * Not compared by equals.
         */
        public final long durationUs;

        public static TrackFormat createVideoFormat(String mimeType, String codecs,
                                                    int bitrate, int profile, long durationUs, int width, int height,
                                                    List<byte[]> initializationData, int maxInputSize, float pixelWidthHeightRatio) {
            // channelCount and sampleRate are -1, language is null and subsampleOffsetUs is
            // Long.MAX_VALUE.
            return new TrackFormat(mimeType, codecs, bitrate, profile, durationUs, width, height,
                    maxInputSize, pixelWidthHeightRatio, -1, -1, null, Long.MAX_VALUE, initializationData, false, -1, -1);
        }

        /**
         * width, height and maxInputSize are -1 and frameRate is -1.0F. subsampleOffsetUs is
         * Long.MAX_VALUE.
         */
        public static TrackFormat createAudioFormat(String mimeType, String codecs,
                                                    int bitrate, int profile, long durationUs, int channelCount, int sampleRate,
                                                    List<byte[]> initializationData, String language) {
            return new TrackFormat(mimeType, codecs, bitrate, profile, durationUs, -1, -1, -1,
                    -1.0F, channelCount, sampleRate, language, Long.MAX_VALUE, initializationData, false, -1, -1);
        }

        /**
         * Same as the overload below with subsampleOffsetUs Long.MAX_VALUE.
         */
        public static TrackFormat createTextFormat(String mimeType, String codecs,
                                                   int bitrate, long durationUs, String language) {
            return TrackFormat.createTextFormat(mimeType, codecs, bitrate, durationUs,
                    language, Long.MAX_VALUE);
        }

        public static TrackFormat createTextFormat(String mimeType, String codecs,
                                                   int bitrate, long durationUs, String language, long subsampleOffsetUs) {
            // Video and audio fields are -1, and there is no initialization data.
            return new TrackFormat(mimeType, codecs, bitrate, -1, durationUs, -1, -1, -1, -1.0F,
                    -1, -1, language, subsampleOffsetUs, null, false,
                    -1, -1);
        }

        TrackFormat(String mimeType, String codecs,
                    int bitrate, int profile, long durationUs, int width, int height,
                    int maxInputSize, float frameRate, int channelCount, int sampleRate, String language,
                    long subsampleOffsetUs, List<byte[]> initializationData, boolean forced, int encoderDelay, int encoderPadding) {
            this.mimeType = mimeType;
            this.codecs = codecs;
            this.bitrate = bitrate;
            this.profile = profile;
            this.durationUs = durationUs;
            this.width = width;
            this.height = height;
            this.maxInputSize = maxInputSize;
            this.frameRate = frameRate;
            this.channelCount = channelCount;
            this.sampleRate = sampleRate;
            this.language = language;
            this.subsampleOffsetUs = subsampleOffsetUs;
            // A null list becomes an empty list. That lets hashCode and equals call size() with no
            // null check.
            this.initializationData = initializationData == null ? Collections.<byte[]>emptyList() : initializationData;
            this.forced = forced;
            this.encoderDelay = encoderDelay;
            this.encoderPadding = encoderPadding;
        }

        @Override
        public String toString() {
            return "MediaFormat("
                    + mimeType + ", "
                    + codecs + ", "
                    + bitrate + ", "
                    + profile + ", "
                    + width + ", "
                    + height + ", "
                    + maxInputSize + ", "
                    + frameRate + ", "
                    + channelCount + ", "
                    + sampleRate + ", "
                    + language + ", "
                    + durationUs + ", "
                    + forced + ", "
                    + encoderDelay + ", "
                    + encoderPadding + ")";
        }

        /**
         * 0 means not yet computed. A format whose real hash is 0 is recomputed on every call.
         */
        private int cachedHashCode;

        @Override
        public int hashCode() {
            if (cachedHashCode == 0) {
                int result = 17;
                result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
                result = 31 * result + (codecs == null ? 0 : codecs.hashCode());
                result = 31 * result + bitrate;
                result = 31 * result + profile;
                result = 31 * result + width;
                result = 31 * result + height;
                result = 31 * result + maxInputSize;
                // Uses the raw bit pattern of frameRate, so different float bit patterns hash
                // differently.
                result = 31 * result + Float.floatToRawIntBits(frameRate);
                // Same constants as Boolean.hashCode.
                result = 31 * result + (forced ? 1231 : 1237);
                result = 31 * result + encoderDelay;
                result = 31 * result + encoderPadding;
                result = 31 * result + channelCount;
                result = 31 * result + sampleRate;
                result = 31 * result + (language == null ? 0 : language.hashCode());
                for (int i = 0; i < initializationData.size(); i++) {
                    result = 31 * result + Arrays.hashCode(initializationData.get(i));
                }
                cachedHashCode = result;
            }
            return cachedHashCode;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }

            TrackFormat other = (TrackFormat) obj;
            // Strings are compared with TextUtils.equals, which accepts nulls. durationUs and
            // subsampleOffsetUs are not compared.
            if (forced != other.forced
                    || bitrate != other.bitrate
                    || profile != other.profile
                    || width != other.width
                    || height != other.height
                    || maxInputSize != other.maxInputSize
                    || frameRate != other.frameRate
                    || encoderDelay != other.encoderDelay
                    || encoderPadding != other.encoderPadding
                    || channelCount != other.channelCount
                    || sampleRate != other.sampleRate
                    || !TextUtils.equals(mimeType, other.mimeType)
                    || !TextUtils.equals(language, other.language)
                    || !TextUtils.equals(codecs, other.codecs)
                    || initializationData.size() != other.initializationData.size()) {
                return false;
            }

            // Compares the contents of each byte array, not the references.
            for (int i = 0; i < initializationData.size(); i++) {
                if (!Arrays.equals(initializationData.get(i), other.initializationData.get(i))) {
                    return false;
                }
            }

            return true;
        }

    }


    /**
     * The table of sync and non-sync samples, with timestamps and file offsets.
     */
    public static final class SampleTable {

        /**
         * The number of samples in the table.
         */
        public final int sampleCount;

        /**
         * An array of flags of samples.
         */
        public final int[] flags;

        /**
         * An array of sample sizes for all samples in the table.
         */
        public final int[] sizes;

        /**
         * An array of sample offsets, one for each sample, in bytes.
         */
        public final long[] offsets;

        /**
         * An array of sample timestamps, one for each sample, in microseconds.
         */
        public final long[] timestamps;

        /**
         * The total duration of the samples in the table
         */
        public final long durationUs;

        /**
         * For subtitle formats which needs to use different timestamps for drawing, it is needed to provide the offsets
         * in microseconds.
         */
        public final long[] timestampOffsets;

        /**
         * Sample default size.
         */
        public final int defaultSampleSize;

        /**
         * The timestamps of the sync samples (flag bit 1 set), in microseconds.
         */
        public final long[] syncSampleTimes;

        /**
         * Every array except timestampOffsets must have the same length, one entry per sample.
         */
        public SampleTable(long[] offsets, int[] sizes, int defaultSampleSize, long[] timestamps, int[] flags,
                           long durationUs, long[] timestampOffsets) {
            if (sizes.length != timestamps.length || offsets.length != timestamps.length
                    || flags.length != timestamps.length) {
                throw new IllegalArgumentException();
            }

            this.offsets = offsets;
            this.sizes = sizes;
            this.defaultSampleSize = defaultSampleSize;
            this.timestamps = timestamps;
            this.flags = flags;
            this.durationUs = durationUs;
            this.timestampOffsets = timestampOffsets;
            // Equal to the length of every other per-sample array, as checked above.
            sampleCount = offsets.length;
            int syncCount = 0;
            for (int flag : flags) {
                if ((flag & 1) != 0) syncCount++;
            }
            syncSampleTimes = new long[syncCount];
            for (int i = 0, j = 0; i < sampleCount; i++) {
                if ((flags[i] & 1) != 0) syncSampleTimes[j++] = timestamps[i];
            }
        }

    }

}
