/*
 * A parcelable pair of a donate-allowed flag and a URL, carried inside ChannelInfo's parcel. Its
 * Parcel constructor reads the int flag and then the string, in the same order that writeToParcel
 * writes them, and only 1 decodes as true.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DonateInfo implements Parcelable {
    public boolean canDonate;
    public String url;

    public DonateInfo() {
    }

    /**
     * The read order must match writeToParcel; the flag int comes first, then the url string.
     */
    public DonateInfo(Parcel in) {
        canDonate = in.readInt() == 1;
        url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(canDonate ? 1 : 0);
        dest.writeString(url);
    }

    public static final Creator<DonateInfo> CREATOR = new Creator<DonateInfo>() {
        @Override
        public DonateInfo createFromParcel(Parcel source) {
            return new DonateInfo(source);
        }

        @Override
        public DonateInfo[] newArray(int size) {
            return new DonateInfo[size];
        }
    };

    @Override
    public String toString() {
        return "DonateInfo {" +
                "canDonate:" + canDonate +
                " url:" + url +
                "}";
    }
}
