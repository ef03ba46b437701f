package com.tordefen.screenrecorder.screen.recorder.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.AudioRecord;

import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordFactory;
import com.tordefen.screenrecorder.screen.recorder.media.util.AudioRecordWrapper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starting a screen recording. Capturing the screen needs the system's media projection, which
 * does not exist here; without it the start must fail cleanly and give the microphone back.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordControllerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aStartWithoutScreenCaptureReportsTheErrorAndFreesTheMicrophone() throws Exception {
        final CountDownLatch failed = new CountDownLatch(1);
        final CountDownLatch reported = new CountDownLatch(1);
        final Exception[] error = new Exception[1];
        RecordController controller = new RecordController(RuntimeEnvironment.getApplication());
        File output = new File(tmp.getRoot(), "rec.mp4");
        controller.setOutputPath(output.getPath());
        controller.setSize(720, 1280);
        controller.setFrameRate(30);
        controller.setBitRate(4000000);
        controller.setEncoderLevel(1);
        controller.setAudioEnabled(true);
        controller.setStateListener(new RecordController.RecordStateListener() {
            @Override public void onStart() { }
            @Override public void onPause() { }
            @Override public void onResume() { }
            @Override public void onError(Exception e) {
                error[0] = e;
                failed.countDown();
                try {
                    // holds the record thread, so a request posted now waits behind it
                    reported.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            @Override public void onStop() { }
            @Override public void onSaved(String path, long duration) { }
        });
        // the user lets the app use the microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AudioRecordWrapper microphone = AudioRecordFactory.createAudioRecord(44100, 1, 2048, true);
        assertNotNull(microphone);

        controller.startRecord(null, microphone);
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertNotNull(error[0]);
        assertFalse(controller.isRecording());
        assertEquals(AudioRecord.STATE_UNINITIALIZED, microphone.getState());
        assertFalse(output.exists());
        // the start path reads the value just set, not the one the record thread has applied
        controller.setAudioEnabled(false);
        assertFalse(controller.isAudioEnabled());
        reported.countDown();
        controller.shutdown();
    }
}
