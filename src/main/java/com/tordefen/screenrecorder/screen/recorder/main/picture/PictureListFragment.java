/*
 * Shows the locally saved screenshots and GIFs in a three-column grid, with a header row at
 * position 0 that shows the count for the current category and opens a popup to pick one (all,
 * originals, edited, GIF). A background scan fills allItems. Then, on the UI thread,
 * rebuildCategories counts each type, filterBy copies the matching items into displayItems newest
 * first behind a blank header entry, and refreshList binds the adapter and picks the list or empty
 * state. Ticking thumbnails builds selectedItems in tap order, and the share, delete and stitch
 * buttons act on that list. Local broadcasts clear the selection, insert a newly saved image at
 * the top or drop a removed one, keeping allItems, displayItems, selectedItems and categories in
 * step on the UI thread.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.signature.ObjectKey;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPreviewBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.share.ShareDialog;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.DuEmptyView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PictureListFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Drives showState: LOADING shows only the spinner, NORMAL only the grid, HALF_EMPTY the grid
     * (header row alone) plus the empty view, and EMPTY only the empty view.
     */
    private enum ViewState {
        LOADING,    // 正在加载图片中
        NORMAL,     // 正常显示图片列表
        HALF_EMPTY, // 显示空的图片列表和 Header
        EMPTY       // 显示空的图片列表
    }

    /**
     * Category of a picture, taken from the name of its parent folder in toPictureItem; ALL is
     * used only as a filter and a category row, never as an item's own type.
     */
    private enum PictureType {
        ALL,
        ORIGIN,     // 原图
        EDIT,       // 使用编辑集合制作的图片
        GIF,
    }

    /**
     * Grid entry. The blank instance inserted at displayItems index 0 stands for the header row
     * and has no path. selected mirrors membership in selectedItems and is what the tick badge
     * reads.
     */
    class PictureItem extends PickedMedia {
        public PictureType type;
        public boolean selected;
    }

    /**
     * One row of the category popup; categories holds them in popup order, so a popup position
     * indexes this list directly.
     */
    class CategoryCount {
        public PictureType category;
        public int count;
        public int order;
    }

    /**
     * Inflated once and reused across view recreation; see onCreateView.
     */
    private View rootView;
    private View loadingView;
    private RecyclerView recyclerView;
    private TextView shareButton;
    private TextView deleteButton;
    private TextView stitchButton;
    private DuEmptyView emptyView;
    private PictureAdapter adapter;
    private LayoutInflater inflater;

    /**
     * Every scanned picture regardless of filter; the source for category counts and for
     * rebuilding displayItems.
     */
    private ArrayList<PictureItem> allItems = new ArrayList<>();
    /**
     * Adapter data: index 0 is always the header placeholder once filterBy has run, followed by
     * the filtered pictures.
     */
    private ArrayList<PictureItem> displayItems = new ArrayList<>();
    /**
     * Pictures in the order they were ticked, so an item's index plus one is the number on its
     * badge. The share, delete and stitch paths lock on it while copying paths out.
     */
    private final ArrayList<PictureItem> selectedItems = new ArrayList<>();
    private ArrayList<CategoryCount> categories = new ArrayList<>();
    /**
     * Kept across reloads so clearAll and loadPictures reopen the same category.
     */
    private PictureType currentFilter = PictureType.ALL;

    /**
     * Thumbnail size in pixels, computed once by initDimensions and applied to each grid cell's
     * image view.
     */
    private int itemWidth;
    private int itemHeight;
    private int itemMargin;

    public static PictureListFragment newInstance() {
        return new PictureListFragment();
    }

    @Override
    public String getPageName() {
        return "本地截图页面";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout, views and first scan are created only on the first call. Later calls return
        // the same tree, so the loaded list and selection survive the view being recreated.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.durec_picture_list, null);
            initViews();
            loadPictures();
        }

        // A reused root may still be attached to the old container; it has to be detached, or
        // adding it to the new container fails because a view can have only one parent.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    private void initViews() {
        inflater = LayoutInflater.from(getContext());

        shareButton = rootView.findViewById(R.id.durec_picture_list_share);
        shareButton.setOnClickListener(this);
        deleteButton = rootView.findViewById(R.id.durec_picture_list_delete);
        deleteButton.setOnClickListener(this);
        stitchButton = rootView.findViewById(R.id.durec_picture_list_stitch);
        stitchButton.setOnClickListener(this);
        // Set before the list loads so the buttons start in their unselected look and the stitch
        // label reads zero.
        updateButtons();
        loadingView = rootView.findViewById(R.id.durec_loading_vew);
        // Must run before the decoration below is built, since the decoration takes itemMargin.
        initDimensions();

        recyclerView = rootView.findViewById(R.id.durec_picture_list_recycle_view);
        GridLayoutManager mgr = new GridLayoutManager(getContext(),3);
        // Makes the header span all three columns while each picture takes one.
        mgr.setSpanSizeLookup(new HeaderSpanSizeLookup());
        recyclerView.setLayoutManager(mgr);
        // With no animator, the frequent notifyDataSetChanged calls after each tick redraw at once
        // instead of cross-fading the cells.
        recyclerView.setItemAnimator(null);
        recyclerView.addItemDecoration(new GridSpacingDecoration(itemMargin, 3));
    }

    @Override
    public void onClick(View v) {
        // Share and delete need at least one selected picture; stitching needs at least two and no
        // GIF among them. Otherwise a toast explains the requirement.
        if (v == shareButton) {
            if (selectedItems.size() > 0) {
                shareSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_share_enable), Toast.LENGTH_SHORT).show();
            }
        } else if (v == deleteButton) {
            if (selectedItems.size() > 0) {
                deleteSelected();
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_share_enable), Toast.LENGTH_SHORT).show();
            }
        } else if (v == stitchButton) {
            if (selectedItems.size() > 1) {
                if (hasGif()) {
                    ToastUtils.show(R.string.durec_cannot_stitch_gifs);
                } else {
                    stitchSelected();
                }
            } else {
                Toast.makeText(getContext(), getString(R.string.durec_picture_stitch_enable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True if any selected entry with a path is of type GIF; the path check skips the blank header
     * placeholder.
     */
    private boolean hasGif(){
        for (PictureItem item: selectedItems){
            if (!TextUtils.isEmpty(item.getPath()) && item.type == PictureType.GIF) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the paths of selected pictures that still exist on disk. Whether the GIF share flow
     * is used is decided only from the first selected item, and only when that file exists (i ==
     * 0), by looking for ".gif" after the first character of its path.
     */
    private void shareSelected() {
        ArrayList<String> graphicsPaths = new ArrayList<>();
        boolean containGif = false;
        synchronized (selectedItems) {
            for (int i = 0; i < selectedItems.size(); i++) {
                String graphicPath = selectedItems.get(i).getPath();
                if (FileHelper.fileExists(graphicPath)) {
                    graphicsPaths.add(graphicPath);
                    if(i == 0){
                        containGif = graphicPath.indexOf(".gif") > 0;
                    }
                }
            }
        }
        // When none of the selected files exist, the list is stale, so everything is cleared and
        // rescanned after the toast.
        if (graphicsPaths.size() > 0) {
            // GIF sets go through shareGifs and everything else through shareImages. Both
            // clear the selection once a share channel is chosen.
            if(containGif){
                MediaNavigator.shareGifs(getContext(), graphicsPaths,  new ShareDialog.ShareDialogListener() {
                    @Override
                    public void onShared(final String channel, final String slot) {
                        // Report label, e.g. channel "mail" with empty slot gives "local_mail",
                        // and with slot "2" gives "local_mail_2".
                        String label = "local_" + channel + (TextUtils.isEmpty(slot)? "" : ("_" + slot));
                        reportShare(label);
                        clearSelection();
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            } else {
                MediaNavigator.shareImages(getContext(), graphicsPaths,  new ShareDialog.ShareDialogListener() {
                    @Override
                    public void onShared(final String channel, final String slot) {
                        String label = "local_" + channel + (TextUtils.isEmpty(slot) ? "" : ("_" + slot));
                        reportShare(label);
                        clearSelection();
                    }

                    @Override
                    public void onDismissed() {
                    }
                });
            }
        } else {
            Toast.makeText(getContext(), getString(R.string.durec_picture_not_found), Toast.LENGTH_SHORT)
                    .show();
            clearAll();
        }
    }

    /**
     * Passes only the paths that still exist to the delete flow. The grid itself is not changed
     * here; entries leave the list through removeImage when a REMOVE_IMAGE broadcast arrives.
     */
    private void deleteSelected() {
        ArrayList<String> graphicsPaths = new ArrayList<>();
        synchronized (selectedItems) {
            for (PictureItem item : selectedItems) {
                if (FileHelper.fileExists(item.getPath())) {
                    graphicsPaths.add(item.getPath());
                }
            }
        }
        MediaNavigator.deletePictures(getActivity(), graphicsPaths, new PictureDeleter.DeleteCallback() {
            @Override
            public void onDeleted() {
                reportDeleteSuccess();
            }

            @Override
            public void onSkipped() {
                reportDeleteFail();
            }
        });
        // Sent as soon as the delete flow has been started, separately from the success or skip
        // events that its callback reports later.
        reportDelete();
    }

    /**
     * Matches by path in allItems and removes that same object from the selection, the displayed
     * list and the full list, then recounts categories. Buttons and the list are refreshed even
     * when no entry matched.
     */
    private void removeImage(String imagePath) {
        PictureItem removedItem = null;
        for (PictureItem allItem : allItems) {
            if (TextUtils.equals(imagePath, allItem.getPath())) {
                removedItem = allItem;
                break;
            }
        }

        if (removedItem != null) {
            selectedItems.remove(removedItem);
            displayItems.remove(removedItem);
            allItems.remove(removedItem);
            rebuildCategories();
        }
        updateButtons();
        refreshList();
    }

    /**
     * Takes at most the first 10 selected pictures, in tap order, and keeps those whose files
     * still exist. For example, 12 selected with the third file gone yields 9 paths. The stitch
     * event is reported whether or not the screen opens.
     */
    private void stitchSelected() {
        ArrayList<String> selectedPaths = new ArrayList<>();
        // Read before the lock is taken, so the bound comes from the selection size at this
        // moment.
        int selectCount = selectedItems.size() < 10 ? selectedItems.size() : 10;
        synchronized (selectedItems) {
            for (int i = 0; i < selectCount; i++) {
                PictureItem selectedItem = selectedItems.get(i);
                if (FileHelper.fileExists(selectedItem.getPath())) {
                    selectedPaths.add(selectedItem.getPath());
                }
            }
        }
        if (selectedPaths.size() > 0) {
            PictureCompositionActivity.launch(getContext(), selectedPaths, "pictureList");
        } else {
            Toast.makeText(getContext(), getString(R.string.durec_picture_not_found), Toast.LENGTH_SHORT)
                    .show();
            clearAll();
        }
        reportStitch();
    }

    /**
     * Drops every list, including the selection, and rescans from disk; currentFilter is kept, so
     * the same category is shown after the reload.
     */
    private void clearAll() {
        allItems.clear();
        displayItems.clear();
        selectedItems.clear();
        categories.clear();
        loadPictures();
    }

    /**
     * Three columns share the screen width with four margins (two outer edges, two gaps). The
     * height keeps the ratio of the default dimensions. Example: width 1080 and margin 12 give
     * (1080 - 48) / 3 = 344; with defaults of 100 by 180 the height is 344 * 180 / 100 = 619.
     */
    private void initDimensions() {
        int screenWidth = DeviceUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        int defaultWidth = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_width);
        int defaultHeight = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_height);
        itemMargin = getResources().getDimensionPixelSize(R.dimen.durec_picture_list_image_margin);
        itemWidth = (screenWidth - itemMargin * 4) / 3;
        itemHeight = itemWidth * defaultHeight / defaultWidth;
    }

    /**
     * 加载本地截图列表
     */
    private void loadPictures() {
        // Shows the spinner until the UI-thread step below calls filterBy, which leads to
        // refreshList setting NORMAL or HALF_EMPTY.
        showState(ViewState.LOADING);
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Only the scan runs off the UI thread. The list fields are changed on the UI
                // thread, where the adapter reads them.
                List<com.tordefen.screenrecorder.screen.recorder.main.picture.PictureItem> pictures = RecordFileManager.listRecordedPictures(getContext());
                final ArrayList<PictureItem> loadedItems = new ArrayList<>();
                for (com.tordefen.screenrecorder.screen.recorder.main.picture.PictureItem picture : pictures) {
                    loadedItems.add(toPictureItem(picture));
                }
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Order matters here: counts first so the header shows fresh numbers, then
                        // filterBy marks and orders the items, syncSelection drops selections
                        // whose pictures vanished, and updateButtons reflects what remains.
                        allItems.clear();
                        allItems.addAll(loadedItems);
                        rebuildCategories();
                        filterBy(currentFilter);
                        syncSelection();
                        updateButtons();
                    }
                });
            }
        });
    }

    /**
     * Copies index, path, size and date into the grid's own item type. The category comes from the
     * parent folder name: a file directly in RecordMasterScreenshots is ORIGIN, in
     * RecordMasterEdit is EDIT, in GIF is GIF. Any other folder leaves type null, so the item
     * appears under ALL but is counted in no category, including ALL's total.
     */
    private PictureItem toPictureItem(com.tordefen.screenrecorder.screen.recorder.main.picture.PictureItem pictureInfo) {
        PictureItem item = new PictureItem();
        item.setIndex(pictureInfo.getIndex());
        item.setPath(pictureInfo.getPath());
        item.setSize(pictureInfo.getSize());
        item.setTimestamp(pictureInfo.getDate());
        File pictureFile = new File(pictureInfo.getPath());
        File parentFile = pictureFile.getParentFile();
        String nameParent = parentFile == null ? "" : parentFile.getName();
        if (TextUtils.equals(File.separator + nameParent, "/RecordMasterScreenshots")) {
            item.type = PictureType.ORIGIN;
        } else if (TextUtils.equals(File.separator + nameParent, "/RecordMasterEdit")) {
            item.type = PictureType.EDIT;
        } else if(TextUtils.equals(File.separator + nameParent, "/GIF")){
            item.type = PictureType.GIF;
        }
        return item;
    }

    /**
     * Rebuilds the four popup rows from allItems in fixed order ALL, ORIGIN, EDIT, GIF. The
     * popup's click handler indexes this list by position, so the order of the add calls sets
     * which category each popup row selects. ALL's count is the sum of the three typed counts.
     */
    private void rebuildCategories() {
        categories.clear();
        int originCount = 0;
        int editCount = 0;
        int gifCount = 0;
        for (PictureItem item : allItems) {
            if (item.type == PictureType.ORIGIN) {
                originCount ++;
            } else if (item.type == PictureType.EDIT) {
                editCount ++;
            } else if (item.type == PictureType.GIF) {
                gifCount++;
            }
        }

        CategoryCount categoryAll = new CategoryCount();
        categoryAll.category = PictureType.ALL;
        categoryAll.count = originCount + editCount +gifCount;
        categoryAll.order = 1;
        categories.add(categoryAll);

        CategoryCount categoryOrigin = new CategoryCount();
        categoryOrigin.category = PictureType.ORIGIN;
        categoryOrigin.count = originCount;
        categoryOrigin.order = 2;
        categories.add(categoryOrigin);

        CategoryCount categoryEdit = new CategoryCount();
        categoryEdit.category = PictureType.EDIT;
        categoryEdit.count = editCount;
        categoryEdit.order = 3;
        categories.add(categoryEdit);

        CategoryCount categoryGif = new CategoryCount();
        categoryGif.category = PictureType.GIF;
        categoryGif.count = gifCount;
        categoryGif.order = 4;
        categories.add(categoryGif);
    }

    /**
     * Keeps only selected entries whose id is still present among the freshly loaded items,
     * preserving tap order. The retained objects are the old selected instances, not the newly
     * loaded ones.
     */
    private void syncSelection() {
        ArrayList<PictureItem> filteredSelects = new ArrayList<>();
        for (PictureItem selectedItem : selectedItems) {
            for (PictureItem pictureItem : allItems) {
                if (selectedItem.getId() == pictureItem.getId()) {
                    filteredSelects.add(selectedItem);
                    break;
                }
            }
        }
        this.selectedItems.clear();
        this.selectedItems.addAll(filteredSelects);
    }

    /**
     * 将图片按照给定的目录进行归类。
     */
    private void filterBy(PictureType filter) {
        // Rebuilds from scratch, marking each copied item selected if its id matches a selected
        // entry. Flags are only set here, never cleared; bind clears a stale flag when the item is
        // missing from selectedItems.
        displayItems.clear();
        currentFilter = filter;
        for (PictureItem item : allItems) {
            if(filter == PictureType.ALL) {
                for (PictureItem selected : selectedItems) {
                    if (item.getId() == selected.getId()) {
                        item.selected = true;
                        break;
                    }
                }
                displayItems.add(item);
            } else if (item.type == filter) {
                for (PictureItem selected : selectedItems) {
                    if (item.getId() == selected.getId()) {
                        item.selected = true;
                        break;
                    }
                }
                displayItems.add(item);
            }
        }
        // Sorts newest first. The difference is clamped to -1..1 so a long result is never cast
        // down to a wrong sign. Example: second 2000, first 1000 gives 1000, clamped to 1, so
        // first goes after second.
        Collections.sort(displayItems, new Comparator<PictureItem>() {
            @Override
            public int compare(PictureItem first, PictureItem second) {
                return (int) Math.max(Math.min(second.getTimestamp() - first.getTimestamp(), 1L),
                        -1L);
            }
        });
        // The header placeholder is added after sorting so it stays at index 0, which the adapter
        // treats as the header view type.
        displayItems.add(0, new PictureItem());
        refreshList();
    }

    /**
     * Posted to the UI thread and skipped once the fragment is detached. The first call creates
     * and attaches the adapter; later calls just notify it.
     */
    private void refreshList() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                if (adapter == null) {
                    adapter = new PictureAdapter();
                    recyclerView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                // A size of one means only the header placeholder is left, so the grid stays
                // visible for the category selector and the empty message shows beneath it.
                if (displayItems.size() == 1) {
                    showState(ViewState.HALF_EMPTY);
                } else {
                    showState(ViewState.NORMAL);
                }
            }
        });
    }

    private void showState(ViewState state) {
        loadingView.setVisibility(state == ViewState.LOADING ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(state == ViewState.NORMAL || state == ViewState.HALF_EMPTY ?
                View.VISIBLE : View.GONE);
        showEmptyView(state == ViewState.EMPTY || state == ViewState.HALF_EMPTY);
    }

    /**
     * The empty view lives in a ViewStub and is inflated on first need; later calls only toggle
     * visibility. The message is picked from currentFilter, so it also updates after switching
     * category.
     */
    private void showEmptyView(boolean visible) {
        if (visible) {
            if (emptyView == null) {
                emptyView = (DuEmptyView) ((ViewStub) rootView.findViewById(R.id.durec_empty_view)).inflate();
                emptyView.setIcon(R.drawable.durec_no_screenshots);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (currentFilter == PictureType.EDIT) {
                emptyView.setMessage(R.string.durec_picture_list_edit_empty);
            } else {
                emptyView.setMessage(R.string.durec_picture_list_empty);
            }
        } else {
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posted to the UI thread because it can be reached from background work. The selected state
     * gives the buttons their active look; stitch needs two or more.
     */
    private void updateButtons() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isAdded()) {
                    return;
                }
                shareButton.setSelected(selectedItems.size() > 0);
                deleteButton.setSelected(selectedItems.size() > 0);
                stitchButton.setSelected(selectedItems.size() > 1);
                updateStitchText();
            }
        });
    }

    /**
     * The first number is capped at the stitch limit: 4 selected shows 4 of 10, while 12 selected
     * shows 10 of 10.
     */
    private void updateStitchText() {
        String shownCount = selectedItems.size() < 10 ? String.valueOf(selectedItems.size()) : String.valueOf(10);
        stitchButton.setText(getString(R.string.durec_picture_list_stitch,
                shownCount, String.valueOf(10)));
    }

    /**
     * Two view types: 0 for position 0 (the header with the category selector and count), 1 for
     * every picture cell.
     */
    class PictureAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 0 ? new HeaderViewHolder(inflater.inflate(
                    R.layout.durec_list_head_item, parent, false)) :
                    new PictureViewHolder(inflater.inflate(
                            R.layout.durec_picture_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == 0) {
                ((HeaderViewHolder) holder).bindHeader();
            } else {
                // Positions map one-to-one onto displayItems because the header occupies index 0
                // there too.
                PictureItem item = displayItems.get(position);
                ((PictureViewHolder) holder).bind(item);
            }
        }

        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        class PictureViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            TextView orderText;
            View tickView;
            View gifMark;

            PictureViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.durec_picture_list_image);
                // Each cell's image view is forced to the computed size so three columns with
                // their margins fill the screen width.
                ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
                params.width = itemWidth;
                params.height = itemHeight;
                thumbnail.setLayoutParams(params);
                orderText = itemView.findViewById(R.id.durec_picture_list_order);
                tickView = itemView.findViewById(R.id.durec_picture_list_tick);
                gifMark = itemView.findViewById(R.id.durec_gif_mark);

                // Toggles the picture under this holder. select appends, so badge numbers follow
                // tap order. The whole list is then notified, because deselecting one item shifts
                // the numbers of every later one.
                tickView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            PictureItem item = displayItems.get(position);
                            if (item.selected) {
                                deselect(item);
                                reportCheckboxCancel();
                            } else {
                                select(item);
                                reportCheckboxClick();
                            }
                        }
                        updateButtons();
                        PictureAdapter.this.notifyDataSetChanged();
                    }
                });

                // Opens the previewer over every displayed picture in grid order. The header entry
                // has no path and is skipped, so preview index is adapter position minus one: the
                // picture at position 3 opens at index 2.
                thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION) {
                            ArrayList<String> graphicsPaths = new ArrayList<>();
                            for (PictureItem item : displayItems) {
                                if (item != null && !TextUtils.isEmpty(item.getPath())) {
                                    graphicsPaths.add(item.getPath());
                                }
                            }
                            if(graphicsPaths.size()>0){
                                MediaPreviewBuilder.create()
                                        .setPaths(graphicsPaths)
                                        .setCurrentItem(position > 0 ? position - 1 : 0)
                                        .start(PictureListFragment.this.getActivity());
                                reportPreview();
                            }
                            PictureItem item = displayItems.get(position);
                            if(item != null && item.type == PictureType.GIF){
                                ReportHelper.getInstance().reportEvent("record_details", "gif_click", "local");
                            }
                        }
                    }
                });
            }

            /**
             * The load is skipped when detached, since there is no usable context then. The
             * timestamp serves as Glide's cache signature, so a file at the same path with a new
             * timestamp is reloaded instead of shown from cache.
             */
            void bind(PictureItem item) {
                if (isAdded()) {
                    ImageLoader.with(getContext()).asBitmap().load(item.getPath())
                            .signature(new ObjectKey(String.valueOf(item.getTimestamp())))
                            .centerCrop().placeholder(R.drawable.durec_picker_placeholder)
                            .error(R.drawable.durec_picker_placeholder)
                            .into(thumbnail);
                }
                // The badge number is the item's place in selectedItems (found with indexOf, which
                // uses equals) plus one. If the flag is set but the item is not in the list, the
                // flag is cleared so the badge and the selection agree.
                if (item.selected) {
                    int index = selectedItems.indexOf(item);
                    if (index == -1) {
                        orderText.setSelected(false);
                        orderText.setText("");
                        item.selected = false;
                    } else {
                        orderText.setSelected(true);
                        orderText.setText(String.valueOf(index + 1));
                    }
                } else {
                    orderText.setSelected(false);
                    orderText.setText("");
                }
                gifMark.setVisibility(item.type == PictureType.GIF ? View.VISIBLE : View.GONE);
            }


            /**
             * Appending keeps tap order, which decides badge numbers and which ten pictures
             * stitchSelected takes.
             */
            private void select(PictureItem item) {
                item.selected = true;
                selectedItems.add(item);
            }

            /**
             * Removes by id rather than by object, since the selected entry may be a different
             * instance for the same picture, e.g. one kept across a reload by syncSelection.
             */
            private void deselect(PictureItem item) {
                item.selected = false;
                PictureItem selectedItem = null;
                for (PictureItem o : selectedItems) {
                    if (o.getId() == item.getId()) {
                        selectedItem = o;
                        break;
                    }
                }
                if (selectedItem != null) {
                    selectedItems.remove(selectedItem);
                }
            }
        }

        /**
         * Header row: shows the current category and its count, and toggles the category popup.
         * The divider is kept transparent except while the popup is open.
         */
        class HeaderViewHolder extends RecyclerView.ViewHolder {
            ListPopupWindow popup;
            CategoryAdapter popupAdapter;

            View dirView;
            TextView dirNameView;
            View divider;

            HeaderViewHolder(View itemView) {
                super(itemView);
                dirView = itemView.findViewById(R.id.durec_list_select_dir);
                dirNameView = itemView.findViewById(R.id.durec_list_select_dir_name);
                divider = itemView.findViewById(R.id.durec_list_divider);
                divider.setAlpha(0f);
                dirView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds the popup on first use or refreshes its rows, then toggles it;
                        // the divider becomes visible only when the popup opens.
                        showPopup();
                        if (popup.isShowing()) {
                            popup.dismiss();
                        } else {
                            popup.show();
                            divider.setAlpha(1f);
                        }
                    }
                });
            }

            /**
             * Uses the count of the category matching currentFilter, or 0 if categories is still
             * empty.
             */
            void bindHeader() {
                int categoryCount = 0;
                for (CategoryCount category : categories) {
                    if (category.category == currentFilter) {
                        categoryCount = category.count;
                        break;
                    }
                }

                String text = buildCountText(currentFilter, categoryCount);
                dirNameView.setText(text);
            }

            /**
             * Counts of 0 and 1 use the singular string and larger counts the plural one. EDIT has
             * a single string for every count. The number is formatted by TimeUtil before being
             * inserted.
             */
            private String buildCountText(PictureType type, int count) {
                String text = "";
                String num = TimeUtil.formatNumberWithDelimiter(count, R.string.durec_current_language);

                if (type == PictureType.ALL) {
                    text = 1 >= count ?
                            getString(R.string.durec_picture_list_count, num) :
                            getString(R.string.durec_picture_list_counts, num);
                } else if (type == PictureType.ORIGIN) {
                    text = 1 >= count ?
                            getString(R.string.durec_picture_list_origin_count, num) :
                            getString(R.string.durec_picture_list_origin_counts, num);
                } else if (type == PictureType.EDIT) {
                    text = getString(R.string.durec_picture_list_edit_counts, num);
                } else if (type == PictureType.GIF) {
                    text = 1 >= count ?
                            getString(R.string.durec_common_gif, num) :
                            getString(R.string.durec_common_gifs, num);
                }
                return text;
            }

            /**
             * Created lazily because it needs the activity. It spans the full width, hangs from
             * the divider and is modal so an outside touch dismisses it. On later opens the
             * adapter is notified so the rows show current counts.
             */
            private void showPopup() {
                if (popup == null) {
                    popupAdapter = new CategoryAdapter();

                    popup = new ListPopupWindow(getActivity());
                    popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                    popup.setAnchorView(divider);
                    popup.setAdapter(popupAdapter);
                    popup.setModal(true);
                    popup.setBackgroundDrawable(new BitmapDrawable());
                    popup.setDropDownGravity(Gravity.BOTTOM);

                    popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The popup position indexes categories directly, relying on the order
                            // rebuildCategories uses. Choosing GIF sends no filter event.
                            PictureType category = categories.get(position).category;
                            filterBy(category);
                            popup.dismiss();

                            if (category == PictureType.ALL) {
                                reportFilter("allscr_click");
                            } else if (category == PictureType.ORIGIN) {
                                reportFilter("originalscr_click");
                            } else if (category == PictureType.EDIT) {
                                reportFilter("editedscr_click");
                            }
                        }
                    });
                    // Whichever way the popup closes, the divider is hidden again, matching the
                    // toggle in the header click.
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            divider.setAlpha(0f);
                        }
                    });
                } else {
                    popupAdapter.notifyDataSetChanged();
                }
            }

            /**
             * Popup rows backed directly by categories, so the row count and labels follow each
             * rebuildCategories call once the popup is notified.
             */
            class CategoryAdapter extends BaseAdapter {

                @Override
                public Object getItem(int position) {
                    return getCategory(position);
                }

                @Override
                public int getCount() {
                    return categories.size();
                }

                public CategoryCount getCategory(int position) {
                    return categories.get(position);
                }

                @Override
                public long getItemId(int position) {
                    // The id is the identity hash of the row object, so it changes whenever
                    // categories is rebuilt.
                    return categories.get(position).hashCode();
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    CategoryItemHolder holder;
                    // Row views are recycled; the holder is stored as the view's tag so a reused
                    // view skips the lookup.
                    if (convertView == null) {
                        convertView = inflater.inflate(
                                R.layout.durec_picture_list_title_list_item, parent, false);
                        holder = new CategoryItemHolder(convertView);
                        convertView.setTag(holder);
                    } else {
                        holder = (CategoryItemHolder) convertView.getTag();
                    }
                    holder.bind(categories.get(position));
                    return convertView;
                }

                private class CategoryItemHolder {
                    TextView countView;

                    CategoryItemHolder(View itemView) {
                        countView = itemView.findViewById(R.id.durec_head_item_count);
                    }

                    void bind(CategoryCount category) {
                        countView.setText(buildCountText(category.category, category.count));
                    }
                }
            }

        }
    }

    /**
     * Returns 3 (full width) for the header and for any position while the adapter is not yet set,
     * and 1 for each picture cell.
     */
    class HeaderSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            if(adapter != null && adapter.getItemViewType(position) != 0){
                return 1;
            } else {
                return 3;
            }
        }
    }

    // 网格间距：左边距按列序号依次递减，右边距按列序号依次递增，header 与第一行额外加上边距
    class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        /**
         * Outer margin in pixels; spacing is margin split across the three columns, e.g. 12 gives
         * 4.
         */
        private int margin;
        private int spanCount;
        private int spacing;
        private int headerCount = 4;            // 位置小于此值的 view（header 和第一行）需要上边距

        GridSpacingDecoration(int margin, int spanCount) {
            this.margin = margin;
            this.spanCount = spanCount;
            this.spacing = margin / spanCount;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int position = lp.getViewLayoutPosition();
            int columnSpanSize = 1;
            int columnSpanIndex = 0;
            if (lp instanceof GridLayoutManager.LayoutParams) {
                columnSpanSize = ((GridLayoutManager.LayoutParams) lp).getSpanSize();
                columnSpanIndex = ((GridLayoutManager.LayoutParams) lp).getSpanIndex();
            }

            // Span values outside 1..spanCount mean the layout params are not from a grid layout;
            // such views and the header get no offsets.
            if (columnSpanSize < 1 || columnSpanIndex < 0
                    || columnSpanSize > spanCount || position == 0) {
                return;
            }

            outRect.left = margin - spacing * columnSpanIndex;
            outRect.right = spacing * (columnSpanIndex + columnSpanSize - 1) + spacing;

            // Positions 1 to 3 are the first row of pictures, so they also get a top margin below
            // the header.
            if (position < headerCount) {
                outRect.top = margin;
            }
            outRect.bottom = margin;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.tordefen.screenrecorder.screen.recorder.action.CLEAR_BTN_STATE");
        intentFilter.addAction("com.tordefen.screenrecorder.screen.recorder.action.ADD_NEW_IMAGE");
        intentFilter.addAction("com.tordefen.screenrecorder.screen.recorder.action.REMOVE_IMAGE");
        LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(receiver, intentFilter);
    }

    /**
     * Unmarks displayed items whose ids are in the selection, then empties the selection and
     * refreshes the buttons and grid.
     */
    private void clearSelection() {
        if (displayItems == null || selectedItems == null) {
            return;
        }
        for (PictureItem selecting : displayItems) {
            for (PictureItem selected : selectedItems) {
                if (selecting.getId() == selected.getId()) {
                    selecting.selected = false;
                    break;
                }
            }
        }
        selectedItems.clear();
        updateButtons();
        refreshList();
    }

    /**
     * Does nothing until the first load has created the adapter; the next full scan picks the file
     * up in that case.
     */
    private void addImage(final String path) {
        if (adapter == null || recyclerView == null) {
            return;
        }
        ThreadUtils.runInBackground(new Runnable() {

            @Override
            public void run() {
                // remove same image object
                removeImageFromList(path);
                // File info is read off the UI thread; a null result means nothing usable was
                // found, and the list is left as it is.
                final com.tordefen.screenrecorder.screen.recorder.main.picture.PictureItem item = RecordFileManager
                        .loadPictureInfo(getContext(), new File(path));
                if (item != null) {
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may have been detached while the file was being read.
                            if (!isAdded()) {
                                return;
                            }
                            PictureItem picItem = toPictureItem(item);
                            allItems.add(picItem);
                            rebuildCategories();
                            // The new picture is counted in every case, but it is inserted into
                            // the grid only if it belongs to the category being shown.
                            if (currentFilter == PictureType.ALL ||
                                    currentFilter == picItem.type) {
                                // 空列表要加上首个无图 header
                                if (displayItems.size() == 0) {
                                    displayItems.add(0, new PictureItem());
                                }
                                // Inserted right after the header as the newest picture;
                                // notifyItemChanged(0) refreshes the header count before the
                                // insert is announced.
                                displayItems.add(1, picItem);
                                adapter.notifyItemChanged(0);
                                adapter.notifyItemInserted(1);
                                showState(ViewState.NORMAL);
                                recyclerView.scrollToPosition(0);
                            }
                        }
                    });
                }

            }
        });

    }

    /**
     * Only GIF paths are removed here, on the UI thread. The display index is found before removal
     * so notifyItemRemoved gets the slot the row had. Category counts are not recounted here;
     * addImage recounts after it adds the new entry.
     */
    private void removeImageFromList(final String path){
        if(path.endsWith(".gif")) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PictureItem allRemoveItem = null;
                    for (int index = 0; index < allItems.size(); index++) {
                        PictureItem listItem = allItems.get(index);
                        if (TextUtils.equals(path, listItem.getPath())) {
                            allRemoveItem = listItem;
                            break;
                        }
                    }
                    if(allRemoveItem != null) {
                        int displayIndex = -1;
                        for (int index = 0; index < displayItems.size(); index++) {
                            PictureItem listItem = displayItems.get(index);
                            if (TextUtils.equals(path, listItem.getPath())) {
                                displayIndex = index;
                                break;
                            }
                        }
                        allItems.remove(allRemoveItem);
                        displayItems.remove(allRemoveItem);
                        if (displayIndex != -1) {
                            adapter.notifyItemRemoved(displayIndex);
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs on the main thread through LocalBroadcastManager. Events arriving after the fragment
     * has been detached are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if(TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.CLEAR_BTN_STATE")) {
                clearSelection();
            } else if(TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.ADD_NEW_IMAGE")) {
                String imagePath = intent.getStringExtra("key_image_path");
                if (!TextUtils.isEmpty(imagePath)) {
                    addImage(imagePath);
                }
            } else if (TextUtils.equals(action, "com.tordefen.screenrecorder.screen.recorder.action.REMOVE_IMAGE")) {
                // The path is passed on even when empty. removeImage then matches nothing but
                // still refreshes the buttons and list.
                String imagePath = intent.getStringExtra("key_image_path");
                removeImage(imagePath);
            }
        }
    };

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getContext())
            .unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Analytics events, all under the "local_images" category. Stitch, preview and delete events
     * carry the label "local"; checkbox and filter events carry none.
     */
    private void reportCheckboxClick(){
        ReportHelper.getInstance().reportEvent("local_images", "checkbox_click", null);
    }
    private void reportCheckboxCancel(){
        ReportHelper.getInstance().reportEvent("local_images", "checkbox_cancel", null);
    }
    private void reportStitch() {
        ReportHelper.getInstance().reportEvent("local_images", "stitch_image", "local");
    }
    private void reportPreview(){
        ReportHelper.getInstance().reportEvent("local_images", "preview_image", "local");
    }

    private void reportFilter(String eventId){
        ReportHelper.getInstance().reportEvent("local_images", eventId, null);
    }

    private void reportDelete() {
        ReportHelper.getInstance().reportEvent("local_images", "delete_image", "local");
    }
    private void reportDeleteSuccess() {
        ReportHelper.getInstance().reportEvent("local_images", "delete_image_success", "local");
    }
    private void reportDeleteFail() {
        ReportHelper.getInstance().reportEvent("local_images", "delete_image_fail", "local");
    }
    /**
     * The label is built by the share listeners from the chosen channel and slot.
     */
    private void reportShare(String label) {
        ReportHelper.getInstance().reportEvent("local_images", "share_image", label);
    }
}
