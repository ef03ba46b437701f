/*
 * Video picker page on a staggered grid. loadMedia asks MediaLoader for video folders; on success
 * it fills the shared categories, shows folder 0, filters the adapter's items against that folder
 * and passes the list to listListener. When nothing is found it shows the no-video empty view and
 * passes null. onItemChanged switches the grid to the chosen folder index.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.os.Bundle;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.MediaLoader;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;

import java.util.List;

public class VideoPickerFragment extends StaggeredGridPickerFragment implements MediaGridFragment.OnItemChangedListener {

    /**
     * The arguments are read in MediaGridFragment.onCreate, which expects them to be non-null.
     */
    public static VideoPickerFragment newInstance(Bundle args) {
        VideoPickerFragment videoPickerFragment = new VideoPickerFragment();
        videoPickerFragment.setArguments(args);
        return videoPickerFragment;
    }

    @Override
    public void loadMedia() {
        if (getActivity() != null) {
            MediaLoader.loadImages(getActivity(), new MediaLoader.LoadCallback<VideoItem>() {
                @Override
                public void onLoaded(List<MediaFolder<VideoItem>> categories) {
                    if (categories != null && categories.size() > 0) {
                        showEmpty(false);

                        VideoPickerFragment.this.categories.clear();
                        VideoPickerFragment.this.categories.addAll(categories);

                        adapter.setCurrentIndex(0);
                        // The double cast only changes the generic type, since VideoItem folders
                        // hold MediaItem subclasses.
                        updateSelection((List<MediaItem>) (List) categories.get(0).getItems());
                        adapter.notifyDataSetChanged();

                        if (listListener != null) {
                            listListener.onListLoaded(VideoPickerFragment.this.categories);
                        }
                    } else {
                        setEmptyState(R.drawable.durec_no_video_icon, R.string.durec_no_available_video);
                        showEmpty(true);
                        if (listListener != null) {
                            // Listeners receive null rather than an empty list when no videos are
                            // found.
                            listListener.onListLoaded(null);
                        }
                    }
                }
            });
        }
    }

    @Override
    public String getPageName() {
        return "视频选择页面Fragment";
    }

    @Override
    public void onItemChanged(int index, MediaFolder folder) {
        // The folder argument is ignored; only the index selects what the grid shows.
        adapter.setCurrentIndex(index);
        adapter.notifyDataSetChanged();
    }
}
