/*
 * A parcelable snapshot of one channel: its identity, profile text, avatar, the user's role code,
 * subscription data, the game it is tied to, and an optional DonateInfo. The Parcel constructor
 * reads fields in the exact order that writeToParcel writes them, so the two must always change
 * together or every later field is read from the wrong offset. Booleans travel as ints, where only
 * 1 means true. donateInfo is preceded by a presence flag so that a null value survives the round
 * trip, and CREATOR rebuilds instances through the protected constructor.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ChannelInfo implements Parcelable {
    public String channelId;
    public String channelName;
    public String description;
    public String avatarUrl;
    public int userIdentity;
    public long subscribeCount;
    public boolean subscribeHidden;
    public long gameId;
    public String gameName;
    public boolean subscribeState;
    public boolean isSelf;
    /**
     * May be null; writeToParcel then writes only a 0 marker and the reading constructor leaves
     * the field null.
     */
    public DonateInfo donateInfo;
    /** Set when the subscription state could not be read; not parcelled. */
    public boolean subscribeUnavailable;

    public ChannelInfo() {
    }

    /**
     * subscribeHidden is read before subscribeCount here and in writeToParcel, unlike the
     * declaration order; swapping one side alone would read the int/long pair misaligned.
     */
    protected ChannelInfo(Parcel in) {
        channelId = in.readString();
        channelName = in.readString();
        description = in.readString();
        avatarUrl = in.readString();
        userIdentity = in.readInt();
        subscribeHidden = in.readInt() == 1;
        subscribeCount = in.readLong();
        gameId = in.readLong();
        gameName = in.readString();
        subscribeState = in.readInt() == 1;
        isSelf = in.readInt() == 1;
        // The presence flag decides whether a nested parcelable follows; with 0 nothing more is
        // read for donateInfo.
        if (in.readInt() == 1) {
            donateInfo = in.readParcelable(DonateInfo.class.getClassLoader());
        }
    }

    /**
     * Integer division keeps only the hundreds part of userIdentity, so any value from 200 to 299
     * counts as a streamer; e.g. 205/100 = 2 gives true, and 199/100 = 1 gives false.
     */
    public boolean isStreamer() {
        return (userIdentity / 100) == 2;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(channelId);
        dest.writeString(channelName);
        dest.writeString(description);
        dest.writeString(avatarUrl);
        dest.writeInt(userIdentity);
        dest.writeInt(subscribeHidden ? 1 : 0);
        dest.writeLong(subscribeCount);
        dest.writeLong(gameId);
        dest.writeString(gameName);
        dest.writeInt(subscribeState ? 1 : 0);
        dest.writeInt(isSelf ? 1 : 0);
        // A 1 or 0 marker is written first so that the reader knows whether to call
        // readParcelable.
        if (donateInfo != null) {
            dest.writeInt(1);
            dest.writeParcelable(donateInfo, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Creator<ChannelInfo> CREATOR = new Creator<ChannelInfo>() {
        @Override
        public ChannelInfo createFromParcel(Parcel in) {
            return new ChannelInfo(in);
        }

        @Override
        public ChannelInfo[] newArray(int size) {
            return new ChannelInfo[size];
        }
    };

    @Override
    public String toString() {
        // The hex identity hash tells instances with equal fields apart in logs; donateInfo prints
        // through its own toString, or as "null" when absent.
        return "ChannelInfo<" + Integer.toHexString(hashCode()) + ">{" +
                " id:" + channelId +
                " name:" + channelName +
                " desc:" + description +
                " avatarUrl:" + avatarUrl +
                " userIdentity:" + userIdentity +
                " subscribeHide:" + subscribeHidden +
                " subscribeCount:" + subscribeCount +
                " gameId:" + gameId +
                " gameName:" + gameName +
                " subscribeState:" + subscribeState +
                " isSelf:" + isSelf +
                " donateInfo:" + donateInfo +
                "}";
    }
}
