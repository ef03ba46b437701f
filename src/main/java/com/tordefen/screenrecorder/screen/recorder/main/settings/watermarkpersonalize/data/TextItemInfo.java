/*
 * Holds a text watermark item: its text, text size and color, and the type name TextItemInfo
 * returned by getType.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data;

public class TextItemInfo extends WatermarkItem{

    public String text;

    public float textSize;

    public int textColor;

    @Override
    public String getType() {
        return "TextItemInfo";
    }
}
