package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.answerPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.findWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.idle;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.openPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.showsWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.waitFor;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindow;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.toolbox.ToolboxManager;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecordService;
import com.tordefen.screenrecorder.screen.recorder.main.settings.SettingsFragmentTest;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;

import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;

/**
 * The floating window's tools: the camera window and the screenshot (also from the screenshot
 * window), each as far as the system (camera, screen capture) answers.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowToolsTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * From home, during a recording: the tools button opens the camera window on its front camera;
     * switch opens the back one and keeps that choice; resized and closed, the window comes back at
     * its size; the recording tools' Camera row turns it off, which closes the camera.
     */
    @Test
    public void cameraWindowOpensSwitchesKeepsItsSizeAndTurnsOff() {
        List<String> states = cameraStates();
        RecorderTestSupport.startFromHome(app);
        findWindowView(app, R.id.float_window_tools_button_id).performClick();
        waitFor(() -> states.contains("state_opened"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        View switchHandle = findWindowView(app, R.id.switch_handle);
        switchHandle.performClick();
        waitFor(switchHandle::isEnabled);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertFalse(AppSettings.isFloatCameraEnabled());

        idle(1000);
        CameraWindow window = findWindowView(app, CameraWindow.class);
        int size = window.getWidth();
        window.performClick();
        View scale = findWindowView(app, R.id.scale_handle);
        long now = SystemClock.uptimeMillis();
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 40}, {MotionEvent.ACTION_UP, 80}}) {
            scale.dispatchTouchEvent(MotionEvent.obtain(now, now, step[0], 14 + step[1], 14 + step[1], 0));
            idle(16);
        }
        assertTrue(window.getWidth() > size);
        size = window.getWidth();
        window.performClick();
        findWindowView(app, R.id.close_handle).performClick();
        waitFor(() -> states.contains("state_closed"));
        assertFalse(CameraWindowManager.getInstance(app).isShowing());

        states.clear();
        findWindowView(app, R.id.float_window_tools_button_id).performClick();
        waitFor(() -> states.contains("state_opened"));
        assertEquals(size, findWindowView(app, CameraWindow.class).getWidth());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        ToolboxManager.show(app);
        idle(0);
        ((ViewGroup) findWindowView(app, R.id.switchbtn).getParent().getParent()).getChildAt(1).performClick();
        waitFor(() -> states.contains("state_closed"));
        assertFalse(CameraWindowManager.getInstance(app).isShowing());
        assertNull(RecorderTestSupport.latestToast());
    }

    /** Without a recording, the menu's camera button opens the window again once it was closed. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the handles are drawn, as on a device
    public void cameraWindowOpensAgainFromTheMenuWithItsSwitchHandleEnabled() {
        List<String> states = cameraStates();
        openFloatingWindow();
        findWindowView(app, R.id.float_window_tools_button_id).performClick();
        waitFor(() -> states.contains("state_opened"));
        findWindowView(app, R.id.close_handle).performClick();
        waitFor(() -> states.contains("state_closed"));

        states.clear();
        findWindowView(app, R.id.float_window_tools_button_id).performClick();
        waitFor(() -> states.contains("state_opened"));
        assertTrue(findWindowView(app, R.id.switch_handle).isEnabled());
    }

    /** A tap on the scale handle, without a drag, keeps the camera window's saved size. */
    @Test
    public void tapOnTheScaleHandleKeepsTheCameraWindowSize() {
        List<String> states = cameraStates();
        openFloatingWindow();
        findWindowView(app, R.id.float_window_tools_button_id).performClick();
        waitFor(() -> states.contains("state_opened"));
        CameraWindow window = findWindowView(app, CameraWindow.class);
        int size = window.getWidth();
        window.performClick();
        View scale = findWindowView(app, R.id.scale_handle);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            scale.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 14, 14, 0));
            idle(16);
        }
        findWindowView(app, R.id.close_handle).performClick();
        waitFor(() -> states.contains("state_closed"));
        assertEquals(size, AppSettings.getCameraWindowSize());
    }

    private List<String> cameraStates() {
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.CAMERA_STATE_CHANGED"));
        return states;
    }

    @Test
    public void cameraWindowWithoutACameraSaysSoAndCloses() {
        ShadowCamera.clearCameraInfo();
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

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the screenshots are saved as real pictures
    public void screenshotWindowSavesTheScreenTwiceDuringARecordingAndOnceAfterIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        View record = RecorderTestSupport.startFromHome(app);
        HomeActivity settings = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra(HomeActivity.HOME_ACTION_CHANGE_TAB_KEY, HomeActivity.HOME_TAB_SETTINGS)).setup().get();
        SettingsFragmentTest.row(settings, R.string.durec_common_screenshot).performClick();

        Set<String> shots = new HashSet<>();
        shots.add(screenshotFromItsWindow());
        shots.add(screenshotFromItsWindow());
        record.performClick();
        waitFor(() -> RecordService.getInstance(app).getState() == RecordService.STATE_IDLE);
        shots.add(screenshotFromItsWindow());

        File[] saved = new File(StoragePaths.RecordMasterEditDirs.getScreenshotDir()).listFiles(f -> !f.isHidden());
        assertEquals(3, saved.length);
        DisplayMetrics screen = new DisplayMetrics();
        settings.getWindowManager().getDefaultDisplay().getRealMetrics(screen);
        for (File shot : saved) {
            assertTrue(shots.contains(shot.getPath()));
            BitmapFactory.Options size = new BitmapFactory.Options();
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(shot.getPath(), size);
            assertEquals(screen.widthPixels + "x" + screen.heightPixels, size.outWidth + "x" + size.outHeight);
        }
        RecyclerView pictures = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra(HomeActivity.HOME_ACTION_CHANGE_TAB_KEY, HomeActivity.HOME_TAB_PICTURE_LIST)).setup().get()
                .findViewById(R.id.durec_picture_list_recycle_view);
        waitFor(() -> pictures.getAdapter() != null && pictures.getAdapter().getItemCount() == 4); // a header, 3 cells
    }

    /** Taps the screenshot window once it is back; the screenshot that the result notification shows. */
    private String screenshotFromItsWindow() throws InterruptedException {
        waitFor(() -> showsWindowView(app, R.id.screenshot_draggable_view));
        Thread.sleep(1000); // the app names a screenshot by the second of the wall clock
        String last = notifiedScreenshot();
        findWindowView(app, R.id.screenshot_draggable_view).performClick();
        waitFor(() -> notifiedScreenshot() != null && !notifiedScreenshot().equals(last));
        return notifiedScreenshot();
    }

    private String notifiedScreenshot() {
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("203_", 203);
        return shown == null ? null : shadowOf(shown.contentIntent).getSavedIntent()
                .getBundleExtra("com.tordefen.screenrecorder.screen.recorder.notification.WATCH_SCREENSHOT")
                .getString("file_path");
    }

    private void openFloatingWindow() {
        ((DuRecorderApplication) app).showFloatWindow(true, "test");
        idle(500);
    }
}
