/*
 * Shows device images in a staggered grid and lets the user add a camera shot. onCreate builds the
 * CameraCapture and wires the adapter's camera button to start a capture with request code 1.
 * onActivityResult checks for that same code and puts the new photo at the front of the first
 * folder. loadMedia fills the inherited categories list from MediaLoader and reports the result to
 * listListener. The capturer's state is written to and read back from the saved-instance bundle,
 * so a capture in progress survives recreation of the fragment.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.CameraCapture;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.MediaLoader;

import java.io.IOException;
import java.util.List;

/**
 * 图片挑选界面
 */
public class ImagePickerFragment extends StaggeredGridPickerFragment<PickedMedia>
                    implements View.OnClickListener, MediaGridFragment.OnItemChangedListener{
    /**
     * Created in onCreate and then used by the camera click, the result callback and the state
     * save and restore, so all of those rely on onCreate having run.
     */
    private CameraCapture capturer;


    public static ImagePickerFragment newInstance(Bundle bundle) {
        ImagePickerFragment pickerFragment = new ImagePickerFragment();
        pickerFragment.setArguments(bundle);
        return pickerFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        capturer = new CameraCapture(getContext());
        adapter.setCameraClickListener(new PickerRecyclerAdapter.OnCameraClickListener() {
            @Override
            public void onCameraClick() {
                try {
                    // If the capture file cannot be created, a toast is shown and no camera
                    // activity starts; request code 1 must match the check in onActivityResult.
                    Intent intent = capturer.createIntent();
                    startActivityForResult(intent, 1);
                } catch (IOException e) {
                    Toast.makeText(getContext(), "Unable to create capture file", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    //加载图片
    @Override
    public void loadMedia() {
        Bundle bundle = getArguments();
        // SHOW_GIF is false when the key is absent; the value is handed straight to
        // MediaLoader.loadMedia.
        boolean showGif = bundle.getBoolean("SHOW_GIF");
        // A detached fragment has no activity to load with, so nothing is loaded and the list
        // keeps its previous contents.
        if (getActivity() == null) {
            return;
        }
        MediaLoader.loadMedia(getActivity(), showGif, new MediaLoader.LoadCallback<MediaItem>() {
            @Override
            public void onLoaded(List<MediaFolder<MediaItem>> folders) {
                // A null or empty result shows the no-screenshots state and passes null to the
                // listener. Otherwise categories are replaced, folder 0 becomes current, and its
                // items go to updateSelection before the adapter is refreshed.
                if (folders != null && folders.size() > 0) {
                    showEmpty(false);
                    categories.clear();
                    categories.addAll(folders);
                    adapter.setCurrentIndex(0);
                    updateSelection(folders.get(0).getItems());
                    adapter.notifyDataSetChanged();
                    if (listListener != null) {
                        listListener.onListLoaded(folders);
                    }
                } else {
                    setEmptyState(R.drawable.durec_no_screenshots, R.string.durec_no_available_img);
                    showEmpty(true);
                    if (listListener != null) {
                        listListener.onListLoaded(null);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public String getPageName() {
        return "图片选择页面Fragment";
    }

    @Override
    public void onItemChanged(int index, MediaFolder folder) {
        // Switches the shown folder to the picked index and redraws the list.
        adapter.setCurrentIndex(index);
        adapter.notifyDataSetChanged();
    }

    //拍照的回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 1 is handled, so a cancelled capture changes
        // nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            capturer.onCaptured();
            // With no folders loaded, the captured photo is not added to the list at all.
            if (categories.size() > 0) {
                String path = capturer.getPath();
                MediaFolder<MediaItem> recent = (MediaFolder<MediaItem>) categories.get(0);
                // The photo goes to position 0 of the first folder, with its path's hash as the
                // id; because MediaItem equality uses the id alone, the same path always yields an
                // equal item.
                recent.getItems().add(0, new MediaItem(path.hashCode(),
                        path, 4,
                        capturer.getCaptureTime(), MediaItem.MediaType.IMAGE));
                // The first folder's path is set to the new photo's path.
                recent.setPath(path);
                adapter.notifyDataSetChanged();
            }
        }
    }

    //保存拍照过程中的状态
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the capturer's state into the same bundle the fragment saves, so
        // onViewStateRestored can hand it back after recreation.
        capturer.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    //恢复拍照过程中的状态
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        capturer.restoreInstanceState(savedInstanceState);
        super.onViewStateRestored(savedInstanceState);
    }
}
