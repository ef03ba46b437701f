// Stand-in for the device's MPEG-4 writer (MediaMuxer), which the host (Robolectric) has not:
// Robolectric's MediaMuxer writes the samples one after another, with no boxes. As a device's
// writer does, this writes an MP4 file: its ftyp, the samples in its mdat (H.264 with each start
// code turned into the NAL unit's length), and at stop the moov that describes each track (avc1
// with its avcC, or mp4a with its esds, and the sample tables), the video turned by the
// orientation hint. Each track starts at time 0.
package host;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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
    private long mdatStart;
    private int rotation;
    private final List<Track> tracks = new ArrayList<>();

    private static class Track {
        final Map<String, Object> format = new HashMap<>();
        final boolean video;
        final List<long[]> samples = new ArrayList<>(); // offset, size, time (us), key frame (1)

        Track(String[] keys, Object[] values) {
            for (int i = 0; i < keys.length; i++) {
                format.put(keys[i], values[i]);
            }
            video = String.valueOf(format.get("mime")).startsWith("video/");
        }

        int integer(String key) {
            return format.get(key) instanceof Integer ? (Integer) format.get(key) : 0;
        }
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        file = new RandomAccessFile(path, "rw");
        file.setLength(0);
        file.write(new Box("ftyp").chars("isom").i32(512).chars("isomiso2avc1mp41").toBytes());
        mdatStart = file.getFilePointer();
        file.write(new Box("mdat").toBytes());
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
        ByteBuffer source = buffer.duplicate();
        source.clear();
        source.position(offset);
        source.get(data);
        if (track.video) {
            Box lengths = new Box(null);
            for (byte[] nal : nalUnits(data)) {
                lengths.i32(nal.length).bytes(nal);
            }
            data = lengths.toBytes();
        }
        synchronized (writer) {
            try {
                long at = writer.file.getFilePointer();
                writer.file.write(data);
                track.samples.add(new long[]{at, data.length, timeUs, (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ? 1 : 0});
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Mp4Writer writer = writers.get(handle);
        synchronized (writer) {
            try {
                long end = writer.file.getFilePointer();
                writer.file.seek(writer.mdatStart);
                writer.file.writeInt((int) (end - writer.mdatStart));
                writer.file.seek(end);
                writer.file.write(writer.moov());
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

    private byte[] moov() {
        long durationMs = 0;
        Box moov = new Box("moov");
        List<Box> traks = new ArrayList<>();
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            List<long[]> samples = track.samples;
            long timescale = track.video ? 90000 : track.integer("sample-rate");
            // each sample lasts until the next one; the last as long as the one before it
            long[] deltas = new long[samples.size()];
            long duration = 0;
            for (int s = 0; s < samples.size(); s++) {
                deltas[s] = s + 1 < samples.size()
                        ? Math.max(0, (samples.get(s + 1)[2] - samples.get(s)[2]) * timescale / 1000000) : s > 0 ? deltas[s - 1] : 0;
                duration += deltas[s];
            }
            durationMs = Math.max(durationMs, duration * 1000 / timescale);
            Box stts = new Box("stts").i32(0);
            List<long[]> runs = new ArrayList<>();
            for (long delta : deltas) {
                if (runs.isEmpty() || runs.get(runs.size() - 1)[1] != delta) {
                    runs.add(new long[]{0, delta});
                }
                runs.get(runs.size() - 1)[0]++;
            }
            stts.i32(runs.size());
            for (long[] run : runs) {
                stts.i32(run[0]).i32(run[1]);
            }
            Box stss = new Box("stss").i32(0);
            Box stsz = new Box("stsz").i32(0).i32(0).i32(samples.size());
            Box stco = new Box("stco").i32(0).i32(samples.size());
            List<Integer> keyFrames = new ArrayList<>();
            for (int s = 0; s < samples.size(); s++) {
                stsz.i32(samples.get(s)[1]);
                stco.i32(samples.get(s)[0]);
                if (samples.get(s)[3] == 1) {
                    keyFrames.add(s + 1);
                }
            }
            stss.i32(keyFrames.size());
            for (int keyFrame : keyFrames) {
                stss.i32(keyFrame);
            }
            Box stbl = new Box("stbl").add(new Box("stsd").i32(0).i32(1).add(track.video ? avc1(track) : mp4a(track)))
                    .add(stts);
            if (track.video) {
                stbl.add(stss);
            }
            stbl.add(stsz).add(new Box("stsc").i32(0).i32(1).i32(1).i32(1).i32(1)).add(stco);
            Box minf = new Box("minf").add(track.video ? new Box("vmhd").i32(1).i32(0).i32(0) : new Box("smhd").i32(0).i32(0))
                    .add(new Box("dinf").add(new Box("dref").i32(0).i32(1).add(new Box("url ").i32(1)))).add(stbl);
            Box mdia = new Box("mdia").add(new Box("mdhd").i32(0).i32(0).i32(0).i32(timescale).i32(duration).i16(0x55c4).i16(0))
                    .add(new Box("hdlr").i32(0).i32(0).chars(track.video ? "vide" : "soun").i32(0).i32(0).i32(0)
                            .chars(track.video ? "VideoHandle" : "SoundHandle").i8(0))
                    .add(minf);
            Box tkhd = new Box("tkhd").i32(3).i32(0).i32(0).i32(i + 1).i32(0).i32(duration * 1000 / timescale).i32(0).i32(0)
                    .i16(0).i16(0).i16(track.video ? 0 : 0x100).i16(0);
            matrix(tkhd, track.video ? rotation : 0).i32((long) track.integer("width") << 16).i32((long) track.integer("height") << 16);
            traks.add(new Box("trak").add(tkhd).add(mdia));
        }
        Box mvhd = new Box("mvhd").i32(0).i32(0).i32(0).i32(1000).i32(durationMs).i32(0x10000).i16(0x100).i16(0).i32(0).i32(0);
        matrix(mvhd, 0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(tracks.size() + 1);
        moov.add(mvhd);
        for (Box trak : traks) {
            moov.add(trak);
        }
        return moov.toBytes();
    }

    private static Box matrix(Box box, int degrees) {
        int cos = degrees == 0 ? 0x10000 : degrees == 180 ? -0x10000 : 0;
        int sin = degrees == 90 ? 0x10000 : degrees == 270 ? -0x10000 : 0;
        return box.i32(cos).i32(sin).i32(0).i32(-sin).i32(cos).i32(0).i32(0).i32(0).i32(0x40000000);
    }

    private static Box avc1(Track track) {
        byte[] sps = new byte[4];
        byte[] pps = new byte[0];
        for (String csd : new String[]{"csd-0", "csd-1"}) {
            if (track.format.get(csd) instanceof ByteBuffer) {
                ByteBuffer buffer = ((ByteBuffer) track.format.get(csd)).duplicate();
                byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                for (byte[] nal : nalUnits(data)) {
                    if ((nal[0] & 0x1f) == 7) {
                        sps = nal;
                    } else if ((nal[0] & 0x1f) == 8) {
                        pps = nal;
                    }
                }
            }
        }
        Box avcC = new Box("avcC").i8(1).i8(sps[1]).i8(sps[2]).i8(sps[3]).i8(0xff).i8(0xe1).i16(sps.length).bytes(sps)
                .i8(1).i16(pps.length).bytes(pps);
        return new Box("avc1").i32(0).i16(0).i16(1).i32(0).i32(0).i32(0).i32(0)
                .i16(track.integer("width")).i16(track.integer("height")).i32(0x480000).i32(0x480000).i32(0).i16(1)
                .bytes(new byte[32]).i16(0x18).i16(0xffff).add(avcC);
    }

    private static Box mp4a(Track track) {
        byte[] csd = new byte[0];
        if (track.format.get("csd-0") instanceof ByteBuffer) {
            ByteBuffer buffer = ((ByteBuffer) track.format.get("csd-0")).duplicate();
            csd = new byte[buffer.remaining()];
            buffer.get(csd);
        }
        int bitrate = track.integer("bitrate");
        // ES descriptor: the decoder config (AAC, an audio stream, its bit rate, the codec data), the SL config
        Box esds = new Box("esds").i32(0).i8(3).i8(23 + csd.length).i16(0).i8(0)
                .i8(4).i8(15 + csd.length).i8(0x40).i8(0x15).i8(0).i16(0).i32(bitrate).i32(bitrate)
                .i8(5).i8(csd.length).bytes(csd).i8(6).i8(1).i8(2);
        return new Box("mp4a").i32(0).i16(0).i16(1).i32(0).i32(0).i16(track.integer("channel-count")).i16(16).i32(0)
                .i32((long) track.integer("sample-rate") << 16).add(esds);
    }

    /** A box: its type, then what is written into it; its size goes in front. */
    private static final class Box {
        private final String type;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Box(String type) {
            this.type = type;
        }

        Box i8(int value) {
            out.write(value);
            return this;
        }

        Box i16(int value) {
            return i8(value >> 8).i8(value);
        }

        Box i32(long value) {
            return i16((int) (value >> 16)).i16((int) value);
        }

        Box bytes(byte[] data) {
            out.write(data, 0, data.length);
            return this;
        }

        Box chars(String text) {
            return bytes(text.getBytes(StandardCharsets.US_ASCII));
        }

        Box add(Box child) {
            return bytes(child.toBytes());
        }

        byte[] toBytes() {
            if (type == null) {
                return out.toByteArray();
            }
            return new Box(null).i32(out.size() + 8).chars(type).bytes(out.toByteArray()).out.toByteArray();
        }
    }
}
