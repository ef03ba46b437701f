/*
 * Lets the user restyle one text watermark: its wording, color and size. onCreate takes either an
 * existing item id or new text from the intent, then builds the toolbar and an editing panel. Once
 * onWatermarksLoaded receives the watermark list, it binds or creates the text item and fills the
 * controls from it. Until then textItem is null, and the handlers that change the watermark ignore
 * input. Color and size changes go straight to watermarkView, new wording comes back from
 * WatermarkTextEditActivity through onActivityResult, and OK saves all watermarks and returns
 * RESULT_OK.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkPersonalizeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.ColorPreviewView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.ColorView;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class WatermarkStyleEditActivity extends WatermarkPersonalizeActivity {

    /**
     * Id from "extra_id", or -1 when the screen was opened with text for a new item; it chooses
     * the branch taken in onWatermarksLoaded.
     */
    private int itemId;
    /**
     * The item being edited; null until onWatermarksLoaded runs, and each handler that touches the
     * watermark checks it first.
     */
    private TextItemInfo textItem = null;
    /**
     * Current wording: it starts from "extra_text", is replaced by the stored item text for an
     * existing id, and later by the text editor's result.
     */
    private String text = "";
    private TextView textContentView;
    private ColorView colorView;
    private SeekBar sizeSeekBar;
    /**
     * 最小文字大小
     */
    private TextView minSizeView;
    /**
     * Together with minSizeView, it is highlighted in the primary color to show which way the
     * slider is being dragged, and both are reset when the drag ends.
     */
    private TextView maxSizeView;
    /**
     * Progress at the previous change event, or at drag start; the new progress is compared with
     * it to pick which size label to highlight.
     */
    private int lastProgress;

    /**
     * Reports the edit with the live/record tag and opens the text editor with the current text;
     * the request code 0x8998 must match the check in onActivityResult.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (textItem != null) {
                WatermarkReporter.reportTextEdit(updateFullscreen());
                WatermarkTextEditActivity.startWithText(WatermarkStyleEditActivity.this, text, 0x8998);
            }
        }
    };
    private SeekBar.OnSeekBarChangeListener sizeChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The fromUser check skips the setProgress call made in onWatermarksLoaded, so loading
            // an item does not write its own size back to the watermark.
            if (textItem != null && fromUser) {
                // Equal progress counts as shrinking; e.g. moving from 200 to 260 highlights the
                // max label, and moving from 260 to 200 highlights the min label.
                if (progress > lastProgress) {
                    maxSizeView.setTextColor(getResources().getColor(R.color.durec_colorPrimary));
                    minSizeView.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
                } else {
                    minSizeView.setTextColor(getResources().getColor(R.color.durec_colorPrimary));
                    maxSizeView.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
                }
                lastProgress = progress;
                watermarkView.setTextSize(textItem.id, (float) progressToSize(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Seeds lastProgress so the first change of a drag is compared with where the thumb
            // started, not with the end of an earlier drag.
            lastProgress = seekBar.getProgress();
            WatermarkReporter.reportTextSize(updateFullscreen());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            maxSizeView.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
            minSizeView.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
        }
    };
    /**
     * Saves through the superclass and closes with RESULT_OK; before the item is bound, the tap
     * does nothing.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (textItem != null) {
                saveWatermarks();
                setResult(RESULT_OK);
                finish();
            }
        }
    };

    // progress in [0, 500] ,size in [13, 80]
    private int progressToSize(int progress) {
        // Maps slider progress 0..500 linearly onto a text size of 13..80 sp, truncating; e.g. progress =
        // 250 gives 67 * 0.5 + 13 = 46.5, so 46.
        return (int) ((80 - 13) * ((float) progress) / 500 + 13);
    }

    // size in [13, 80], progress in [0, 500]
    private int sizeToProgress(float size) {
        // Inverse of progressToSize, truncated; e.g. 46.5 sp gives 33.5 / 67 * 500 = 250, and 80
        // sp gives 500.
        return (int) ((size - 13) * 1f / (80 - 13) * 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 marks "no id": startWithText never sets this extra, and startWithId never sets the
        // text.
        itemId = getIntent().getIntExtra("extra_id", -1);
        text = getIntent().getStringExtra("extra_text");
        // At least one source is required: an id to edit, or non-empty text to create an item
        // from.
        if (itemId == -1 && TextUtils.isEmpty(text)) {
            Logger.throwIllegalState("no text or id");
        }

        initViews();

        // A blank view 24 dp tall fills the top area.
        View topView = new View(this);
        topView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, WindowUtils.dpToPx(this, 24)));
        addTopView(topView);
        setTopAreaVisible(true);
        // The bottom area holds the panel built by onSaved, which also assigns the text, color and
        // size views that the listeners and onWatermarksLoaded write into.
        addBottomView(onSaved());
        setBottomAreaVisible(true);
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_text_watermark);

        final View backBT = findViewById(R.id.durec_back);
        backBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the edited item is present, leaving asks whether to save; otherwise the
                // screen just closes.
                if (textItem != null && isItemPresent(textItem.id)) {
                    showSaveQueryDialog();
                } else {
                    finish();
                }
            }
        });

        final TextView okBT = findViewById(R.id.durec_save);
        okBT.setVisibility(View.VISIBLE);
        okBT.setText(R.string.durec_common_ok);
        okBT.setOnClickListener(okClickListener);
    }

    private View onSaved() {
        // Builds the editing panel and wires the text label, edit button, color picker and size
        // slider; the slider's 0..500 range matches progressToSize.
        View contentView = LayoutInflater.from(this).inflate(R.layout.durec_layout_text_watermark_edit, null);
        textContentView = contentView.findViewById(R.id.text_content);
        textContentView.setText(text);
        View editBT = contentView.findViewById(R.id.edit_btn);
        editBT.setOnClickListener(editClickListener);

        setupColorPicker(contentView);

        sizeSeekBar = contentView.findViewById(R.id.text_size_seekbar);
        sizeSeekBar.setOnSeekBarChangeListener(sizeChangeListener);
        sizeSeekBar.setMax(500);
        minSizeView = contentView.findViewById(R.id.text_size_min);
        maxSizeView = contentView.findViewById(R.id.text_size_max);
        return contentView;
    }

    private void setupColorPicker(View contentView) {
        // Both color previews get a 1 dp edge line in this color.
        final int bgColor = getResources().getColor(R.color.durec_cloud_video_item_disabled_color);
        final FrameLayout pickerContainer = contentView.findViewById(R.id.color_picker_container);
        final ColorPreviewView pickerColorPreview = contentView.findViewById(R.id.picked_color);
        pickerColorPreview.setEdgeLineColor(bgColor);
        pickerColorPreview.setEdgeLineWidth(WindowUtils.dpToPx(this, 1));
        final ColorPreviewView cursorPreview = contentView.findViewById(R.id.color_picker_cursor);
        cursorPreview.setEdgeLineColor(bgColor);
        cursorPreview.setEdgeLineWidth(WindowUtils.dpToPx(this, 1));
        cursorPreview.enableTail();
        colorView = contentView.findViewById(R.id.color_picker);
        colorView.setShowCursor(true);
        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                // Previews follow every color change, but only picks made by the user are applied
                // to the watermark, so colorView.setColor in onWatermarksLoaded does not write
                // back.
                cursorPreview.setPreviewColor(color);
                pickerColorPreview.setPreviewColor(color);
                if (textItem != null && fromUser) {
                    watermarkView.setColor(textItem.id, color);
                }
            }

            @Override
            public void onColorCommitted(int color, boolean fromUser) {
                if (fromUser) {
                    WatermarkReporter.reportTextColor(updateFullscreen());
                }
            }
        });
        colorView.setOnPressDownListener(new ColorView.TouchListener() {

            @Override
            public void onPress(int x, int y) {
                moveCursor(x);
                cursorPreview.setVisibility(View.VISIBLE);
                // The cursor starts one bar height lower and animates up to its resting place.
                cursorPreview.setTranslationY(colorView.getHeight());
                cursorPreview.animate().translationY(0).start();
            }

            @Override
            public void onMove(int x, int y) {
                moveCursor(x);
            }

            @Override
            public void onRelease(int x, int y) {
                moveCursor(x);
                cursorPreview.setVisibility(View.GONE);
            }

            // Keeps the cursor preview above the touched point of the color bar
            void moveCursor(int x) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cursorPreview.getLayoutParams();
                // The bottom margin is computed only while it is still 0, placing the cursor 2 dp
                // above the top of the color bar: container height minus the bar's top offset in
                // the container, plus 2 dp.
                if (lp.bottomMargin == 0) {
                    Point colorViewLoc = WindowUtils.getRelativeLocation(colorView, pickerContainer);
                    lp.bottomMargin = pickerContainer.getHeight() - colorViewLoc.y + WindowUtils.dpToPx(getBaseContext(), 2);
                }
                // Centers the cursor over the touch; e.g. bar left 20, x 100 and cursor width 40
                // give a margin of 100. It is applied only while 100 + 40 stays below the
                // container width; otherwise the previous margin stays.
                int margin = colorView.getLeft() + x - cursorPreview.getWidth() / 2;
                if (margin + cursorPreview.getWidth() < pickerContainer.getWidth()) {
                    lp.leftMargin = margin;
                }
                cursorPreview.setLayoutParams(lp);
            }
        });
    }

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> items) {
        super.onWatermarksLoaded(items);
        // A non-negative id loads an existing item whose text, color and size fill the controls;
        // otherwise a new text item is created from the intent text. The stored size is in px and
        // is converted to sp for the slider.
        if (itemId >= 0) {
            textItem = (TextItemInfo) findItemById(items, itemId);
            textContentView.setText(textItem.text);
            text = textItem.text;
            colorView.setColor(textItem.textColor);
            sizeSeekBar.setProgress(sizeToProgress((float) WindowUtils.pxToSp(this, textItem.textSize)));
        } else {
            textItem = watermarkView.createTextItem(text);
            colorView.setColor(textItem.textColor);
            sizeSeekBar.setProgress(sizeToProgress((float) WindowUtils.pxToSp(this, textItem.textSize)));
        }
        if (textItem != null) {
            watermarkView.selectItem(textItem.id);
        }
    }

    @Override
    public void onBackPressed() {
        if (textItem != null) {
            // Tells the superclass whether the back press is handled, based on whether the item is
            // present; a null item leaves the flag untouched.
            setBackHandled(isItemPresent(textItem.id));
        }
        super.onBackPressed();
    }

    /**
     * Returns the "live" or "record" tag sent with each report, chosen by WatermarkState.isLive.
     */
    private String updateFullscreen() {
        return WatermarkState.isLive() ? "live" : "record";
    }

    @Override
    public String getActivityAlias() {
        return "文字水印编辑界面";
    }

    /**
     * Null text adds no extra, and since no id is set either, onCreate passes that case to
     * Logger.throwIllegalState.
     */
    public static void startWithText(Activity context, String text, int reqstCode) {
        Intent intent = new Intent(context, WatermarkStyleEditActivity.class);
        if (text != null) {
            intent.putExtra("extra_text", text);
        }
        context.startActivityForResult(intent, reqstCode);
    }

    public static void startWithId(Activity context, int id, int reqstCode) {
        Intent intent = new Intent(context, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_id", id);
        context.startActivityForResult(intent, reqstCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the text editor opened by editClickListener is applied;
        // the returned text replaces both the label and the watermark text.
        if (requestCode == 0x8998 && resultCode == RESULT_OK && textItem != null) {
            text = data.getStringExtra("extra_text");
            if (TextUtils.isEmpty(text)) {
                Logger.throwIllegalState("no text");
            }
            textContentView.setText(text);
            watermarkView.setText(textItem.id, text);
        }
    }
}
