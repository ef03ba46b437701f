/*
 * Base screen for viewing and editing personalized watermarks, with subclasses adding their own
 * top and bottom views. On create it reads the stored items for the current WatermarkState mode on
 * a background thread, drops image items whose files are gone, then on the UI thread hands the
 * list to the preview, raises the shared id counter and calls onWatermarksLoaded. Controller
 * clicks on the preview switch the window into or out of fullscreen based on WatermarkState. Back
 * leaves fullscreen first, then either asks whether to save or closes. Saving writes the preview's
 * current items back through WatermarkState.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.view.PersonalizedWaterMarkView;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class WatermarkPersonalizeActivity extends BaseActivity {

    private FrameLayout toolsPanel;
    private FrameLayout topArea;
    protected PersonalizedWaterMarkView watermarkView;
    /**
     * Orientation and fullscreen clicks take the same path, since updateFullscreen re-reads the
     * shared state and also re-applies the requested orientation.
     */
    private PersonalizedWaterMarkView.ControllerClickListener controllerListener = new PersonalizedWaterMarkView.ControllerClickListener() {
        @Override
        public void onOrientationClick() {
            updateFullscreen();
        }

        @Override
        public void onFullscreenClick() {
            updateFullscreen();
        }
    };
    private FrameLayout bottomArea;
    /**
     * When true, back opens the save dialog instead of closing the screen; subclasses set it
     * through setBackHandled.
     */
    private boolean backHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_watermark_personalize_activity);
        // Views must be looked up before loadWatermarks runs, because its UI-thread callback writes
        // to watermarkView.
        initViews();
        loadWatermarks();
    }

    private void initViews() {
        toolsPanel = findViewById(com.tordefen.screenrecorder.editor.R.id.edit_video_tools_panel);
        topArea = findViewById(com.tordefen.screenrecorder.editor.R.id.top_area);
        watermarkView = findViewById(com.tordefen.screenrecorder.editor.R.id.wartermark_previewer);
        watermarkView.setOnControllerClickedListener(controllerListener);
        bottomArea = findViewById(com.tordefen.screenrecorder.editor.R.id.bottom_area);
    }


    protected void addTopView(View view) {
        topArea.addView(view);
    }

    protected void addBottomView(View view) {
        bottomArea.addView(view);
    }

    protected void setTopAreaVisible(boolean visible) {
        topArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setWatermarkVisible(boolean visible) {
        watermarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setBottomAreaVisible(boolean visible) {
        bottomArea.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected boolean isItemPresent(int index) {
        return watermarkView.isItemSelected(index);
    }

    /**
     * Passes the flag straight to the preview's setFullscreen, so this also runs on each
     * updateFullscreen call.
     */
    protected void setPreviewEnabled(boolean enabled) {
        watermarkView.setFullscreen(enabled);
    }

    protected void loadWatermarks() {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                List<WatermarkItem> items = WatermarkState.getWatermarkItems();
                removeMissingWatermarks(items);
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been closed while the background read ran, so the
                        // views are not touched after it is finishing or destroyed.
                        if (!isFinishing() && !isDestroyed()) {
                            watermarkView.setItemInfos(items);
                            saveLastIndex(items);
                            onWatermarksLoaded(items);
                        }
                    }
                });
            }
        });

    }

    /**
     * Matches are collected first and removed afterwards, because removing inside the for-each
     * loop would throw ConcurrentModificationException. An image item with an empty path or a path
     * to a file that no longer exists is dropped from the list in place; text items are always
     * kept. Nothing is written back to WatermarkState here.
     */
    private void removeMissingWatermarks(List<WatermarkItem> items) {
        if (items != null) {
            List<WatermarkItem> toBeRemoved = new ArrayList<>();
            for (WatermarkItem item : items) {
                if (item instanceof ImageItemInfo) {
                    ImageItemInfo imageItem = (ImageItemInfo) item;
                    if (TextUtils.isEmpty(imageItem.imagePath) || !new File(imageItem.imagePath).exists()) {
                        toBeRemoved.add(item);
                    }
                }
            }
            if (toBeRemoved.size() > 0) {
                items.removeAll(toBeRemoved);
            }
        }
    }

    /**
     * Sets the shared counter to the largest item id so that later ids start above it. For
     * example, ids 3, 7 and 5 give setIndex(7), and the next nextIndex returns 8. An empty list, a
     * null list or all-negative ids leave the counter unchanged.
     */
    private void saveLastIndex(List<WatermarkItem> items) {
        if (items != null) {
            int maxIndex = -1;
            for (WatermarkItem item : items) {
                maxIndex = item.id > maxIndex ? item.id : maxIndex;
            }
            if (maxIndex >= 0) {
                WatermarkState.setIndex(maxIndex);
            }
        }
    }

    /**
     * Hook for subclasses, called on the UI thread after the preview already holds the items.
     */
    protected void onWatermarksLoaded(List<WatermarkItem> items) {
    }

    /**
     * Returns the first item with that id, or null if none matches; the list must not be null.
     */
    protected WatermarkItem findItemById(List<WatermarkItem> items, int itemId) {
        for (WatermarkItem item : items) {
            if (item.id == itemId) {
                return item;
            }
        }
        return null;
    }

    /**
     * Stores the preview's current items, not the list that was loaded, so edits made in the
     * preview are what is saved.
     */
    protected void saveWatermarks() {
        WatermarkState.setWatermarkItems(watermarkView.getItemInfos());
        onSaved();
    }

    private void onSaved() {
    }

    /**
     * Reads the shared WatermarkState flag rather than the local fullscreen field; the local field
     * only guards against entering or leaving twice.
     */
    private void updateFullscreen() {
        if (WatermarkState.isFullscreen()) {
            enterFullscreen();
        } else {
            exitFullscreen();
        }
        setPreviewEnabled(WatermarkState.isFullscreen());
    }

    /**
     * Separate from WatermarkState's flag: true only while this activity has applied its
     * fullscreen layout.
     */
    boolean fullscreen = false;
    /**
     * Visibility of the top and bottom areas captured on entering fullscreen so exitFullscreen can
     * restore them.
     */
    boolean topAreaShown, bottomAreaShown;

    /**
     * Does nothing unless the fullscreen layout is applied, so the saved visibilities are restored
     * only once.
     */
    private void exitFullscreen() {
        if (fullscreen) {
            fullscreen = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(com.tordefen.screenrecorder.editor.R.id.toolbar).setVisibility(View.VISIBLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTopAreaVisible(topAreaShown);
            setPreviewSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            setBottomAreaVisible(bottomAreaShown);
        }
    }

    private void enterFullscreen() {
        if (!fullscreen) {
            fullscreen = true;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            findViewById(com.tordefen.screenrecorder.editor.R.id.toolbar).setVisibility(View.GONE);
            // isShown is true only if the area and all its ancestors are visible, and it must be
            // read before the area is hidden on the next line.
            topAreaShown = topArea.isShown();
            setTopAreaVisible(false);

            setPreviewSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            bottomAreaShown = bottomArea.isShown();
            setBottomAreaVisible(false);
        }

        // Runs even when already fullscreen, so an orientation click while fullscreen still
        // changes the requested orientation. Portrait is used only for vertical in record mode;
        // live mode is always landscape.
        if (WatermarkState.isVertical() && !WatermarkState.isLive()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void onBackPressed() {
        // While fullscreen, back goes to the preview's notifyControllerChanged instead of leaving
        // the screen.
        if (WatermarkState.isFullscreen()) {
            watermarkView.notifyControllerChanged();
        } else {
            if (backHandled) {
                showSaveQueryDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    protected void setBackHandled(boolean handled) {
        this.backHandled = handled;
    }

    /**
     * The preview's parent must be a LinearLayout, or the cast throws ClassCastException.
     */
    private void setPreviewSize(int width, int height) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) watermarkView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        watermarkView.setLayoutParams(layoutParams);
    }

    private CustomDialog exitDialog;

    protected void showSaveQueryDialog() {
        // The dialog is built once and reused, and the isShowing check stops a second back press
        // from showing it twice.
        if (exitDialog == null) {
            View inflate = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_dialog_emoji, null);
            ((ImageView) inflate.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_icon)).setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_share_guide_dialog_img);
            inflate.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_title).setVisibility(View.GONE);
            ((TextView) inflate.findViewById(com.tordefen.screenrecorder.editor.R.id.emoji_message)).setText(com.tordefen.screenrecorder.editor.R.string.durec_cut_save_query);
            exitDialog = new CustomDialog.Builder(this)
                    .setTitle(null)
                    .setCustomView(inflate)
                    .setCancelable(true)
                    .setPositiveButton(
                            com.tordefen.screenrecorder.editor.R.string.durec_common_save,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Save stores the items before finishing; the negative button
                                    // finishes without saving.
                                    saveWatermarks();
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                    .setNegativeButton(
                            com.tordefen.screenrecorder.editor.R.string.durec_common_no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).build();
        }
        if (!exitDialog.isShowing()) {
            exitDialog.show();
        }
    }
}
