package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.answerPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.findWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.idle;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.openPrompt;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.hardware.Camera;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * The floating window's tools: the camera window and the screenshot, each as far as the system
 * (camera, screen capture) answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowToolsTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cameraButtonShowsTheCameraWindow() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        openFloatingWindow();

        findWindowView(app, R.id.float_window_tools_button_id).performClick();
        idle(500);

        assertTrue(CameraWindowManager.getInstance(app).isShowing());
        assertNotNull(findWindowView(app, CameraWindow.class));
    }

    @Test
    public void cameraWindowWithoutACameraSaysSoAndCloses() {
        CameraWindowManager.getInstance(app).show();
        idle(500);

        assertEquals(app.getString(R.string.durec_camera_window_error), RecorderTestSupport.latestToast());
        assertFalse(CameraWindowManager.getInstance(app).isShowing());
    }

    @Test
    public void screenshotButtonHidesTheWindowAsksForCaptureAndComesBackOnRefusal() {
        openFloatingWindow();
        findWindowView(app, R.id.float_window_live_button_id).performClick();
        idle(0);
        assertFalse(FloatingWindowManager.getInstance(app).isCenterShowing());

        answerPrompt(openPrompt(app), false);
        idle(500);

        assertEquals(app.getString(R.string.durec_save_screenshot_error), RecorderTestSupport.latestToast());
        assertTrue(FloatingWindowManager.getInstance(app).isCenterShowing());
    }

    private void openFloatingWindow() {
        ((DuRecorderApplication) app).showFloatWindow(true, "test");
        idle(500);
    }
}
