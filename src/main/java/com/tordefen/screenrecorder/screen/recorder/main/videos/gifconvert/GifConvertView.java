/*
 * Provides the GIF trim panel: a range seek bar with preview and convert buttons, plus a tip
 * bubble shown for a time. The host sets the duration, maximum and thumbnails, then gets user
 * seeks and button presses through OperationListener. rangeChanged records whether the selected
 * range differs from the default of 0 to the maximum convert length. Both the convert button's
 * look and its click check use the same length rule. The two tips share one view, inflated from a
 * ViewStub on first use, placed after layout and hidden after five seconds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.gifconvert;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBar;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.RangeSeekBarContainer;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

/**
 * a panel of range seek bar for gif convert
 */
public class GifConvertView extends FrameLayout implements View.OnClickListener, RangeSeekBar.RangeChangeListener {
    /**
     * Stays null until setGifConvertOperation is called; each callback checks for null, so clicks
     * and seeks before then are dropped.
     */
    public OperationListener listener;

    private RangeSeekBarContainer rangeContainer;
    private RangeSeekBar rangeSeekBar;
    private View infoBar;
    private TextView centerText;
    private TextView previewButton;
    private TextView convertButton;
    private boolean rangeChanged;
    private long videoDuration;
    /**
     * maybeShowPreciseTip clears this, so the precise-cut tip is offered only after the first
     * finished touch in this view's lifetime.
     */
    private boolean firstTouch = true;
    /**
     * Remains 0 until setVideoInfo runs, and until then getMaxConvertLength also returns 0.
     */
    private int maxLength;
    private TextView tipText;
    private View tipView;

    private Runnable hideTipTask = new Runnable() {
        @Override
        public void run() {
            tipView.setVisibility(GONE);
        }
    };


    private void initViews(Context context) {
        View.inflate(context, R.layout.durec_gif_convert_view, this);
        rangeContainer = findViewById(R.id.gif_range_seek_bar_container);
        rangeContainer.setRangeSeekBarContainerListener(new RangeSeekBarContainer.ContainerListener() {
            @Override
            public void onCursorSelected(boolean left) {
                TrimReport.reportGifSliderClick();
            }

            @Override
            public void onTimeSelected(boolean left, int time) {
                // The newly chosen time is used for the side that moved, and the current cursor
                // value for the other side. Example: with a maximum of 20000, moving the right
                // cursor to 15000 with the left at 0 makes rangeChanged true, and moving it back
                // to 20000 makes it false.
                if ( left ) {
                    rangeChanged = time != 0
                            || rangeSeekBar.getRightCursorValue() != getMaxConvertLength();
                }
                else {
                    rangeChanged = rangeSeekBar.getLeftCursorValue() != 0
                            || time != getMaxConvertLength();
                }
            }
        });
        rangeSeekBar = findViewById(R.id.gif_convert_range_seek_bar);
        rangeSeekBar.setMaskMode(1);
        rangeSeekBar.addRangeListener(this);
        rangeSeekBar.setInteraction(new RangeSeekBar.InteractionListener() {
            @Override
            public void onTouchFinished() {
                TrimReport.reportGifSlider();
                maybeShowPreciseTip();
            }
        });
        infoBar = findViewById(R.id.gif_convert_seekbar_infobar);
        centerText = findViewById(R.id.rangebar_container_centertext);
        previewButton = ((TextView)findViewById(R.id.gif_convert_preview_btn));
        previewButton.setOnClickListener(this);
        convertButton = ((TextView)findViewById(R.id.gif_convert_btn));
        convertButton.setOnClickListener(this);
    }

    public GifConvertView(Context context) {
        this(context, null);
    }

    public GifConvertView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GifConvertView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void setMax(int max) {
        rangeSeekBar.setMax(max);
    }

    private int getMax() {
        return rangeSeekBar.getMax();
    }

    public void setThumbnail(Bitmap bitmap) {
        rangeSeekBar.addThumbnail(bitmap);
    }

    public void resetThumbnails() {
        rangeSeekBar.clearThumbnails();
    }

    /**
     * Every video gets a fixed maximum of 20000; setMaxConvertLength narrows the initial selection
     * only when the video is longer than that.
     */
    public void setVideoInfo (long duration) {
        videoDuration = duration;
        setMaxConvertLength(20000);
    }

    private void setMaxConvertLength(int max) {
        this.maxLength = max;
        // For a video of 20000 or less, the cursors are left as they are and no length tip is
        // shown.
        if ( videoDuration > max ) {
            rangeSeekBar.setPendingValues(0, max);
            rangeSeekBar.postInvalidate();
            if ( AppSettings.consumeGuideCameraFe20Shown() ) {
                showLengthTip();
            }
        }
    }

    /**
     * The smaller of the convert limit and the bar's own maximum is used, so for a short video
     * whose bar maximum is 8000 the default range is 0 to 8000.
     */
    private int getMaxConvertLength() {
        return Math.min(maxLength, getMax());
    }

    public Pair<Long,Long> getRange() {
        long start = rangeSeekBar.getLeftCursorValue();
        long end = rangeSeekBar.getRightCursorValue();
        return new Pair<>(start, end);
    }

