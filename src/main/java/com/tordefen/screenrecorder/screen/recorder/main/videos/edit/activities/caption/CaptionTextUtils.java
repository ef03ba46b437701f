/*
 * Measures multi-line caption text and pulls captions back toward the visible stage.
 * layoutCaptions turns each caption's fractional center into stage pixels and sizes its box with
 * the measuring helpers. It then lets placeRotatedInArea move the box toward an inset copy of the
 * stage and writes the new center back as a fraction. The Paint-based helpers take width from the
 * widest line's glyph bounds and height from the line count times descent minus ascent, with an
 * optional border added on each side.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class CaptionTextUtils {

    // Insets the area and moves pos so that its rotated bounds reach into it.
    public static void placeRotatedInArea(Context context, RectF pos, float rotation, Rect area) {
        // The inset is eight space units, capped just under half the smaller side so the area
        // keeps a positive size; for a 1080×1920 area and a 10 px unit it is min(535, 80) = 80.
        // The caller's Rect is modified.
        int spaceSize = context.getResources().getDimensionPixelSize(R.dimen.durec_text_decor_default_space_size);
        int safeZone = Math.min(Math.min(area.width(), area.height()) / 2 - 5, spaceSize * 8);
        area.left += safeZone;
        area.top += safeZone;
        area.right -= safeZone;
        area.bottom -= safeZone;
        Logger.info("dus", "pos:" + pos.toString());
        Logger.info("dus", "area:" + area.toString());
        RectF rotatedPos = new RectF();
        // Axis-aligned bounds of the box rotated about its own center; rotation leaves the center
        // where it was, so posCentX and posCentY start at the unrotated center.
        Matrix mat = new Matrix();
        mat.setRotate(rotation, pos.centerX(), pos.centerY());
        mat.mapRect(rotatedPos, pos);
        float posCentX = rotatedPos.centerX();
        float posCentY = rotatedPos.centerY();
        Logger.info("dus", "rotate:" + rotatedPos.toString());
        // If there is any overlap at all, the center stays where it is; intersect only clips
        // rotatedPos, whose center has already been read.
        boolean intersect = rotatedPos.intersect(area.left, area.top, area.right, area.bottom);
        if (!intersect) {
            Logger.info("dus", "not intersect");
            // Each shift is just enough for the rotated bounds to touch the inset edge: with
            // area.left at 80 and bounds right at 50, the center moves 30 px right.
            if (rotatedPos.right < area.left) {
                posCentX += area.left - rotatedPos.right;
            }
            if (rotatedPos.bottom < area.top) {
                posCentY += area.top - rotatedPos.bottom;
            }
            if (rotatedPos.left > area.right) {
                posCentX -= rotatedPos.left - area.right;
            }
            if (rotatedPos.top > area.bottom) {
                posCentY -= rotatedPos.top - area.bottom;
            }
        }
        // Rebuilds pos around the new center with its unrotated width and height; each width or
        // height is read before its side is overwritten, and the opposite side mirrors it about
        // the center.
        pos.left = posCentX - pos.width() / 2;
        pos.right = posCentX * 2 - pos.left;
        pos.top = posCentY - pos.height() / 2;
        pos.bottom = posCentY * 2 - pos.top;
        Logger.info("dus", "final pos:" + pos.toString());
    }

    /**
     * Width of the widest line by its ink bounds, using a fresh Paint and therefore the default
     * typeface; null or empty text gives 0.
     */
    public static float measureMaxLineWidth(String text, float textSize) {
        float width = 0;
        if (!TextUtils.isEmpty(text)) {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            String[] lines = text.split("\n");
            Rect bounds = new Rect();
            for (String line : lines) {
                if (line != null) {
                    paint.getTextBounds(line, 0, line.length(), bounds);
                    width = Math.max(width, bounds.width());
                }
            }
        }
        return width;
    }

    /**
     * Line count times font line height; String.split drops trailing empty strings, so "a\n\n"
     * counts as one line.
     */
    public static float measureTextHeight(String text, float textSize) {
        float height = 0;
        if (!TextUtils.isEmpty(text)) {
            Paint paint = new Paint();
            paint.setTextSize(textSize);
            paint.setAntiAlias(true);
            String[] lines = text.split("\n");
            height = lines.length * getLineHeight(paint);
        }
        return height;
    }

    /**
     * The same widest-line measure, but with the caller's paint (typeface and size) plus a border
     * on both sides; null lines or a null paint give 0 with no border.
     */
    public static float measureLinesWidth(String[] lines, Paint paint, float border) {
        float width = 0;
        if (lines != null && paint != null) {
            Rect bounds = new Rect();
            for (String line : lines) {
                if (line != null) {
                    paint.getTextBounds(line, 0, line.length(), bounds);
                    width = Math.max(width, bounds.width());
                }
            }
            width += border * 2;
        }
        return width;
    }

    /**
     * Unlike the width helper, null lines still give 2 × border, and a null paint adds no line
     * height.
     */
    public static float measureLinesHeight(String[] lines, Paint paint, float border) {
        float height = (lines != null ? lines.length : 0) * getLineHeight(paint) + border * 2;
        return height;
    }

    /**
     * Font ascent is negative, so descent minus ascent is the full glyph height; leading is not
     * included, and a null paint gives 0.
     */
    public static float getLineHeight(Paint paint) {
        float lineHeight = 0;
        if (paint != null) {
            Paint.FontMetrics fm = paint.getFontMetrics();
            lineHeight = fm.descent - fm.ascent;
        }
        return lineHeight;
    }

    /**
     * Rewrites each item's centerX and centerY in place. Text size is stage width times
     * textSizeRatio. Example with a 1000×500 stage and a 10 px unit: the inset area spans x
     * 80..920. A caption at centerX 1.2 with a 200 px box spans 1100..1300; its left is 180 past
     * 920, so its center moves to 1020 and centerX becomes 1.02.
     */
    public static void layoutCaptions(Context context, List<VideoEditInfo.CaptionItem> items, int stageW, int stageH) {
        if (items != null && !items.isEmpty()) {
            Rect area = new Rect(0, 0, stageW, stageH);
            RectF pos = new RectF();
            float x, y, w, h;
            for (VideoEditInfo.CaptionItem item : items) {
                x = item.centerX * stageW;
                y = item.centerY * stageH;
                w = measureMaxLineWidth(item.text, stageW * item.textSizeRatio);
                h = measureTextHeight(item.text, stageW * item.textSizeRatio);
                pos.set(x - w / 2, y - h / 2, x + w / 2, y + h / 2);
                // placeRotatedInArea insets the rect it gets, so each caption uses its own copy
                placeRotatedInArea(context, pos, item.rotation, new Rect(area));
                item.centerX = pos.centerX() / stageW;
                item.centerY = pos.centerY() / stageH;
            }
        }
    }
}
