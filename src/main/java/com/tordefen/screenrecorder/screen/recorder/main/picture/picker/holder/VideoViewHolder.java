/*
 * Grid cell for a video in the media picker. The constructor finds the name, duration, thumbnail
 * and selection views, bind fills them from a MediaItem that must be a VideoItem, and onClick
 * toggles selection through the adapter. updateSelectionVisibility sizes the thumbnail from
 * columnCount and selectable, which ViewHolderFactory sets on the base holder before calling it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.VideoItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;

class VideoViewHolder extends PickerViewHolder {

    public TextView nameView;
    public TextView durationView;
    public ImageView thumbView;
    /**
     * Shows the item's one-based place in the selection order and receives the clicks that toggle
     * selection.
     */
    public TextView selectView;
    /**
     * Set in bind from the adapter; onClick passes it to the interceptor, so it reflects the state
     * at the last bind.
     */
    private boolean selected;

    public VideoViewHolder(View itemView) {
        super(itemView);
        nameView = itemView.findViewById(R.id.durec_video_name);
        durationView = itemView.findViewById(R.id.durec_video_duration);
        thumbView = itemView.findViewById(R.id.durec_video_thumb);
        selectView = itemView.findViewById(R.id.durec_video_selected);
        selectView.setOnClickListener(this);
    }

    @Override
    public void updateSelectionVisibility() {
        // Resizes on every call, then hides the selection badge only when selectable is true; when
        // false, its visibility stays as inflated.
        resizeThumb(itemView.getContext());
        if (selectable) {
            selectView.setVisibility(View.GONE);
        }
    }

    /**
     * columnCount is the divisor here and must not be zero. Example: screen 1080, margin 10, columnCount
     * 3 gives (1080 - 40) / 3 = 346.
     */
    private void resizeThumb(Context context) {
        int screenW = DeviceUtils.getScreenWidth(DuRecorderApplication.getAppContext());
        int thumbWidth = context.getResources().getDimensionPixelSize(R.dimen.durec_picker_video_thumb_width);
        int thumbHeight = context.getResources().getDimensionPixelSize(R.dimen.durec_picker_video_thumb_height);
        int width = (screenW - context.getResources().getDimensionPixelSize(
                        R.dimen.durec_picture_list_image_margin) * (columnCount + 1)) / columnCount;
        // Height keeps the aspect ratio of the thumb width and height dimens, using integer
        // division: for width 346 and dimens 160 by 90, 346 * 90 / 160 = 194.
        int height = width * thumbHeight / thumbWidth;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) thumbView.getLayoutParams();
        lp.width = width;
        lp.height = height;
        thumbView.setLayoutParams(lp);
    }

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);
        selected = adapter.isSelected(this.item);
        if (selected) {
            final int index = adapter.indexOfItem(this.item);
            // The badge is one-based, so the item at index 2 of the selection shows 3.
            selectView.setText(String.valueOf(index + 1));
        } else {
            selectView.setText("");
        }
        selectView.setSelected(selected);
        thumbView.setSelected(selected);

        String url = item.getPath();
        if (!TextUtils.isEmpty(url)) {
            // Glide centre-crops to the thumb dimens and shows the placeholder both while loading
            // and when the load fails.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().centerCrop().override(
                    itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_video_thumb_width),
                    itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_video_thumb_height)
            ).placeholder(
                    R.drawable.durec_picker_placeholder
            ).error(
                    R.drawable.durec_picker_placeholder
            );
            requestManager.load(url).apply(options).into(thumbView);
            nameView.setText(((VideoItem) item).getDisplayName());
            durationView.setText(TimeUtil.formatDuration(((VideoItem) item).getVideoDuration()));
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == selectView) {
            // With no interceptor the toggle goes ahead. Otherwise the interceptor receives the
            // path, the selection state from the last bind and the adapter's items, and its answer
            // decides.
            boolean canToggle = selectInterceptor != null ? selectInterceptor.onFolderSelect(item.getPath(), selected, adapter.getItems()) : true;
            if (canToggle) {
                adapter.toggleSelection(item);
                // The whole list is refreshed because toggling one item renumbers the badges of
                // the other selected items.
                adapter.notifyDataSetChanged();
            }
        }
    }
}
