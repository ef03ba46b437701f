/*
 * Creates picker view holders. Callers fill a Builder with the adapter, parent, view type, column
 * count, Glide request manager and listeners. build then inflates the layout that matches the view
 * type, picks the holder class and passes every setting on to the new holder. Video and photo
 * layouts are inflated without a parent, while the audio layout is inflated against parent without
 * being attached to it. Each build call makes a new holder and the Builder keeps its values, so
 * one Builder can produce further holders with the same settings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bumptech.glide.RequestManager;
import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter.OnFolderSelectListener;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter.OnItemCheckListener;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter.OnItemClickListener;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

public class ViewHolderFactory {

    /**
     * Collects holder settings; any field not set keeps its Java default (null, 0 or false), and
     * build passes that on unchanged.
     */
    public static class Builder {

        private RequestManager imageManager;
        private PickerRecyclerAdapter adapter;
        private ViewGroup parent;
        private int viewType;
        /**
         * A video holder divides by this when it sizes its thumbnail, so it must be nonzero before
         * VIDEO holders are built.
         */
        private int columnCount;
        private boolean selectable;
        private boolean previewOnClick;

        private OnItemClickListener previewListener;
        private OnFolderSelectListener selectInterceptor;
        private OnItemCheckListener selectListener;

        public Builder setAdapter(PickerRecyclerAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Required, because build takes its context to get the LayoutInflater.
         */
        public Builder setParent(ViewGroup parent) {
            this.parent = parent;
            return this;
        }

        /**
         * Compared in build against the values of MediaType VIDEO, IMAGE and AUDIO; any other
         * value makes build throw.
         */
        public Builder setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public Builder setColumnCount(int columnCount) {
            this.columnCount = columnCount;
            return this;
        }

        public Builder setSelectable(boolean selectable) {
            this.selectable = selectable;
            return this;
        }

        public Builder setPreviewOnClick(boolean previewOnClick) {
            this.previewOnClick = previewOnClick;
            return this;
        }

        public Builder setPreviewListener(OnItemClickListener previewListener) {
            this.previewListener = previewListener;
            return this;
        }

        /**
         * Video holders consult this before a selection toggle, and it can refuse the toggle.
         */
        public Builder setSelectInterceptor(OnFolderSelectListener selectInterceptor) {
            this.selectInterceptor = selectInterceptor;
            return this;
        }

        public Builder setSelectListener(OnItemCheckListener selectListener) {
            this.selectListener = selectListener;
            return this;
        }

        public Builder setImageManager(RequestManager imageManager) {
            this.imageManager = imageManager;
            return this;
        }

        public PickerViewHolder build() {
            PickerViewHolder viewHolder = null;
            // The first matching branch decides the holder class; if no branch matches, viewHolder
            // stays null.
            if (viewType == MediaItem.MediaType.VIDEO.value) {
                viewHolder = new VideoViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.durec_picker_video_item, null));
            } else if (viewType == MediaItem.MediaType.IMAGE.value) {
                viewHolder = new PhotoViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.durec_picker_photo_item, null));
            } else if (viewType == MediaItem.MediaType.AUDIO.value) {
                viewHolder = new AudioViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.durec_picker_audio_item, parent, false));
            }

            if (viewHolder == null) {
                throw new IllegalArgumentException("viewType is invalid!");
            }

            // updateSelectionVisibility must stay last. VideoViewHolder reads selectable and
            // columnCount there, so the setters have to run before it.
            viewHolder.setAdapter(adapter)
                    .setRequestManager(imageManager)
                    .setSelectable(selectable)
                    .setPreviewOnClick(previewOnClick)
                    .setColumnCount(columnCount)
                    .setPreviewListener(previewListener)
                    .setSelectListener(selectListener)
                    .setSelectInterceptor(selectInterceptor)
                    .updateSelectionVisibility();
            return viewHolder;
        }
    }
}
