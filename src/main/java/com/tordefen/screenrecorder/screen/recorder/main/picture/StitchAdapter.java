package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tordefen.screenrecorder.screen.recorder.main.picture.model.ImageStitchModel;
import com.tordefen.screenrecorder.screen.recorder.main.picture.ui.LongImageRecyclerView;

/**
 * Draws each picture of the stitch at the screen's width, showing only the rows between its cut
 * top and cut bottom.
 */
final class StitchAdapter extends LongImageRecyclerView.ItemRenderer<StitchAdapter.PictureHolder> {
    private final PictureCompositionActivity activity;

    StitchAdapter(PictureCompositionActivity activity) {
        this.activity = activity;
    }

    static final class PictureHolder extends LongImageRecyclerView.ItemHolder {
        final ImageView imageView;

        PictureHolder(FrameLayout frame, ImageView imageView) {
            super(frame);
            this.imageView = imageView;
        }
    }

    /** Screen pixels per picture pixel for a picture shown across the screen. */
    float scaleOf(ImageStitchModel.Entry entry) {
        return (float) activity.getResources().getDisplayMetrics().widthPixels / entry.width;
    }

    @Override
    public PictureHolder createItem(ViewGroup parent, int viewType) {
        FrameLayout frame = new FrameLayout(parent.getContext());
        frame.setClipChildren(true);
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        frame.addView(imageView);
        return new PictureHolder(frame, imageView);
    }

    @Override
    public void bindItem(PictureHolder holder, int position) {
        ImageStitchModel.Entry entry = activity.stitchModel.get(position);
        float scale = scaleOf(entry);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        holder.itemView.setLayoutParams(new FrameLayout.LayoutParams(width, Math.max(1, Math.round(entry.getVisibleHeight() * scale))));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, Math.round(entry.height * scale));
        params.topMargin = -Math.round(entry.cutTop * scale);
        holder.imageView.setLayoutParams(params);
        Glide.with(activity).load(entry.path).into(holder.imageView);
    }

    @Override
    public int getCount() {
        return activity.imagePaths.size();
    }
}
