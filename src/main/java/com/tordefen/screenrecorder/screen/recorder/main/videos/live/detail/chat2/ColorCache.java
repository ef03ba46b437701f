/*
 * Gives each author name a random color and reuses it on later lookups until the 2000-entry LRU
 * cache evicts the name.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat2;

import android.graphics.Color;
import android.util.LruCache;

 class ColorCache {

    private static LruCache<String, Integer> colorCache = new LruCache<>(2000);

    public static int getColor(String authName) {
        int color;
        if (colorCache.get(authName) != null) {
            color = colorCache.get(authName);
        } else {
            color = randomColor();
            colorCache.put(authName, color);
        }
        return color;
    }


    private static int randomColor() {
        // Only the hue is random; saturation 0.9 and value 0.75 are fixed.
        float[] hsv = {(float) (Math.random() * 360), 0.9f, 0.75f};
        return Color.HSVToColor(hsv);

    }
}
