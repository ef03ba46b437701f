package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.MediaStore;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.MediaLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Picking media: the media store rows become folders of picked items, with the picker's filters. */
@RunWith(RobolectricTestRunner.class)
public class PickedMediaLoaderTest {

    private static List<MediaFolder> group(int loaderId, Bundle args, MatrixCursor cursor) {
        final List<MediaFolder> result = new ArrayList<>();
        MediaLoader.LoadCallback callback = new MediaLoader.LoadCallback() {
            @Override
            public void onLoaded(List folders) {
                result.addAll(folders);
            }
        };
        ((MediaSource) CursorLoaderFactory.createLoader(RuntimeEnvironment.getApplication(), loaderId, args))
                .groupCursor(cursor, callback);
        return result;
    }

    private static MatrixCursor pictures() {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE});
        cursor.addRow(new Object[]{1, "/sdcard/DCIM/Camera/a.jpg", 100L, "image/jpeg", 10L});
        cursor.addRow(new Object[]{2, "/sdcard/DCIM/Camera/b.gif", 200L, "image/gif", 20L});
        cursor.addRow(new Object[]{3, "/sdcard/Pictures/Shots/c.png", 300L, "image/png", 30L});
        cursor.addRow(new Object[]{4, "/sdcard/Movies/d.mp4", 400L, "video/mp4", 40L});
        return cursor;
    }

    @Test
    public void picturesAreGroupedByFolderWithoutGifsUnlessAsked() {
        List<MediaFolder> folders = group(0, null, pictures());
        // the folder of every picture first, then one folder per directory
        assertEquals(3, folders.size());
        assertEquals("ALL", folders.get(0).getName());
        assertEquals(2, folders.get(0).getItems().size());
        for (Object item : folders.get(0).getItems()) {
            assertTrue(item instanceof PickedMedia);
            assertEquals(MediaItem.MediaType.IMAGE, ((MediaItem) item).getKind());
        }

        Bundle args = new Bundle();
        args.putBoolean("SHOW_GIF", true);
        assertEquals(3, group(0, args, pictures()).get(0).getItems().size());
    }

    @Test
    public void videosCarryTheirNameLengthAndSize() {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT});
        cursor.addRow(new Object[]{7, "/sdcard/Movies/d.mp4", 400L, "video/mp4", 40L, "d.mp4", 65000L, 1280, 720});
        cursor.addRow(new Object[]{8, "/sdcard/DCIM/Camera/a.jpg", 100L, "image/jpeg", 10L, "a.jpg", 0L, 0, 0});

        List<MediaFolder> folders = group(2, null, cursor);

        VideoItem video = (VideoItem) folders.get(0).getItems().get(0);
        assertEquals(1, folders.get(0).getItems().size());
        assertEquals("d.mp4", video.getDisplayName());
        assertEquals(65000L, video.getVideoDuration());
        assertEquals(1280, video.getWidth());
        assertEquals(720, video.getHeight());
        assertEquals(400L, video.getTimestamp());
    }
}
