package com.tordefen.screenrecorder.screen.recorder.media.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/** The information a recording keeps at the end of its file. */
@RunWith(RobolectricTestRunner.class)
public class FileMetadataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File video(String name) throws IOException {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e', 1, 2, 3});
        return file;
    }

    /** What the recorder writes when a recording ends, read back by the file list. */
    @Test
    public void recordingMetadataIsReadBackWithTheVideosDuration() throws Exception {
        File file = video("rec.mp4");
        FileMetadata written = new FileMetadata();
        written.setRecordMode(2);
        written.setLastModified(file.lastModified());
        FileMetadata.writeToFile(file, written, false);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getAbsolutePath()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");

        FileMetadata read = FileMetadata.parse(file);
        assertEquals(5000, read.getDurationMs());
        assertNull(read.getFirstSize());
    }

    @Test
    public void laterWritesWinAndCopiesCarryTheLatest() throws Exception {
        File file = video("rec.mp4");
        FileMetadata info = new FileMetadata();
        info.setFrameRate(30);
        info.setFirstSize(720, 1280);
        FileMetadata.write(file, info, false);
        info.setFrameRate(60);
        info.setLastSize(1280, 720);
        FileMetadata.write(file, info, false);

        FileMetadata read = FileMetadata.read(file);
        assertEquals(60, read.getFrameRate());
        assertEquals(720, read.getFirstSize().getWidth());
        assertEquals(1280, read.getFirstSize().getHeight());
        assertEquals(1280, read.getLastSize().getWidth());

        File copy = video("cut.mp4");
        FileMetadata.copy(file.getPath(), copy.getPath());
        assertEquals(60, FileMetadata.read(copy).getFrameRate());
        // a source without metadata leaves the target's as it was
        FileMetadata.copy(video("plain.mp4").getPath(), copy.getPath());
        assertEquals(60, FileMetadata.read(copy).getFrameRate());
    }

    @Test
    public void filesWithoutAValidTrailerHaveNoMetadata() throws Exception {
        assertNull(FileMetadata.read(video("plain.mp4")));
        assertNull(FileMetadata.parse(video("other.mp4")));

        File broken = video("broken.mp4");
        FileMetadata.write(broken, new FileMetadata(), false);
        try (RandomAccessFile out = new RandomAccessFile(broken, "rw")) {
            out.seek(broken.length() - 8);
            out.writeInt(1 << 20); // a length running past the start of the file
        }
        assertNull(FileMetadata.read(broken));
    }
}
