// Stand-in for the device's media reader (the MPEG-4 extractor behind MediaExtractor,
// MediaMetadataRetriever and MediaPlayer), which the host (Robolectric) has not: Robolectric's
// know only what a test registers for a source (tracks whose samples all lie at time 0, metadata,
// media info), and nothing of a file on disk. As a device's reader does, this reads an MP4 file
// itself, handing the parsing on to mp4parser. The extractor gives its tracks (video/avc with
// csd-0/csd-1 from the avcC, audio/mp4a-latm with csd-0 from the esds, size, sample rate, channels,
// duration), their samples with sizes, presentation times and sync flags (H.264 with start codes,
// as a device gives it), and seeks to the previous, next or closest sync sample. The retriever
// gives the file's duration, video size and rotation, whether it has sound, and its bit rate, and
// as a frame of a file with a video track a bitmap of the video's size as shown, in the opaque
// black of the host's other frames (the host draws no video); none for a file without one. The
// player takes the file's duration, reports its video size as it prepares, and keeps playback
// parameters, as a device's does. An http(s) source is read as a device's reader reads it over the
// network: fetched (into a temporary file), then read as a file is; one that can't be fetched fails
// as a missing file does. The extractor and the player read a file given by its descriptor too. A
// source that a test registered with Robolectric's shadows answers as before.
package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;

import org.mp4parser.boxes.iso14496.part12.CompositionTimeToSample;
import org.mp4parser.boxes.iso14496.part14.ESDescriptorBox;
import org.mp4parser.boxes.iso14496.part15.AvcConfigurationBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.FileRandomAccessSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.support.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaExtractor.class)
public class Mp4Reader extends ShadowMediaExtractor {
    private Mp4 mp4; // the file read, or null where Robolectric's registered tracks answer
    private Track track; // the selected track
    private int sample; // its current sample

    /** An MP4 file's tracks, whose samples mp4parser reads from the file until it is closed. */
    private static class Mp4 implements Closeable {
        final RandomAccessFile file;
        final List<Track> tracks = new ArrayList<>();
        long durationUs;

        /**
         * The file's tracks: mp4parser reads its ftyp and moov, and the samples where the moov
         * places them. Null if it is no MP4 (an ftyp first, a moov), such as one being written, or
         * mp4parser can't read it. What follows the last whole box (the app's own trailer) is no box.
         */
        static Mp4 read(String path) {
            ByteArrayOutputStream boxes = new ByteArrayOutputStream();
            try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
                for (long at = 0, size; at + 8 <= file.length(); at += size) {
                    file.seek(at);
                    size = file.readInt() & 0xffffffffL;
                    int type = file.readInt();
                    size = size == 1 ? file.readLong() : size == 0 ? file.length() - at : size;
                    if (at == 0 && type != 0x66747970) { // ftyp
                        return null;
                    } else if (size < 8 || at + size > file.length()) {
                        break;
                    } else if (type == 0x66747970 || type == 0x6d6f6f76) { // ftyp, moov
                        byte[] box = new byte[(int) size];
                        file.seek(at);
                        file.readFully(box);
                        boxes.write(box);
                    }
                }
                return new Mp4(path, boxes.toByteArray());
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }

        private Mp4(String path, byte[] boxes) throws IOException {
            file = new RandomAccessFile(path, "r");
            try {
                Movie movie = MovieCreator.build(Channels.newChannel(new ByteArrayInputStream(boxes)),
                        new FileRandomAccessSourceImpl(file), path);
                for (org.mp4parser.muxer.Track track : movie.getTracks()) {
                    String type = track.getSampleEntries().get(0).getType();
                    if (type.equals("avc1") || type.equals("mp4a")) {
                        tracks.add(new Track(track));
                        durationUs = Math.max(durationUs, tracks.get(tracks.size() - 1).format.getLong(MediaFormat.KEY_DURATION));
                    }
                }
            } catch (IOException | RuntimeException e) {
                file.close();
                throw e;
            }
        }

        /** The file to read for a source: an http(s) source fetched into a temporary file, else the source itself. */
        static String fetched(String source) {
            if (source == null || !source.matches("(?i)https?://.*")) {
                return source;
            }
            try (InputStream in = new URL(source).openStream()) {
                File file = File.createTempFile("fetched", null);
                file.deleteOnExit();
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return file.getPath();
            } catch (IOException e) {
                return source; // no such file
            }
        }

        Track video() {
            return tracks.stream().filter(track -> track.video).findFirst().orElse(null);
        }

