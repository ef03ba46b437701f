/*
 * Holds one recording's metadata (paths, size, date, duration, game fields, dimensions and two
 * flags) and passes it between components as a Parcelable. Parcelling depends on the Parcel
 * constructor and writeToParcel keeping exactly the same field order: three strings, three longs,
 * eight more strings, then the two flags as ints. VideoPersistence fills only the path, date,
 * duration and the two flags.
 */
package com.tordefen.screenrecorder.screen.recorder.main.video;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalVideo implements Parcelable {
    /**
     * 视频标题
     */
    private String title;
    /**
     * 本地录像路径
     */
    private String localPath;
    /**
     * 录像封面路径
     */
    private String coverPath;
    /**
     * 录像大小
     */
    private long size;
    /**
     * 录像日期
     */
    private long date;
    /**
     * 视频时长（毫秒）
     */
    private long durationMs = -1;

    /**
     * 简单标题
     */
    private String simpleTitle;

    /**
     * 游戏包名
     */
    private String gamePkg;

    /**
     * 游戏名称
     */
    private String gameName;

    /**
     * 游戏描述
     */
    private String description;

    /**
     * 录像渠道
     */
    private String from;

    /**
     * These three start as empty strings, while the other strings start null; a parcel round trip
     * keeps whichever value was set, null included.
     */
    private String videoWidth = "";
    private String videoHeight = "";
    private String type = "";

    /**
     * 是否是加水印的录像
     */
    private boolean hasWatermark;

    /**
     * 是否是修复过的录像
     */
    private boolean isRepaired;

    /**
     * Leaves every field at its default, with durationMs at -1; VideoPersistence builds rows this
     * way and then calls setters.
     */
    public LocalVideo() {
    }

    /**
     * Reads in the exact order that writeToParcel writes, with description before gameName on both
     * sides; adding or moving one read without the matching write shifts every field after it.
     */
    public LocalVideo(Parcel source) {
        title = source.readString();
        localPath = source.readString();
        coverPath = source.readString();
        size = source.readLong();
        date = source.readLong();
        durationMs = source.readLong();
        simpleTitle = source.readString();
        gamePkg = source.readString();
        description = source.readString();
        gameName = source.readString();
        from = source.readString();
        type = source.readString();
        videoHeight = source.readString();
        videoWidth = source.readString();
        // Flags travel as ints, and only 1 reads back as true.
        hasWatermark = source.readInt() == 1;
        isRepaired = source.readInt() == 1;
    }

    /**
     * Lets Android rebuild instances from a Parcel by delegating to the Parcel constructor.
     */
    public static final Creator<LocalVideo> CREATOR = new Creator<LocalVideo>() {
        @Override
        public LocalVideo createFromParcel(Parcel source) {
            return new LocalVideo(source);
        }

        @Override
        public LocalVideo[] newArray(int size) {
            return new LocalVideo[size];
        }
    };

    @Override
    public int describeContents() {
        return 23523566;
    }

    /**
     * Writes in the order the Parcel constructor reads, and ignores flags. For example, a video
     * with size 1024 and isRepaired true writes 1024 as the fourth value and 1 as the last int.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(localPath);
        dest.writeString(coverPath);
        dest.writeLong(size);
        dest.writeLong(date);
        dest.writeLong(durationMs);
        dest.writeString(simpleTitle);
        dest.writeString(gamePkg);
        dest.writeString(description);
        dest.writeString(gameName);
        dest.writeString(from);
        dest.writeString(type);
        dest.writeString(videoHeight);
        dest.writeString(videoWidth);
        dest.writeInt(hasWatermark ? 1 : 0);
        dest.writeInt(isRepaired ? 1 : 0);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /**
     * Returns -1 when no duration was ever set, because of the field's initial value.
     */
    public long getDurationMs() {
        return durationMs;
    }

    public void setDurationMs(long durationMs) {
        this.durationMs = durationMs;
    }

    public String getSimpleTitle() {
        return simpleTitle;
    }

    public void setSimpleTitle(String simpleTitle) {
        this.simpleTitle = simpleTitle;
    }

    /**
     * VideoPersistence reads this to store the watermark column as 1 or 0.
     */
    public boolean getHasWatermark() {
        return hasWatermark;
    }

    public void setHasWatermark(boolean hasWatermark) {
        this.hasWatermark = hasWatermark;
    }

    public boolean isRepaired() {
        return isRepaired;
    }

    public void setRepaired(boolean repaired) {
        isRepaired = repaired;
    }

    /**
     * Prints every field, including those without accessors, and wraps the two booleans in quotes
     * like the strings.
     */
    @Override
    public String toString() {
        return "LocalVideo{" +
                "title='" + title + '\'' +
                ", localPath='" + localPath + '\'' +
                ", coverPath='" + coverPath + '\'' +
                ", size=" + size +
                ", date=" + date +
                ", durationMs=" + durationMs +
                ", simpleTitle='" + simpleTitle + '\'' +
                ", gamePkg='" + gamePkg + '\'' +
                ", description='" + description + '\'' +
                ", gameName='" + gameName + '\'' +
                ", from='" + from + '\'' +
                ", videoWidth='" + videoWidth + '\'' +
                ", videoHeight='" + videoHeight + '\'' +
                ", type='" + type + '\'' +
                ", hasWatermark='" + hasWatermark + '\'' +
                ", isRepaired='" + isRepaired +'\''+
                '}';
    }
}
