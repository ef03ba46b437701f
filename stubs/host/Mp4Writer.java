// Stand-in for the device's MPEG-4 writer (MediaMuxer), which the host (Robolectric) has not:
// Robolectric's MediaMuxer writes the samples one after another, with no boxes. As a device's
// writer does, this writes each sample into the file's mdat as it comes (H.264 with each start
// code turned into the NAL unit's length), the mdat's size left as the placeholder "????" while it
// records, and at stop hands the tracks on to mp4parser, which writes the MP4 anew: ftyp, the moov
// that describes each track (avc1 with its avcC, or mp4a with its esds, and the sample tables), the
// video turned by the orientation hint, and the mdat, which holds the samples alone (the 8 bytes that
// mp4parser pads its header with become a free box before it). Each track starts at time 0; one
// that got no sample is left out.
package host;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import dalvik.system.CloseGuard;

import org.mp4parser.Container;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderConfigDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.DecoderSpecificInfo;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.ESDescriptor;
import org.mp4parser.boxes.iso14496.part1.objectdescriptors.SLConfigDescriptor;
import org.mp4parser.boxes.iso14496.part12.FileTypeBox;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(MediaMuxer.class)
public class Mp4Writer {
    private static final Map<Long, Mp4Writer> writers = new ConcurrentHashMap<>();
    private static final AtomicLong handles = new AtomicLong();

    @RealObject
    private MediaMuxer muxer;
    private RandomAccessFile file;
    private int rotation;
    private final List<Track> tracks = new ArrayList<>();

    /** A track for mp4parser: its sample entry, its samples with their times (us) and its key frames. */
    private static class Track extends AbstractTrack {
        final boolean video;
        final SampleEntry entry;
        final TrackMetaData metaData = new TrackMetaData();
        final List<Sample> samples = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        final List<Long> keyFrames = new ArrayList<>();

        Track(String[] keys, Object[] values) {
            super(null);
            Map<String, Object> format = new HashMap<>();
            for (int i = 0; i < keys.length; i++) {
                format.put(keys[i], values[i]);
            }
            video = String.valueOf(format.get("mime")).startsWith("video/");
            metaData.setTimescale(video ? 90000 : integer(format, "sample-rate"));
            metaData.setWidth(integer(format, "width"));
            metaData.setHeight(integer(format, "height"));
            metaData.setVolume(video ? 0 : 1);
            entry = video ? avc1(format) : mp4a(format);
        }

        @Override
        public long[] getSampleDurations() {
            // each sample lasts until the next one; the last as long as the one before it
            long[] durations = new long[times.size()];
            for (int s = 0; s < durations.length; s++) {
                durations[s] = s + 1 < durations.length
                        ? Math.max(0, (times.get(s + 1) - times.get(s)) * metaData.getTimescale() / 1000000) : s > 0 ? durations[s - 1] : 0;
            }
            return durations;
        }

        @Override
        public long[] getSyncSamples() {
            return video ? keyFrames.stream().mapToLong(Long::longValue).toArray() : null;
        }

        @Override
        public List<SampleEntry> getSampleEntries() {
            return Collections.singletonList(entry);
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return video ? "vide" : "soun";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        new FileTypeBox("isom", 512, Arrays.asList("isom", "iso2", "avc1", "mp41")).getBox(file.getChannel());
        file.writeBytes("????mdat"); // the size is known at stop
        long handle = handles.incrementAndGet();
        writers.put(handle, this);
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mCloseGuard", CloseGuard.get());
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mLastTrackIndex", -1);
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mNativeObject", handle);
        ReflectionHelpers.setField(MediaMuxer.class, muxer, "mState", 0); // initialized
    }

    @Implementation
    protected static int nativeAddTrack(long handle, String[] keys, Object[] values) {
        Mp4Writer writer = writers.get(handle);
        writer.tracks.add(new Track(keys, values));
        return writer.tracks.size() - 1;
    }

    @Implementation
    protected static void nativeSetOrientationHint(long handle, int degrees) {
        writers.get(handle).rotation = degrees;
    }

