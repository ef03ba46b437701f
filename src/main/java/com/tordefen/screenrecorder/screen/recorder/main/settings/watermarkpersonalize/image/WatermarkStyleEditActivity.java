/*
 * Lets the user place and resize one image watermark, either adding a new image from a path or
 * editing an existing image item by id. onCreate reads the intent extras and builds the toolbar
 * and a bottom panel with the file name, thumbnail, change-image icon and size seek bar. Once the
 * watermarks load, the image is added as a new item, or the existing item is restored and
 * selected. The seek bar works on image scale times 100000, offset by minProgress, and each user
 * change is turned into width and height ratios of the real screen size and sent to watermarkView.
 * Picking a new image removes the item and rebuilds it through replaceImageItem with the same id;
 * OK saves and closes.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.image;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkPersonalizeActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkReporter;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;

import java.util.ArrayList;
import java.util.List;

public class WatermarkStyleEditActivity extends WatermarkPersonalizeActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private String imagePath;
    private TextView saveButton;
    private TextView nameText;
    private ImageView changeIcon;
    private ImageView imageView;
    private SeekBar sizeSeekBar;
    private TextView minSizeText;
    private TextView maxSizeText;
    /**
     * Absolute progress (minProgress plus bar position) at the last user change, compared with the
     * next value to tell growing from shrinking.
     */
    private int lastProgress;
    private int screenWidth;
    private int screenHeight;
    /**
     * Shorter real screen side in pixels; the preview cap (a third) and the smallest size (an
     * eighth) are fractions of it.
     */
    private int screenShortSide;
    /**
     * Pixel size of the image at imagePath and its longer side, refreshed by exitFullscreen;
     * originMaxSize falls back to screenShortSide when the size reads as zero.
     */
    private Resolution originSize;
    private int originMaxSize;

    private ImageItemInfo imageItem;
    /**
     * Id of the item to edit, taken from the intent, or -1 when a new image is added from
     * imagePath.
     */
    private int itemId;

    /**
     * The bar cannot start above zero, so minProgress is the offset added to its position and
     * maxProgress is its range; absolute progress is scale times 100000.
     */
    private int minProgress;
    private int maxProgress;

    /**
     * Saves the watermark list, then closes the screen.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveWatermarks();
            WatermarkStyleEditActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // start sets only the path and startWithId sets only the id; the -1 default marks a
        // new-image edit.
        imagePath = getIntent().getStringExtra("extra_text");
        itemId = getIntent().getIntExtra("extra_id", -1);
        initViews();
        onSaved();
        // An empty 24dp view reserves the top area.
        View placeHolder = new View(this);
        placeHolder.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, WindowUtils.dpToPx(this, 24.0f)));
        addTopView(placeHolder);
        setTopAreaVisible(true);

        // The bottom panel is inflated here, so the seek bar and labels exist before any preview
        // sizing writes to them.
        addBottomView(updateFullscreen());
        setBottomAreaVisible(true);
        Logger.info("wtrmrkstyledtctvty", "platform = " + WatermarkState.getMode());
        Logger.info("wtrmrkstyledtctvty", "platform = " + WatermarkState.getOrientation());
        Logger.info("wtrmrkstyledtctvty", "path = " + imagePath);
    }

    @Override
    protected void onWatermarksLoaded(List<WatermarkItem> watermarks) {
        super.onWatermarksLoaded(watermarks);
        // New image: setPreviewSize sizes it and, with -1 for both index and id, takes the add
        // path.
        if (itemId < 0) {
            setPreviewSize(-1, -1);
        } else {
            // Editing: only an image item is taken; for other types imageItem stays null and
            // nothing is selected.
            WatermarkItem item = watermarkView.getItem(itemId);
            if(item instanceof ImageItemInfo) {
                imageItem = (ImageItemInfo) item;
                imagePath = imageItem.imagePath;
                restoreImageItem(imageItem);
            }
        }
        if(imageItem != null) {
            watermarkView.selectItem(imageItem.id);
        }
    }

    /**
     * Caches the real screen size; all the ratios below are fractions of it.
     */
    private void initViews() {
        screenWidth = DeviceUtils.getRealScreenWidth(this);
        screenHeight = DeviceUtils.getRealScreenHeight(this);
        screenShortSide = Math.min(screenWidth, screenHeight);
    }

    /**
     * Sets the toolbar title, the back button and the OK button, which is wired to
     * saveClickListener.
     */
    private void onSaved() {
        Toolbar toolbar = findViewById(R.id.durec_toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        TextView t = findViewById(R.id.durec_title);
        t.setText(R.string.durec_image_Watermark);

        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the edited item is on the view, back asks whether to save instead of
                // leaving.
                if(imageItem != null && isItemPresent(imageItem.id)) {
                    showSaveQueryDialog();
                } else {
                    finish();
                }
            }
        });

        saveButton = findViewById(R.id.durec_save);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setText(R.string.durec_common_ok);
        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * Inflates the bottom edit panel and keeps its views; the change icon and the seek bar report
     * to this activity's listeners.
     */
    private View updateFullscreen() {
        View fullscreen = LayoutInflater.from(this).inflate(R.layout.durec_layout_image_watermark_edit_layout, null);
        nameText = fullscreen.findViewById(R.id.tv_image_watermark_edit_name);
        changeIcon = fullscreen.findViewById(R.id.iv_image_watermark_change_image_icon);
        changeIcon.setOnClickListener(this);
        imageView = fullscreen.findViewById(R.id.iv_image_watermark_image);
        sizeSeekBar = fullscreen.findViewById(R.id.image_watermark_edit_size_seek_bar);
        sizeSeekBar.setOnSeekBarChangeListener(this);
        minSizeText = fullscreen.findViewById(R.id.tv_image_watermark_size_min);
        maxSizeText = fullscreen.findViewById(R.id.tv_image_watermark_size_max);
        return fullscreen;
    }

    /**
     * Reads the image size, shows the image's name and thumbnail, and sets the seek bar to the
     * preview scale. It then replaces the item at index with id itemID, or adds a new item when
     * either is negative. Example: a 2000x1000 image, a 1080 short side and a 1080x1920 screen
     * give scale 360/2000 = 0.18, a 360x180 preview, and ratios 0.333 and 0.094.
     */
    private void setPreviewSize(int index, int itemID) {
        exitFullscreen();
        enterFullscreen();

        Resolution previewSize = new Resolution(originSize.getWidth(), originSize.getHeight());
        float scale = 1.0f;
        // the preview is limited to a third of the shorter screen side
        if (originMaxSize > screenShortSide / 3) {
            scale = screenShortSide * 1f / 3 / originMaxSize;
            previewSize.setWidth((int) (previewSize.getWidth() * scale));
            previewSize.setHeight((int) (previewSize.getHeight() * scale));
        }

        applyScale(scale);
        if (index >= 0 && itemID >= 0) {
            updateItem(imagePath, toWidthRatio(previewSize.getWidth()), toHeightRatio(previewSize.getHeight()), index, itemID);
        } else {
            addItem(imagePath, toWidthRatio(previewSize.getWidth()), toHeightRatio(previewSize.getHeight()));
        }
    }

    /**
     * Refreshes originSize and originMaxSize from the file at imagePath; it must run before
     * applyScale or any other size math.
     */
    private void exitFullscreen() {
        originSize = BitmapUtils.getImageSize(imagePath);
        originMaxSize = Math.max(originSize.getWidth(), originSize.getHeight());

        // A zero size would make the scale divisions in applyScale and setPreviewSize infinite, so
        // the short side is used instead.
        if (originMaxSize == 0) {
            originMaxSize = screenShortSide;
        }
        Logger.info("wtrmrkstyledtctvty", "origin w = " + originSize.getWidth() +", origin h = " + originSize.getHeight());
        Logger.info("wtrmrkstyledtctvty", "screen shortest = " + screenShortSide);
    }

    // seek bar progress is the scale of the original image multiplied by 100000
    private void applyScale(float scale) {
        int progress = (int) (scale * 100000);

        // The largest scale makes the image's longer side fill the short screen side. The smallest
        // makes it an eighth of that, or keeps scale 1 for images already smaller. Example:
        // originMaxSize 2000 and short side 1080 give a minimum of about 6750, a maximum of 54000
        // and a bar range of about 47250; scale 0.18 puts the bar at about 11250.
        float maxScale = screenShortSide * 1.0f / originMaxSize;
        if (originMaxSize > screenShortSide / 8) {
            scale = screenShortSide * 1f / 8 / originMaxSize;
        } else {
            scale = 1.0f;
        }
        int min = (int) (scale * 100000);
        int max = (int) (maxScale * 100000);
        // Keeps the bar range from going negative.
        int clampedMax = max < min ? min : max;

        maxProgress = clampedMax - min;
        minProgress = min;
        sizeSeekBar.setMax(maxProgress);
        sizeSeekBar.setProgress(progress - minProgress);
    }

    /**
     * Sets the seek bar from a saved item: its width ratio times the screen width gives pixels,
     * which are divided by the image width. Example: width 0.333 on a 1080 screen with a 2000-wide
     * image gives scale 0.18. Only the bar and the panel change; setProgress is not from the user,
     * so the item keeps its size.
     */
    private void restoreImageItem(ImageItemInfo imageItemInfo) {
        if(imageItemInfo != null) {
            // Shows the name and thumbnail for imagePath, which onWatermarksLoaded has just set
            // from the item.
            enterFullscreen();
            exitFullscreen();
            int w = originSize.getWidth();
            float scale = screenWidth * imageItemInfo.width / w;

            applyScale(scale);
        }
    }

    private void enterFullscreen() {
        nameText.setText(fileName(imagePath));
        ImageLoader.with(this).load(imagePath).into(imageView);
    }

    /**
     * Pixel sizes are stored as fractions of the real screen width and height.
     */
    private float toWidthRatio(int w) {
        return 1f * w / screenWidth;
    }

    private float toHeightRatio(int h) {
        return 1f * h / screenHeight;
    }

    /**
     * Both paths keep imageItem pointed at the item the view returns, so later resizing and saving
     * act on it; nothing happens without watermarkView.
     */
    private void updateItem(String path, float widthRatio, float heightRatio, int index, int itemId) {
        if(watermarkView != null) {
            imageItem = watermarkView.replaceImageItem(path, widthRatio, heightRatio, index, itemId);
        }
    }

    private void addItem(String path, float widthRatio, float heightRatio) {
        if(watermarkView != null) {
            imageItem = watermarkView.addImageItem(path, widthRatio, heightRatio);
        }
    }

    private void changeItemScale(float widthRatio, float heightRatio, int itemId) {
        if(watermarkView != null) {
            watermarkView.resizeItem(widthRatio, heightRatio, itemId);
        }
    }

    /**
     * Removes the item from the view and returns removeItem's result, which is later passed on as
     * the index of the replacement; returns -1 without a view.
     */
    private int findItemIndex(int itemId) {
        return watermarkView != null ? watermarkView.removeItem(itemId) : -1;
    }

    /**
     * Example: /a/b.png gives b.png; a path with no '/' or ending in '/' gives an empty string.
     */
    private String fileName(String fullPath) {
        if (TextUtils.isEmpty(fullPath)) {
            return "";
        }

        int index = fullPath.lastIndexOf('/');
        if (index < 0 || index >= fullPath.length() - 1) {
            return "";
        }

        return fullPath.substring(index + 1);
    }

    @Override
    public void onBackPressed() {
        // Passes whether the edited item is still on the view to setBackHandled before the
        // superclass handles back; with no item the flag is not touched.
        if(imageItem != null) {
            setBackHandled(isItemPresent(imageItem.id));
        }
        super.onBackPressed();
    }

    @Override
    public String getActivityAlias() {
        return "图片水印编辑页面";
    }

    /**
     * Opens the editor to add a new image; an empty path starts nothing.
     */
    public static void start(Activity activity, String imagePath, int requestCode) {
        if(TextUtils.isEmpty(imagePath)) {
            return;
        }
        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_text", imagePath);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the editor for an existing item; the image path is then read from that item once the
     * watermarks load.
     */
    public static void startWithId(Activity activity, int itemId, int requestCode) {
        Intent intent = new Intent(activity, WatermarkStyleEditActivity.class);
        intent.putExtra("extra_id", itemId);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onClick(View v) {
        if(v == changeIcon) {
            openPicker();
            WatermarkReporter.reportImageEdit(getMode());
        }
    }

    private String getMode() {
        return WatermarkState.isLive() ? "live" : "record";
    }

    /**
     * Single-image picker; request code 512 is matched in onActivityResult.
     */
    private void openPicker() {
        MediaPickerBuilder.create().setShowCamera(false).setDataType(2).setMaxCount(1).setPreviewEnabled(false).setShowGif(false).startForResult(this, 512);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first picked file is used, and only while an item is being edited. That item is
        // removed, then rebuilt through setPreviewSize with the returned index, the same id and
        // the new image, sized afresh.
        if (requestCode == 512) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                ArrayList<PickedMedia> list = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (list != null && list.size() > 0) {
                    PickedMedia picked = list.get(0);
                    if(!TextUtils.isEmpty(picked.getPath()) && imageItem != null) {
                        WatermarkReporter.reportImageChoose(getMode());
                        imagePath = picked.getPath();
                        int index = findItemIndex(imageItem.id);
                        WatermarkState.previousIndex();
                        setPreviewSize(index, imageItem.id);
                    }
                }
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The bar position is relative, so the offset is added back to get scale times 100000.
        progress = minProgress + progress;
        if (imageItem != null && fromUser) {
            // The label in the direction the size moves is highlighted; equal progress counts as
            // shrinking.
            if (progress > lastProgress) {
                maxSizeText.setTextColor(getResources().getColor(R.color.durec_colorPrimary));
                minSizeText.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
            } else {
                minSizeText.setTextColor(getResources().getColor(R.color.durec_colorPrimary));
                maxSizeText.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
            }

            lastProgress = progress;

            // Example: progress 18000 on a 2000x1000 image gives 360x180 pixels, rounded to the
            // nearest pixel; on a 1080x1920 screen that is width ratio 0.333 and height ratio
            // 0.094.
            float scale = progress * 1.0f / 100000;
            int w = (int) (originSize.getWidth() * scale + 0.5);
            int h = (int) (originSize.getHeight() * scale + 0.5);
            Logger.info("wtrmrkstyledtctvty", "onProgressChanged : w = " + w + "  h = " + h);
            float widthRatio = toWidthRatio(w);
            float heightRatio = toHeightRatio(h);
            changeItemScale(widthRatio, heightRatio, imageItem.id);
            Logger.info("wtrmrkstyledtctvty", "onProgressChanged : widthRatio = " + widthRatio);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Sets the baseline for the first direction check of this drag.
        lastProgress = minProgress + seekBar.getProgress();
        WatermarkReporter.reportImageSize(getMode());
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Both labels return to the normal color when the drag ends.
        maxSizeText.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
        minSizeText.setTextColor(getResources().getColor(R.color.durec_head_item_text_color));
    }

}
