/*
 * A parcelable record of one feed video, with its type and platform codes, id, title, thumbnail
 * URL and live flag, plus the owning channel as a nested ChannelInfo and a free extra string.
 * Identity rests on videoId alone: equals and hashCode ignore every other field, so two records
 * with the same id match in sets, maps and list lookups, and two records with null ids are equal.
 * Parcel reading mirrors writeToParcel field by field, and the nested channel is written and read
 * through writeParcelable and readParcelable.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveVideoInfo implements Parcelable {
    public int type;
    public int platform;
    public String videoId;
    public String videoTitle;
    public String videoThumbnails;
    public boolean isLiving;
    public ChannelInfo channelInfo;
    public String extraInfo;

    public LiveVideoInfo() {
    }

    protected LiveVideoInfo(Parcel in) {
        type = in.readInt();
        platform = in.readInt();
        videoId = in.readString();
        videoTitle = in.readString();
        videoThumbnails = in.readString();
        isLiving = in.readInt() == 1;
        // ChannelInfo's own class loader is passed so that its CREATOR can be found when the
        // nested object is unparcelled.
        channelInfo = in.readParcelable(ChannelInfo.class.getClassLoader());
        extraInfo = in.readString();
    }

    @Override
    public boolean equals(Object obj) {
        // Any non-LiveVideoInfo, including null, is unequal; otherwise only the ids are compared,
        // and a null id equals only another null id.
        if(obj instanceof LiveVideoInfo) {
            LiveVideoInfo another = (LiveVideoInfo) obj;
            if(videoId != null) {
                return videoId.equals(another.videoId);
            } else {
                return another.videoId == null;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals: a null id hashes to 0, and equal ids give equal hashes.
        return videoId != null ? videoId.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(platform);
        dest.writeString(videoId);
        dest.writeString(videoTitle);
        dest.writeString(videoThumbnails);
        dest.writeInt(isLiving ? 1 : 0);
        dest.writeParcelable(channelInfo, flags);
        dest.writeString(extraInfo);
    }

    public static final Creator<LiveVideoInfo> CREATOR = new Creator<LiveVideoInfo>() {
        @Override
        public LiveVideoInfo createFromParcel(Parcel in) {
            return new LiveVideoInfo(in);
        }

        @Override
        public LiveVideoInfo[] newArray(int size) {
            return new LiveVideoInfo[size];
        }
    };

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LiveVideoInfo{");
        sb.append("type=").append(type);
        sb.append(", platform=").append(platform);
        sb.append(", videoId='").append(videoId).append('\'');
        sb.append(", videoTitle='").append(videoTitle).append('\'');
        sb.append(", videoThumbnails='").append(videoThumbnails).append('\'');
        sb.append(", isLiving=").append(isLiving);
        // From here on the channel fields are read directly, so toString expects channelInfo to be
        // set.
        sb.append(", channelId='").append(channelInfo.channelId).append('\'');
        sb.append(", channelName='").append(channelInfo.channelName).append('\'');
        sb.append(", channelAvatarUrl='").append(channelInfo.avatarUrl).append('\'');
        sb.append(", channelDesc='").append(channelInfo.description).append('\'');
        sb.append(", subscribeCount=").append(channelInfo.subscribeCount);
        sb.append(", subscribeHide=").append(channelInfo.subscribeHidden);
        sb.append(", gameId=").append(channelInfo.gameId);
        sb.append(", gameName='").append(channelInfo.gameName).append('\'');
        // userIdentity is wrapped in quotes in this output even though it is an int.
        sb.append(", userIdentity='").append(channelInfo.userIdentity).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
