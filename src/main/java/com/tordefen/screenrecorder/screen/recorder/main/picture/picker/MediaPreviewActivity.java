/*
 * Shows a swipeable full-screen pager of image paths and, depending on the "mode" extra, either
 * offers share, delete, edit and info actions (mode 0) or lets the user toggle images into a
 * selection that is returned on finish (mode 1). onCreate gathers paths from saved state or
 * ImageListCache, then checks on a background thread whether the intent carries a single image
 * URI, and back on the UI thread builds the toolbar, option bar and BackHandlingFragment pager.
 * The pager fragment holds the path list; getCurrentPath, the delete handler and the page listener
 * all read it by the fragment's current index, and each page change refreshes the title, option
 * buttons and selection badge. While visible the activity stops several recorder services and sets
 * RecordingState.active, and on stop asks ServiceController to start services again unless the
 * floating window is already showing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.PictureDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.ImageListCache;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment.BackHandlingFragment;
import com.tordefen.screenrecorder.screen.recorder.main.rate.RateManager;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.camera.CameraWindowManager;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordingState;
import com.tordefen.screenrecorder.screen.recorder.main.storage.ServiceController;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.FormatUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图片预览页面, 图片数据来自外部传入和内部加载
 */
public class MediaPreviewActivity extends BaseActivity {
    private BackHandlingFragment pagerFragment;
    private Toolbar toolbar;
    private TextView titleView;
    private View topBar;
    private LinearLayout bottomLayout;
    /**
     * Static, so shared by every instance; onCreate reads it from a dimension resource and the bar
     * animations slide by exactly this distance.
     */
    private static float toolbarHeight;

