package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor;

import android.graphics.PointF;

public class LineSideUtils {

    public static boolean isPointAboveLine(PointF p1, PointF p2, float x, float y) {
        return isPointAboveLine(p1.x, p1.y, p2.x, p2.y, x, y);
    }

    // True if (x, y) lies on the positive side of the line through (x1, y1) and (x2, y2)
    public static boolean isPointAboveLine(float x1, float y1, float x2, float y2, float x, float y) {
        float a = -(y2 - y1);
        float b = x2 - x1;
        float d = -(a * x1 + b * y1);
        return 0 < a * x + b * y + d;
    }
}
