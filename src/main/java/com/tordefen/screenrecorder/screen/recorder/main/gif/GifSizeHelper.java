/*
 * Picks a GIF output size from a capture size. The shorter side is snapped to 320 or 240, capped
 * by the smaller side of the stored video resolution. The longer side is scaled to keep the aspect
 * ratio and rounded down to a multiple of four. The returned pair holds the scaled width first and
 * the height second.
 */
package com.tordefen.screenrecorder.screen.recorder.main.gif;

import android.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.media.MediaRecordParams;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.LinkedList;

public class GifSizeHelper {

    /**
     * Static and cleared at the start of every call.
     */
    private static LinkedList<Integer> candidateSizes = new LinkedList<>();

    public static Pair<Integer,Integer> computeGifSize(int width, int height) {
        candidateSizes.clear();
        int gifWidth = width;
        int gifHeight = height;
        Logger.info("GifSizeHelper", "request size:" + width + "/" + height);
        boolean isPortrait = height > width;

        int maxLength = 320;
        android.support.v4.util.Pair<Integer, Integer> resolution = MediaRecordParams.getStoredVideoResolution();
        if(resolution != null) {
            maxLength = Math.min(resolution.first, resolution.second);
        }
        Logger.info("GifSizeHelper", "setting resolution:" + maxLength);
        // 320 is offered only when no resolution is stored or its smaller side is at least 320;
        // 240 is offered in every case.
        if(maxLength >= 320) {
            candidateSizes.add(320);
        }
        candidateSizes.add(240);

        // Example with a stored 720x1280 and input 1080x1920: the short side becomes 320 and the
        // long side 1920 * 320 / 1080 = 568, already a multiple of 4, giving (320, 568). A short
        // side of 240 or less, such as 200, gets 240.
        if (isPortrait) {
            gifHeight = 320;
            for (int i = 0; i < candidateSizes.size(); i++) {
                int item = candidateSizes.get(i);
                if (width >= item) {
                    gifHeight = item;
                    break;
                }
            }
            if (width <= candidateSizes.getLast()) {
                gifHeight = candidateSizes.getLast();
            }
            gifWidth = height * gifHeight / width;
            gifWidth = gifWidth / 4 * 4;
        } else {
            gifWidth = 320;
            for (int i = 0; i < candidateSizes.size(); i++) {
                int item = candidateSizes.get(i);
                if (height >= item) {
                    gifWidth = item;
                    break;
                }
            }
            if(height <= candidateSizes.getLast()) {
                gifWidth = candidateSizes.getLast();
            }
            gifHeight = width * gifWidth / height;
            gifHeight = gifHeight / 4 * 4;
        }
        Logger.info("GifSizeHelper", "final gif size:" + gifHeight + "/" + gifWidth);
        return new Pair<>(gifHeight, gifWidth);
    }
}
