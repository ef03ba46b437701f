/*
 * Drives the picker grid for the folder chosen by currentIndex, with an optional camera tile in
 * front of the media items. When showCamera is set, position 0 is the camera tile and every later
 * position is shifted down by one to index the folder's item list. View types come from each
 * item's kind value, with -1 reserved for the camera tile. ViewHolderFactory builds the media
 * holders from the adapter's flags and listeners at creation time.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder.AddPhotoViewHolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder.PickerViewHolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder.ViewHolderFactory;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.List;

public class PickerRecyclerAdapter extends BaseMediaAdapter<RecyclerView.ViewHolder> {
    /**
     * Listeners and flags are handed to each holder when it is created, so set them before the
     * grid first lays out; holders built earlier keep the values they were given.
     */
    private OnItemCheckListener itemCheckListener;
    private OnFolderSelectListener folderSelectListener;
    private OnItemClickListener itemClickListener;
    private OnCameraClickListener cameraClickListener;
    private boolean showCamera;
    private boolean previewOnClick;
    private boolean selectable;
    private int columnCount;
    private RequestManager glideManager;

    public interface OnCameraClickListener {
        void onCameraClick();
    }

    public interface OnFolderSelectListener {
        boolean onFolderSelect(String path, boolean checked, List<MediaItem> items);
    }

    public interface OnItemCheckListener {
        boolean onItemCheck(int position, MediaItem item);
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public PickerRecyclerAdapter(Context context, List<MediaFolder> folders, RequestManager glideManager) {
        this.folders = folders;
        this.glideManager = glideManager;
    }

    /**
     * Uses the given list as the selection itself, so toggleSelection and clearSelection change
     * the caller's list.
     */
    public PickerRecyclerAdapter(Context context, List<MediaFolder> folders, List<MediaItem> list, RequestManager glideManager) {
        this(context, folders, glideManager);
        this.selectedItems = list;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setPreviewOnClick(boolean previewOnClick) {
        this.previewOnClick = previewOnClick;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != -1) {
            return new ViewHolderFactory.Builder().setAdapter(this).setImageManager(this.glideManager).setParent(parent).setViewType(viewType).setColumnCount(this.columnCount).setSelectable(this.selectable).setPreviewOnClick(this.previewOnClick).setPreviewListener(this.itemClickListener).setSelectInterceptor(this.folderSelectListener).setSelectListener(this.itemCheckListener).build();
        }
        // The camera tile receives the camera click listener and is inflated without a parent.
        View root = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_picker_photo_item, null);
        return new AddPhotoViewHolder(root, this.cameraClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Camera tiles need no binding. Media holders receive the shifted index, which is also the
        // item's index in the current folder.
        if (getItemViewType(position) != -1) {
            // The camera tile occupies adapter position 0
            if (this.showCamera) {
                position--;
            }
            ((PickerViewHolder) holder).bind((MediaItem) this.folders.get(this.currentIndex).getItems().get(position), position);
        }
    }

    @Override
    public int getItemCount() {
        int photoCount;
        // A null or empty folder list counts as no photos; for example, 5 photos with the camera
        // shown gives 6 positions.
        if (this.folders == null || this.folders.size() <= 0) {
            photoCount = 0;
        } else {
            photoCount = this.folders.get(this.currentIndex).getItems().size();
        }
        if (this.showCamera) {
            return photoCount + 1;
        }
        return photoCount;
    }

    @Override
    public int getItemViewType(int position) {
        // With the camera shown, position 3 maps to item 2 of the current folder.
        if (this.showCamera && position == 0) {
            return -1;
        }
        if (this.showCamera) {
            position--;
        }
        // A kind whose value is -1 would be taken for the camera tile, since the two share the
        // view-type space.
        return ((MediaItem) this.folders.get(this.currentIndex).getItems().get(position)).getKind().value;
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.itemCheckListener = listener;
    }

    public void setOnFolderSelectListener(OnFolderSelectListener folderSelectListener) {
        this.folderSelectListener = folderSelectListener;
    }

    public void setCameraClickListener(OnCameraClickListener cameraClickListener) {
        this.cameraClickListener = cameraClickListener;
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
