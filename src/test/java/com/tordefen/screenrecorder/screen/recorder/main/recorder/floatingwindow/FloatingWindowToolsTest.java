package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.answerPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.findWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.idle;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.openPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.waitFor;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.support.v4.content.LocalBroadcastManager;
import android.view.TextureView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

        // The system gives the preview its surface; the front camera opens and previews on it.
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED"));
        TextureView preview = findWindowView(app, TextureView.class);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 300, 300);
        waitFor(() -> states.contains("state_opened"));
        assertEquals(Arrays.asList("state_opening", "state_opened"), states);
        assertTrue(CameraWindowManager.getInstance(app).isShowing());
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
        // while the screenshot is taken nothing brings the window back
        ServiceController.startServices(2, null);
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
