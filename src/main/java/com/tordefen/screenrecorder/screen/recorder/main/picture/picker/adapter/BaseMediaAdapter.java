/*
 * Holds the state shared by the picker's grid adapters: a list of media folders, an index that
 * picks the folder on screen, and a list of selected items. Subclasses reach the current folder
 * through currentIndex. Selection lookups in isSelected and indexOfItem go through getItems, so a
 * subclass that overrides getItems changes what those two methods see.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseMediaAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /**
     * Index into folders; getCurrentItems and getCurrentPaths throw if it is out of range, which
     * includes the case where folders is empty.
     */
    public int currentIndex = 0;
    protected List<MediaFolder> folders = new ArrayList();
    protected List<MediaItem> selectedItems = new ArrayList();

    public boolean isSelected(MediaItem data) {
        return getItems().contains(data);
    }

    public int indexOfItem(MediaItem item) {
        return getItems().indexOf(item);
    }

    /**
     * Membership is decided by equals, as List.contains and remove use it, so an equal but
     * distinct item toggles the stored one off.
     */
    public void toggleSelection(MediaItem item) {
        if (this.selectedItems.contains(item)) {
            this.selectedItems.remove(item);
        } else {
            this.selectedItems.add(item);
        }
    }

    public void clearSelection() {
        this.selectedItems.clear();
    }

    public int getSelectedCount() {
        return this.selectedItems.size();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public List<MediaItem> getCurrentItems() {
        return this.folders.get(this.currentIndex).getItems();
    }

    /**
     * Returns the paths in the same order as the current folder's items.
     */
    public List<String> getCurrentPaths() {
        List<String> currentPaths = new ArrayList(getCurrentItems().size());
        for (MediaItem item : getCurrentItems()) {
            currentPaths.add(item.getPath());
        }
        return currentPaths;
    }

    public List<MediaItem> getItems() {
        return this.selectedItems;
    }

    // Looks the path up in the first folder
    public MediaItem findItemByPath(String path) {
        for (MediaItem item : ((MediaFolder<MediaItem>) this.folders.get(0)).getItems()) {
            if (TextUtils.equals(path, item.getPath())) {
                return item;
            }
        }
        return null;
    }
}