    @Implementation
    protected static void nativeWriteSampleData(long handle, int trackIndex, ByteBuffer buffer, int offset, int size,
                                                long timeUs, int flags) {
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            return; // the codec data comes with the track's format
        }
        Mp4Writer writer = writers.get(handle);
        Track track = writer.tracks.get(trackIndex);
        byte[] data = new byte[size];
        buffer.duplicate().clear().position(offset).get(data);
        if (track.video) {
            List<byte[]> units = nalUnits(data);
            ByteBuffer lengths = ByteBuffer.allocate(units.stream().mapToInt(unit -> 4 + unit.length).sum());
            units.forEach(unit -> lengths.putInt(unit.length).put(unit));
            data = lengths.array();
        }
        synchronized (writer) {
            try {
                writer.file.write(data);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            track.samples.add(new SampleImpl(ByteBuffer.wrap(data), track.entry));
            track.times.add(timeUs);
            if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                track.keyFrames.add((long) track.samples.size());
            }
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Mp4Writer writer = writers.get(handle);
        Movie movie = new Movie();
        Matrix[] rotations = {Matrix.ROTATE_0, Matrix.ROTATE_90, Matrix.ROTATE_180, Matrix.ROTATE_270};
        for (Track track : writer.tracks) {
            track.metaData.setMatrix(track.video ? rotations[writer.rotation / 90 % 4] : Matrix.ROTATE_0);
            if (!track.samples.isEmpty()) {
                movie.addTrack(track);
            }
        }
        synchronized (writer) {
            try {
                Container mp4 = new DefaultMp4Builder().build(movie);
                writer.file.setLength(0);
                mp4.writeContainer(writer.file.getChannel());
                long mdat = 0;
                for (int box = 0; !mp4.getBoxes().get(box).getType().equals("mdat"); box++) {
                    mdat += mp4.getBoxes().get(box).getSize();
                }
                writer.file.seek(mdat);
                int size = writer.file.readInt();
                if (size != 1) { // a 32-bit size, then 8 zero bytes
                    writer.file.seek(mdat);
                    writer.file.writeInt(8);
                    writer.file.writeBytes("free");
                    writer.file.writeInt(size - 8);
                    writer.file.writeBytes("mdat");
                }
                writer.file.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    protected static void nativeRelease(long handle) {
        Mp4Writer writer = writers.remove(handle);
        try {
            writer.file.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The NAL units of H.264 data in start-code form; data without start codes is one unit. */
    private static List<byte[]> nalUnits(byte[] data) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 3 <= data.length; i++) {
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 1) {
                int end = i;
                while (start >= 0 && end > start && data[end - 1] == 0) {
                    end--; // the leading zero of a four-byte start code
                }
                if (start >= 0) {
                    units.add(Arrays.copyOfRange(data, start, end));
                }
                start = i + 3;
                i += 2;
            }
        }
        units.add(start < 0 ? data : Arrays.copyOfRange(data, start, data.length));
        return units;
    }

    private static int integer(Map<String, Object> format, String key) {
        return format.get(key) instanceof Integer ? (Integer) format.get(key) : 0;
    }

    private static byte[] bytes(Map<String, Object> format, String key) {
        ByteBuffer buffer = ((ByteBuffer) format.getOrDefault(key, ByteBuffer.allocate(0))).duplicate();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }

    /** The video's sample entry: its size, and its avcC from the SPS and PPS (csd-0, csd-1), taken as they are. */
    private static SampleEntry avc1(Map<String, Object> format) {
        byte[] sps = new byte[4];
        byte[] pps = new byte[0];
        for (String csd : new String[]{"csd-0", "csd-1"}) {
            for (byte[] nal : nalUnits(bytes(format, csd))) {
                if (nal.length > 0 && (nal[0] & 0x1f) == 7) {
                    sps = nal;
                } else if (nal.length > 0 && (nal[0] & 0x1f) == 8) {
                    pps = nal;
                }
            }
        }
        AvcConfigurationBox avcC = new AvcConfigurationBox();
        avcC.setConfigurationVersion(1);
        avcC.setAvcProfileIndication(sps[1] & 0xff);
        avcC.setProfileCompatibility(sps[2] & 0xff);
        avcC.setAvcLevelIndication(sps[3] & 0xff);
        avcC.setLengthSizeMinusOne(3);
        avcC.setSequenceParameterSets(Collections.singletonList(ByteBuffer.wrap(sps)));
        avcC.setPictureParameterSets(Collections.singletonList(ByteBuffer.wrap(pps)));
        VisualSampleEntry avc1 = new VisualSampleEntry("avc1");
        avc1.setWidth(integer(format, "width"));
        avc1.setHeight(integer(format, "height"));
        avc1.addBox(avcC);
        return avc1;
    }

    /** The sound's sample entry: its channels and rate, and its esds (AAC, an audio stream, its bit rate, csd-0). */
    private static SampleEntry mp4a(Map<String, Object> format) {
        DecoderSpecificInfo codecData = new DecoderSpecificInfo();
        codecData.setData(bytes(format, "csd-0"));
        DecoderConfigDescriptor decoder = new DecoderConfigDescriptor();
        decoder.setObjectTypeIndication(0x40);
        decoder.setStreamType(5);
        decoder.setMaxBitRate(integer(format, "bitrate"));
        decoder.setAvgBitRate(integer(format, "bitrate"));
        decoder.setDecoderSpecificInfo(codecData);
        SLConfigDescriptor sl = new SLConfigDescriptor();
        sl.setPredefined(2);
        ESDescriptor descriptor = new ESDescriptor();
        descriptor.setDecoderConfigDescriptor(decoder);
        descriptor.setSlConfigDescriptor(sl);
        ESDescriptorBox esds = new ESDescriptorBox();
        esds.setEsDescriptor(descriptor);
        AudioSampleEntry mp4a = new AudioSampleEntry("mp4a");
        mp4a.setChannelCount(integer(format, "channel-count"));
        mp4a.setSampleSize(16);
        mp4a.setSampleRate(integer(format, "sample-rate"));
        mp4a.addBox(esds);
        return mp4a;
    }
}
