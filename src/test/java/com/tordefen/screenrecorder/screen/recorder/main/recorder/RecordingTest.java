package com.tordefen.screenrecorder.screen.recorder.main.recorder;

import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.answerPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.findWindowView;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.idle;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.openPrompt;
import static com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushManager;
import com.tordefen.screenrecorder.screen.recorder.main.brush.BrushSettings;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifFloatWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.center.LittleFloatingView;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.prompt.CountdownView;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.screenshot.ScreenshotPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup.RecordNotification;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DialogActivity;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.DuRecordPermissionPromptActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalVideosFragmentTest;
import com.tordefen.screenrecorder.screen.recorder.main.videos.repair.VideoRepairer;
import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.media.extractor.MediaInfoExtractor;
import com.tordefen.screenrecorder.screen.recorder.media.metadata.FileMetadata;
import com.tordefen.screenrecorder.screen.recorder.media.mp4.common.Track;
import com.tordefen.screenrecorder.screen.recorder.media.repair.Mp4RepairerTest;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Recording as the app runs it: the floating window, the home button or the notification asks
 * RecordService to start, the screen-capture prompt answers, the countdown runs and MediaRecorder
 * records (the "stable" encoder level), or, with the default settings,
 * the app's own encoders record the screen and the microphone into an MP4 (the host's device
 * parts: codecs, microphone, MPEG-4 writer). Pause, resume and stop come from the notification's
 * buttons; low battery, the screen going off and a failed start end a recording on their own.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    @Rule
    public final RecorderTestSupport.FreshProcess freshProcess = new RecorderTestSupport.FreshProcess();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        MediaRecordParams.setAudioRecordEnabled(false);
        MediaRecordParams.setEncoderLevel(2);
    }

    @Test
    public void floatingWindowStartsAfterGrantAndCountdownThenNotificationPausesResumesStops() {
        ((DuRecorderApplication) app).showFloatWindow(true, "test");
        idle(500);
        findWindowView(app, R.id.float_window_record_button_id).performClick();
        answerPrompt(openPrompt(app), true);

        RecordService service = RecordService.getInstance(app);
        assertEquals(RecordService.STATE_COUNTDOWN, service.getState());
        assertNotNull(RecorderTestSupport.findWindowView(app, CountdownView.class));
        // Leaving the player brings the tool windows back; none opens during the countdown.
        BrushSettings.setEnabled(true);
        GifPreferences.setEnabled(true);
        ScreenshotPrefs.setEnabled(true);
        showToolWindows();
        assertFalse(BrushManager.isBrushShowing(app, "drag"));
        assertFalse(GifFloatWindowManager.isShowing());
        assertFalse(RecorderTestSupport.showsWindowView(app, R.id.screenshot_draggable_view));

        waitFor(() -> service.getState() == RecordService.STATE_RECORDING);
        assertTrue(service.isRecording());
        assertNull(RecorderTestSupport.findWindowView(app, CountdownView.class));

        // The notification follows each state on the record thread.
        waitForNotification(R.string.durec_recorder_noti_recording);
        notificationButton(0).performClick(); // pause
        waitForNotification(R.string.durec_recorder_noti_paused);
        assertEquals(RecordService.STATE_PAUSED, service.getState());
        idle(3000);
        showToolWindows();
        assertFalse(BrushManager.isBrushShowing(app, "drag"));
        notificationButton(0).performClick(); // resume
        waitForNotification(R.string.durec_recorder_noti_recording);
        showToolWindows();
        assertTrue(BrushManager.isBrushShowing(app, "drag"));
        File output = new File(service.getOutputPath());
        notificationButton(1).performClick(); // stop
        waitFor(() -> service.getState() == RecordService.STATE_IDLE);
        assertFalse(service.isRecording());
        // the video leaves the paused time out
        waitFor(output::exists);
        assertTrue(FileHelper.extractDuration(output.getPath()) < 3000);
    }

    /** While it records, the floating button's red dot stays lit when the button is tapped: it blinks only while paused. */
    @Test
    public void floatingButtonDotDoesNotBlinkWhileRecording() {
        MediaRecordParams.setCountdownSeconds(0);
        ((DuRecorderApplication) app).showFloatWindow(true, "test");
        idle(500);
        findWindowView(app, R.id.float_window_record_button_id).performClick();
        answerPrompt(openPrompt(app), true);
        waitFor(() -> RecordService.getInstance(app).getState() == RecordService.STATE_RECORDING);
        idle(1000);
        ShadowChoreographer.setPaused(true); // frames come by the clock, so a blink is seen as it runs
        ((View) findWindowView(app, LittleFloatingView.class).getParent()).performClick();
        idle(400);
        assertEquals(1f, findWindowView(app, R.id.durec_float_little_view_dot_red).getAlpha(), 0f);
    }

    @Test
    public void homeRecordButtonStartsAndStopsAndShowsTheState() {
        MediaRecordParams.setCountdownSeconds(0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View button = home.findViewById(R.id.durec_home_recorder_button);
        View recording = home.findViewById(R.id.durec_home_recorder_button_recording);
        View normal = home.findViewById(R.id.durec_home_recorder_button_normal);
        button.performClick();
        answerPrompt(openPrompt(app), true);
        RecordService service = RecordService.getInstance(app);
        waitFor(() -> recording.getVisibility() == View.VISIBLE);
        assertEquals(RecordService.STATE_RECORDING, service.getState());
        assertEquals(View.GONE, normal.getVisibility());

        button.performClick();
        waitFor(() -> normal.getVisibility() == View.VISIBLE);
        assertEquals(RecordService.STATE_IDLE, service.getState());
        assertEquals(View.GONE, recording.getVisibility());
    }

    @Test
    public void homeRecordButtonWithTheDefaultSettingsKeepsAnMp4WithVideoAndSound() throws Exception {
        app.getSharedPreferences("sp_durecorder_mediaprofile", 0).edit().clear().commit();
        // the storage folder outlives a test in this process: the recording makes it anew
        LocalVideosFragmentTest.clear(new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir()));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View button = home.findViewById(R.id.durec_home_recorder_button);
        button.performClick();
        answerPrompt(openPrompt(app), true);
        RecordService service = RecordService.getInstance(app);
        waitFor(() -> service.getState() == RecordService.STATE_RECORDING);

        // The file being written carries its tracks in its name: video, then audio.
        File output = new File(service.getOutputPath());
        String name = output.getName().replace(".mp4", "");
        String[] recording = new File(output.getParent(), ".recording").list((dir, file) -> file.startsWith(name));
        assertEquals(1, recording.length);
        assertTrue(recording[0], recording[0].contains("_au_44100_1"));
        waitFor(() -> service.getElapsedTime() >= 3000);

        button.performClick();
        waitFor(output::exists);
        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(output.getPath());
        Track video = extractor.getVideoTrack();
        Track audio = extractor.getAudioTrack();
        assertEquals(320, video.format.width);
        assertTrue(video.sampleTable.sampleCount > 1);
        // the microphone's sound lasts as the screen's video does
        assertEquals(44100, audio.format.sampleRate);
        assertTrue(audio.durationUs + " us of sound", audio.durationUs > video.durationUs / 2);

        // the videos tab shows it with the length that the file gives
        RecyclerView list = Robolectric.buildActivity(HomeActivity.class).setup().get()
                .findViewById(R.id.durec_local_video_recycle_view);
        waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return list.findViewById(R.id.durec_local_video_duration) != null;
        });
        assertEquals("00:03", ((TextView) list.findViewById(R.id.durec_local_video_duration)).getText().toString());
        // under the header, the recording alone: the new folder's placeholder went once it was scanned
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** The basic encoder's MediaRecorder keeps the screen's frames and the microphone's sound. */
    @Test
    public void notificationRecordButtonInBasicModeKeepsAPlayableMp4WithVideoAndSound() throws Exception {
        MediaRecordParams.setAudioRecordEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordNotification.getInstance(app).show();
        notificationButton(0).performClick(); // record
        answerPrompt(openPrompt(app), true);
        RecordService service = RecordService.getInstance(app);
        waitFor(() -> service.getState() == RecordService.STATE_RECORDING);
        File output = new File(service.getOutputPath());
        waitFor(() -> service.getElapsedTime() >= 2000);
        notificationButton(1).performClick(); // stop
        waitFor(output::exists);

        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(output.getPath());
        // the screen gives a frame at each of the display's (60 a second)
        int frames = extractor.getVideoTrack().sampleTable.sampleCount;
        assertTrue(frames + " frames", frames > 100);
        assertEquals(44100, extractor.getAudioTrack().format.sampleRate);
        assertEquals(2, FileHelper.extractDuration(output.getPath()) / 1000);
    }

    @Test
    public void homeRecordButtonWithTheMicrophoneRefusedShowsTheMicrophonePrompt() {
        app.getSharedPreferences("sp_durecorder_mediaprofile", 0).edit().clear().commit();
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.durec_home_recorder_button).performClick();
        assertEquals(app.getString(R.string.durec_no_microphone_permission_prompt), dialogText(R.id.message));
    }

    /** A broken basic recording takes its codec data from an earlier basic recording. */
    @Test
    public void brokenRecordingIsRepairedFromAnEarlierRecordingOfTheSameMode() throws Exception {
        ((DuRecorderApplication) app).showFloatWindow(false, "test");
        MediaRecordParams.setCountdownSeconds(0);
        RecordService service = RecorderTestSupport.startRecording(app);
        File earlier = new File(service.getOutputPath());
        service.stopRecord();
        waitFor(() -> {
            try {
                return earlier.exists() && FileMetadata.read(earlier) != null;
            } catch (IOException e) {
                return false;
            }
        });
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e};
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 480);
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
        format.setByteBuffer("csd-1", ByteBuffer.wrap(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(earlier.getPath()), format, new byte[16]);

        // What the recorder leaves when it is killed: no moov, an mdat of unknown size, two frames.
        File broken = new File(earlier.getParent(), ".recording/broken_basic_vi_320_480_25.rec");
        ByteBuffer bytes = ByteBuffer.allocate(48).putInt(20).put("ftypmp42".getBytes()).putInt(0)
                .put("isom".getBytes()).put("????mdat".getBytes())
                .putInt(5).put(new byte[] {0x65, 1, 2, 3, 4}).putInt(3).put(new byte[] {0x41, 5, 6});
        Files.write(broken.toPath(), Arrays.copyOf(bytes.array(), bytes.position()));
        File repaired = new File(earlier.getParent(), "Repaired_broken.mp4");
        CountDownLatch done = new CountDownLatch(1);
        VideoRepairer repairer = new VideoRepairer(app);
        repairer.setListener(new VideoRepairer.Listener() {
            @Override public void onStart(VideoRepairer r) { }
            @Override public void onProgress(VideoRepairer r, int progress) { }
            @Override public void onError(VideoRepairer r, Exception error) { done.countDown(); }
            @Override public void onFinished(VideoRepairer r, String path) { done.countDown(); }
            @Override public void onComplete(VideoRepairer r) { done.countDown(); }
        });
        repairer.setVideoPath(broken.getPath());
        repairer.setOutputPath(repaired.getPath());
        repairer.repair(false);
        assertTrue(done.await(20, TimeUnit.SECONDS));

        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(repaired.getPath());
        assertEquals(320, extractor.getVideoTrack().format.width);
        String written = new String(Files.readAllBytes(repaired.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(written.contains(new String(sps, 4, sps.length - 4, StandardCharsets.ISO_8859_1)));
    }

    @Test
    public void aRecordingWithSoundCutOffWhileItRecordsIsRepairedFromTheVideosTab() throws Exception {
        MediaInfoExtractor repaired = repairACopyTakenWhileRecording(true);
        assertTrue(repaired.getAudioTrack().sampleTable.sampleCount > 0);
    }

    @Test
    public void aRecordingWithoutSoundCutOffWhileItRecordsIsRepairedFromTheVideosTab() throws Exception {
        assertNull(repairACopyTakenWhileRecording(false).getAudioTrack());
    }

    /**
     * Records from home's record button, takes a copy of the file being written (what a crash
     * leaves) and puts it back into .recording/ once the recording is kept; its repair row in the
     * videos tab gives a video whose frames are the recording's first ones, in order.
     */
    private MediaInfoExtractor repairACopyTakenWhileRecording(boolean sound) throws Exception {
        app.getSharedPreferences("sp_durecorder_mediaprofile", 0).edit().clear().commit();
        MediaRecordParams.setAudioRecordEnabled(sound);
        LocalVideosFragmentTest.clear(new File(StoragePaths.VideoEditDirs.getRecordMasterRootDir()));
        View button = RecorderTestSupport.startFromHome(app);
        RecordService service = RecordService.getInstance(app);
        File output = new File(service.getOutputPath());
        File rec = new File(output.getParent(), ".recording").listFiles()[0];
        waitFor(() -> service.getElapsedTime() >= 2000);
        byte[] cutOff = Files.readAllBytes(rec.toPath());
        button.performClick();
        waitFor(output::exists);
        File broken = new File(rec.getParent(), "cut_" + rec.getName());
        Files.write(broken.toPath(), cutOff);

        File repaired = Mp4RepairerTest.repairFromTheLocalVideosList(broken, 3);
        MediaInfoExtractor recording = new MediaInfoExtractor();
        recording.setDataSource(output.getPath());
        MediaInfoExtractor extractor = new MediaInfoExtractor();
        extractor.setDataSource(repaired.getPath());
        Track.SampleTable frames = extractor.getVideoTrack().sampleTable;
        Track.SampleTable recorded = recording.getVideoTrack().sampleTable;
        assertTrue(frames.sampleCount + " frames", frames.sampleCount > 30);
        for (int i = 0; i < frames.sampleCount; i++) {
            assertArrayEquals(sample(output, recorded, i), sample(repaired, frames, i));
        }
        if (sound) {
            // at their pace: the repair times the sound by its frames' size and spreads the frames over it
            int last = frames.sampleCount - 1;
            assertEquals(recorded.timestamps[last] - recorded.timestamps[0],
                    frames.timestamps[last] - frames.timestamps[0], 300000);
        }
        return extractor;
    }

    private static byte[] sample(File file, Track.SampleTable table, int index) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] sample = new byte[table.sizes[index]];
            in.seek(table.offsets[index]);
            in.readFully(sample);
            return sample;
        }
    }

    @Test
    public void notificationShowsStandbyAndItsTapAsksForScreenCapture() throws Exception {
        RecordNotification.getInstance(app).show();
        idle(0);
        Notification notification = notification();
        assertEquals(app.getString(R.string.durec_recorder_noti_ready), text(notification, R.id.durec_cn_title));

        notification.contentIntent.send();
        idle(0);
        assertEquals(RecordService.STATE_INTERRUPTED, RecordService.getInstance(app).getState());
        assertEquals(DuRecordPermissionPromptActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedScreenCaptureLeavesServiceIdleWithToast() {
        RecordService service = RecordService.getInstance(app);
        assertEquals(0, service.startRecord());
        assertEquals(RecordService.STATE_INTERRUPTED, service.getState());

        answerPrompt(openPrompt(app), false);

        assertEquals(RecordService.STATE_IDLE, service.getState());
        assertEquals(app.getString(R.string.durec_no_permission_tip), RecorderTestSupport.latestToast());
    }

    @Test
    public void lowBatteryRefusesToStartWithPrompt() {
        RecordService service = RecordService.getInstance(app);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(0);

        assertEquals(3, service.startRecord());
        assertEquals(RecordService.STATE_IDLE, service.getState());
        assertEquals(app.getString(R.string.durec_low_power_record_prompt), dialogText(R.id.emoji_message));
    }

    @Test
    public void lowBatteryWhileRecordingStopsItWithPrompt() {
        ((DuRecorderApplication) app).showFloatWindow(false, "test");
        MediaRecordParams.setCountdownSeconds(0);
        RecordService service = RecorderTestSupport.startRecording(app);

        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 1).putExtra(BatteryManager.EXTRA_SCALE, 100));
        waitFor(() -> service.getState() == RecordService.STATE_IDLE);

        assertEquals(app.getString(R.string.durec_low_power_to_stop_record), dialogText(R.id.emoji_message));
    }

    @Test
    public void screenOffStopsRecordingAndUnlockSaysWhy() {
        ((DuRecorderApplication) app).showFloatWindow(false, "test");
        MediaRecordParams.setCountdownSeconds(0);
        RecordService service = RecorderTestSupport.startRecording(app);

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        waitFor(() -> service.getState() == RecordService.STATE_IDLE);
        assertNotEquals(app.getString(R.string.durec_drec_stop_record_for_screen_off), RecorderTestSupport.latestToast());

        // The unlock receiver is registered once the stop has been handled.
        waitFor(() -> {
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            idle(0);
            return app.getString(R.string.durec_drec_stop_record_for_screen_off).equals(RecorderTestSupport.latestToast());
        });
    }

    /** Robolectric's own MediaRecorder stands for a device's recorder that opens no output file. */
    @Test
    @Config(shadows = ShadowMediaRecorder.class)
    public void recorderThatWritesNoFileEndsInErrorWithToast() {
        ((DuRecorderApplication) app).showFloatWindow(false, "test");
        MediaRecordParams.setCountdownSeconds(0);
        RecordService service = RecordService.getInstance(app);
        service.startRecord();
        answerPrompt(openPrompt(app), true);

        waitFor(() -> app.getString(R.string.durec_stop_record_error).equals(RecorderTestSupport.latestToast()));
        assertEquals(RecordService.STATE_IDLE, service.getState());
    }

    private Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(201);
        assertNotNull("record notification posted", notification);
        return notification;
    }

    private String text(Notification notification, int id) {
        FrameLayout parent = new FrameLayout(app);
        return ((TextView) notification.bigContentView.apply(app, parent).findViewById(id)).getText().toString();
    }

    private void waitForNotification(int title) {
        waitFor(() -> app.getString(title).equals(text(notification(), R.id.durec_cn_title)));
    }

    /** What the app does when the user leaves a player or a preview: the floating tools come back. */
    private void showToolWindows() {
        Bundle bundle = new Bundle();
        bundle.putString("brush_type", "drag");
        ServiceController.startServices(62, bundle);
        idle(0);
    }

    /** The n-th button of the notification's expanded view, as the user taps it. */
    private View notificationButton(int index) {
        idle(0);
        FrameLayout parent = new FrameLayout(app);
        ViewGroup buttons = notification().bigContentView.apply(app, parent).findViewById(R.id.buttons);
        return buttons.getChildAt(index);
    }

    /** The text in the given view of the dialog that DialogActivity shows for the newest request. */
    private String dialogText(int id) {
        Intent[] request = new Intent[1];
        waitFor(() -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null;
                    next = shadowOf(app).getNextStartedActivity()) {
                if (DialogActivity.class.getName().equals(next.getComponent().getClassName())) {
                    request[0] = next;
                }
            }
            return request[0] != null;
        });
        Robolectric.buildActivity(DialogActivity.class, request[0]).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
