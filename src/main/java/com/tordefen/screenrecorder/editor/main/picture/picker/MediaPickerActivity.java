/*
 * Shows a browsable grid of images or videos with a folder drop-down and returns the chosen file
 * paths to the caller. onCreate reads the media type and the selection limit from the intent. It
 * then finds or creates the browser fragment and registers itself as that fragment's load,
 * selection, item-click and fragment callback, before building the folder popup and the toolbar.
 * The fragment reports loaded folder entries through onMediaLoaded, which refills the list shared
 * with the folder adapter and resizes the popup. Selection changes drive the done button's count.
 * A plain item click ends the activity with that one path as its result.
 */
package com.tordefen.screenrecorder.editor.main.picture.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.report.tracker.Analytics;
import com.tordefen.screenrecorder.editor.main.picture.picker.adapter.FolderAdapter;
import com.tordefen.screenrecorder.editor.main.picture.picker.adapter.ItemClickCallback;
import com.tordefen.screenrecorder.editor.main.picture.picker.adapter.MediaLoadCallback;
import com.tordefen.screenrecorder.editor.main.picture.picker.adapter.SelectionCallback;
import com.tordefen.screenrecorder.editor.main.picture.picker.entity.MediaItem;
import com.tordefen.screenrecorder.editor.main.picture.picker.fragment.FragmentCallback;
import com.tordefen.screenrecorder.editor.main.picture.picker.fragment.FragmentFactory;
import com.tordefen.screenrecorder.editor.main.picture.picker.fragment.MediaBrowserFragment;
import com.tordefen.screenrecorder.editor.main.picture.picker.fragment.MediaSelectorFragment;
import com.tordefen.screenrecorder.editor.main.picture.picker.fragment.PreviewFragment;

import java.util.ArrayList;
import java.util.List;

