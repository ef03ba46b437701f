package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

/**
 * A picture (or, through VideoItem, a video) that can be picked and handed on in an intent. Its
 * index is the item id, and its timestamp is the date the loaders keep in the duration field.
 */
public class PickedMedia extends MediaItem {

    public static final Parcelable.Creator<PickedMedia> CREATOR = new Parcelable.Creator<PickedMedia>() {
        @Override
        public PickedMedia createFromParcel(Parcel source) {
            return new PickedMedia(source);
        }

        @Override
        public PickedMedia[] newArray(int size) {
            return new PickedMedia[size];
        }
    };

    public PickedMedia() {
    }

    public PickedMedia(MediaItem item) {
        setId(item.getId());
        setPath(item.getPath());
        setDateAdded(item.getDateAdded());
        setType(item.getType());
        setKind(item.getKind());
        setSize(item.getSize());
    }

    protected PickedMedia(Parcel source) {
        super(source);
    }

    public void setIndex(int index) {
        setId(index);
    }

    public long getTimestamp() {
        return getDateAdded();
    }

    public void setTimestamp(long timestamp) {
        setDateAdded(timestamp);
    }
}
