package com.tordefen.screenrecorder.screen.recorder.media.extractor;

import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.ByteReader;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Mp4Util;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Track;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the tracks of an MP4 file from its moov box: for each video and audio track, its format
 * and its sample table (offsets, sizes, timestamps and sync flags), and the start of the mdat
 * payload.
 */
public class MediaInfoExtractor {

    private static final int MOOV = Mp4Util.fourCcToInt("moov");
    private static final int MDAT = Mp4Util.fourCcToInt("mdat");
    private static final int MVHD = Mp4Util.fourCcToInt("mvhd");
    private static final int TRAK = Mp4Util.fourCcToInt("trak");
    private static final int TKHD = Mp4Util.fourCcToInt("tkhd");
    private static final int MDIA = Mp4Util.fourCcToInt("mdia");
    private static final int MDHD = Mp4Util.fourCcToInt("mdhd");
    private static final int HDLR = Mp4Util.fourCcToInt("hdlr");
    private static final int MINF = Mp4Util.fourCcToInt("minf");
    private static final int STBL = Mp4Util.fourCcToInt("stbl");
    private static final int STSD = Mp4Util.fourCcToInt("stsd");
    private static final int STTS = Mp4Util.fourCcToInt("stts");
    private static final int CTTS = Mp4Util.fourCcToInt("ctts");
    private static final int STSS = Mp4Util.fourCcToInt("stss");
    private static final int STSZ = Mp4Util.fourCcToInt("stsz");
    private static final int STSC = Mp4Util.fourCcToInt("stsc");
    private static final int STCO = Mp4Util.fourCcToInt("stco");
    private static final int CO64 = Mp4Util.fourCcToInt("co64");

    private final List<Track> tracks = new ArrayList<>();
    private long dataStartPosition = -1;
    private long movieTimescale = 1000;