        @Override
        public void close() {
            try {
                file.close();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A track: its format, its samples with their presentation times (us) and sync flags. */
    private static class Track {
        final MediaFormat format;
        final List<Sample> samples;
        final long[] times;
        final boolean[] sync;
        final boolean video;
        final int rotation;

        Track(org.mp4parser.muxer.Track track) {
            samples = track.getSamples();
            long timescale = track.getTrackMetaData().getTimescale();
            long[] durations = track.getSampleDurations();
            int[] offsets = track.getCompositionTimeEntries() == null ? new int[durations.length]
                    : CompositionTimeToSample.blowupCompositionTimes(track.getCompositionTimeEntries());
            times = new long[durations.length];
            long decodeTime = 0;
            for (int s = 0; s < times.length; s++) {
                times[s] = (decodeTime + (s < offsets.length ? offsets[s] : 0)) * 1000000 / timescale;
                decodeTime += durations[s];
            }
            sync = new boolean[times.length];
            Arrays.fill(sync, track.getSyncSamples() == null); // no stss: every sample is a sync sample
            for (long s : track.getSyncSamples() == null ? new long[0] : track.getSyncSamples()) {
                sync[(int) s - 1] = true;
            }
            long durationUs = decodeTime * 1000000 / timescale;
            SampleEntry entry = track.getSampleEntries().get(0);
            video = entry instanceof VisualSampleEntry;
            if (video) {
                VisualSampleEntry avc1 = (VisualSampleEntry) entry;
                format = MediaFormat.createVideoFormat("video/avc", avc1.getWidth(), avc1.getHeight());
                AvcConfigurationBox avcC = avc1.getBoxes(AvcConfigurationBox.class).get(0);
                format.setByteBuffer("csd-0", startCodes(avcC.getSequenceParameterSets()));
                format.setByteBuffer("csd-1", startCodes(avcC.getPictureParameterSets()));
                if (durationUs > 0) {
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) ((times.length * 1000000L + durationUs / 2) / durationUs));
                }
                Matrix[] rotations = {Matrix.ROTATE_0, Matrix.ROTATE_90, Matrix.ROTATE_180, Matrix.ROTATE_270};
                rotation = Math.max(0, Arrays.asList(rotations).indexOf(track.getTrackMetaData().getMatrix())) * 90;
                if (rotation != 0) {
                    format.setInteger("rotation-degrees", rotation);
                }
            } else {
                AudioSampleEntry mp4a = (AudioSampleEntry) entry;
                format = MediaFormat.createAudioFormat("audio/mp4a-latm", (int) mp4a.getSampleRate(), mp4a.getChannelCount());
                ESDescriptorBox esds = mp4a.getBoxes(ESDescriptorBox.class).get(0);
                format.setByteBuffer("csd-0", ByteBuffer.wrap(
                        esds.getEsDescriptor().getDecoderConfigDescriptor().getAudioSpecificInfo().getConfigBytes()));
                rotation = 0;
            }
            format.setLong(MediaFormat.KEY_DURATION, durationUs);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, samples.stream().mapToInt(s -> (int) s.getSize()).max().orElse(0));
        }

        /** The sample's data; H.264 with each NAL unit's (four-byte) length turned into a start code. */
        byte[] data(int s) {
            ByteBuffer data = samples.get(s).asByteBuffer();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            for (ByteBuffer units = ByteBuffer.wrap(bytes); video && units.remaining() >= 4; ) {
                int length = units.getInt(units.position());
                units.putInt(1);
                units.position(Math.min(units.limit(), units.position() + Math.max(0, length)));
            }
            return bytes;
        }

