/*
 * Converts points from a pixel or unit range into a target coordinate box, such as the -1..1 box
 * in defaultBounds. Each map method starts at the left or top edge and adds the scaled offset, or
 * subtracts it when that axis runs the other way. Each scale method multiplies the box's span on
 * that axis by the input; the pixel overloads first divide the input by the width or height.
 * CoordinatesF is the box.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video;

import android.graphics.PointF;

import com.tordefen.screenrecorder.screen.recorder.media.util.Size;

public class CoordinateMapper {
    private static final CoordinatesF defaultBounds = new CoordinatesF(-1, 1, -1, 1);

    public static PointF mapPoint(float x, float y, Size size, CoordinatesF bounds) {
        return new PointF(mapX(x, size.getWidth(), bounds), mapY(y, size.getHeight(), bounds));
    }

    public static PointF mapPoint(float x, float y, CoordinatesF bounds) {
        return new PointF(
                mapX(x, bounds),
                mapY(y, bounds));
    }

    /**
     * With bounds(-1, 1, -1, 1), x = 270 and width = 1080 give 2 * 0.25 = 0.5, so the result is -1
     * + 0.5 = -0.5. With reversed bounds the offset is subtracted from the left edge instead.
     */
    public static float mapX(float x, int width, CoordinatesF bounds) {
        if (bounds.left < bounds.right) {
            return bounds.left + scaleX(x, width, bounds);
        } else {
            return bounds.left - scaleX(x, width, bounds);
        }
    }

    public static float mapX(float x, CoordinatesF bounds) {
        if (bounds.left < bounds.right) {
            return bounds.left + scaleX(x, bounds);
        } else {
            return bounds.left - scaleX(x, bounds);
        }
    }

    /**
     * Starts at the top edge, so input y grows downward: with bounds(-1, 1, -1, 1), y = 270 and
     * height = 1080 map to 1 - 0.5 = 0.5.
     */
    public static float mapY(float y, int height, CoordinatesF bounds) {
        if (bounds.bottom < bounds.top) {
            return bounds.top - scaleY(y, height, bounds);
        } else {
            return bounds.top + scaleY(y, height, bounds);
        }
    }

    public static float mapY(float y, CoordinatesF bounds) {
        if (bounds.bottom < bounds.top) {
            return bounds.top - scaleY(y, bounds);
        } else {
            return bounds.top + scaleY(y, bounds);
        }
    }

    public static float scaleX(float x, int width, CoordinatesF bounds) {
        // A zero width yields 0 instead of dividing by zero, so mapX returns the left edge.
        if (width == 0) {
            return 0;
        }
        return Math.abs(bounds.right - bounds.left) * (x / width);
    }

    /**
     * Here x is already a fraction of the width, so 0.25 across a span of 2 gives 0.5.
     */
    public static float scaleX(float x, CoordinatesF bounds) {
        return Math.abs(bounds.right - bounds.left) * x;
    }

    public static float scaleY(float y, int height, CoordinatesF bounds) {
        if (height == 0) {
            return 0;
        }
        return Math.abs(bounds.top - bounds.bottom) * (y / height);
    }

    public static float scaleY(float y, CoordinatesF bounds) {
        return Math.abs(bounds.top - bounds.bottom) * y;
    }

    public static class CoordinatesF {
        public float left, top, right, bottom;

        public CoordinatesF() {
        }

        /**
         * Arguments come in left, right, bottom, top order, not in field order; toString prints
         * them in the same order.
         */
        public CoordinatesF(float left, float right, float bottom, float top) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CoordinatesF that = (CoordinatesF) o;
            return left == that.left &&
                    top == that.top &&
                    right == that.right &&
                    bottom == that.bottom;
        }

        @Override
        public String toString() {
            return "CoordinatesF(" + left + ", " + right + ", " + bottom + ", " + top + ")";
        }
    }
}
