package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

/**
 * A picked video with its display name, play length in ms and frame size.
 */
public class VideoItem extends PickedMedia {

    public static final Parcelable.Creator<VideoItem> CREATOR = new Parcelable.Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel source) {
            return new VideoItem(source);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    private String displayName;
    private long videoDuration;
    private int width;
    private int height;

    public VideoItem(MediaItem item, String displayName, long videoDuration, int width, int height) {
        super(item);
        this.displayName = displayName;
        this.videoDuration = videoDuration;
        this.width = width;
        this.height = height;
    }

    protected VideoItem(Parcel source) {
        super(source);
        displayName = source.readString();
        videoDuration = source.readLong();
        width = source.readInt();
        height = source.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(displayName);
        dest.writeLong(videoDuration);
        dest.writeInt(width);
        dest.writeInt(height);
    }

    public String getDisplayName() {
        return displayName;
    }

    public long getVideoDuration() {
        return videoDuration;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
