/*
 * Audio entry for the picker. It adds a display name, duration, album id and a flag to the base
 * MediaItem fields, and it can be written to a Parcel and rebuilt from one.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader;

import android.os.Parcel;
import android.os.Parcelable;

import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;

/**
 * Audio entry built by AudioLoader. audioDuration holds the DURATION column, while the inherited
 * dateAdded carries the DATE_ADDED value set in MediaLoader.
 */
public class AudioItem extends MediaItem {

    /**
     * Rebuilds items through the Parcel constructor; newArray only allocates the array.
     */
    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem(source);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    private String displayName;
    private long audioDuration;
    private int albumId;
    private boolean flagged;

    public AudioItem() {
    }

    /**
     * Copies id, path, date added, type, kind and size from a base item built by the loader, then
     * stores the audio-specific values.
     */
    public AudioItem(MediaItem item, String displayName, long audioDuration, int albumId, boolean flagged) {
        super();
        setId(item.getId());
        setPath(item.getPath());
        setDateAdded(item.getDateAdded());
        setType(item.getType());
        setKind(item.getKind());
        setSize(item.getSize());

        setDisplayName(displayName);
        setAudioDuration(audioDuration);
        setAlbumId(albumId);
        setFlagged(flagged);
    }

    /**
     * Reads fields in the exact order that writeToParcel writes them, after the base fields read
     * by the super constructor. A change to either side must be mirrored on the other.
     */
    protected AudioItem(Parcel source) {
        super(source);
        this.displayName = source.readString();
        this.audioDuration = source.readLong();
        this.albumId = source.readInt();
        this.flagged = source.readByte() != 0;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getAudioDuration() {
        return audioDuration;
    }

    public void setAudioDuration(long duration) {
        this.audioDuration = duration;
    }

    public int getAlbumId() {
        return albumId;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.displayName);
        dest.writeLong(this.audioDuration);
        dest.writeInt(this.albumId);
        // The boolean is written as one byte, 1 or 0, and the Parcel constructor reads any nonzero
        // byte back as true.
        dest.writeByte(flagged ? (byte) 1 : (byte) 0);
    }

}
