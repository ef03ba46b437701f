package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data;

/**
 * One personalised watermark (text or image). Sizes and centres are fractions of the frame:
 * width against the portrait (short) side, height against the landscape (long) side; the
 * h-centre is the item's centre in a landscape frame, the v-centre in a portrait one.
 */
public abstract class WatermarkItem {
    public int id;
    public float width;
    public float height;
    public float hCenterX;
    public float hCenterY;
    public float vCenterX;
    public float vCenterY;
    /**
     * Only the selected item follows a drag; not stored.
     */
    public boolean selected;

    /**
     * The kind tag stored with the item.
     */
    public abstract String getType();
}
