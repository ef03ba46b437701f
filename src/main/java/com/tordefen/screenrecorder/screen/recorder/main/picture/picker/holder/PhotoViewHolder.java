/*
 * Binds a photo cell in the picker grid: it loads the thumbnail with Glide as a center-cropped
 * square of the thumb-size dimension and shows a badge with the item's 1-based place in the
 * adapter's selection. Tapping the badge toggles the selection when the interceptor allows it or
 * is absent, then redraws the list so the badge numbers match the new order.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

/**
 * View holder for image item.
 */
class PhotoViewHolder extends PickerViewHolder {

    protected TextView selectedView;
    protected ImageView photoView;
    private boolean selected;

    public PhotoViewHolder(View itemView) {
        super(itemView);
        photoView = itemView.findViewById(R.id.iv_photo);
        selectedView = itemView.findViewById(R.id.v_selected);
        selectedView.setOnClickListener(this);
    }

    /**
     * In selectable mode the base class hands row taps to the select listener, so the badge is
     * hidden; this method only ever hides it.
     */
    @Override
    public void updateSelectionVisibility() {
        if (selectable) {
            selectedView.setVisibility(View.GONE);
        }
    }

    @Override
    public void bind(MediaItem item, int position) {
        super.bind(item, position);

        // Both selection and order come from the adapter; for example, if indexOfItem returns 2,
        // the badge reads 3.
        selected = adapter.isSelected(this.item);
        if (selected) {
            int index = adapter.indexOfItem(this.item);
            selectedView.setText(String.valueOf(index + 1));
        } else {
            selectedView.setText("");
        }
        selectedView.setSelected(selected);

        photoView.setSelected(selected);
        String path = item.getPath();
        // An empty or null path skips the load, so the view keeps whatever image it last showed.
        if (!TextUtils.isEmpty(path)) {
            RequestOptions requestOptions = new RequestOptions()
                    .centerCrop()
                    .override(itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_thumb_size),
                            itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.durec_picker_thumb_size))
                    .placeholder(R.drawable.durec_picker_placeholder)
                    .error(R.drawable.durec_picker_placeholder);
            requestManager.load(path).apply(requestOptions).into(photoView);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == selectedView) {
            // click to select
            boolean canSelect = selectInterceptor != null ? selectInterceptor.onFolderSelect(item.getPath(), selected, adapter.getItems()) : true;
            if (canSelect) {
                adapter.toggleSelection(item);
                // The whole list is refreshed because a toggle can change the order numbers on
                // other badges.
                adapter.notifyDataSetChanged();
            }
        }
    }

}
