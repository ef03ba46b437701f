/*
 * Wraps a RangeSeekBar child and three TextViews that show the start time, the end time and the
 * selected length. After inflation it finds the bar and the text views, throwing if any is
 * missing, and registers a listener that reformats the texts whenever either cursor changes.
 * Tapping the start or end text selects that cursor and opens a TimePickerDialog bounded so the
 * range stays at least one second long. The picked time is written back through
 * setSelectedCursorValue, and the bar's change notification then updates the texts. An optional
 * ContainerListener hears about cursor taps and picked times.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.timepicker.TimePickerDialog;

public class RangeSeekBarContainer extends RelativeLayout {

    private RangeSeekBar rangeSeekBar;
    private TextView leftText;
    private TextView centerText;
    private TextView rightText;
    private long startTime;
    private long endTime;
    /**
     * startTime and endTime cache the latest cursor values, so the center text can be computed
     * whichever side changed. Each time is truncated to 100 ms to match the one-decimal display.
     * For example, start 12345 and end 45678 become 12300 and 45600, so the center shows "33.3s".
     */
    private RangeSeekBar.RangeChangeListener barListener = new RangeSeekBar.RangeChangeListener() {
        @Override
        public void onLeftChanged(RangeSeekBar rangeSeekBar, long value, boolean userInteraction) {
            startTime = (value);
            // The bar's max is the total length; formatRange uses it only to decide whether to
            // show hours.
            long duration = RangeSeekBarContainer.this.rangeSeekBar != null ? RangeSeekBarContainer.this.rangeSeekBar.getMax() : value;
            // 控制显示的精度
            long curDisplayStart = (startTime / 100) * 100;
            long duraDisplayStart = (duration / 100) * 100;
            leftText.setText(formatRange(curDisplayStart, duraDisplayStart));
            curDisplayStart = (endTime / 100) * 100;
            curDisplayStart -= (startTime / 100) * 100;
            centerText.setText(formatDuration(curDisplayStart));
        }

        @Override
        public void onRightChanged(RangeSeekBar rangeSeekBar, long value, boolean userInteraction) {
            endTime = (value);
            long duration = RangeSeekBarContainer.this.rangeSeekBar != null ? RangeSeekBarContainer.this.rangeSeekBar.getMax() : value;
            // 控制显示的精度
            long curDisplayStart = (endTime / 100) * 100;
            long duraDisplayStart = (duration / 100) * 100;
            rightText.setText(formatRange(curDisplayStart, duraDisplayStart));
            curDisplayStart = (endTime / 100) * 100;
            curDisplayStart -= (startTime / 100) * 100;
            centerText.setText(formatDuration(curDisplayStart));

        }
    };

    public RangeSeekBarContainer(Context context) {
        this(context, null);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findRangeSeekBar();
        if (rangeSeekBar == null) {
            throw new IllegalStateException("You should container a RangeSeekBar");
        }
        bindTextViews();
        if (leftText == null || centerText == null || rightText == null) {
            throw new IllegalStateException("You should container textview to display infos");
        }
        rangeSeekBar.addRangeListener(barListener);
    }

    /**
     * Only direct children are scanned, and the first RangeSeekBar found is used.
     */
    private void findRangeSeekBar() {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child instanceof RangeSeekBar) {
                rangeSeekBar = (RangeSeekBar) child;
                break;
            }
        }
    }

    private void bindTextViews() {
        leftText = findViewById(R.id.rangebar_container_lefttext);
        // setFlags replaces all of the paint's flags with underline alone, so antialiasing is
        // switched back on in the next line.
        leftText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        leftText.getPaint().setAntiAlias(true);
        leftText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left cursor is selected before the picker opens, so the picked time goes to
                // it through setSelectedCursorValue. The picker spans 0 to the right value minus
                // 1000; a right value of 20000 allows 0..19000.
                rangeSeekBar.setCursorStatus(RangeSeekBar.CursorType.LEFT);
                int leftTime = rangeSeekBar.getLeftCursorValue();
                int max = rangeSeekBar.getRightCursorValue();
                max -= 1000; // 至少相隔1秒
                showTimePicker(true, 0, max, leftTime);

                if (containerListener != null) {
                    containerListener.onCursorSelected(true);
                }
            }
        });
        centerText = findViewById(R.id.rangebar_container_centertext);
        rightText = findViewById(R.id.rangebar_container_righttext);
        rightText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        rightText.getPaint().setAntiAlias(true);
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker spans the left value plus 1000 up to the bar's max; a left value of
                // 5000 with max 60000 allows 6000..60000.
                rangeSeekBar.setCursorStatus(RangeSeekBar.CursorType.RIGHT);
                int min = rangeSeekBar.getLeftCursorValue();
                min += 1000; // 至少相隔1秒
                int time = rangeSeekBar.getRightCursorValue();
                showTimePicker(false, min, rangeSeekBar.getMax(), time);

                if (containerListener != null) {
                    containerListener.onCursorSelected(false);
                }
            }
        });
    }

    /**
     * A new dialog is built on every tap. The bar clamps the picked value, but containerListener
     * receives the picked time itself.
     */
    private void showTimePicker(final boolean isLeft, int min, int max, int cur) {
        TimePickerDialog pickerDialog = new TimePickerDialog(getContext());
        pickerDialog.setTimeRange(min, max, cur);
        pickerDialog.setOnTimeSetListener(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(long selectedTime) {
                rangeSeekBar.setSelectedCursorValue((int) selectedTime);

                if (containerListener != null) {
                    containerListener.onTimeSelected(isLeft, (int) selectedTime);
                }
            }
        });
        pickerDialog.show();
    }

    /**
     * Hours are shown only when durationMillis exceeds one hour, and minutes are zero-padded only
     * then. 83400 ms gives "1:23.4", and 3723400 ms with a longer duration gives "1:02:03.4". The
     * fraction is the tenths digit.
     */
    public static String formatRange(long startMillis, long durationMillis) {
        boolean hasHours = durationMillis > 1000 * 60 * 60;
        int hours = (int) (startMillis / (1000 * 60 * 60));
        int mins = (int) ((startMillis / (1000 * 60)) % 60);
        int seconds = (int) ((startMillis / 1000) % 60);
        int fraction = (int) ((startMillis / 100) % 10);
        StringBuilder musicTimeBuilder = new StringBuilder();
        if (hasHours) {
            musicTimeBuilder.append(hours).append(':');

            if (mins < 10) {
                musicTimeBuilder.append(0);
            }
        }
        musicTimeBuilder.append(mins).append(':');

        if (seconds < 10) {
            musicTimeBuilder.append(0);
        }
        musicTimeBuilder.append(seconds).append('.').append(fraction);
        return musicTimeBuilder.toString();
    }

    /**
     * Hours and minutes appear only when nonzero, and nothing is padded: 33300 gives "33.3s",
     * 83400 gives "1m23.4s" and 3723400 gives "1h2m3.4s".
     */
    public static String formatDuration(long durationMillis) {
        int hours = (int) (durationMillis / (1000 * 60 * 60));
        int mins = (int) ((durationMillis / (1000 * 60)) % 60);
        int seconds = (int) ((durationMillis / 1000) % 60);
        int fraction = (int) ((durationMillis / 100) % 10);
        StringBuilder musicTimeBuilder = new StringBuilder();
        if (hours > 0) {
            musicTimeBuilder.append(hours).append('h');
        }
        if (hours > 0 || mins > 0) {
            musicTimeBuilder.append(mins).append('m');
        }
        musicTimeBuilder.append(seconds).append('.').append(fraction).append('s');
        return musicTimeBuilder.toString();
    }

    /**
     * Optional; every call site checks it for null.
     */
    private ContainerListener containerListener;
    public interface ContainerListener {
        void onCursorSelected(boolean left);
        void onTimeSelected(boolean isLeft, int value);
    }
    public void setRangeSeekBarContainerListener(ContainerListener containerListener) {
        this.containerListener = containerListener;
    }
}
