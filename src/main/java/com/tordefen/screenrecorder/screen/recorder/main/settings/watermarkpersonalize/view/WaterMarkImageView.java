/*
 * Shows a watermark image, read from a file, as the background of a movable item view. The
 * constructor stores the screen width as a limit and then loads the image. Loading reads the
 * bitmap's dimensions, shrinks them so the longer side is at most 60% of the screen width, and has
 * the Glide-based ImageLoader decode at that size; the drawable arrives asynchronously and becomes
 * the background. The view's on-screen size does not come from the bitmap but from the item's
 * width and height ratios times the container's measured size. Which container side is used
 * depends on landscape and live mode. After measuring, the view clamps its center unless
 * fullscreen or live mode is on.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;

import java.io.File;

public class WaterMarkImageView extends WatermarkItemView<ImageItemInfo> {
    /**
     * Real screen width in pixels, read once at construction; it is the base for the decode size
     * cap.
     */
    private int maxSize;

    public WaterMarkImageView(Context context,
                              ImageItemInfo item, WatermarkCanvasView container) {
        super(context, item, container);

        maxSize = DeviceUtils.getRealScreenWidth(context);

        loadImage(item.imagePath);
    }

    private void loadImage(String path) {
        // An empty path or a missing file is only logged: no image is requested and the view keeps
        // no background.
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Resolution res = BitmapUtils.getBitmapResolution(path);
            // scaleToFit changes res in place, so the override below asks for the capped size, not
            // the file's full size.
            scaleToFit(res);
            ImageLoader.with(getContext())
                    .load(path)
                    .format(DecodeFormat.PREFER_ARGB_8888)
                    .override(res.getWidth(), res.getHeight())
                    .into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(Drawable resource,
                                                    Transition<? super Drawable> transition) {
                            // Runs later, when decoding finishes, so the background can appear
                            // after the view is already laid out.
                            WaterMarkImageView.this.setBackground(resource);
                        }
                    });
        } else {
            Logger.info("mgwtrmrk", "the file you load is not exist!!");
        }
    }

    // Limits the longer side to 60% of the screen width, keeping the aspect ratio.
    private void scaleToFit(Resolution res) {
        // Adding 0.5 before the int cast rounds to nearest, e.g. a 1080 px wide screen gives
        // 1080*0.6+0.5 = 648.5, cast to 648.
        int max = (int) (maxSize * 0.6f + 0.5f);
        boolean widthLonger;
        int longSide;

        // A square image takes the height branch; both branches give the same result for it.
        if (res.getWidth() > res.getHeight()) {
            widthLonger = true;
            longSide = res.getWidth();
        } else {
            widthLonger = false;
            longSide = res.getHeight();
        }

        // Images already within the cap are left as they are; nothing is ever enlarged.
        if (longSide > max) {
            int targetWidth, targetHeight;
            if (widthLonger) {
                targetWidth = max;
                // E.g. 2000x1000 with max 648 gives height 648*0.5+0.5 = 324.5, cast to 324, so
                // the result is 648x324.
                targetHeight = (int) (max * (res.getHeight() * 1.0f / res.getWidth()) + 0.5f);
            } else {
                targetHeight = max;
                targetWidth =(int) (max * (res.getWidth() * 1.0f / res.getHeight()) + 0.5f);
            }

            res.setWidth(targetWidth);
            res.setHeight(targetHeight);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // These are the container's last measured sizes; before the container has been measured
        // they are 0, and the item then measures to 0x0.
        int pWidth = container.getMeasuredWidth();
        int pHeight = container.getMeasuredHeight();
        Logger.info("mgwtrmrk", "pWidth = " + pWidth + " , pHeight = " + pHeight);
        Resolution resolution = measureImageSize(pWidth, pHeight);

        // EXACTLY specs force the ratio-derived size whatever the parent offered.
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(resolution.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(resolution.getHeight(), View.MeasureSpec.EXACTLY));

        // Keeping the center in bounds is skipped in fullscreen and live modes.
        if (!WatermarkState.isFullscreen() && !WatermarkState.isLive()) {
            clampCenter();
        }
    }

    private Resolution measureImageSize(int pWidth, int pHeight) {
        int w, h;
        // In landscape outside live mode, each ratio applies to its own axis; otherwise the axes
        // swap. E.g. container 1920x1080 with ratios 0.1 and 0.05 gives 192x54, or 108x96 when
        // swapped. The int casts truncate.
        if (isLandscape() && !WatermarkState.isLive()) {
            w = (int) (pWidth * info.width);
            h = (int) (pHeight * info.height);
        } else {
            w = (int) (pHeight * info.width);
            h = (int) (pWidth * info.height);
        }

        return new Resolution(w, h);
    }

    /**
     * Re-runs onMeasure, so changed ratios or modes take effect on the next layout pass.
     */
    public void refresh() {
        requestLayout();
    }
}