    public void setDataSource(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            read(file.getChannel());
        } finally {
            file.close();
        }
    }

    public void setDataSource(FileDescriptor fd) throws IOException {
        FileInputStream in = new FileInputStream(fd);
        FileChannel channel = in.getChannel();
        long position = channel.position();
        try {
            channel.position(0);
            read(channel);
        } finally {
            channel.position(position);
        }
    }

    public Track getVideoTrack() {
        return trackOfType(Track.TYPE_VIDEO);
    }

    public Track getAudioTrack() {
        return trackOfType(Track.TYPE_AUDIO);
    }

    /** File offset of the mdat payload, or -1 when the file has none. */
    public long getDataStartPosition() {
        return dataStartPosition;
    }

    private Track trackOfType(int type) {
        for (Track track : tracks) {
            if (track.trackType == type) {
                return track;
            }
        }
        return null;
    }

    private void read(FileChannel channel) throws IOException {
        tracks.clear();
        dataStartPosition = -1;
        long size = channel.size();
        long position = 0;
        ByteBuffer header = ByteBuffer.allocate(16);
        while (position + 8 <= size) {
            header.clear();
            header.limit(8);
            channel.read(header, position);
            header.flip();
            long boxSize = header.getInt() & 0xffffffffL;
            int type = header.getInt();
            int headerSize = 8;
            if (boxSize == 1) {
                header.clear();
                header.limit(8);
                channel.read(header, position + 8);
                header.flip();
                boxSize = header.getLong();
                headerSize = 16;
            } else if (boxSize == 0) {
                boxSize = size - position;
            }
            if (boxSize < headerSize) {
                break;
            }
            if (type == MDAT && dataStartPosition < 0) {
                dataStartPosition = position + headerSize;
            } else if (type == MOOV) {
                int payload = (int) (boxSize - headerSize);
                ByteReader reader = new ByteReader(payload);
                ByteBuffer buffer = ByteBuffer.wrap(reader.data);
                while (buffer.hasRemaining() && channel.read(buffer, position + headerSize + buffer.position()) > 0) {
                    // keep reading until the moov payload is in
                }
                parseMoov(reader, payload);
            }
            position += boxSize;
        }
        if (tracks.isEmpty()) {
            throw new IOException("no tracks found");
        }
    }

    /** Calls back for each child box between start and end: its type, payload start and end. */
    private interface BoxVisitor {
        void visit(int type, int start, int end);
    }

    private static void forEachBox(ByteReader r, int start, int end, BoxVisitor visitor) {
        int pos = start;
        while (pos + 8 <= end) {
            r.setPosition(pos);
            long size = r.readUnsignedInt();
            int type = r.readInt();
            int headerSize = 8;
            if (size == 1) {
                size = r.readLong();
                headerSize = 16;
            } else if (size == 0) {
                size = end - pos;
            }
            if (size < headerSize || pos + size > end) {
                return;
            }
            visitor.visit(type, pos + headerSize, (int) (pos + size));
            pos += size;
        }
    }

    private void parseMoov(final ByteReader r, int length) {
        forEachBox(r, 0, length, new BoxVisitor() {
            @Override
            public void visit(int type, int start, int end) {
                if (type == MVHD) {
                    r.setPosition(start);
                    int version = r.readInt() >>> 24;
                    r.skipBytes(version == 1 ? 16 : 8);
                    movieTimescale = r.readUnsignedInt();
                } else if (type == TRAK) {
                    Track track = parseTrak(r, start, end);
                    if (track != null) {
                        tracks.add(track);
                    }
                }
            }
        });
    }

    /** What is read from one trak box. */
    private static final class TrakInfo {
        int trackId;
        int handler;
        long timescale;
        long duration;
        String mime;
        int width = -1;
        int height = -1;
        int channelCount = -1;
        int sampleRate = -1;
        long[] chunkOffsets;
        int[] stscFirstChunk;
        int[] stscSamplesPerChunk;
        int[] sizes;
        int defaultSampleSize;
        int[] sttsCounts;
        int[] sttsDeltas;
        int[] cttsCounts;
        int[] cttsOffsets;
        int[] syncSamples;
    }

    private Track parseTrak(final ByteReader r, int start, int end) {
        final TrakInfo info = new TrakInfo();
        final BoxVisitor[] visitor = new BoxVisitor[1];
        visitor[0] = new BoxVisitor() {
            @Override
            public void visit(int type, int boxStart, int boxEnd) {
                r.setPosition(boxStart);
                if (type == MDIA || type == MINF || type == STBL) {
                    forEachBox(r, boxStart, boxEnd, visitor[0]);
                } else if (type == TKHD) {
                    int version = r.readInt() >>> 24;
                    r.skipBytes(version == 1 ? 16 : 8);
                    info.trackId = r.readInt();
                } else if (type == MDHD) {
                    int version = r.readInt() >>> 24;
                    r.skipBytes(version == 1 ? 16 : 8);
                    info.timescale = r.readUnsignedInt();
                    info.duration = version == 1 ? r.readLong() : r.readUnsignedInt();
                } else if (type == HDLR) {
                    r.skipBytes(8);
                    info.handler = r.readInt();
                } else if (type == STSD) {
                    r.skipBytes(8);
                    r.skipBytes(4);
                    String codec = r.readString(4);
                    if (info.handler == Track.TYPE_VIDEO) {
                        info.mime = codec.startsWith("avc") ? "video/avc" : codec.startsWith("hvc") || codec.startsWith("hev") ? "video/hevc" : "video/" + codec;
                        r.skipBytes(6 + 2 + 16);
                        info.width = r.readUnsignedShort();
                        info.height = r.readUnsignedShort();
                    } else if (info.handler == Track.TYPE_AUDIO) {
                        info.mime = codec.equals("mp4a") ? "audio/mp4a-latm" : "audio/" + codec;
                        r.skipBytes(6 + 2 + 8);
                        info.channelCount = r.readUnsignedShort();
                        r.skipBytes(2 + 4);
                        info.sampleRate = (int) (r.readUnsignedInt() >> 16);
                    }
                } else if (type == STTS || type == CTTS) {
                    r.skipBytes(4);
                    int n = r.readInt();
                    int[] counts = new int[n];
                    int[] values = new int[n];
                    for (int i = 0; i < n; i++) {
                        counts[i] = r.readInt();
                        values[i] = r.readInt();
                    }
                    if (type == STTS) {
                        info.sttsCounts = counts;
                        info.sttsDeltas = values;
                    } else {
                        info.cttsCounts = counts;
                        info.cttsOffsets = values;
                    }
                } else if (type == STSS) {
                    r.skipBytes(4);
                    int n = r.readInt();
                    info.syncSamples = new int[n];
                    for (int i = 0; i < n; i++) {
                        info.syncSamples[i] = r.readInt();
                    }
                } else if (type == STSZ) {
                    r.skipBytes(4);
                    info.defaultSampleSize = r.readInt();
                    int n = r.readInt();
                    info.sizes = new int[n];
                    for (int i = 0; i < n; i++) {
                        info.sizes[i] = info.defaultSampleSize != 0 ? info.defaultSampleSize : r.readInt();
                    }
                } else if (type == STSC) {
                    r.skipBytes(4);
                    int n = r.readInt();
                    info.stscFirstChunk = new int[n];
                    info.stscSamplesPerChunk = new int[n];
                    for (int i = 0; i < n; i++) {
                        info.stscFirstChunk[i] = r.readInt();
                        info.stscSamplesPerChunk[i] = r.readInt();
                        r.skipBytes(4);
                    }
                } else if (type == STCO || type == CO64) {
                    r.skipBytes(4);
                    int n = r.readInt();
                    info.chunkOffsets = new long[n];
                    for (int i = 0; i < n; i++) {
                        info.chunkOffsets[i] = type == CO64 ? r.readLong() : r.readUnsignedInt();
                    }
                }
            }
        };
        forEachBox(r, start, end, visitor[0]);
        if ((info.handler != Track.TYPE_VIDEO && info.handler != Track.TYPE_AUDIO) || info.sizes == null
                || info.chunkOffsets == null || info.stscFirstChunk == null || info.sttsCounts == null || info.timescale <= 0) {
            return null;
        }
        long durationUs = Mp4Util.scaleTimestamp(info.duration, 1000000L, info.timescale);
        Track.TrackFormat format = info.handler == Track.TYPE_VIDEO
                ? Track.TrackFormat.createVideoFormat(info.mime, null, -1, -1, durationUs, info.width, info.height, null, -1, 1f)
                : Track.TrackFormat.createAudioFormat(info.mime, null, -1, -1, durationUs, info.channelCount, info.sampleRate, null, null);
        Track track = new Track(info.trackId, info.handler, info.timescale, movieTimescale, durationUs, format, null, null);
        track.sampleTable = buildSampleTable(info, durationUs);
        long totalBytes = 0;
        for (int size : info.sizes) {
            totalBytes += size;
        }
        if (durationUs > 0) {
            format.bitrate = (int) (totalBytes * 8 * 1000000L / durationUs);
        }
        return track;
    }

    private static Track.SampleTable buildSampleTable(TrakInfo info, long durationUs) {
        int count = info.sizes.length;
        long[] offsets = new long[count];
        long[] timestamps = new long[count];
        int[] flags = new int[count];
        // offsets: walk the chunks, each with the samples-per-chunk of its stsc entry
        int sample = 0;
        for (int chunk = 0; chunk < info.chunkOffsets.length && sample < count; chunk++) {
            int entry = 0;
            while (entry + 1 < info.stscFirstChunk.length && info.stscFirstChunk[entry + 1] <= chunk + 1) {
                entry++;
            }
            long offset = info.chunkOffsets[chunk];
            for (int i = 0; i < info.stscSamplesPerChunk[entry] && sample < count; i++) {
                offsets[sample] = offset;
                offset += info.sizes[sample];
                sample++;
            }
        }
        // timestamps: decode times from stts plus composition offsets from ctts
        long decodeTime = 0;
        sample = 0;
        for (int e = 0; e < info.sttsCounts.length && sample < count; e++) {
            for (int i = 0; i < info.sttsCounts[e] && sample < count; i++) {
                timestamps[sample++] = decodeTime;
                decodeTime += info.sttsDeltas[e];
            }
        }
        if (info.cttsCounts != null) {
            sample = 0;
            for (int e = 0; e < info.cttsCounts.length && sample < count; e++) {
                for (int i = 0; i < info.cttsCounts[e] && sample < count; i++) {
                    timestamps[sample++] += info.cttsOffsets[e];
                }
            }
        }
        Mp4Util.scaleTimestampsInPlace(timestamps, 1000000L, info.timescale);
        // sync flags: every sample when there is no stss
        if (info.syncSamples == null) {
            for (int i = 0; i < count; i++) {
                flags[i] = 1;
            }
        } else {
            for (int number : info.syncSamples) {
                if (number >= 1 && number <= count) {
                    flags[number - 1] = 1;
                }
            }
        }
        return new Track.SampleTable(offsets, info.sizes, info.defaultSampleSize, timestamps, flags, durationUs, null);
    }
}