public class MediaPickerActivity extends BaseActivity implements View.OnClickListener,
        MediaLoadCallback,
        SelectionCallback,
        ItemClickCallback,
        FragmentCallback {

    MediaBrowserFragment browserFragment;
    MediaSelectorFragment selectorFragment;
    TextView titleView;
    TextView dirNameView;
    ListPopupWindow folderPopup;
    private View dirSelectButton;
    private boolean showVideo;
    private TextView doneButton;
    private FolderAdapter folderAdapter;
    /**
     * One list instance is shared with FolderAdapter, so onMediaLoaded refills it in place;
     * assigning a new list here would leave the adapter reading the old one.
     */
    List selectedItems = new ArrayList<>();
    /**
     * Caps how many folder rows the popup is sized for; it is static and public, so a change
     * applies to every instance.
     */
    public static int maxVisibleDirectories = 5;
    private PreviewFragment previewFragment;
    /**
     * Default limit, replaced in onCreate by the MAX_COUNT extra; any value of 1 or less hides the
     * done button.
     */
    private int maxCount = 9;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without an intent the activity finishes before any layout or fragment is set up.
        if (getIntent() == null) {
            finish();
        } else {
            showVideo = getIntent().getBooleanExtra("SHOW_VIDEO", false);
            maxCount = getIntent().getIntExtra("MAX_COUNT", 9);

            setContentView(R.layout.__picker_activity_photo_picker);

            // The tag derived from the extras lets an already attached fragment be reused. Only a
            // newly created fragment gets the callbacks wired below.
            String tag = FragmentFactory.getFragmentTag(getIntent().getExtras());

            this.browserFragment = (MediaBrowserFragment) getSupportFragmentManager().findFragmentByTag(tag);
            if (this.browserFragment == null) {
                this.browserFragment = FragmentFactory.newFragment(getIntent().getExtras());

                this.browserFragment.setFragmentCallback((FragmentCallback) this);
                this.browserFragment.setMediaLoadCallback((MediaLoadCallback) this);
                this.browserFragment.setSelectionCallback((SelectionCallback) this);
                this.browserFragment.setItemClickCallback((ItemClickCallback) this);

                // Holds the same object under its selector type; the cast throws
                // ClassCastException if the factory's fragment is not also a
                // MediaSelectorFragment.
                this.selectorFragment = (MediaSelectorFragment) this.browserFragment;
                getSupportFragmentManager().beginTransaction().replace(R.id.container, this.browserFragment, tag).commit();
                // Runs the commit now rather than on a later main-loop pass, so the fragment is
                // attached before the rest of onCreate continues.
                getSupportFragmentManager().executePendingTransactions();
            }
            // The adapter gets the shared list plus the singular and plural count strings for the
            // current media type. It must exist before setupFolderPopup, which hands it to the
            // popup.
            folderAdapter = new FolderAdapter(this, selectedItems,
                    showVideo ? R.string.__picker_video_one_count : R.string.__picker_image_one_count,
                    showVideo ? R.string.__picker_video_count : R.string.__picker_image_count);
            setupFolderPopup();
            setupToolbar(this.showVideo);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Drops the support library's saved fragment state so no fragment is restored from the
            // bundle; after recreation onCreate builds a fresh browser fragment instead.
            outState.remove("android:support:fragments");
        }
    }

    private void setupFolderPopup() {
        dirSelectButton = findViewById(R.id.dir_select_btn);

        dirNameView = (TextView) dirSelectButton.findViewById(R.id.file_dir);
        dirNameView.setText(showVideo ? R.string.durec_all_videos : R.string.__picker_all_image);

        folderPopup = new ListPopupWindow(getActivity());
        // -1 is MATCH_PARENT, so the popup spans the full width; it is anchored under the folder
        // button and is modal.
        folderPopup.setWidth(-1);
        folderPopup.setAnchorView(dirSelectButton);
        folderPopup.setAdapter(folderAdapter);
        folderPopup.setModal(true);
        folderPopup.setBackgroundDrawable(new BitmapDrawable());
        folderPopup.setDropDownGravity(Gravity.BOTTOM);
        folderPopup.setOnDismissListener(new FolderPopupDismissListener(this));

        dirSelectButton.setOnClickListener(this);
        folderPopup.setOnItemClickListener(new FolderPopupItemListener(this));
    }

    /**
     * The cover is shown just before the folder popup opens.
     */
    public void setCoverVisible(boolean show) {
        findViewById(R.id.__picker_cover).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getPageTitle() {
        if (showVideo) {
            return "视频选择页面(单选)";
        }
        return "图片选择页面";
    }

    @Override
    public void onBackPressed() {
        // If the preview fragment has an exit animation, back waits for that animation and hands
        // control to BackPressConfirmListener; otherwise the default back handling runs at once.
        if (previewFragment != null && previewFragment.hasExitAnimation()) {
            previewFragment.runExitAnimation(new BackPressConfirmListener(this));
        } else {
            super.onBackPressed();
        }
    }

    private void setupToolbar(boolean show) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.findViewById(R.id.__picker_back).setOnClickListener(new ToolbarBackListener(this));

        titleView = (TextView) toolbar.findViewById(R.id.__picker_title);
        titleView.setText(show ? R.string.durec_all_videos : R.string.__picker_all_image);

        this.doneButton = (TextView) toolbar.findViewById(R.id.__picker_done);

        //多选
        if (maxCount > 1) {
            // The done button starts disabled with a count of 0 of maxCount and is enabled only by
            // onSelectionChanged.
            doneButton.setOnClickListener(new DoneClickListener(this));
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setEnabled(false);
            doneButton.setText(getString(R.string.__picker_done_with_count, 0, maxCount));
        } else {
            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only sets the result with the paths under SELECTED_PHOTOS; the caller still has to call
     * finish.
     */
    private void returnResult(ArrayList selectedPhotos) {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("SELECTED_PHOTOS", selectedPhotos);
        setResult(Activity.RESULT_OK, intent);
    }

    public MediaPickerActivity getActivity() {
        return this;
    }

    /**
     * ckeckbox 点击 跟踪
     */
    private void trackCheckboxClick(boolean isCheck) {
        Analytics.getInstance().sendEvent("image_edit",
                !isCheck ? "checkbox_click" : "checkbox_cancel", null);
    }

    /**
     * Height is min(folder count, maxVisibleDirectories) rows times the row height. With 8 folders
     * and a cap of 5 it is 5 rows, with 3 folders it is 3 rows, and with no folders the height is
     * 0.
     */
    public void updateFolderPopupHeight() {

        if (folderAdapter != null) {
            int maxVisible = folderAdapter.getCount();
            if (maxVisible >= maxVisibleDirectories) {
                maxVisible = maxVisibleDirectories;
            }
            if (folderPopup != null) {
                folderPopup.setHeight(maxVisible * getResources().getDimensionPixelOffset(R.dimen.__picker_item_directory_height));
            }
        }
    }

    /**
     * 切换文件夹
     */
    @Override
    public void onClick(View view) {
        if (view == dirSelectButton) {
            // The button toggles the popup, and it opens only while the activity is not finishing.
            // The analytics event below is sent on every click either way.
            if (folderPopup.isShowing()) {
                folderPopup.dismiss();
            } else if (getActivity() != null && !getActivity().isFinishing()) {
                updateFolderPopupHeight();
                setCoverVisible(true);
                folderPopup.show();
            }

            if(showVideo) {
                Analytics.getInstance().sendEvent("trim_details", "folder_click", null);
            } else {
                Analytics.getInstance().sendEvent("image_edit", "folder_click", null);
            }
        }
    }

    /**
     * 数据加载成功 回调
     * @param list
     */
    @Override
    public void onMediaLoaded(List list) {
        // Refills the shared list in place, then notifies the adapter and resizes the popup to the
        // new count.
        selectedItems.clear();
        selectedItems.addAll(list);
        folderAdapter.notifyDataSetChanged();
        updateFolderPopupHeight();
    }

    /**
     * 选择 图片
     */
    @Override
    public boolean onSelectionChanged(int currentPhotoCount, boolean isChecked, List currentSelectedPhotos) {
        // The return value tells the fragment whether to accept the change. The projected count
        // adds 1 for a check and subtracts 1 when isChecked marks an item being unchecked. With
        // maxCount 9 and 9 selected, checking another gives 10, so the toast shows and false is
        // returned. The done button's enabled state is set from the projected count before the
        // limit test.
        boolean ableSelectMore = false;
        int selectedPhotoCount = currentSelectedPhotos.size();
        trackCheckboxClick(isChecked);
        int all = selectedPhotoCount + (isChecked ? -1 : 1);
        doneButton.setEnabled(all > 0);
        if (all > maxCount) {
            Toast.makeText(getActivity(), getString(R.string.__picker_over_max_count_tips, maxCount), Toast.LENGTH_LONG).show();
        } else {
            ableSelectMore = true;
            doneButton.setText(getString(R.string.__picker_done_with_count, all, maxCount));
        }
        return ableSelectMore;
    }

    /**
     * 图片 点击
     */
    @Override
    public boolean onItemClick(int itemPosition, MediaItem mediaItem) {
        // An empty path is not added, so the result may hold an empty list. The result is set and
        // the activity finished before tracking runs, and the method always returns true.
        ArrayList arrayList = new ArrayList();
        if (!TextUtils.isEmpty(mediaItem.getPath())) {
            arrayList.add(mediaItem.getPath());
        }
        returnResult(arrayList);
        finish();

        if(showVideo) {
            Analytics.getInstance().sendEvent("trim_details", "video_select", null);
        } else {
            Analytics.getInstance().sendEvent("image_edit", "image_click", null);
        }
        return true;
    }

    /**
     * 图片 预览
     */
    @Override
    public void onPreviewClick(View v, int itemPosition) {
        // Copies the adapter's current paths into a new list for the preview, which opens at the
        // tapped position.
        ArrayList<String> previewPaths = new ArrayList(browserFragment.getPhotoAdapter().getCurrentPaths());
        PreviewLauncher.create().setMediaItems(previewPaths).setCurrentItem(itemPosition)
                .start(getActivity());
    }
}
