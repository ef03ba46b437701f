package com.tordefen.screenrecorder.screen.recorder.main.recorder.shake;

import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.idle;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.RecordResultActivity;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Shake to stop: with the setting on, a shake while recording stops it. A shake in the first
 * second counts as an accident: the setting is turned off and the user is told so, and no result
 * screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class ShakeStopTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();
    private Application app;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(accelerometer);
        MediaRecordParams.setAudioRecordEnabled(false);
        MediaRecordParams.setEncoderLevel(2);
        MediaRecordParams.setCountdownSeconds(0);
        AppSettings.setShakeToStopEnabled(true);
    }

    @Test
    public void shakeWhileRecordingStopsAndOpensTheResult() {
        RecordService service = startRecording();
        waitFor(() -> service.getElapsedTime() >= 1000);

        shake();
        waitFor(() -> service.getState() == RecordService.STATE_IDLE);

        assertTrue(AppSettings.isShakeToStopEnabled());
        assertEquals(Arrays.asList(RecordResultActivity.class.getName()), screensOnceSaved());
    }

    @Test
    public void shakeInTheFirstSecondTurnsShakeToStopOffWithPrompt() {
        RecordService service = startRecording();

        shake();
        waitFor(() -> service.getState() == RecordService.STATE_IDLE);

        assertFalse(AppSettings.isShakeToStopEnabled());
        assertEquals(Arrays.asList(DialogActivity.class.getName()), screensOnceSaved());
    }

    private RecordService startRecording() {
        RecordNotification.getInstance(app).show();
        RecordService service = RecordService.getInstance(app);
        service.startRecord();
        RecorderTestSupport.answerPrompt(RecorderTestSupport.openPrompt(app), true);
        // The detector is registered on the record thread right after the start. The recording's
        // seconds are counted on the main thread's clock, which this wait does not move on, so a
        // record thread that is slow to get there does not let the first second pass.
        waitFor(() -> !shadowOf(app.getSystemService(SensorManager.class)).getListeners().isEmpty(), 0);
        startedScreens();
        return service;
    }

    /** A sharp move on all three axes, well past the default sensitivity. */
    private void shake() {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{40f, 40f, 50f}).build());
    }

    /** The screens started once the recording is saved (on the record thread), then a little more. */
    private List<String> screensOnceSaved() {
        List<String> started = new ArrayList<>();
        waitFor(() -> started.addAll(startedScreens()));
        idle(500);
        started.addAll(startedScreens());
        return started;
    }

    /** The screens started since the last call, oldest first. */
    private List<String> startedScreens() {
        List<String> started = new ArrayList<>();
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                next = shadowOf(app).getNextStartedActivity()) {
            started.add(0, next.getComponent().getClassName());
        }
        return started;
    }
}
