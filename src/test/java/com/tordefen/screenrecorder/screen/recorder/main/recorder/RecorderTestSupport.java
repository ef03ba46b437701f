package com.tordefen.screenrecorder.screen.recorder.main.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushSettings;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraSettings;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.ProjectionPermissionManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.shake.ShakeDetector;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark.WatermarkPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StorageUtils;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.media.extractor.MediaInfoExtractor;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the recording tests share: the system's answer to the screen-capture prompt, the overlay
 * windows on screen, and a fresh process for each test.
 */
public final class RecorderTestSupport {
    private RecorderTestSupport() {
    }

    /**
     * Starts and ends each test as a new process would: Robolectric keeps the app's static
     * singletons from one test to the next.
     */
    public static class FreshProcess extends ExternalResource {
        @Override
        protected void before() {
            endProcess(RuntimeEnvironment.getApplication());
        }

        @Override
        protected void after() {
            endProcess(RuntimeEnvironment.getApplication());
        }
    }

    /**
     * The app's own teardown, then what a new process would not have: the capture grant, the
     * time of the last shake, the settings and storage paths cached from an earlier test's app
     * (whose recordings could share a name with this one's).
     */
    private static void endProcess(Application app) {
        ((DuRecorderApplication) app).closeFloatWindow();
        RecordService.getInstance(app).release();
        ProjectionPermissionManager.releaseProjection();
        try {
            for (String name : new String[]{"resultCode", "resultData"}) {
                Field field = ProjectionPermissionManager.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, name.equals("resultCode") ? (Object) 0 : null);
            }
            Field listener = ShakeDetector.class.getDeclaredField("sensorListener");
            listener.setAccessible(true);
            Object sensorListener = listener.get(null);
            Field lastShake = sensorListener.getClass().getDeclaredField("lastShakeTime");
            lastShake.setAccessible(true);
            lastShake.set(sensorListener, 0L);
            Field cache = BasePrefs.class.getDeclaredField("sharedPrefs");
            cache.setAccessible(true);
            for (Class<?> holder : new Class<?>[]{AppSettings.class, MediaRecordParams.class, GifPreferences.class,
                    BrushSettings.class, CameraSettings.class, ScreenshotPrefs.class, WatermarkPrefs.class}) {
                for (Field field : holder.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && BasePrefs.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        cache.set(field.get(null), null);
                    }
                }
            }
            for (String name : new String[]{"primaryStoragePathCache", "secondaryStoragePathCache"}) {
                Field path = StorageUtils.class.getDeclaredField(name);
                path.setAccessible(true);
                path.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a recording as a caller of RecordService does, with the capture prompt granted. */
    public static RecordService startRecording(Application app) {
        RecordService service = RecordService.getInstance(app);
        service.startRecord();
        answerPrompt(openPrompt(app), true);
        waitFor(() -> service.getState() == RecordService.STATE_RECORDING);
        return service;
    }

    /**
     * Records from home's record button for about the given time, in a new process (the capture
     * and the microphone granted), and stops with it again; the MP4 kept, once the app has
     * announced it (VIDEO_CREATED, from a worker thread after the file is in place: a videos list
     * opened before it comes would list the video and then add it again).
     */
    public static File recordFromHome(Application app, long millis) {
        View button = startFromHome(app);
        RecordService service = RecordService.getInstance(app);
        File output = new File(service.getOutputPath());
        List<String> created = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                created.add(intent.getStringExtra("key_video_path"));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver,
                new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.VIDEO_CREATED"));
        waitFor(() -> service.getElapsedTime() >= millis);
        button.performClick();
        waitFor(() -> created.contains(output.getPath()));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        endProcess(app);
        return output;
    }

    /**
     * Taps home's record button in a new process (the capture and the microphone granted) and
     * waits until it records; the button, which stops it again.
     */
    public static View startFromHome(Application app) {
        endProcess(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View button = Robolectric.buildActivity(HomeActivity.class).setup().get()
                .findViewById(R.id.durec_home_recorder_button);
        button.performClick();
        answerPrompt(openPrompt(app), true);
        RecordService service = RecordService.getInstance(app);
        waitFor(() -> service.getState() == RecordService.STATE_RECORDING);
        return button;
    }

    /** The times (us) of an MP4's video samples, as the app's own MP4 reader reads them. */
    public static long[] videoTimes(String path) throws IOException {
        MediaInfoExtractor mp4 = new MediaInfoExtractor();
        mp4.setDataSource(path);
        return mp4.getVideoTrack().sampleTable.timestamps;
    }

    /**
     * Opens the capture prompt the app asked for (after the microphone check, which runs on a
     * background thread); its first-run guide is answered with OK (home's rate dialog is left).
     */
    public static DuRecordPermissionPromptActivity openPrompt(Application app) {
        Intent[] intent = new Intent[1];
        waitFor(() -> {
            idle(0);
            Intent next = shadowOf(app).getNextStartedActivity();
            while (next != null && !DuRecordPermissionPromptActivity.class.getName()
                    .equals(next.getComponent().getClassName())) {
                next = shadowOf(app).getNextStartedActivity();
            }
            intent[0] = next;
            return next != null;
        });
        DuRecordPermissionPromptActivity prompt =
                Robolectric.buildActivity(DuRecordPermissionPromptActivity.class, intent[0]).setup().get();
        Dialog guide = ShadowDialog.getLatestDialog();
        if (guide != null && guide.isShowing() && guide.findViewById(R.id.pos_btn) != null) {
            guide.findViewById(R.id.pos_btn).performClick();
            idle(0);
        }
        return prompt;
    }

    /** Answers the system capture prompt: granted (a projection token) or refused. */
    public static void answerPrompt(DuRecordPermissionPromptActivity prompt, boolean grant) {
        Intent capture = shadowOf(prompt).getNextStartedActivityForResult().intent;
        shadowOf(prompt).receiveResult(capture, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                grant ? captureGrant() : null);
        idle(0);
    }

    private static Intent captureGrant() {
        Binder binder = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (method.getName().equals("asBinder")) return binder;
                    if (type == boolean.class) return true;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    return null;
                });
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return new Intent().putExtras(extras);
    }

    public static View findWindowView(Application app, int id) {
        for (View root : windowViews(app)) {
            View found = root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no window shows " + app.getResources().getResourceName(id));
    }

    public static boolean showsWindowView(Application app, int id) {
        for (View root : windowViews(app)) {
            if (root.findViewById(id) != null) {
                return true;
            }
        }
        return false;
    }

    /** The view of that type in the newest window that holds one (the window opened last, on top). */
    public static <T extends View> T findWindowView(Application app, Class<T> type) {
        List<View> roots = windowViews(app);
        for (int i = roots.size() - 1; i >= 0; i--) {
            T found = find(roots.get(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<View> windowViews(Application app) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        return windows.getViews();
    }

    /** The text of the newest toast (the app draws its toasts with its own layout). */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null
                : ((TextView) toast.getView().findViewById(R.id.durec_toast_msg)).getText().toString();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Background threads (the record thread, the start thread) answer on their own time. */
    public static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 100);
    }

    /** As above, moving the main thread's clock on by the given step a turn (0: only what is due runs). */
    public static void waitFor(BooleanSupplier condition, long clockStep) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle(clockStep);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
