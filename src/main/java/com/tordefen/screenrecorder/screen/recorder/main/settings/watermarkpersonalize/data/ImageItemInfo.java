/*
 * Holds an image watermark item: the path of its image file, and the type name ImageItemInfo
 * returned by getType.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data;

public class ImageItemInfo extends WatermarkItem {

    public String imagePath;

    @Override
    public String getType() {
        return "ImageItemInfo";
    }
}
