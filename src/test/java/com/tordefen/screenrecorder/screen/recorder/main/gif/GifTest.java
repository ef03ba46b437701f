package com.tordefen.screenrecorder.screen.recorder.main.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.answerPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.findWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.waitFor;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.openPrompt;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.gif.encoder.GifEncoder;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.RecordResultActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingsFragmentTest;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Recording a GIF: the floating GIF button asks for screen capture, records, and stops on a
 * second tap; the encoder writes the frames as a GIF that a standard decoder reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class GifTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();

    @Test
    public void gifButtonRecordsAfterCaptureGrantAndDropsARecordingWithoutFrames() {
        Application app = RuntimeEnvironment.getApplication();
        GifFloatWindowManager.enable(app);
        assertTrue(GifFloatWindowManager.isShowing());
        ImageView button = findWindowView(app, ImageView.class);
        button.performClick();

        answerPrompt(openPrompt(app), true);
        assertEquals(R.drawable.durec_gif_float_button_recording,
                shadowOf(button.getDrawable()).getCreatedFromResId());

        // The screen gave no frame before the second tap: nothing worth a GIF is kept.
        button.performClick();
        waitFor(() -> app.getString(R.string.durec_gif_record_failed).equals(RecorderTestSupport.latestToast()));
        assertEquals(R.drawable.durec_gif_float_button,
                shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures tab reads the GIF as a real picture
    public void gifWindowRecordsGifsOfSeveralFramesDuringARecordingAndWithoutOneListedInTheOpenPicturesTab()
            throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra(HomeActivity.HOME_ACTION_CHANGE_TAB_KEY, HomeActivity.HOME_TAB_PICTURE_LIST)).setup().get();
        RecyclerView pictures = home.findViewById(R.id.durec_picture_list_recycle_view);
        waitFor(() -> pictures.getAdapter() != null); // loaded before any GIF
        TabLayout tabs = home.findViewById(R.id.durec_home_tab_bar);
        tabs.getTabAt(3).select();
        SettingsFragmentTest.row(home, R.string.durec_gif_recorder).performClick();
        ImageView button = findWindowView(app, ImageView.class); // before the recording's windows open
        View record = home.findViewById(R.id.durec_home_recorder_button);
        record.performClick();
        answerPrompt(openPrompt(app), true);
        waitFor(() -> RecordService.getInstance(app).getState() == RecordService.STATE_RECORDING);
        recordGif(app, button);
        record.performClick();
        waitFor(() -> RecordService.getInstance(app).getState() == RecordService.STATE_IDLE);
        recordGif(app, button); // the capture grant outlives the recording

        File[] gifs = new File(StoragePaths.RecordMasterEditDirs.getGifDir()).listFiles(f -> !f.isHidden());
        assertEquals(2, gifs.length);
        for (File gif : gifs) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
                reader.setInput(in);
                assertTrue(reader.getNumImages(true) >= 5);
            }
        }
        tabs.getTabAt(1).select();
        waitFor(() -> pictures.getAdapter().getItemCount() == 3); // a header, 2 cells, in the home left open
        for (int position = 1; position <= 2; position++) {
            assertEquals(View.VISIBLE, pictures.findViewHolderForAdapterPosition(position).itemView
                    .findViewById(R.id.durec_gif_mark).getVisibility());
        }
    }

    /**
     * Records ~3 s by the device's clock and by the wall clock the GIF keeps, until it is saved and
     * its result dialog opens: "GIF saved" whole on one line, play and close drawn.
     */
    private static void recordGif(Application app, ImageView button) throws InterruptedException {
        button.performClick();
        for (int step = 0; step < 30; step++) {
            RecorderTestSupport.idle(100);
            Thread.sleep(100);
        }
        button.performClick();
        Intent[] result = new Intent[1];
        waitFor(() -> (result[0] = shadowOf(app).getNextStartedActivity()) != null
                && result[0].getComponent().getClassName().equals(RecordResultActivity.class.getName()));
        assertTrue(new File(result[0].getStringExtra("path")).isFile());
        Robolectric.buildActivity(RecordResultActivity.class, result[0]).setup();
        RecorderTestSupport.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.title_tv);
        assertEquals(app.getString(R.string.durec_gid_saved), title.getText().toString());
        assertEquals(title.length(), title.getLayout().getLineEnd(0));
        assertNotNull(((ImageView) dialog.findViewById(R.id.play_btn)).getDrawable());
        assertNotNull(((ImageView) dialog.findViewById(R.id.close_btn)).getDrawable());
    }

    @Test
    public void encodedFramesDecodeToTheSamePixelsDelayAndCount() throws Exception {
        int[] colors = new int[200];
        for (int i = 0; i < colors.length; i++) {
            // Every channel at the middle of its 16-step bucket, so the frame's table holds it as is.
            colors[i] = 0xFF000000 | (i % 16 * 16 + 8) << 16 | (i / 16 * 16 + 8) << 8 | (i * 7 % 16 * 16 + 8);
        }
        Random random = new Random(1);
        Bitmap[] frames = new Bitmap[2];
        for (int f = 0; f < frames.length; f++) {
            frames[f] = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 120; y++) {
                for (int x = 0; x < 160; x++) {
                    frames[f].setPixel(x, y, colors[random.nextInt(colors.length)]);
                }
            }
        }
        GifEncoder encoder = new GifEncoder();
        encoder.setRepeat(0);
        encoder.setDelay(300);
        encoder.setQuality(1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(encoder.start(out));
        for (Bitmap frame : frames) {
            encoder.addFrame(frame);
        }
        assertTrue(encoder.finish());

        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            reader.setInput(in);
            assertEquals(frames.length, reader.getNumImages(true));
            for (int f = 0; f < frames.length; f++) {
                BufferedImage image = reader.read(f);
                for (int y = 0; y < 120; y++) {
                    for (int x = 0; x < 160; x++) {
                        assertEquals("frame " + f + " at " + x + "," + y,
                                frames[f].getPixel(x, y) & 0xFFFFFF, image.getRGB(x, y) & 0xFFFFFF);
                    }
                }
            }
            String delay = ((javax.imageio.metadata.IIOMetadataNode) reader.getImageMetadata(0)
                    .getAsTree("javax_imageio_gif_image_1.0")).getElementsByTagName("GraphicControlExtension")
                    .item(0).getAttributes().getNamedItem("delayTime").getNodeValue();
            assertEquals("30", delay);
        }
    }
}
