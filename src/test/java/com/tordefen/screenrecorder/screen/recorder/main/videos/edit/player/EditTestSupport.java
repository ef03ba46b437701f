package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.CaptionTextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

/**
 * Test side of what Robolectric lacks for the editor: the video's length for the player (which
 * plays on Robolectric's MediaPlayer), a video file, waiting for background work, and reading
 * what the screens show.
 */
public final class EditTestSupport {
    private EditTestSupport() {
    }

    /**
     * The player opens the video as the screen's loadVideo does, on the surface that the GL
     * renderer handed over when the screen was laid out, and the view reports its size;
     * Robolectric's MediaPlayer then prepares the video with the given length, and the screen gets
     * onPrepared through the app's own listeners.
     */
    public static void prepare(VideoEditPlayer2 player, String path, int durationMs, int width, int height)
            throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        resize(player, width, height);
        player.setVideoPath(path);
        settle();
    }

    /** The GL surface of the video view takes a new size, as when the video is laid out anew. */
    public static void resize(VideoEditPlayer2 player, int width, int height) {
        find(player, DuExoGLVideoView.class).surfaceChanged(null, 0, width, height);
    }

    /** The first view of the given class under root, depth first, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lays the list out wide enough to show the item and taps it (or its child with clickId). */
    public static void tapItem(RecyclerView list, int position, int clickId) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 400);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        (clickId == 0 ? item : item.findViewById(clickId)).performClick();
    }

    /** The text of the app's last toast (its toasts carry their own view), or null. */
    public static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.durec_toast_msg)).getText().toString();
    }

    /** A file standing for the video (the tools only check that it exists). */
    public static String videoFile() throws Exception {
        File file = File.createTempFile("edit", ".mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        file.deleteOnExit();
        return file.getAbsolutePath();
    }

    private static byte[] box(String type, byte[]... payload) {
        ByteBuffer box = ByteBuffer.allocate(8 + Arrays.stream(payload).mapToInt(part -> part.length).sum());
        box.putInt(box.capacity()).put(type.getBytes());
        for (byte[] part : payload) {
            box.put(part);
        }
        return box.array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer bytes = ByteBuffer.allocate(4 * values.length);
        for (int value : values) {
            bytes.putInt(value);
        }
        return bytes.array();
    }

    /**
     * A recorded video of 10 s: an MP4 of one 1280x720 AVC frame of 16 bytes (the boxes that the
     * app's own MP4 reader reads), whose track and length the device's extractor and retriever read.
     */
    public static String recording() throws Exception {
        File file = File.createTempFile("recording", ".mp4");
        file.deleteOnExit();
        byte[] avc1 = ByteBuffer.allocate(44).putInt(0).putInt(1).putInt(44).put("avc1".getBytes())
                .put(new byte[24]).putShort((short) 1280).putShort((short) 720).array();
        byte[] moov = box("moov", box("trak", box("tkhd", ints(0, 0, 0, 1)), box("mdia",
                box("mdhd", ints(0, 0, 0, 1000, 10000)), box("hdlr", ints(0, 0), "vide".getBytes()),
                box("minf", box("stbl", box("stsd", avc1), box("stts", ints(0, 1, 1, 10000)),
                        box("stsz", ints(0, 16, 1)), box("stsc", ints(0, 1, 1, 1, 1)), box("stco", ints(0, 1, 8)))))));
        Files.write(file.toPath(), box("mdat", new byte[16]));
        Files.write(file.toPath(), moov, StandardOpenOption.APPEND);
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 1280, 720), new byte[16]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        return file.getAbsolutePath();
    }

    /** Starts a tool screen with the intent the editor uses and waits for its video check. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets work handed to background threads finish and post back to the main thread. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The caption drawn over the preview at the given time of the source video, or null. */
    public static String previewCaptionAt(Activity preview, int time) throws Exception {
        VideoEditPlayer2 player = preview.findViewById(R.id.durec_video_edit_preview_player);
        // dragging the bar seeks on every move; the caption follows the position reached
        player.seekTo(time);
        settle();
        player.seekTo(time);
        CaptionTextView view = find(player, CaptionTextView.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        return drawn.getTextHistoryCount() == 0 ? null : drawn.getDrawnTextEvent(0).text;
    }
}