        private static ByteBuffer startCodes(List<ByteBuffer> units) {
            ByteBuffer data = ByteBuffer.allocate(units.stream().mapToInt(unit -> 4 + unit.remaining()).sum());
            units.forEach(unit -> data.putInt(1).put(unit.duplicate()));
            return (ByteBuffer) data.flip();
        }
    }

    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        if (super.getTrackCount() == 0) {
            mp4 = Mp4.read(Mp4.fetched(path));
        }
    }

    /** The file behind the descriptor (named by the host's /proc) is read as a path is. */
    @Implementation
    protected void setDataSource(FileDescriptor fd) {
        super.setDataSource(fd);
        if (super.getTrackCount() == 0) {
            mp4 = Mp4.read("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"));
        }
    }

    @Implementation
    protected int getTrackCount() {
        return mp4 == null ? super.getTrackCount() : mp4.tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return mp4 == null ? super.getTrackFormat(index) : new MediaFormat(mp4.tracks.get(index).format);
    }

    @Implementation
    protected void selectTrack(int index) {
        if (mp4 == null) {
            super.selectTrack(index);
        } else {
            track = mp4.tracks.get(index);
            sample = 0;
        }
    }

    private boolean ended() {
        return track == null || sample >= track.times.length;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (mp4 == null) {
            return super.readSampleData(buffer, offset);
        } else if (ended()) {
            return -1;
        }
        byte[] data = track.data(sample);
        buffer.clear().position(offset);
        buffer.put(data).flip().position(offset);
        return data.length;
    }

    /** Robolectric's registered samples all lie at time 0. */
    @Implementation
    protected long getSampleTime() {
        return mp4 == null ? 0 : ended() ? -1 : track.times[sample];
    }

    @Implementation
    protected int getSampleFlags() {
        return mp4 == null ? 0 : ended() ? -1 : track.sync[sample] ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        if (mp4 == null) {
            return super.advance();
        }
        return !ended() && ++sample < track.times.length;
    }

    /** To the last sync sample at or before the time, the first at or after it, or the closer of the two. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        if (mp4 == null || track == null) {
            return;
        }
        int before = -1;
        int after = -1;
        for (int s = 0; s < track.times.length; s++) {
            if (track.sync[s] && track.times[s] <= timeUs) {
                before = s;
            }
            if (track.sync[s] && track.times[s] >= timeUs && after < 0) {
                after = s;
            }
        }
        if (mode == MediaExtractor.SEEK_TO_NEXT_SYNC || before < 0) {
            sample = after < 0 ? track.times.length : after; // none after: the end of the stream
        } else if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC || after < 0
                || timeUs - track.times[before] <= track.times[after] - timeUs) {
            sample = before;
        } else {
            sample = after;
        }
    }

    @Implementation
    protected void release() {
        if (mp4 != null) {
            mp4.close();
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private final Map<Integer, String> file = new HashMap<>();

        @Implementation
        protected void setDataSource(String path) {
            super.setDataSource(path);
            file.clear();
            String fetched = Mp4.fetched(path);
            try (Mp4 mp4 = Mp4.read(fetched)) {
                if (mp4 != null) {
                    file.put(MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(mp4.durationUs / 1000));
                    if (mp4.durationUs > 0) {
                        file.put(MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(new File(fetched).length() * 8000000 / mp4.durationUs));
                    }
                    if (mp4.tracks.stream().anyMatch(track -> !track.video)) {
                        file.put(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
                    }
                    if (mp4.video() != null) {
                        file.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(mp4.video().format.getInteger(MediaFormat.KEY_WIDTH)));
                        file.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(mp4.video().format.getInteger(MediaFormat.KEY_HEIGHT)));
                        file.put(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, String.valueOf(mp4.video().rotation));
                    }
                }
            }
        }

        /** What a test registered, else the file's (Robolectric gives a rotation of 0 for any source). */
        @Implementation
        protected String extractMetadata(int key) {
            String registered = super.extractMetadata(key);
            return registered != null && key != MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
                    || !file.containsKey(key) ? registered : file.get(key);
        }

        /**
         * What a test registered, else for a file with a video track a frame of the video's size as
         * shown (turned by its rotation), in the opaque black of the host's other frames, since the
         * host draws no video; null for a file without one, as a device gives.
         */
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            Bitmap registered = super.getFrameAtTime(timeUs, option);
            if (registered != null || !file.containsKey(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)) {
                return registered;
            }
            boolean turned = Integer.parseInt(file.get(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)) % 180 != 0;
            int width = Integer.parseInt(file.get(turned ? MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT : MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = Integer.parseInt(file.get(turned ? MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH : MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.BLACK);
            return frame;
        }
    }

    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @RealObject
        private MediaPlayer player;
        private PlaybackParams params = new PlaybackParams().allowDefaults(); // speed and pitch 1
        private MediaPlayer.OnVideoSizeChangedListener sizeListener;
        private MediaInfo fileInfo;
        private int width;
        private int height;

        /** Robolectric's player takes the media info a test registered, else the file's. */
        @Implementation
        protected void setDataSource(String path) throws IOException {
            read(Mp4.fetched(path), DataSource.toDataSource(path));
            super.setDataSource(path);
        }

        /** The file behind the descriptor (named by the host's /proc) is read as a path is. */
        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException {
            read("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"), DataSource.toDataSource(fd, offset, length));
            super.setDataSource(fd, offset, length);
        }

        private void read(String path, DataSource source) {
            try (Mp4 mp4 = Mp4.read(path)) {
                Track video = mp4 == null ? null : mp4.video();
                MediaInfo info = mp4 == null ? null : new MediaInfo((int) (mp4.durationUs / 1000), 0);
                boolean turned = video != null && video.rotation % 180 != 0; // the size is reported as shown
                width = video == null ? 0 : video.format.getInteger(turned ? MediaFormat.KEY_HEIGHT : MediaFormat.KEY_WIDTH);
                height = video == null ? 0 : video.format.getInteger(turned ? MediaFormat.KEY_WIDTH : MediaFormat.KEY_HEIGHT);
                setMediaInfoProvider(asked -> asked.equals(source) ? info : null);
                fileInfo = info;
            }
        }

        @Implementation
        protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
            sizeListener = listener;
        }

        /** A device reports the video's size before the player is prepared. */
        @Override
        public void invokePreparedListener() {
            if (sizeListener != null && width > 0 && getMediaInfo() == fileInfo) {
                sizeListener.onVideoSizeChanged(player, width, height);
            }
            super.invokePreparedListener();
        }

        /** Robolectric's MediaPlayer keeps no playback parameters; a device's always has them. */
        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }

        /** As a device's player does, a file's URI (or a path given as one) is read as its path, an http(s) URI as its URL. */
        @Implementation
        protected void setDataSource(android.content.Context context, android.net.Uri uri, Map<String, String> headers,
                                     List<java.net.HttpCookie> cookies) throws IOException {
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                setDataSource(uri.getPath());
            } else if (uri.getScheme().matches("(?i)https?")) {
                setDataSource(uri.toString());
            } else {
                super.setDataSource(context, uri, headers, cookies);
            }
        }
    }
}
