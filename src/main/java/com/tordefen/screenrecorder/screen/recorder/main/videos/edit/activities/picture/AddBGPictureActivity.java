/*
 * Lets the user pick a background picture for a video being edited, from a recommended page or a
 * local page, shows it behind the player, and writes the choice into the shared edit info when
 * saving. Both pickers report to one selection listener, which clears the other picker and routes
 * the item through loadBitmap and setPreviewBitmap into selectedItem, the field that preview,
 * hasChanges and saving all read. Picker frames are added once, after the player is first
 * prepared. Saving compares the selection with the stored background, writes file-based pictures
 * on a background thread, lays out captions, drops an intro/outro whose orientation no longer fits
 * the frame, then finishes.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.player.exo.DuExoGLVideoView;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.CaptionTextUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.ui.DuRecorderViewPager;
import com.tordefen.screenrecorder.screen.recorder.ui.DuTabLayout;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class AddBGPictureActivity extends BaseVideoEditActivity implements View.OnClickListener {

    private DuRecorderViewPager viewPager;
    private PicturePickerView recommendedView;
    private PicturePickerView localView;
    private View previewButton;
    private ImageView bgImage;
    private View bgPanel;
    private View deleteButton;

    /**
     * Current background choice; null means no background. setPreviewBitmap sets it and
     * clearBackground resets it.
     */
    private PicturePickerView.PictureItem selectedItem;
    private VideoEditInfo editConfig;
    /**
     * Renderers enabled on this screen's player. openPreview copies this array and appends the
     * background renderer, so only the preview draws the picture through the player while this
     * screen shows it through bgPanel.
     */
    private String[] renderNames = new String[]{"CropRender", "RotateRender"};
    /**
     * Last size reported by the video view listener, zero until the first callback. These are the
     * frame size used for captions and intro/outro when no background is selected.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    /**
     * Makes onPlayerPrepared add picker frames only on its first call, even if the player is
     * prepared again.
     */
    private boolean pendingLoad = true;

    private PicturePickerView.OnPictureSelectedListener pickListener = new PicturePickerView.OnPictureSelectedListener() {

        @Override
        public void onPictureSelected(final PicturePickerView view, final PicturePickerView.PictureItem item) {
            if (item != null) {
                if (view == localView) {
                    // Clearing the other picker keeps one selection across both pages, matching
                    // the single selectedItem.
                    recommendedView.clearSelection(true);
                } else {
                    localView.clearSelection(true);
                }
                Bitmap bitmap = loadBitmap(item);
                setPreviewBitmap(bitmap, item);
                selectedItem = item;
            }
        }

        @Override
        public void onPictureDeselected(PicturePickerView view) {
            // Deselecting in either picker removes the background and the selection.
            clearBackground();
        }
    };

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Positions follow PictureAdapter: 0 is the recommended page, 1 the local page.
            switch (position) {
                case 0:
                    // 推荐
                    TrimReport.reportEventById("image_recommend_show");
                    break;

                case 1:
                    // 本地
                    TrimReport.reportEventById("image_local_show");
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class may already be finishing here; returning early leaves the views unset,
        // which onDestroy allows for.
        if (isFinishing()) {
            return;
        }
        // The edit info held at creation; saveAndFinish changes this object and writes it back to
        // the holder.
        editConfig = EditInfoHolder.getEditInfo();
        // The layout must be set before the pickers and panel look up their views, and
        // initBackgroundPanel reads editConfig, so this order is needed.
        setToolLayout(R.layout.durec_video_edit_add_background_picture_layout);
        initPickers();
        initBackgroundPanel();
        trackVideoViewSize();
    }

    @Override
    protected void attachPlayer(VideoEditPlayer videoEditPlayer) {
        // Only crop and rotate are rendered here; the picture is shown by the panel set as the
        // player's background view.
        videoEditPlayer.enableRenderers(renderNames);
    }

    private void initPickers() {
        recommendedView = new PicturePickerView(this);
        recommendedView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        recommendedView.setMode(PicturePickerView.PickerMode.RECOMMENDED);
        recommendedView.setOnSelectedListener(pickListener);

        localView = new PicturePickerView(this);
        localView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        localView.setMode(PicturePickerView.PickerMode.LOCAL);
        localView.setOnSelectedListener(pickListener);

        viewPager = findViewById(R.id.durec_add_picture_view_pager);
        // Swiping is off, so pages change only through the tabs.
        viewPager.setScrollable(false);
        viewPager.setAdapter(new PictureAdapter());
        viewPager.addOnPageChangeListener(pageListener);
        // A limit of 2 keeps both picker views alive, so their selection survives switching tabs.
        viewPager.setOffscreenPageLimit(2);
        DuTabLayout tabLayout = findViewById(R.id.durec_add_picture_tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // The tabs come from the adapter's two pages, so indexes 0 and 1 both exist.
        tabLayout.getTabAt(0).setText(R.string.durec_recommended);
        tabLayout.getTabAt(1).setText(R.string.durec_local_image);

        // 初始显示报送
        TrimReport.reportEventById("image_recommend_show");
        previewButton = findViewById(R.id.durec_add_picture_preview_btn);
        previewButton.setOnClickListener(this);
    }

    private void initBackgroundPanel() {
        // Inflated without a parent, then given to the player as its background view.
        bgPanel = LayoutInflater.from(this).inflate(R.layout.durec_video_edit_bg_picture_panel, null);
        bgImage = bgPanel.findViewById(R.id.player_bg);
        deleteButton = bgPanel.findViewById(R.id.player_bg_delete_icon);
        deleteButton.setOnClickListener(this);

        getPlayer().setBackgroundView(bgPanel);
        // A stored background is rebuilt as a PictureItem with the same type, resId and path, so
        // hasChanges sees no change until the user picks something else. Example: stored type 3
        // with path p gives an item of type 3 with path p, and hasChanges returns false.
        if (editConfig.background != null && editConfig.background.bitmap != null) {
            PicturePickerView.PictureItem config = new PicturePickerView.PictureItem();
            config.type = editConfig.background.type;
            config.styleId = editConfig.background.resId;
            config.path = editConfig.background.path;
            config.bitmap = editConfig.background.bitmap;
            setPreviewBitmap(editConfig.background.bitmap, config);
        } else {
            clearBackground();
        }
    }

    private void trackVideoViewSize() {
        getPlayer().addViewSizeListener(new DuExoGLVideoView.VideoViewSizeListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                viewWidth = width;
                viewHeight = height;
            }

        });
    }

    @Override
    protected void onPlayerPrepared(final VideoEditPlayer player) {
        super.onPlayerPrepared(player);
        if (pendingLoad) {
            // Frame extraction needs the video duration, which is only known once the player is
            // prepared; the current selection is passed along with it.
            recommendedView.addVideoFrame(getVideoPath(), player.getDuration(), selectedItem);
            localView.addVideoFrame(getVideoPath(), player.getDuration(), selectedItem);
            pendingLoad = false;
        }
    }

    /**
     * The bitmap is stored on the item, because openPreview and saveAndFinish read it from
     * selectedItem rather than from the view.
     */
    private void setPreviewBitmap(Bitmap bitmap, PicturePickerView.PictureItem bgPictureConfig) {
        bgPictureConfig.bitmap = bitmap;
        bgImage.setImageBitmap(bitmap);
        bgPanel.setVisibility(View.VISIBLE);
        selectedItem = bgPictureConfig;
    }

    private void clearBackground() {
        // INVISIBLE keeps the panel laid out; its size is only read while a background is
        // selected.
        bgPanel.setVisibility(View.INVISIBLE);
        this.selectedItem = null;
    }

    private Bitmap loadBitmap(PicturePickerView.PictureItem item) {
        Bitmap bitmap = null;
        if (item != null) {
            // type 2 is a drawable resource, type 3 an image file, types 1 and 4 carry their bitmap
            if (item.type == 2) {
                // The resource is expected to be a BitmapDrawable; the cast fails for other
                // drawable kinds.
                BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(item.styleId);
                bitmap = drawable.getBitmap();
            } else if (item.type == 1) {
                bitmap = item.bitmap;
            } else if (item.type == 3) {
                bitmap = BitmapUtils.decodeFile(item.path);
            } else if (item.type == 4) {
                bitmap = item.bitmap;
            }
        }
        return bitmap;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 returns a picked local image, and only the first one is used. 1 is the value passed
        // to launch in openPreview, and RESULT_OK there saves as if confirmed.
        if (requestCode == 1000) {
            if (resultCode == RESULT_OK && data != null) {
                // The picked list is read from the "SELECTED_MEDIAS" extra.
                ArrayList<PickedMedia> medias = data.getParcelableArrayListExtra("SELECTED_MEDIAS");
                if (medias != null && medias.size() > 0) {
                    String path = medias.get(0).getPath();
                    if (localView != null) {
                        localView.addCroppedPicture(path);
                    }
                }
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Confirming in the preview saves exactly as the save button does, without its
                // report.
                saveAndFinish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == previewButton) {
            openPreview();
        } else if (v == deleteButton) {
            deleteBackground();
        }
    }

    private void deleteBackground() {
        clearBackground();
        // Both pickers are cleared so neither still shows the removed picture.
        localView.clearSelection(true);
        recommendedView.clearSelection(true);
        TrimReport.reportBgImageDelete();

    }

    private void openPreview() {
        // Only the bitmap is written to the holder's info for preview; type, resId and path are
        // set later by saveAndFinish.
        VideoEditInfo editConfig = EditInfoHolder.getEditInfo();
        PicturePickerView.PictureItem backgroundItem = selectedItem;
        if (backgroundItem == null) {
            editConfig.background = null;
        } else {
            if (editConfig.background == null) {
                editConfig.background = new VideoEditInfo.BackgroundConfig();
            }
            editConfig.background.bitmap = backgroundItem.bitmap;
        }
        // Example: ["CropRender", "RotateRender"] becomes ["CropRender", "RotateRender",
        // "BackgroundRender"], and the field keeps its two entries.
        String[] renderNames = Arrays.copyOf(this.renderNames, this.renderNames.length + 1);
        renderNames[this.renderNames.length] = "BackgroundRender";
        // Request code 1 is what onActivityResult checks to save after the preview.
        VideoEditPreviewActivity.launch(this, editConfig, renderNames, 1, "addPicture", 14);
        TrimReport.reportPreviewVideo("picture");
    }

    @Override
    protected void onSaveClicked() {
        saveAndFinish();
        TrimReport.reportConfirmVideo("picture_edit");
    }

    private void saveAndFinish() {
        // With no changes the holder is not written and the screen just finishes.
        if (hasChanges()) {
            // Captured in a final local so the background task uses the item selected at save
            // time.
            final PicturePickerView.PictureItem item = selectedItem;
            if (item == null) {
                editConfig.background = null;
            } else {
                if (editConfig.background == null) {
                    editConfig.background = new VideoEditInfo.BackgroundConfig();
                }
                editConfig.background.type = item.type;
                editConfig.background.resId = item.styleId;
                editConfig.background.path = item.path;
                editConfig.background.bitmap = item.bitmap;
                // file-based backgrounds are written off the UI thread and stored as type 3
                if (item.type == 4 || item.type == 3) {
                    // For file-based pictures, finishing waits until the file path is resolved;
                    // the return below skips the trailing finish, so finish runs once.
                    ThreadUtils.runOnBackgroundThread(new Runnable() {
                        @Override
                        public void run() {
                            editConfig.background.type = 3;
                            // resolvePath returns null when saving fails, leaving type 3 with a
                            // null path.
                            editConfig.background.path = resolvePath(item);
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Captions and intro/outro read view sizes, so they run back
                                    // on the UI thread before the info is stored.
                                    applyCaption();
                                    dropMismatchedIntroOutro();
                                    EditInfoHolder.setEditInfo(editConfig);
                                    finish();
                                }
                            });
                        }
                    });
                    return;
                }
            }
            // The synchronous path covers a null selection and types other than 3 and 4.
            applyCaption();
            dropMismatchedIntroOutro();
            EditInfoHolder.setEditInfo(editConfig);
        }
        finish();
    }

    private void dropMismatchedIntroOutro() {
        if (editConfig.introOutroInfo != null) {
            // With a background the frame is the panel's size; otherwise it is the last reported
            // video view size.
            int viewWidth = (selectedItem != null) ? bgPanel.getWidth() : AddBGPictureActivity.this.viewWidth;
            int viewHeight = (selectedItem != null) ? bgPanel.getHeight() : AddBGPictureActivity.this.viewHeight;
            VideoEditInfo.ClipInfo intro = editConfig.introOutroInfo.intro;
            VideoEditInfo.ClipInfo outro = editConfig.introOutroInfo.outro;
            // The intro/outro is dropped when its orientation no longer matches the frame. The
            // vertical flag comes from the intro, or from the outro when there is no intro.
            // Example: a 1080x1920 frame is portrait (true), and an intro with vertical false
            // gives true XOR false, so it is removed.
            if ((intro != null || outro != null) && (viewWidth < viewHeight) ^ (intro != null ? intro.vertical : outro.vertical)) {
                // The removed intro/outro info is handed to IntroOutroManager before it is cleared
                // from the config.
                IntroOutroManager.getInstance().setCurrentInfo(editConfig.introOutroInfo);
                editConfig.introOutroInfo = null;

                ToastUtils.show(R.string.durec_edit_intro_and_outro_invalid);
            }
        }
    }

    private void applyCaption() {
        // Runs only when at least one caption exists.
        if (editConfig.captionInfo != null && editConfig.captionInfo.captions != null && !editConfig.captionInfo.captions.isEmpty()) {
            int viewWidth = (selectedItem != null) ? bgPanel.getWidth() : AddBGPictureActivity.this.viewWidth;
            int viewHeight = (selectedItem != null) ? bgPanel.getHeight() : AddBGPictureActivity.this.viewHeight;
            // Captions are laid out against the same frame size rule as dropMismatchedIntroOutro.
            CaptionTextUtils.layoutCaptions(this, editConfig.captionInfo.captions, viewWidth, viewHeight);
        }
    }

    public String resolvePath(PicturePickerView.PictureItem item) {
        String path = null;
        if (item != null) {
            // Type 3 tries to reuse its existing file, type 4 writes its bitmap to a new file, and
            // any other type gives null.
            if (item.type == 3) {
                path = getPathForItem(item);
            } else if (item.type == 4) {
                path = saveBitmap(item.bitmap);
            }
        }
        return path;
    }

    private String saveBitmap(Bitmap bitmap) {
        String path = null;
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                // The name has second resolution, so two saves within the same second get the same
                // file name.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
                String date = fmt.format(new Date(System.currentTimeMillis()));
                path = StoragePaths.BackgroundPictureDirs.getBackgroundPictureDir() + File.separator + date + ".jpg";
                BitmapUtils.saveToFile(new File(path), bitmap);
            } catch (StoragePaths.StorageDirException e) {
                path = null;
            }
        }
        return path;
    }

    private String getPathForItem(PicturePickerView.PictureItem item) {
        try {
            File file = new File(item.path);
            // Touching the file checks that it can still be used; when setLastModified returns
            // false, the file is deleted and the item's bitmap is written to a new file instead.
            boolean success = file.setLastModified(System.currentTimeMillis());
            if (!success) {
                FileHelper.deleteRecursively(file);
                return saveBitmap(item.bitmap);
            }
        } catch (IllegalArgumentException e) {
        }
        // Reached when the touch succeeds or throws IllegalArgumentException; the original path is
        // returned either way.
        return item.path;
    }

    @Override
    protected boolean hasChanges() {
        // A selection whose type differs from the stored one is a change. With the same type, type
        // 1 is never a change, type 4 always is, type 3 compares paths and type 2 compares
        // resource ids. Example: type 2 with styleId equal to the stored resId gives false.
        if (selectedItem != null) {
            if (editConfig.background == null || selectedItem.type != editConfig.background.type) {
                return true;
            } else if (selectedItem.type == 1) {
                return false;
            } else if (selectedItem.type == 4) {
                return true;
            } else if (selectedItem.type == 3) {
                return !TextUtils.equals(selectedItem.path, editConfig.background.path);
            } else if (selectedItem.type == 2) {
                return selectedItem.styleId != editConfig.background.resId;
            }
        } else {
            // Removing a stored background counts as a change.
            if (editConfig.background != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // viewPager stays null when onCreate returned early.
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pageListener);
        }
    }

    private class PictureAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item;
            // The same prebuilt picker instances are added on each call, position 0 the
            // recommended one and any other position the local one.
            if (position == 0) {
                container.addView(recommendedView);
                item = recommendedView;
            } else {
                container.addView(localView);
                item = localView;
            }
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

    }

    @Override
    protected int getTitleResId() {
        return R.string.durec_background_image;
    }

    @Override
    protected int getSaveButtonTextResId() {
        return R.string.durec_common_ok;
    }

    @Override
    public String getActivityAlias2() {
        return "添加背景图页面";
    }

    /**
     * The video path goes in the "extra_video_path" extra. NEW_TASK lets a non-activity context
     * start it, and CLEAR_TOP clears any activities above an existing instance.
     */
    public static void start(Context context, String videoPath) {
        Intent intent = new Intent(context, AddBGPictureActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

}
