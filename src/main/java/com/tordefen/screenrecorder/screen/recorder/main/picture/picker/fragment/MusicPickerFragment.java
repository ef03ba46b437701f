/*
 * Loads audio into a single-column picker. loadMedia asks MediaLoader.loadVideos for folders of
 * AudioItem and sorts each folder's items with ItemKeyComparator. It then copies the folders into
 * the inherited categories, shows the first folder and notifies listListener. An empty result
 * shows the no-music state instead, and every load reports the folder count as an event.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.os.Bundle;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.AudioItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.ItemKeyComparator;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.MediaLoader;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;

import java.util.Collections;
import java.util.List;

/**
 * 音乐挑选界面
 */
public class MusicPickerFragment extends LinearPickerFragment<AudioItem> {


    public static MusicPickerFragment newInstance(Bundle bundle) {
        MusicPickerFragment pickerFragment = new MusicPickerFragment();
        pickerFragment.setArguments(bundle);
        return pickerFragment;
    }

    @Override
    public void loadMedia() {
        // A detached fragment loads nothing.
        if (getActivity() == null) {
            return;
        }
        MediaLoader.loadVideos(getActivity(), new MediaLoader.LoadCallback<AudioItem>() {
            @Override
            public void onLoaded(List<MediaFolder<AudioItem>> folders) {
                if (folders != null && folders.size() > 0) {
                    showEmpty(false);
                    // Sorting runs before the copy into categories, so the first folder's items
                    // reach updateSelection already in key order.
                    sortFolders(folders);
                    categories.clear();
                    categories.addAll(folders);
                    adapter.setCurrentIndex(0);
                    // The double cast through raw List is needed because a List<AudioItem> is not
                    // a List<MediaItem> in Java generics, even though each AudioItem is a
                    // MediaItem.
                    updateSelection((List<MediaItem>) (List) folders.get(0).getItems());
                    adapter.notifyDataSetChanged();
                    if (listListener != null) {
                        // The listener receives categories, which after addAll holds the same
                        // folders.
                        listListener.onListLoaded(categories);
                    }
                } else {
                    setEmptyState(R.drawable.durec_no_music, R.string.durec_no_available_music);
                    showEmpty(true);
                    if (listListener != null) {
                        listListener.onListLoaded(null);
                    }
                }
                // The count is reported after either branch: a null result reports "0", otherwise
                // the folder count, so three folders report "3".
                ReportHelper.getInstance();
                ReportHelper.reportEvent("trim_details",
                        "music_number", folders == null ? String.valueOf(0) : String.valueOf(folders.size()));
            }
        });
    }

    /**
     * Each folder's list is sorted in place and set back on the folder; null or empty input
     * returns at once.
     */
    private void sortFolders(List<MediaFolder<AudioItem>> folders) {
        if (folders == null || folders.size() <= 0) {
            return;
        }
        for (MediaFolder<AudioItem> value : folders) {
            List<AudioItem> items = value.getItems();
            Collections.sort(items, new ItemKeyComparator());
            value.setItems(items);
        }
    }

    @Override
    public String getPageName() {
        return "本地音乐选择页面";
    }
}
