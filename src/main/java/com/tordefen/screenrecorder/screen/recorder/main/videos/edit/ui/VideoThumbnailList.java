/*
 * Shows a horizontal RecyclerView of thumbnail images with a blank view at each end. The adapter
 * reports the binder's count plus two: positions 0 and the last are blank views half the list's
 * measured width, and every position between them is an ImageView filled by ThumbnailBinder. Sizes
 * and the blank colour are read when a holder is created.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordefen.screenrecorder.editor.R;

/**
 * Horizontal strip of thumbnails with a blank view at each end. Item count and binding come from
 * the ThumbnailBinder set with setThumbnailBinder; with none, only the two blank views are shown.
 */
public class VideoThumbnailList extends RecyclerView {

    public static class ThumbnailHolder extends RecyclerView.ViewHolder {

        /**
         * Starts at -1; nothing in this class sets it.
         */
        public int position = -1;
        public ImageView imageView;

        public ThumbnailHolder(View view) {
            super(view);
        }
    }

    public static class EmptyHolder extends RecyclerView.ViewHolder {

        public EmptyHolder(View view) {
            super(view);
        }
    }

    /**
     * getCount gives the number of thumbnails. bindThumbnail receives the adapter position, so the
     * first thumbnail gets index 1 and the last gets getCount().
     */
    public interface ThumbnailBinder {
        void bindThumbnail(ThumbnailHolder holder, int index);
        int getCount();
    }

    private ThumbnailBinder thumbnailBinder;
    private int emptyViewColor = 0;
    private int itemWidth = 0;
    private ThumbnailAdapter adapter;

    public VideoThumbnailList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        adapter = new ThumbnailAdapter();
        setAdapter(adapter);
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        setAnimation(null);
    }

    /**
     * The adapter sees a new binder's count only after a notify, such as refresh().
     */
    public void setThumbnailBinder(ThumbnailBinder thumbnailBinder) {
        this.thumbnailBinder = thumbnailBinder;
    }

    public void setEmptyViewColor(int color) {
        this.emptyViewColor = color;
    }

    public void setItemWidth(int width) {
        itemWidth = width;
        adapter.notifyDataSetChanged();//After set width, we should update view immediately
    }

    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    class ThumbnailAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types come from getItemViewType: 1 for the blank ends and 2 for thumbnails; any
            // other type returns null.
            RecyclerView.ViewHolder holder = null;
            if(viewType == 1) {
                //Head or bottom blank view
                View view = new View(parent.getContext());
                view.setBackgroundColor(emptyViewColor);
                // Half the measured width, so at scroll position 0 the first thumbnail starts at
                // the middle of the list.
                int width = getMeasuredWidth();
                int height = getMeasuredHeight();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width / 2, height);
                view.setLayoutParams(params);
                holder = new EmptyHolder(view);
            } else if(viewType == 2) {
                //Item views
                ImageView view = new ImageView(parent.getContext());
                view.setImageResource(R.drawable.durec_local_video_placeholder);
                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int height = getMeasuredHeight();
                // 16:9 from the list height unless setItemWidth gave a width; a height of 90 gives
                // 160.
                int width = height * 16 / 9;
                if(itemWidth != 0) {
                    width = itemWidth;
                }
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
                view.setLayoutParams(params);
                ThumbnailHolder thumbnailHolder = new ThumbnailHolder(view);
                thumbnailHolder.imageView = view;
                holder = thumbnailHolder;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = this.getItemViewType(position);
            if(viewType == 2) {
                ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
                //Do callback bind view
                if(thumbnailBinder != null) {
                    thumbnailBinder.bindThumbnail(thumbnailHolder, position);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The two blank ends are counted even when there is no binder or it reports 0.
            return thumbnailBinder == null ? 2 : thumbnailBinder.getCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // With no thumbnails the count is 2, so positions 0 and 1 are both blank.
            if(position == 0 || position == getItemCount() - 1) {
                return 1;//Empty view as the padding
            } else {
                return 2;//Item view
            }
        }
    }
}