    public void showLengthTip() {
        if (tipView == null) {
            tipView = ((ViewStub)findViewById(R.id.gif_convert_view_tip)).inflate();
            tipText = tipView.findViewById(R.id.durec_guidance_cut_text);
        }

        tipText.setText(R.string.durec_gif_limit_lenght);
        // The tip is placed after layout so that rangeSeekBar.getBottom() returns its laid-out
        // position, which puts the tip just below the bar.
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tipView.getLayoutParams();
                params.topMargin = rangeSeekBar.getBottom();
                ((ViewGroup) tipView.getParent()).updateViewLayout(tipView, params);
                scheduleTipHide();
            }
        });
    }

    private void scheduleTipHide() {
        // Any pending hide is removed first, so showing a tip again restarts the five-second timer
        // instead of hiding the new tip early.
        tipView.removeCallbacks(hideTipTask);
        tipView.setVisibility(VISIBLE);
        tipView.postDelayed(hideTipTask, 5000);
    }

    private void maybeShowPreciseTip() {
        if ( firstTouch ) {
            firstTouch = false;
            // The tip is shown only if this first touch also gets true from
            // AppSettings.consumeGuideCameraFsShown().
            if ( AppSettings.consumeGuideCameraFsShown() ) {
                showPreciseTip();
            }
        }
    }

    private void showPreciseTip() {
        if ( tipView == null) {
            tipView = ((ViewStub) findViewById(R.id.gif_convert_view_tip)).inflate();
            tipText = tipView.findViewById(R.id.durec_guidance_cut_text);
        }

        tipText.setText(R.string.durec_precise_cut_tip);
        post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tipView.getLayoutParams();
                // Unlike the length tip, this one is placed below the info bar.
                params.topMargin = infoBar.getBottom();
                ((ViewGroup) tipView.getParent()).updateViewLayout(tipView, params);
                scheduleTipHide();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.gif_convert_btn) {
            // An over-long range shows a toast and is reported with false; the listener's save is
            // not called.
            if (canConvertLength()) {
                if ( listener != null ) {
                    listener.onSaveClick();
                }
                reportSave(true);
            }
            else {
                ToastUtils.show(R.string.durec_gif_lenght_exceed);
                reportSave(false);
            }
        } else if (v.getId() == R.id.gif_convert_preview_btn) {
            if (listener != null) {
                listener.onPreviewClick();
            }
        }
    }

    /**
     * Needs both a valid length and a range moved away from the default, so an untouched default
     * selection does not count as convertible.
     */
    public boolean canConvert(){
        return canConvertLength() && rangeChanged;
    }

    public void setPreviewBtnEnabled(boolean enabled){
        previewButton.setEnabled(enabled);
    }

    @Override
    public void onLeftChanged(RangeSeekBar seekBar, long value, boolean fromUser) {
        // Only user moves seek the host and recompute rangeChanged; the button look is refreshed
        // after every change, including changes made by code.
        if ( fromUser ) {
            if ( listener != null ) {
                listener.onSeek((int)value);
            }
            rangeChanged = rangeSeekBar.getLeftCursorValue() != 0
                    || rangeSeekBar.getRightCursorValue() != getMaxConvertLength();
        }
        updateConvertButton();
    }

    @Override
    public void onRightChanged(RangeSeekBar seekBar, long value, boolean fromUser) {
        if (fromUser) {
            if ( listener != null ) {
                listener.onSeek((int)value);
            }
            rangeChanged = rangeSeekBar.getLeftCursorValue() != 0
                    || rangeSeekBar.getRightCursorValue() != getMaxConvertLength();
        }
        updateConvertButton();
    }

    /**
     * Uses the same rule as the preview activity: both cursor values are cut down to whole units
     * of 100, and the difference may be at most 200. Example: 500 and 20599 give 5 and 205, a
     * difference of 200, which passes.
     */
    private boolean canConvertLength() {
        int start = rangeSeekBar.getLeftCursorValue() / 100;
        int end = rangeSeekBar.getRightCursorValue() / 100;
        return  end - start <= 200;
    }

    /**
     * Switches the convert button between its enabled and disabled background, and the center text
     * between two fixed colors, to match canConvertLength.
     */
    private void updateConvertButton() {
        if ( canConvertLength() ) {
            convertButton.setBackgroundResource(R.drawable.durec_gif_convert_btn_bg);
            convertButton.setTextColor(getResources().getColorStateList(R.color.durec_common_ok_btn_text_color_reverse));
            centerText.setTextColor(-14951032);
        } else {
            convertButton.setBackgroundResource(R.drawable.durec_gif_convert_btn_disable_bg);
            convertButton.setTextColor(getResources().getColor(R.color.durec_disable_text_color));
            centerText.setTextColor(-1168857);
        }
    }

    public void setGifConvertOperation( OperationListener listener) {
        this.listener = listener;
    }


    private void reportSave(boolean allow) {
        ReportHelper.getInstance().reportEvent("trim_details", "save_gif", String.valueOf(allow));
    }

    public interface OperationListener{
        void onSaveClick();
        void onSeek(int pos);
        void onPreviewClick();
    }

}
