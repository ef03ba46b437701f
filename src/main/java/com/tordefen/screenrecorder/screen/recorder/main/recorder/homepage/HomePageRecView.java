/*
 * Record button on the home page that mirrors the recorder's state and starts or stops recording
 * on a tap. When it is built, it inflates its layout and binds a RecordStatusController. The
 * controller's listener posts each state change to the UI thread, stores it in recordState and
 * swaps between the normal and recording buttons. The click handler reads the same recordState to
 * decide whether a tap starts recording, stops it or is ignored. The owner calls release when the
 * view is no longer needed, so the controller detaches its callbacks from the recording service.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.homepage;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;

public class HomePageRecView extends FrameLayout {

    private CardView cardView;

    private View normalButton;
    private View recordingButton;
    private TextView timeText;

    // 0: idle, 1: busy, 2: recording
    private int recordState;

    /**
     * Created and bound at the end of init. Its listener is the only writer of recordState and of
     * the button and timer views after inflation.
     */
    private RecordStatusController recordController;

    public HomePageRecView(Context context) {
        super(context);
        init(context);
    }

    public HomePageRecView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HomePageRecView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all three constructors. The child views must be looked up before bind. bind
     * reports the current state and elapsed time straight away, and the time callback writes to
     * timeText on the spot.
     */
    private void init(Context context) {
        inflate(context, R.layout.durec_homepage_recbtn, this);

        cardView = findViewById(R.id.durec_home_recorder_cardview);
        normalButton = findViewById(R.id.durec_home_recorder_button_normal);
        recordingButton = findViewById(R.id.durec_home_recorder_button_recording);
        timeText = findViewById(R.id.durec_home_recorder_time);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Live mode blocks both start and stop. A toast is shown and recordState is not
                // consulted.
                if (RecordingState.liveEnabled) {
                    ToastUtils.showLong(R.string.durec_can_not_record_while_live);
                } else if(recordState == 0) {
                    recordController.startRecording();
                    ReportHelper.getInstance().reportEvent("record_details", "record_start", "homepage");
                } else if (recordState == 2) {
                    recordController.stopRecording();
                    ReportHelper.getInstance().reportEvent("record_details", "record_stop", "homepage");
                }
            }
        });

        recordController = new RecordStatusController();
        recordController.bind(new RecordStatusController.RecordStatusListener() {
            @Override
            public void onStateChanged(final int state) {
                // View changes and the recordState write are posted to the UI thread, whatever
                // thread the callback comes on. The click handler, which runs on the UI thread,
                // then reads a value set there.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordState = state;
                        if(state == 0) {
                            // IDLE
                            setClickable(true);
                            // Going back to idle resets the timer text to the formatted zero
                            // duration, so the last session's time is not left on screen.
                            timeText.setText(TimeUtil.formatDuration(0L));
                            normalButton.setVisibility(VISIBLE);
                            recordingButton.setVisibility(GONE);
                        } else if (1 == state) {
                            // Busy only blocks taps. The buttons and timer text stay as they were.
                            setClickable(false);
                        } else if (2 == state) {
                            // Recording stays clickable so the next tap reaches stopRecording.
                            setClickable(true);
                            normalButton.setVisibility(GONE);
                            recordingButton.setVisibility(VISIBLE);
                        }
                    }
                });
            }

            @Override
            public void onTimeChanged(String time) {
                // Unlike state changes, the text is set on the thread that delivers the callback.
                timeText.setText(time);
            }
        });
    }

    /**
     * Each call builds a new guidance window. The window closes itself after five seconds or on a
     * tap.
     */
    public void showGuidance() {
        RecGuidanceWindow window = new RecGuidanceWindow(getContext());
        window.show();
    }

    /**
     * Only forwards to the controller. After the first call the controller holds no recorder, so
     * further calls detach nothing.
     */
    public void release() {
        if (recordController != null) {
            recordController.release();
        }
    }
}
