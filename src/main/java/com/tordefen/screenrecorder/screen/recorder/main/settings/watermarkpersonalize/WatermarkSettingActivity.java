/*
 * Screen for turning the record or live watermark on and off and for managing its list of text and
 * image items. The launch intent's mode extra sets the WatermarkState mode before any view is
 * built; the top area holds the switch, the bottom area holds the item list and add buttons, and
 * the list shows only while the watermark is enabled. Items arrive through onWatermarksLoaded,
 * which replaces the list and adapter; deletes and edits change the preview, list and saved data,
 * and editor activities return through onActivityResult to trigger a reload. Watermarks are saved
 * each time the screen pauses.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.guide.GuideWindow;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkStyleEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.storage.VideoItemSpacing;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WatermarkSettingActivity extends WatermarkPersonalizeActivity {
    /**
     * Kept so that a second delete tap while the confirm dialog is showing is ignored.
     */
    private CustomDialog dialog;

    private void showDeleteDialog(final WatermarkItem item) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.durec_dialog_emoji, null);
        ImageView icon = contentView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.durec_emoji_dialog_warn);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.emoji_message)).
                setText(R.string.durec_delete_watermark_confirm_text);

        dialog = new CustomDialog.Builder(this).setTitle((String) null)
                .setCustomView(contentView).setCancelable(true)
                .setPositiveButton(R.string.durec_common_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the item from the preview and from the list, then saves and
                        // reloads the watermarks; items is null until the first load, so nothing
                        // is deleted before then.
                        if (items != null) {
                            WatermarkReporter.reportDeleteOk(getModeName());
                            watermarkView.removeItem(item.id);
                            removeItemById(item.id);
                            saveWatermarks();
                            loadWatermarks();
                        }
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.durec_common_cancel, null).build();
        dialog.show();
    }

    private RecyclerView recyclerView;
    private WatermarkAdapter adapter;
    /**
     * Null until onWatermarksLoaded first runs; callers either check it or, like the adapter
     * listener, can only run after that load.
     */
    private List<WatermarkItem> items;

    public final DuSwitchButton.CheckedChangeListener switchListener = new
            DuSwitchButton.CheckedChangeListener() {
        @Override
        public void onCheckedChanged(DuSwitchButton b, boolean checked) {
            // Persists the new flag, then shows or hides the watermark preview and the bottom list
            // together.
            WatermarkState.setWatermarkEnabled(checked);
            applyWatermarkVisibility(checked);
            if (checked) {
                // Turning it on also shows the one-time move guide and reports the change per
                // mode.
                showMoveGuide();
                WatermarkReporter.reportRecordOn(getModeName());
            } else {
                WatermarkReporter.reportRecordOff(getModeName());
            }
        }
    };

    private void applyWatermarkVisibility(boolean checked) {
        setWatermarkVisible(checked);
        setBottomAreaVisible(checked);
    }

    private void showMoveGuide() {
        if (AppSettings.isRecordWatermarkGuide()) {
            // Posted to the watermark view so the guide is placed after layout, when the preview's
            // screen position and height are known.
            watermarkView.post(new Runnable() {
                @Override
                public void run() {
                    GuideWindow guide = new GuideWindow(WatermarkSettingActivity.this);
                    View view = LayoutInflater.from(WatermarkSettingActivity.this)
                            .inflate(R.layout.durec_watermark_move_guide_layout, null);
                    guide.addView(view);
                    int[] location = new int[2];
                    watermarkView.getLocationOnScreen(location);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                    // Places the guide a third of the way down the preview: a preview at screen y
                    // 300 and 600 px high gives a top margin of 500.
                    params.topMargin = location[1] + watermarkView.getHeight() / 3;
                    view.setLayoutParams(params);
                    guide.show();
                    // Clearing the flag stops later enables from showing the guide again.
                    AppSettings.setRecordWatermarkGuide(false);
                }
            });
        }
    }

    /**
     * Mode label passed to every report call; any mode that is not live counts as record.
     */
    private String getModeName() {
        if (WatermarkState.isLive()) {
            return "live";
        } else {
            return "record";
        }
    }

    private WatermarkAdapter.WatermarkItemListener adapterListener
            = new WatermarkAdapter.WatermarkItemListener() {
        @Override
        public void onDeleteClicked(WatermarkItem item) {
            if (items != null) {
                WatermarkReporter.reportDelete(getModeName());
                showDeleteDialog(item);
            }
        }

        @Override
        public void onEditClicked(WatermarkItem item) {
            // Text items open the text style editor; image items open the image style editor only
            // when their file still exists.
            if (item instanceof TextItemInfo) {
                WatermarkStyleEditActivity.startWithId(WatermarkSettingActivity.this,
                        item.id, REQUEST_EDIT_STYLE);
                WatermarkReporter.reportTextEdit(getModeName());
            } else if (item instanceof ImageItemInfo) {
                // An empty path or a missing file drops the item from the preview and the list and
                // shows a toast instead of opening the editor; the change is written later by the
                // save in onPause.
                if (TextUtils.isEmpty(((ImageItemInfo) item).imagePath)
                        || !new File(((ImageItemInfo) item).imagePath).exists()) {
                    watermarkView.removeItem(item.id);
                    removeItemById(item.id);
                    ToastUtils.show(R.string.durec_picture_not_found);
                } else {
                    com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.image
                            .WatermarkStyleEditActivity.startWithId(
                            WatermarkSettingActivity.this, item.id, REQUEST_EDIT_STYLE);
                }
                // Reported for image items whether or not the editor opened.
                WatermarkReporter.reportImageEdit(getModeName());
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the two mode extras set by startRecordMode and startLiveMode are accepted; any
        // other value, or none, closes the screen before views are built.
        String mode = getIntent().getStringExtra("mode");
        if ("mode_record".equals(mode)) {
            // State is reset before the mode is set, and the mode must be in place before
            // initViews, since the toggle texts and the reports read it.
            WatermarkState.reset();
            WatermarkState.setMode(WatermarkState.Mode.RECORD);
        } else if ("mode_live".equals(mode)) {
            WatermarkState.reset();
            WatermarkState.setMode(WatermarkState.Mode.LIVE);
        } else {
            finish();
            return;
        }
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving here also runs when an editor activity opens on top, since that pauses this
        // screen.
        saveWatermarks();
    }

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> items) {
        // Each load replaces the list and creates a fresh adapter wired to the item listener.
        super.onWatermarksLoaded(items);
        this.items = items;
        adapter = new WatermarkAdapter(items);
        adapter.setListener(adapterListener);
        recyclerView.setAdapter(adapter);
    }

    private void removeItemById(int id) {
        WatermarkItem item = null;
        int position = -1;
        // Linear search for the first item with a matching id; an unknown id changes nothing.
        for (int i = 0; i < items.size(); i++) {
            WatermarkItem itemTmp = items.get(i);
            if (itemTmp.id == id) {
                position = i;
                item = itemTmp;
                break;
            }
        }
        if (item != null) {
            items.remove(item);
            // The found index is passed so that only that row is removed from the displayed list.
            adapter.notifyItemRemoved(position);
        }
    }

    private void initViews() {
        initToolbar();

        addTopView(createToggleView());
        setTopAreaVisible(true);

        addBottomView(createListView());
        // Sets the list area from the saved flag again now that the bottom view exists; the toggle
        // already set it once, before that view was added.
        setBottomAreaVisible(WatermarkState.isWatermarkEnabled());
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.durec_toolbar);
        // The toolbar title is blanked; the visible title comes from the separate title text view.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ((TextView)findViewById(R.id.durec_title)).setText(R.string.durec_personalized_watermark);
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the item count only when a load has happened, then closes.
                if (items != null) {
                    reportItemCount();
                }
                finish();
            }
        });
    }

    private View createToggleView() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_layout_watermark_toggle, null);

        TextView text = view.findViewById(R.id.wartermark_title);
        if (WatermarkState.getMode() == WatermarkState.Mode.RECORD) {
            text.setText(R.string.durec_personalized_record_watermark);
        } else if (WatermarkState.getMode() == WatermarkState.Mode.LIVE) {
            text.setText(R.string.durec_personalized_live_watermark);
        }


        TextView content = view.findViewById(R.id.wartermark_detail);
        if (WatermarkState.getMode() == WatermarkState.Mode.RECORD) {
            content.setText(R.string.durec_record_watermark_switch_text);
        } else if (WatermarkState.getMode() == WatermarkState.Mode.LIVE) {
            content.setText(R.string.durec_live_watermark_switch_Text);
        }

        DuSwitchButton button = view.findViewById(R.id.switch_button);
        // The initial state is applied before the listener is attached, so setChecked here neither
        // reports nor shows the guide.
        boolean checked = WatermarkState.isWatermarkEnabled();
        button.setChecked(checked);
        applyWatermarkVisibility(checked);
        button.setOnCheckedChangeListener(switchListener);

        return view;
    }

    private View createListView() {
        View view = LayoutInflater.from(this).inflate(R.layout.durec_layout_watermark_list, null);
        recyclerView = view.findViewById(R.id.wartermark_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Item spacing comes from a dimension resource applied through an item decoration.
        int margins = getResources().getDimensionPixelSize(R.dimen.durec_per_watermark_item_space_margin);
        recyclerView.addItemDecoration(new VideoItemSpacing(this, margins));


        view.findViewById(R.id.add_text_watermark).setOnClickListener(addTextClickListener);
        view.findViewById(R.id.add_image_watermark).setOnClickListener(addImageClickListener);

        return view;
    }

    private View.OnClickListener addTextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Ten or more items block adding; before the first load items is null and adding is
            // allowed.
            if (items != null && items.size() >= 10) {
                ToastUtils.showLong(R.string.durec_limit_watermark_number_warn);
            } else {
                WatermarkReporter.reportAddText(getModeName());
                WatermarkTextEditActivity.start(WatermarkSettingActivity.this, REQUEST_SELECT_TEXT);
            }
        }
    };

    private View.OnClickListener addImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (items != null && items.size() >= 10) {
                ToastUtils.showLong(R.string.durec_limit_watermark_number_warn);
            } else {
                WatermarkReporter.reportAddImage(getModeName());
                // The picker allows one picture with no camera, GIFs or preview; the result comes
                // back under REQUEST_SELECT_PICTURE.
                openImagePicker();
            }
        }
    };

    /**
     * Launches in record mode; startLiveMode mirrors it for live mode. Each also reports the click
     * with its mode label.
     */
    public static void startRecordMode(Context context) {
        Intent intent = new Intent(context, WatermarkSettingActivity.class);
        intent.putExtra("mode", "mode_record");
        context.startActivity(intent);
        WatermarkReporter.reportClick("record");
    }

    public static void startLiveMode(Context context) {
        Intent intent = new Intent(context, WatermarkSettingActivity.class);
        intent.putExtra("mode", "mode_live");
        context.startActivity(intent);
        WatermarkReporter.reportClick("live");
    }

    /**
     * Request codes separate the four result routes handled in onActivityResult.
     */
    private static final int REQUEST_SELECT_PICTURE = 256;
    private static final int REQUEST_SELECT_TEXT = 257;
    private static final int REQUEST_EDIT_IMAGE_STYLE = 258;
    private static final int REQUEST_EDIT_STYLE = 259;

    private void openImagePicker() {
        MediaPickerBuilder.create()
                .setShowCamera(false)
                .setMaxCount(1)
                .setDataType(2)
                .setShowGif(false)
                .setPreviewEnabled(false)
                .startForResult(this, REQUEST_SELECT_PICTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Picture flow: the picker returns a list of picked media, the first item's path opens the
        // image style editor, and that editor's return triggers a reload.
        if (requestCode == REQUEST_SELECT_PICTURE) {
            if (resultCode == RESULT_OK && data != null) {
                ArrayList<PickedMedia> medias = data.getParcelableArrayListExtra(
                        "SELECTED_MEDIAS");
                if (medias != null && medias.size() > 0) {
                    PickedMedia pictureItem = medias.get(0);
                    if (!TextUtils.isEmpty(pictureItem.getPath())) {
                        WatermarkReporter.reportImageChoose(getModeName());
                        com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.
                                image.WatermarkStyleEditActivity.start(this,
                                pictureItem.getPath(),
                                REQUEST_EDIT_IMAGE_STYLE);
                    }
                }

            }
        } else if (requestCode == REQUEST_EDIT_IMAGE_STYLE) {
            // Reloads whatever the result code, so a cancelled edit still refreshes.
            loadWatermarks();
        } else if (requestCode == REQUEST_SELECT_TEXT) {
            // Text flow: the text editor returns extra_text, which opens the text style editor; a
            // missing or empty text is passed to Logger.throwIllegalState instead.
            if (resultCode == RESULT_OK && data != null) {
                String text = data.getStringExtra("extra_text");
                if (TextUtils.isEmpty(text)) {
                    Logger.throwIllegalState("no text");
                } else {
                    WatermarkStyleEditActivity.startWithText(this, text, REQUEST_EDIT_STYLE);
                }
            }
        } else if (requestCode == REQUEST_EDIT_STYLE) {
            // Both new-text edits and edits of existing items return here and reload.
            loadWatermarks();
        }
    }

    @Override
    public String getActivityAlias() {
        return "自定义水印开关界面";
    }


    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    private void reportItemCount() {
        if (WatermarkState.isLive()) {
            // The count is sent as a decimal string, for example "3" for three items.
            WatermarkReporter.reportNumberLive("" + items.size());
        } else {
            WatermarkReporter.reportNumberRecord("" + items.size());
        }
    }
    @Override
    public void onBackPressed() {
        // System back finishes through super first, then reports the count if a load has happened.
        super.onBackPressed();
        if (items != null) {
            reportItemCount();
        }
    }
}
