/*
 * Something drawable onto a canvas that releases its registrations when done.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.goal;

import android.graphics.Canvas;

public interface Widget {
    void draw(Canvas canvas);
    void release();
}
