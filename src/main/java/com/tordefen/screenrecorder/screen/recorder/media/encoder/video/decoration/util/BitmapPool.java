/*
 * Keeps a set of same-sized ARGB_8888 bitmaps in two thread-safe deques: a free queue filled in
 * the constructor and a spare queue that starts empty. Callers take bitmaps from either queue and
 * put them back into either one, so bitmaps move between the queues and are only allocated at
 * construction. The released flag is volatile and is only stored and read back here.
 */
package com.tordefen.screenrecorder.screen.recorder.media.encoder.video.decoration.util;

import android.graphics.Bitmap;

import java.util.concurrent.ConcurrentLinkedDeque;

public class BitmapPool {
    private final ConcurrentLinkedDeque<Bitmap> freeBitmaps; // todo 增删导致计数变化
    private final ConcurrentLinkedDeque<Bitmap> spareBitmaps;
    private volatile boolean released = false;

    public BitmapPool(int capacity, int width, int height) {
        freeBitmaps = new ConcurrentLinkedDeque<>();
        for(int i=0; i < capacity; i++) {
            Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            b.setHasAlpha(true);
            freeBitmaps.add(b);
        }
        spareBitmaps = new ConcurrentLinkedDeque<>();
    }

    public BitmapPool(int width, int height) {
        this(5, width, height);
    }

    /**
     * Returns null once every free bitmap has been taken; no bitmap is created on demand.
     */
    public Bitmap obtainBitmap() {
        return freeBitmaps.poll();
    }

    /**
     * Adds to the spare queue, not the free queue, so obtainBitmap does not see this bitmap unless
     * releaseBitmap puts it back there.
     */
    public void recycleBitmap(Bitmap bitmap) {
        spareBitmaps.add(bitmap);
    }

    public Bitmap obtainSpareBitmap() {
        return spareBitmaps.poll();
    }

    public void releaseBitmap(Bitmap bitmap) {
        freeBitmaps.add(bitmap);
    }

    public void setReleased(boolean released) {
        this.released = released;
    }

    public boolean isReleased() {
        return released;
    }
}
