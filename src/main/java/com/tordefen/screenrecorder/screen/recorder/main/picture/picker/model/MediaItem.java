/*
 * Describes one media file by id, path, an int type, date added, size and a MediaType kind, and
 * can be sent through a Parcel. Equality and hash code use the id alone, so items with the same id
 * count as the same file whatever their other fields.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaItem implements Parcelable, Typed {
    private int id;
    private String path;
    private int type;
    private long dateAdded;
    private MediaType kind;
    private long size;

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, path, type, dateAdded,
     * size, kind. Changing one order without the other misreads every later field.
     */
    protected MediaItem(Parcel parcel) {
        this.id = parcel.readInt();
        this.path = parcel.readString();
        this.type = parcel.readInt();
        this.dateAdded = parcel.readLong();
        this.size = parcel.readLong();
        String kindName = parcel.readString();
        // The kind travels as its enum name and is restored with valueOf; a null kind is written
        // as null and read back as null.
        this.kind = kindName == null ? null : MediaType.valueOf(kindName);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.id);
        parcel.writeString(this.path);
        parcel.writeInt(this.type);
        parcel.writeLong(this.dateAdded);
        parcel.writeLong(this.size);
        parcel.writeString(this.kind == null ? null : this.kind.name());
    }

    public static final Creator<MediaItem> CREATOR = new Creator() {
        public MediaItem createFromParcel(Parcel parcel) {
            return new MediaItem(parcel);
        }

        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    /**
     * size is not set here and stays 0 until setSize is called.
     */
    public MediaItem(int id, String path, int type, long dateAdded, MediaType kind) {
        this.id = id;
        this.path = path;
        this.type = type;
        this.dateAdded = dateAdded;
        this.kind = kind;
    }

    public MediaItem() {
    }

    public boolean equals(Object obj) {
        boolean equal = true;
        // The same instance is equal at once; otherwise only another MediaItem with the same id is
        // equal, and null fails the instanceof test.
        if (this != obj) {
            if (!(obj instanceof MediaItem)) {
                equal = false;
            } else {
                MediaItem item = (MediaItem) obj;
                if (this.id != item.id) {
                    equal = false;
                }
            }
        }
        return equal;
    }

    public int hashCode() {
        // Returning the id keeps hashCode consistent with equals, which compares ids only.
        return this.id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public MediaType getKind() {
        return kind;
    }

    public void setKind(MediaType kind) {
        this.kind = kind;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    //媒体的类型:图片、视频、音乐、……
    public enum MediaType {
        /**
         * Each constant carries a fixed int from 0 to 3 in its value field, which is separate from
         * the item's own int type field.
         */
        IMAGE(0), VIDEO(1), AUDIO(2), INVALID(3);

        public int value;
        private MediaType(int value) {
            this.value = value;
        }
    }
}
