package com.tordefen.screenrecorder.screen.recorder.media.repair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest.waitFor;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRepairer;
import com.tordefen.screenrecorder.screen.recorder.media.extractor.MediaInfoExtractor;
import com.tordefen.screenrecorder.screen.recorder.media.metadata.FileMetadata;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Track;
import com.tordefen.screenrecorder.screen.recorder.media.source.SourceException;
import com.tordefen.screenrecorder.screen.recorder.media.util.MediaUtil;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

/** Repair of a recording whose moov box was never written (the recorder was killed). */
@RunWith(RobolectricTestRunner.class)
public class Mp4RepairerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[][] FRAMES = {
            {0x65, 1, 2, 3, 4, 5, 6, 7, 8, 9}, // IDR slice
            {0x41, 11, 12, 13},                 // non-IDR slice
            {0x41, 21, 22, 23, 24, 25},
    };

    /** ftyp, then the header of an mdat whose size the writer never filled in ("????"). */
    private static void writeUnfinishedMdat(DataOutputStream out) throws IOException {
        out.writeInt(20);
        out.writeBytes("ftypmp42");
        out.writeInt(0);
        out.writeBytes("isom");
        out.writeBytes("????mdat");
    }

    /** ftyp, then an unfinished mdat holding the frames. */
    private static File brokenRecording(File file, boolean truncatedTail) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeUnfinishedMdat(out);
        for (byte[] sample : videoSamples()) {
            out.write(sample);
        }
        if (truncatedTail) {
            out.writeInt(5000); // a fourth frame cut off after a few bytes
            out.write(new byte[] {0x41, 0x77, 0x77});
        }
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    @Before
    public void setUp() throws Exception {
        // the storage folder outlives a test in this process
        LocalVideosFragmentTest.clear(new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir()));
    }

    /** AAC-LC, 44100 Hz, mono, made by ffmpeg's AAC encoder as ADTS (tone.aac): its frames without their headers. */
    private static List<byte[]> rawAacFrames() throws IOException {
        byte[] adts;
        try (InputStream in = Mp4RepairerTest.class.getResourceAsStream("tone.aac")) {
            adts = in.readAllBytes();
        }
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < adts.length; ) {
            int size = ((adts[i + 3] & 0x03) << 11) | ((adts[i + 4] & 0xff) << 3) | ((adts[i + 5] & 0xe0) >> 5);
            frames.add(Arrays.copyOfRange(adts, i + 7, i + size));
            i += size;
        }
        return frames;
    }

    /**
     * A recording with sound that the recorder left in the hidden .recording folder, its name telling
     * its tracks: ftyp and an unfinished mdat holding chunks of video frames and of raw AAC frames,
     * then the last AAC frame again (as frames of silence repeat), cut off.
     */
    private static File brokenRecordingWithSound(List<byte[]> aac) throws Exception {
        File file = new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir() + "/.recording",
                "20260101_000000_vi_320_480_25_au_44100_1.rec");
        file.getParentFile().mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeUnfinishedMdat(out);
        List<byte[]> video = videoSamples();
        out.write(video.get(0));
        out.write(video.get(1));
        for (byte[] frame : aac.subList(0, aac.size() / 2)) {
            out.write(frame);
        }
        out.write(video.get(2));
        for (byte[] frame : aac.subList(aac.size() / 2, aac.size())) {
            out.write(frame);
        }
        byte[] last = aac.get(aac.size() - 1);
        out.write(last, 0, last.length / 2);
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /** The video frames as the mdat holds them, each after its length. */
    private static List<byte[]> videoSamples() {
        List<byte[]> samples = new ArrayList<>();
        for (byte[] frame : FRAMES) {
            samples.add(ByteBuffer.allocate(frame.length + 4).putInt(frame.length).put(frame).array());
        }
        return samples;
    }

    /** Taps the broken recording, listed first, in the local videos list and waits for the repaired video. */
    public static File repairFromTheLocalVideosList(File broken, int rows) throws Exception {
        return repairFromTheLocalVideosList(rows, broken)[0];
    }

    /**
     * Taps the broken recordings, listed first, one after another and waits for the repaired
     * videos (in the order tapped) and for the list to show them in their place.
     */
    private static File[] repairFromTheLocalVideosList(int rows, File... broken) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final RecyclerView list = home.findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // tapped as a second begins, so that repairs as quick as these end within it
        while (System.currentTimeMillis() % 1000 > 20) {
            Thread.sleep(1);
        }
        for (int i = 1; i <= broken.length; i++) {
            list.findViewHolderForAdapterPosition(i).itemView.performClick();
        }
        waitFor(() -> Arrays.stream(broken).noneMatch(File::exists));
        File[] repaired = new File(StoragePaths.VideoEditDirs.getRepairedDir())
                .listFiles((dir, name) -> name.startsWith("Repaired_"));
        Arrays.sort(repaired);
        assertEquals(broken.length, repaired.length);
        for (File file : repaired) {
            // the repair ends by writing the recording's metadata into the video
            waitFor(() -> FileMetadata.read(file) != null);
        }
        waitFor(() -> list.getAdapter().getItemCount() == rows
                && IntStream.range(0, rows).noneMatch(row -> list.getAdapter().getItemViewType(row) == 5));
        return repaired;
    }

    /** The track holds the samples, each read at its offset in the file, byte for byte. */
    private static void assertSamples(File file, Track track, List<byte[]> samples) throws IOException {
        assertEquals(samples.size(), track.sampleTable.sampleCount);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (int i = 0; i < samples.size(); i++) {
                byte[] sample = new byte[track.sampleTable.sizes[i]];
                in.seek(track.sampleTable.offsets[i]);
                in.readFully(sample);
                assertArrayEquals(samples.get(i), sample);
            }
        }
    }

    private static MediaFormat videoFormat() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 480);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e}));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        return format;
    }

    private static class Result implements Mp4Repairer.RepairListener {
        final CountDownLatch done = new CountDownLatch(1);
        String path;
        Exception error;
        int lastProgress = -1;

        @Override public void onStart(Mp4Repairer repairer) { }
        @Override public void onProgress(Mp4Repairer repairer, int progress) { lastProgress = progress; }
        @Override public void onError(Mp4Repairer repairer, Exception e) { error = e; done.countDown(); }
        @Override public void onSuccess(Mp4Repairer repairer, String destPath) { path = destPath; done.countDown(); }
        @Override public void onCancel(Mp4Repairer repairer) { done.countDown(); }

        void await() throws InterruptedException {
            assertTrue("repair did not finish", done.await(20, TimeUnit.SECONDS));
        }
    }

    private Result repair(File broken, File dest, MediaFormat video) throws Exception {
        return repair(broken, dest, video, null);
    }

    private Result repair(File broken, File dest, MediaFormat video, MediaFormat audio) throws Exception {
        Mp4Repairer repairer = new Mp4Repairer();
        Result result = new Result();
        repairer.setListener(result);
        repairer.setVideoPath(broken.getPath());
        repairer.setDestPath(dest.getPath());
        repairer.setVideoFormat(video);
        repairer.setAudioFormat(audio);
        repairer.start();
        result.await();
        return result;
    }

    /** The repair job: the format comes from an earlier recording of the same size. */
    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void repairsThroughMediaRepairerWithTheFormatOfAnEarlierRecording() throws Exception {
        File dest = new File(tmp.getRoot(), "fixed.mp4");
        Result result = repairWithMediaRepairer(brokenRecording(tmp.newFile("broken.mp4"), true), dest);
        assertNull(result.error);
        assertEquals(dest.getPath(), result.path);
        assertEquals(100, result.lastProgress);

        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(dest.getPath());
        Track track = extractor.getVideoTrack();
        assertNotNull(track);
        assertNull(extractor.getAudioTrack());
        assertEquals(320, track.format.width);
        assertEquals(480, track.format.height);
        Track.SampleTable table = track.sampleTable;
        assertEquals(FRAMES.length, table.sampleCount);
        assertArrayEquals(new int[] {1, 0, 0}, table.flags);
        assertEquals(80000, track.durationUs); // last frame at 2 * 40 ms
        try (RandomAccessFile file = new RandomAccessFile(dest, "r")) {
            for (int i = 0; i < FRAMES.length; i++) {
                assertEquals(FRAMES[i].length + 4, table.sizes[i]);
                byte[] sample = new byte[table.sizes[i]];
                file.seek(table.offsets[i]);
                file.readFully(sample);
                assertEquals(FRAMES[i].length, ByteBuffer.wrap(sample).getInt());
                assertArrayEquals(FRAMES[i], Arrays.copyOfRange(sample, 4, sample.length));
            }
        }

        // a file that has its sample table is repaired from that table, to the same samples
        File again = new File(tmp.getRoot(), "again.mp4");
        assertNull(repairWithMediaRepairer(dest, again).error);
        extractor.setDataSource(again.getPath());
        assertArrayEquals(table.sizes, extractor.getVideoTrack().sampleTable.sizes);
        assertArrayEquals(table.flags, extractor.getVideoTrack().sampleTable.flags);
    }

    private Result repairWithMediaRepairer(File broken, File dest) throws Exception {
        File earlier = tmp.newFile();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(earlier.getPath()), videoFormat(), new byte[16]);
        MediaRepairer repairer = new MediaRepairer(RuntimeEnvironment.getApplication());
        Result result = new Result();
        repairer.setListener(result);
        repairer.setSourcePath(broken.getPath());
        repairer.setOutputPath(dest.getPath());
        repairer.addFiles(Collections.singletonList(earlier));
        MediaRepairer.RepairParams params = new MediaRepairer.RepairParams();
        params.setValues(320, 480, 25, 0, 0);
        repairer.setParams(params);
        repairer.repair();
        result.await();
        return result;
    }

    /** A recording with sound: the formats come from an earlier recording of the same size and sound. */
    @Test
    public void repairsARecordingWithSoundFromTheLocalVideosListKeepingEveryFrame() throws Exception {
        List<byte[]> aac = rawAacFrames();
        File broken = brokenRecordingWithSound(aac);
        earlierRecordingWithSound();

        File repaired = repairFromTheLocalVideosList(broken, 3);
        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(repaired.getPath());
        assertSamples(repaired, extractor.getVideoTrack(), videoSamples());
        assertSamples(repaired, extractor.getAudioTrack(), aac); // the frame cut off is left out
    }

    private static void earlierRecordingWithSound() throws IOException {
        File earlier = new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir(), "earlier.mp4");
        Files.write(earlier.toPath(), new byte[64]);
        DataSource source = DataSource.toDataSource(earlier.getPath());
        ShadowMediaExtractor.addTrack(source, videoFormat(), new byte[16]);
        ShadowMediaExtractor.addTrack(source, MediaUtil.createAacFormat("audio/mp4a-latm", 44100, 1, 128000),
                new byte[16]);
    }

    /** Repairs tapped one after another that each end within the same second keep apart. */
    @Test
    public void threeRepairsTappedOneAfterAnotherGiveThreeVideosEachOfItsOwnRecording() throws Exception {
        earlierRecordingWithSound();
        List<byte[]> aac = rawAacFrames();
        File[] broken = new File[3];
        for (int i = 0; i < 3; i++) {
            File file = brokenRecordingWithSound(aac.subList(4 * i, 4 * i + 4));
            broken[i] = new File(file.getParent(), i + file.getName());
            // listed newest first, so in this order
            assertTrue(file.renameTo(broken[i]) && broken[i].setLastModified(10000 - 1000 * i));
        }

        File[] repaired = repairFromTheLocalVideosList(5, broken);
        for (int i = 0; i < 3; i++) {
            MediaInfoExtractor extractor = new MediaInfoExtractor();
            extractor.setDataSource(repaired[i].getPath());
            assertSamples(repaired[i], extractor.getVideoTrack(), videoSamples());
            assertSamples(repaired[i], extractor.getAudioTrack(), aac.subList(4 * i, 4 * i + 4));
        }
    }

    /** With no earlier recording, the codec data comes from the device's encoder. */
    @Test
    public void repairsTheFirstRecordingWithTheCodecDataOfTheEncoder() throws Exception {
        final MediaFormat encoded = videoFormat();
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", encoded.getByteBuffer("csd-0"));
                        format.setByteBuffer("csd-1", encoded.getByteBuffer("csd-1"));
                    }
                }));
        List<byte[]> aac = rawAacFrames();
        File repaired = repairFromTheLocalVideosList(brokenRecordingWithSound(aac), 2);

        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(repaired.getPath());
        assertSamples(repaired, extractor.getVideoTrack(), videoSamples());
        assertSamples(repaired, extractor.getAudioTrack(), aac);
        // avcC holds the encoder's SPS and PPS, each after its length
        byte[] parameterSets = {0, 4, 0x67, 0x42, (byte) 0xc0, 0x1e, 1, 0, 4, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        assertTrue(new String(Files.readAllBytes(repaired.toPath()), StandardCharsets.ISO_8859_1)
                .contains(new String(parameterSets, StandardCharsets.ISO_8859_1)));
    }

    /** A still screen gives one video frame while the sound goes on. */
    @Test
    public void repairsARecordingWithOneVideoFrameAndSound() throws Exception {
        List<byte[]> aac = rawAacFrames();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeUnfinishedMdat(out);
        out.write(videoSamples().get(0));
        for (byte[] frame : aac) {
            out.write(frame);
        }
        File broken = tmp.newFile("broken.mp4");
        Files.write(broken.toPath(), bytes.toByteArray());
        File dest = new File(tmp.getRoot(), "fixed.mp4");
        Result result = repair(broken, dest, videoFormat(),
                MediaUtil.createAacFormat("audio/mp4a-latm", 44100, 1, 128000));
        assertNull(result.error);

        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(dest.getPath());
        assertSamples(dest, extractor.getVideoTrack(), videoSamples().subList(0, 1));
        Track audio = extractor.getAudioTrack();
        assertSamples(dest, audio, aac);
        // an AAC frame holds 1024 samples
        assertEquals(1000000.0 * 1024 / 44100, audio.sampleTable.timestamps[2] - audio.sampleTable.timestamps[1], 1);
    }

    /** An mdat whose size field is 0 runs to the end of the file. */
    @Test
    public void repairsARecordingWhoseMdatRunsToTheEndOfTheFile() throws Exception {
        File broken = brokenRecording(tmp.newFile("broken.mp4"), false);
        try (RandomAccessFile file = new RandomAccessFile(broken, "rw")) {
            file.seek(20); // the mdat's size, after ftyp
            file.writeInt(0);
        }
        File dest = new File(tmp.getRoot(), "fixed.mp4");
        assertNull(repair(broken, dest, videoFormat()).error);
        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(dest.getPath());
        assertSamples(dest, extractor.getVideoTrack(), videoSamples());
    }

    @Test
    public void failsWhenThereIsNothingToRepair() throws Exception {
        File dest = new File(tmp.getRoot(), "fixed.mp4");
        // a format without csd-0/csd-1 counts as no video track
        MediaFormat noCsd = MediaFormat.createVideoFormat("video/avc", 320, 480);
        Result result = repair(brokenRecording(tmp.newFile("broken.mp4"), false), dest, noCsd);
        assertTrue(result.error instanceof SourceException);
        assertNull(result.path);

        // an mdat holding no frame
        File empty = tmp.newFile("empty.mp4");
        Files.write(empty.toPath(), new byte[] {0, 0, 0, 8, 'm', 'd', 'a', 't', (byte) 0xff, (byte) 0xff});
        result = repair(empty, dest, videoFormat());
        assertTrue(result.error instanceof SourceException);
        assertNull(result.path);
    }

    @Test(expected = IllegalArgumentException.class)
    public void refusesAMissingSource() {
        MediaRepairer repairer = new MediaRepairer(RuntimeEnvironment.getApplication());
        repairer.setSourcePath(new File(tmp.getRoot(), "none.mp4").getPath());
        repairer.repair();
    }
}
