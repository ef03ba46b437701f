/*
 * Holds the metadata of one video file, such as paths, size, date, duration, dimensions and
 * several descriptive strings, as a mutable bean that Android can pass between components through
 * a Parcel. writeToParcel and the Parcel constructor work as a pair: they write and read the
 * fields in the same fixed sequence, so an object survives a round trip unchanged. Fields are
 * filled through setters after the no-argument constructor, and only some of them have getters.
 */
package com.tordefen.screenrecorder.editor.main.videos;

import android.os.Parcel;
import android.os.Parcelable;

public class LocalVideo implements Parcelable {
    private String title;
    private String localPath;
    private String coverPath;
    private long size;
    private long date;
    /**
     * Starts at -1 rather than 0 and keeps that value until setDurationMs runs or a Parcel
     * supplies another one.
     */
    private long durationMs = -1;
    private String simpleTitle;
    private String gamePkg;
    private String description;
    private String gameName;
    private String from;
    /**
     * Width, height and type default to empty strings, not null, for objects built with the
     * no-argument constructor, but reading from a Parcel can still put null into them.
     */
    private String videoWidth = "";
    private String videoHeight = "";
    private String type = "";


    /**
     * The Parcelable contract requires a public static field named exactly CREATOR, because
     * Android looks it up by that name when it rebuilds a LocalVideo from a Parcel.
     */
    public static final Creator CREATOR = new LocalVideoCreator();

    public LocalVideo() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, including type, then
     * videoHeight, then videoWidth, which differs from declaration order. Adding or moving a field
     * means changing both methods the same way, or every later value lands in the wrong field.
     */
    public LocalVideo(Parcel in) {
        title = in.readString();
        localPath = in.readString();
        coverPath = in.readString();
        size = in.readLong();
        date = in.readLong();
        durationMs = in.readLong();
        simpleTitle = in.readString();
        gamePkg = in.readString();
        description = in.readString();
        gameName = in.readString();
        from = in.readString();
        type = in.readString();
        videoHeight = in.readString();
        videoWidth = in.readString();
    }

    public void setGamePkg(String gamePkg) {
        this.gamePkg = gamePkg;
    }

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

    public void setGameName(String gameName) {
        this.gameName = gameName;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVideoWidth() {
        return videoWidth;
    }

    public void setVideoWidth(String videoWidth) {
        this.videoWidth = videoWidth;
    }

    public String getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(String videoHeight) {
        this.videoHeight = videoHeight;
    }

    @Override
    public int describeContents() {
        return 23523566;
    }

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
                '}';
    }
}
