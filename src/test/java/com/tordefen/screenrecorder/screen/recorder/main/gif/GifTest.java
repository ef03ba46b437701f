package com.tordefen.screenrecorder.screen.recorder.main.gif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.answerPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.findWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.waitFor;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.openPrompt;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.gif.encoder.GifEncoder;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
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
