/*
 * Builds the default watermark as a bitmap decoration, with its size and center given as fractions
 * of a visual frame derived from sWToHRatio.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.watermark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.media.render.gles.decoration.item.DecorationItem;

public class WatermarkBitmapItem extends DecorationItem<Bitmap> {

    public WatermarkBitmapItem(float sWToHRatio) {
        this(sWToHRatio, R.drawable.durec_setting_watermark);
    }

    /**
     * sWToHRatio must be positive. If the resource fails to decode, the constructor returns before
     * enabled and the geometry are set. Example: sWToHRatio 16/9 and a 400 x 100 bitmap give size
     * 1920 and visual height 1080, a 400 x 100 watermark with a 24 px margin, so width ≈ 0.208,
     * height ≈ 0.093, centerX = (1920 − 200 − 24) / 1920 ≈ 0.883 and centerY = (1080 − 50 − 24) /
     * 1080 ≈ 0.931.
     */
    public WatermarkBitmapItem(float sWToHRatio, int resId) {
        if (sWToHRatio <= 0) {
            throw new IllegalArgumentException("sWToHRatio <= 0");
        }
        source = BitmapFactory.decodeResource(DuRecorderApplication.getAppContext().getResources(), resId);
        if (source == null) {
            return;
        }

        float bitmap_width_to_height_ratio = (float) source.getWidth() / source.getHeight();

        // Landscape videos use 1920 as the visual width, others 1080
        float size = 1920;
        // A ratio of exactly 1 counts as non-landscape and uses 1080.
        if (sWToHRatio <= 1) {
            size = 1080;
        }
        // WaterMark width is 400px, relative to the visual width
        float watermark_width_ratio = 400f / size;
        // WaterMark margin is 24px, relative to the visual width
        float watermark_margin_ratio = 24f / size;
        // Video visual width
        float visual_width = size;
        // Video visual height
        float visual_height = size / sWToHRatio;

        float watermark_visual_width = watermark_width_ratio * visual_width;
        float watermark_visual_height = watermark_visual_width / bitmap_width_to_height_ratio;
        float watermark_visual_margin = watermark_margin_ratio * visual_width;

        enabled = true;
        width = watermark_width_ratio;
        height = watermark_visual_height / visual_height;
        centerX = (visual_width - watermark_visual_width / 2 - watermark_visual_margin) / visual_width;
        centerY = (visual_height - watermark_visual_height / 2 - watermark_visual_margin) / visual_height;
    }
}
