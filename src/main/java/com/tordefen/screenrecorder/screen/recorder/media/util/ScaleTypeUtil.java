/*
 * Computes where a child image of a given size lands inside a parent canvas for a chosen scale
 * mode, returning the destination Rect in parent coordinates. computeRect validates the sizes and
 * dispatches to a helper. Each helper finds a uniform scale from the width and height ratios,
 * truncates the scaled size to ints, centres it and logs the before and after values. The examples
 * below use a 1000x500 canvas and a 400x400 child, where dx is 2.5 and dy is 1.25.
 */
package com.tordefen.screenrecorder.screen.recorder.media.util;

import android.graphics.Rect;
import android.util.Log;

public class ScaleTypeUtil {
    public enum ScaleType {
        UNKNOWN(-1),
        FIT_XY(0),
        FIT_CENTER(1),
        CENTER_CROP(2),
        CENTER_INSIDE(3);

        final int value;

        ScaleType(int value) {
            this.value = value;
        }
    }

    public static Rect computeRect(int parentWidth, int parentHeight, int childWidth, int childHeight, ScaleType scaleType) {
        // A non-positive canvas is a caller error, while a non-positive child size simply fills
        // the canvas.
        if (parentWidth <= 0 || parentHeight <= 0) {
            throw new IllegalArgumentException("canvas width and height <= 0");
        }
        if (childWidth <= 0 || childHeight <= 0) {
            return new Rect(0, 0, parentWidth, parentHeight);
        }
        if (scaleType == ScaleType.FIT_CENTER) {
            return fitCenterRect(parentWidth, parentHeight, childWidth, childHeight);
        } else if (scaleType == ScaleType.CENTER_CROP) {
            return centerCropRect(parentWidth, parentHeight, childWidth, childHeight);
        } else if (scaleType == ScaleType.CENTER_INSIDE) {
            return centerInsideRect(parentWidth, parentHeight, childWidth, childHeight);
        } else {
            return new Rect(0, 0, parentWidth, parentHeight);
        }
    }

    private static Rect fitCenterRect(int parentWidth, int parentHeight, int childWidth, int childHeight) {
        logScale("before: source:" + childWidth + "x" + childHeight + " canvas:" + parentWidth + "x" + parentHeight);
        final float dx = parentWidth * 1.0f / childWidth;
        final float dy = parentHeight * 1.0f / childHeight;
        // The smaller ratio keeps the whole child visible: scale 1.25 gives 500x500 at left 250,
        // so the result is Rect(250, 0, 750, 500).
        final float scale = Math.min(dx, dy);
        // Truncation can leave the scaled size a pixel short, and integer halving then puts any
        // odd leftover pixel on the right or bottom.
        final int scaledChildWidth = (int) (childWidth * scale);
        final int scaledChildHeight = (int) (childHeight * scale);
        final int left = (parentWidth - scaledChildWidth) / 2;
        final int top = (parentHeight - scaledChildHeight) / 2;
        logScale("finally fit_center: source:" + left + "," + top + "," + scaledChildWidth + "," + scaledChildHeight + " canvas:" + parentWidth + "x" + parentHeight);
        return new Rect(left, top, left + scaledChildWidth, top + scaledChildHeight);
    }

    private static Rect centerCropRect(int parentWidth, int parentHeight, int childWidth, int childHeight) {
        logScale("before: source:" + childWidth + "x" + childHeight + " canvas:" + parentWidth + "x" + parentHeight);
        final float dx = parentWidth * 1.0f / childWidth;
        final float dy = parentHeight * 1.0f / childHeight;
        // The larger ratio fills the canvas and lets the child overflow. Scale 2.5 gives 1000x1000
        // with top at -250, so Rect(0, -250, 1000, 750) extends past the canvas above and below.
        final float scale = Math.max(dx, dy);
        final int scaledChildWidth = (int) (childWidth * scale);
        final int scaledChildHeight = (int) (childHeight * scale);
        final int left = (parentWidth - scaledChildWidth) / 2;
        final int top = (parentHeight - scaledChildHeight) / 2;
        logScale("finally center_crop: source:" + left + "," + top + "," + scaledChildWidth + "," + scaledChildHeight + " canvas:" + parentWidth + "x" + parentHeight);
        return new Rect(left, top, left + scaledChildWidth, top + scaledChildHeight);
    }

    private static Rect centerInsideRect(int parentWidth, int parentHeight, int childWidth, int childHeight) {
        logScale("before: source:" + childWidth + "x" + childHeight + " canvas:" + parentWidth + "x" + parentHeight);
        final float dx = parentWidth * 1.0f / childWidth;
        final float dy = parentHeight * 1.0f / childHeight;
        // Like fit-center but never enlarges: the scale is capped at 1, so the child stays 400x400
        // at Rect(300, 50, 700, 450).
        final float scale = Math.min(Math.min(dx, dy), 1.0f);
        final int scaledChildWidth = (int) (childWidth * scale);
        final int scaledChildHeight = (int) (childHeight * scale);
        final int left = (parentWidth - scaledChildWidth) / 2;
        final int top = (parentHeight - scaledChildHeight) / 2;
        logScale("finally center_inside: source:" + left + "," + top + "," + scaledChildWidth + "," + scaledChildHeight + " canvas:" + parentWidth + "x" + parentHeight);
        return new Rect(left, top, left + scaledChildWidth, top + scaledChildHeight);
    }

    private static void logScale(String msg) {
        Log.i("ScaleTypeUtil", msg);
    }
}
