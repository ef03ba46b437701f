/*
 * Pairs an int type tag with a payload object; the loaders shown use type 1 for LocalVideoInfo, 2
 * for ImageCardData, 3 for VideoCardData and 4 for FeedCardData.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

public class CardItem {
    private int type;
    private Object data;

    public CardItem() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