    private String fromSource;
    //选择模式还是预览模式: 0 预览, 1 选择
    private int mode;
    /**
     * In mode 1 this is the list read from the "paths" extra, changed in place by the badge clicks
     * and sent back as "pathList" by finish; badge numbers are positions in it plus one.
     */
    private ArrayList<String> selectedPaths;
    /**
     * Upper bound for selectedPaths in mode 1; with the default of 0 no image can be added.
     */
    private int maxCount;
    /**
     * Assigned by the page-change callback, which also takes the page the pager opens on, and
     * after a delete.
     */
    private String currentPath;
    /**
     * Found and shown only in mode 1 and null otherwise, which is why syncSelectionState and
     * updateSelectionBadge check it.
     */
    private TextView selectedIndexView;

    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String shareImagePath = getCurrentPath();
            // A path counts as a GIF when ".gif" occurs anywhere after its first character,
            // matched case sensitively, so "a.GIF" is treated as a still image.
            boolean isGif = 
                    !TextUtils.isEmpty(shareImagePath) && shareImagePath.indexOf(".gif") > 0;
            if (isGif) {
                MediaNavigator.shareGif(MediaPreviewActivity.this, shareImagePath,
                        new ShareDialog.ShareDialogListener() {
                            @Override
                            public void onShared(String shareTo, String shareApp) {
                                // The tag is "preview_" plus the share target, plus "_" and the
                                // app when one is given: target "a" with app "b" gives
                                // "preview_a_b", with no app just "preview_a".
                                String tag = "preview_"
                                        + shareTo + (TextUtils.isEmpty(shareApp) ? "" : ("_" + shareApp));
                                reportShareGif(tag);
                            }

                            @Override
                            public void onDismissed() {

                            }
                            
                        });
                // GIFs report the click itself on every tap, whether or not a share follows; still
                // images report only on completion through onShared.
                reportShareGifClick();
            } else {
                MediaNavigator.shareImage(MediaPreviewActivity.this, shareImagePath,
                        new ShareDialog.ShareDialogListener() {
                            @Override
                            public void onShared(String shareTo, String shareApp) {
                                String tag = "preview_"
                                        + shareTo + (TextUtils.isEmpty(shareApp) ? "" : ("_" + shareApp));
                                reportShareImage(tag);
                            }

                            @Override
                            public void onDismissed() {

                            }
                            
                        });
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final String shareImagePath = getCurrentPath();
            // The type is decided before deletion so the reports still describe the file after it
            // is gone.
            final boolean isGif =
                    !TextUtils.isEmpty(shareImagePath) && shareImagePath.indexOf(".gif") > 0;
            MediaNavigator.deletePicture(MediaPreviewActivity.this, 
                    getCurrentPath(), new PictureDeleter.DeleteCallback() {
                @Override
                public void onDeleted() {
                    // Skips everything, including the success report, once the activity is
                    // finishing or destroyed.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    // Deleting the last remaining image closes the page instead of leaving an
                    // empty pager.
                    if (pagerFragment.getPaths().size() <= 1) {
                        finish();
                    } else {
                        // Removes the entry at the pager's current index from the fragment's list
                        // and tells the adapter, then re-reads currentPath from the current index
                        // so the title, buttons and badge follow the image now shown.
                        pagerFragment.getPaths().remove(pagerFragment.getCurrentItem());
                        pagerFragment.getViewPager().getAdapter().notifyDataSetChanged();
                        currentPath = getCurrentPath();
                        updateTitle();
                        updateOptionsVisibility(currentPath);
                        syncSelectionState(currentPath);
                    }

                    reportDeleteSuccess(isGif);
                }

                @Override
                public void onSkipped() {
                    reportDeleteFail(isGif);
                }
            });

            // The click is reported as soon as the delete is requested, independently of which
            // callback later runs.
            reportDeleteClick(isGif);
        }
    };


    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the editor for the shown image and closes the preview; in mode 1 finish also
            // returns the selection.
            MediaNavigator.editPicture(MediaPreviewActivity.this, getCurrentPath(), 0);
            reportEditClick();

            finish();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // RecordingState.active stays true from onStart to onStop, the span in which the preview
        // is visible.
        RecordingState.active = true;
        dismiss();
    }

    private void dismiss() {
        final Context context = DuRecorderApplication.getAppContext();
        // Service code 8 is stopped only while RecordingState.recording is false; codes 2, 4 and
        // 32 are stopped on every start.
        ServiceController.stopServices(2);
        if (!RecordingState.recording) {
            ServiceController.stopServices(8);
        }
        ServiceController.stopServices(4);
        ServiceController.stopServices(32);
        CameraWindowManager.getInstance(context).dimWindow();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RecordingState.active = false;
        // Nothing is restarted when the floating window is already visible.
        if (!DuRecorderApplication.isFloatWindowVisible()) {
            restoreRecorderState();
        }
    }


    private void restoreRecorderState() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("open_menu", false);
        bundle.putString("from", "image_preview");
        bundle.putString("brush_type", "drag");
        ServiceController.startServices(62, bundle);
        // Counterpart to dismiss, which dimmed the camera window when the preview started.
        CameraWindowManager.getInstance(this).applyPosition();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag is added before super.onCreate and setContentView so the window is built
        // full screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        //调用方把路径列表放入缓存, 取出后即从缓存移除
        final String key = getIntent().getStringExtra("preview_path_list_key");
        final ArrayList<String> pathList = new ArrayList<>();
        // Saved state takes precedence: the cache entry was removed on the first read, so after a
        // restore the list saved by onSaveInstanceState is the only source.
        if (savedInstanceState != null && savedInstanceState.getStringArrayList("preview_path_list") != null) {
            pathList.addAll(savedInstanceState.getStringArrayList("preview_path_list"));
        } else if (!TextUtils.isEmpty(key)) {
            ArrayList<String> list = ImageListCache.getList(key);
            if (list != null) {
                pathList.addAll(list);
                // The entry is removed right after copying, so a key serves a single launch.
                ImageListCache.removeList(key);
            }
        }
        toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.durec_main_tool_bar_height);
        setContentView(R.layout.durec_picture_preview);
        // Read here but applied only once the pager is built; after a restore it is still the
        // index from the launching intent, not the page last shown.
        final int currentItem = getIntent().getIntExtra("current_item", 0);
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // An intent whose type contains "image" and whose data is a file or content URI
                // yields one path, which replaces the list gathered above.
                final List<String> list = loadPathsFromIntent();
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The background load can finish after the user has left, so its result is
                        // dropped then.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        List<String> temp = list == null ? pathList : list;
                        // With no paths from any source the activity closes without showing
                        // anything.
                        if (temp == null || temp.isEmpty()) {
                            finish();
                            return;
                        }
                        // selectedPaths stays null if the "paths" extra is absent; the badge click
                        // handler then creates a list on the first add.
                        if (mode == 1) {
                            selectedPaths = getIntent().getStringArrayListExtra("paths");
                            maxCount = getIntent().getIntExtra("maxCount", 0);
                        }
                        initPager(temp, currentItem);
                    }
                });
            }
        });

        fromSource = getIntent().getStringExtra("from");
        mode = getIntent().getIntExtra("mode", 0);
    }

    private void initPager(final List<String> paths, int currentItem) {
        initToolbar();
        initOptionBar();
        
        // The fragment is created once; a later call keeps the existing one and ignores the new
        // paths and index.
        if (pagerFragment == null) {
            pagerFragment = BackHandlingFragment.newInstance(paths, currentItem);
            pagerFragment.setOnPhotoClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a photo shows or hides the top and bottom bars.
                    MediaPreviewActivity.this.toggleBars();
                }
            });

            //监听滑动的回调
            pagerFragment.setOnPageChangeListener(new BackHandlingFragment.PageListener() {
                @Override
                public void onPageSelected(int position) {
                    // position indexes the fragment's own copy of the list, which a delete
                    // shortens.
                    currentPath = pagerFragment.getPaths().get(position);
                    updateTitle();
                    updateOptionsVisibility(currentPath);
                    syncSelectionState(currentPath);
                }
            });
            // commitAllowingStateLoss lets this run from the asynchronous callback even if state
            // was already saved; executePendingTransactions adds the fragment at once, so
            // getCurrentPath can reach it right away.
            getSupportFragmentManager().beginTransaction().add(R.id.container, pagerFragment).commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    private void updateOptionsVisibility(String curPath) {
        // GIFs hide only the edit button; share and delete stay visible for every file.
        if (!TextUtils.isEmpty(curPath) && curPath.lastIndexOf(".gif") > 0) {
            //当前为gif
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.GONE);
        } else {
            setOptionVisibility(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        }
    }

    /**
     * Returns a one-element list when the intent's MIME type contains "image" and its data URI
     * resolves to a path: file URIs use their path directly, content URIs go through FileHelper,
     * other schemes give nothing. Returns null in every other case, which onCreate takes as "keep
     * the gathered list".
     */
    private List<String> loadPathsFromIntent() {
        List<String> paths = null;
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getType();
            if (!TextUtils.isEmpty(type) && type.contains("image")) {
                Uri uri = intent.getData();
                if (uri != null) {
                    String path = null;
                    if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_FILE)) {
                        path = uri.getPath();
                    } else if (TextUtils.equals(uri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
                        path = FileHelper.getPathFromUri(this, uri);
                    }

                    if (path != null) {
                        paths = new ArrayList<>();
                        paths.add(path);
                    }
                }
            }
        }

        return paths;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Dropping the support library's fragment state keeps the pager fragment from being
            // restored automatically; pagerFragment is then null after a restore and initPager
            // adds a fresh one built from "preview_path_list".
            outState.remove("android:support:fragments");
            if (pagerFragment != null && pagerFragment.getPaths() != null) {
                // Saves a copy of the fragment's current list, so deletions made in this session
                // carry over into the restore.
                outState.putStringArrayList("preview_path_list", new ArrayList<String>(pagerFragment.getPaths()));
            }
        }
    }

    private void initToolbar() {
        topBar = findViewById(R.id.durec_preview_toolbar);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundResource(R.color.durec_preview_toolbar_bg);
        titleView = toolbar.findViewById(R.id.__picker_title);
        toolbar.findViewById(R.id.__picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Mode 0 shows the info button and mode 1 the selection badge; any other value shows
        // neither.
        if (mode == 0) {
            View info = toolbar.findViewById(R.id.__picker_info);
            info.setVisibility(View.VISIBLE);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showImageInfo(getCurrentPath());
                    reportInfoClick();
                }
            });
        } else if (mode == 1) {
            selectedIndexView = toolbar.findViewById(R.id.__picker_selected);
            selectedIndexView.setVisibility(View.VISIBLE);
            selectedIndexView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isSelected = selectedIndexView.isSelected();
                    if (isSelected) {
                        // Deselecting clears the badge text; the path itself leaves selectedPaths
                        // further down.
                        updateSelectionBadge(false, -1);
                    } else {
                        // Adding is refused when it would exceed maxCount: with maxCount 3 and 3
                        // paths selected, 3 + 1 > 3 shows the tip and changes nothing.
                        boolean overMaxCount = (selectedPaths == null ? 0 : selectedPaths.size()) + 1 > maxCount;
                        if (overMaxCount) {
                            ToastUtils.showLong(getString(R.string.__picker_over_max_count_tips, maxCount));
                            return;
                        } else {
                            if (selectedPaths == null) {
                                selectedPaths = new ArrayList<>();
                            }
                            // The badge shows size + 1, the 1-based position the path takes when
                            // it is appended just below; with 2 already selected it reads "3".
                            updateSelectionBadge(true, selectedPaths.size());
                        }
                    }
                    if (isSelected) {
                        // Removing shifts later paths down one place; their badges are recomputed
                        // only when their page is shown again.
                        selectedPaths.remove(currentPath);
                    } else {
                        selectedPaths.add(currentPath);
                    }
                    // The action tells which way the checkbox went: "checkbox_cancel" when the
                    // image was selected before the click.
                    reportCheckboxClick(isSelected);
                }
            });
        }

    }

    /**
     * Recomputes the badge for curPath: marked with its 1-based position when the path is in
     * selectedPaths, otherwise cleared. With paths [x, y] and curPath y the badge reads "2".
     */
    private void syncSelectionState(String curPath) {
        if (mode != 1 || selectedPaths == null || selectedIndexView == null) {
            return;
        }
        boolean isSelected = false;
        int index = -1;
        for (String path : selectedPaths) {
            if (TextUtils.equals(path, curPath)) {
                isSelected = true;
                // indexOf returns the first match, so a path listed twice shows its earlier
                // position.
                index = selectedPaths.indexOf(curPath);
                break;
            }
        }
        updateSelectionBadge(isSelected, index);
    }

    /**
     * The view's selected state decides what the next badge click does, so it must agree with
     * selectedPaths; the index is ignored when selected is false, which is why callers pass -1
     * then.
     */
    private void updateSelectionBadge(boolean selected, int index) {
        if (selectedIndexView != null) {
            if (selected) {
                selectedIndexView.setText(String.valueOf(index + 1));
            } else {
                selectedIndexView.setText("");
            }
            selectedIndexView.setSelected(selected);
        }

    }

    private void showImageInfo(String info) {
        // A null or missing file shows an error toast instead of a dialog; this also covers the
        // empty string getCurrentPath returns for an empty list.
        if (info != null && new File(info).exists()) {
            CustomDialog.Builder b = new CustomDialog.Builder(this);
            b.setTitle2(R.string.durec_image_info);
            TextView tv = new TextView(this);
            tv.setTextSize(13);
            String infoText = buildImageInfoText(info);
            tv.setText(infoText);
            tv.setGravity(Gravity.LEFT);
            b.setCustomView(tv);
            b.setCancelable(true);
            b.setCloseButtonVisible(true);
            b.show4();
        } else {
            ToastUtils.showLong(this, R.string.durec_image_info_error);
        }
    }

    private String buildImageInfoText(String path) {
        StringBuilder infoBuilder = new StringBuilder();
        final String lineSeparator = "\n";
        Resolution resolution = BitmapUtils.getImageResolution(path);
        String fileSize = FormatUtils.formatMegabytes(new File(path).length()) + "M";

        // LinkedHashMap keeps the lines in the order location, resolution, size.
        Map<String, String> map = new LinkedHashMap<>();
        map.put(getString(R.string.durec_common_location), path);
        map.put(getString(R.string.durec_common_resolution),
                resolution.getWidth() + "x" + resolution.getHeight());
        map.put(getString(R.string.durec_common_size), fileSize);

        Set<String> keys = map.keySet();
        // Each entry is written as "label: value" followed by a blank line, e.g. a resolution line
        // ending "1080x1920\n\n".
        for (String key : keys) {
            infoBuilder.append(key);
            infoBuilder.append(": ");
            infoBuilder.append(map.get(key));
            infoBuilder.append(lineSeparator);
            infoBuilder.append(lineSeparator);
        }
        // Trims the two newlines after the last entry, so the text ends with the size value.
        if (infoBuilder.length() > lineSeparator.length() * 2) {
            infoBuilder.replace(infoBuilder.length() - lineSeparator.length() * 2, infoBuilder.length(), "");
        }
        return infoBuilder.toString();
    }

    private void initOptionBar() {
        if (mode == 0) {
            bottomLayout = findViewById(R.id.durec_option_layout);
            bottomLayout.setVisibility(View.VISIBLE);
            bottomLayout.findViewById(R.id.durec_picture_share).setOnClickListener(shareClickListener);
            bottomLayout.findViewById(R.id.durec_picture_delete).setOnClickListener(deleteClickListener);
            bottomLayout.findViewById(R.id.durec_picture_edit).setOnClickListener(editClickListener);
        }
    }

    private void setOptionVisibility(int share, int delete, int edit) {
        // bottomLayout is looked up only in mode 0, so other modes must leave it alone.
        if (mode == 0) {
            bottomLayout.findViewById(R.id.durec_picture_share).setVisibility(share);
            bottomLayout.findViewById(R.id.durec_picture_delete).setVisibility(delete);
            bottomLayout.findViewById(R.id.durec_picture_edit).setVisibility(edit);
        }
    }

    /**
     * Returns "" when the fragment has no paths, otherwise the path at the pager's current index;
     * pagerFragment must already exist, which holds for the click and page listeners wired in
     * initPager.
     */
    private String getCurrentPath() {
        int index = pagerFragment.getCurrentItem();
        return pagerFragment.getPaths() == null ||
                pagerFragment.getPaths().size() <= 0 ? "" : pagerFragment.getPaths().get(index);
    }

    @Override
    public String getActivityAlias2() {
        return "图片预览页面";
    }

    public void updateTitle() {
        String path = getCurrentPath();
        if (!TextUtils.isEmpty(path)) {
            String imageName = "";
            try {
                // The title is the file name without extension: "/a/b/shot.png" gives "shot". A
                // path with no "." makes lastIndexOf return -1, and one whose only dot is in a
                // directory name puts the end before the start; both throw, are caught, and leave
                // the previous title.
                imageName = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                titleView.setText(imageName);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

    public void toggleBars() {
        // Decides by the top bar alone, which stays VISIBLE until its hide animation ends.
        if (topBar.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void hideBars() {
        AnimatorSet as = new AnimatorSet();
        // The top bar slides up by toolbarHeight and the bottom bar down by the same amount over
        // 300 ms; each becomes GONE only when its slide ends, so the motion is seen.
        Animator outTitle = createTranslationAnimator(topBar, 0, -toolbarHeight);
        outTitle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                topBar.setVisibility(View.GONE);
            }
        });
        // Only mode 0 has a bottom bar to move.
        if (mode == 0) {
            Animator outBottom = createTranslationAnimator(bottomLayout, 0, toolbarHeight);
            outBottom.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    bottomLayout.setVisibility(View.GONE);
                }
            });
            as.playTogether(outTitle, outBottom);
        } else {
            as.playTogether(outTitle);
        }
        as.start();
    }

    private void showBars() {
        AnimatorSet as = new AnimatorSet();
        Animator inTitle = createTranslationAnimator(topBar, -toolbarHeight, 0);
        // Views become VISIBLE as the slide starts; otherwise the slide-in would run on a hidden
        // view.
        inTitle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                topBar.setVisibility(View.VISIBLE);
            }
        });
        if (mode == 0) {
            Animator inBottom = createTranslationAnimator(bottomLayout, toolbarHeight, 0);
            inBottom.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    bottomLayout.setVisibility(View.VISIBLE);
                }
            });
            as.playTogether(inTitle, inBottom);
        } else {
            as.playTogether(inTitle);
        }
        as.start();
    }

    private android.animation.ObjectAnimator createTranslationAnimator(View target, float from, float to) {
        android.animation.ObjectAnimator anim = android.animation.ObjectAnimator
                .ofFloat(target, View.TRANSLATION_Y, from, to);
        anim.setDuration(300);
        return anim;
    }

    @Override
    public void finish() {
        // The back button, edit and the empty-list exit all pass through here; in mode 1 the
        // current selection goes back as "pathList" with RESULT_OK, and if selectedPaths is still
        // null no result is set.
        if (mode == 1) {
            if (selectedPaths != null) {
                Intent intent = new Intent();
                intent.putStringArrayListExtra("pathList", selectedPaths);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (pagerFragment != null) {
            // Clears the photo click listener so the fragment no longer calls back into this
            // activity.
            pagerFragment.setOnPhotoClickListener(null);
        }
        super.onDestroy();
        // The rating prompt is offered only when the preview was opened with from "notification"
        // or "pictureEdit".
        if (TextUtils.equals(fromSource, "notification")
                || TextUtils.equals(fromSource, "pictureEdit")) {
            RateManager.maybeShowRating(DuRecorderApplication.getAppContext());
        }
    }

    /**
     * The helpers below each send one event through ReportHelper; category, action and label are
     * fixed per method except where isGif, the checkbox state or the share tag choose them.
     */
    private void reportInfoClick() {
        ReportHelper.getInstance().reportEvent("local_images", "info_image", null);
    }

    private void reportEditClick() {
        ReportHelper.getInstance().reportEvent("local_images", "edit_image", "local");
    }

    private void reportCheckboxClick(boolean isSelected) {
        ReportHelper.getInstance().reportEvent("image_edit",
                (isSelected ? "checkbox_cancel" : "checkbox_click"), "preview");
    }

    private void reportShareGifClick() {
        ReportHelper.getInstance().reportEvent("record_details", "share_gif_click", "preview");
    }

    private void reportDeleteClick(boolean isGif) {
        String key = (isGif ? "gif_delete" : "delete_image");
        ReportHelper.getInstance().reportEvent("local_images", key, "preview");
    }

    private void reportDeleteSuccess(boolean isGif) {
        String key = (isGif ? "gif_delete_success" : "delete_image_success");
        ReportHelper.getInstance().reportEvent("local_images", key, "preview");
    }

    private void reportDeleteFail(boolean isGif) {
        String key = (isGif ? "gif_delete_fail" : "delete_image_fail");
        ReportHelper.getInstance().reportEvent("local_images", key, "preview");
    }

    private void reportShareGif(String tag) {
        ReportHelper.getInstance().reportEvent("record_details", "share_gif", tag);
    }

    private void reportShareImage(String tag) {
        ReportHelper.getInstance().reportEvent("local_images", "share_image", tag);
    }
}
