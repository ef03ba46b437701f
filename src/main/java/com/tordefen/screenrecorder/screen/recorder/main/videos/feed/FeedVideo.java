/*
 * Holds one feed video entry as filled from a parsed server row, and the feed list, share and open
 * handlers read its public fields directly. Equality and hashing use only videoId, so two entries
 * with the same id count as one in list operations such as removeAll, whatever their other fields
 * hold.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

public class FeedVideo {
    public int videoId;
    public int labelId;
    public String author;
    public String name;
    public String description;
    public String videoUrl;
    public String imageUrl;
    public String sourceCreateDate;
    public String updateDate;
    public String createDate;
    public int status;
    public String labelName;
    public FeedUserInfo userInfo;
    public int skipSecond;

    @Override
    public int hashCode() {
        // Matches equals, which compares only videoId, so equal objects always hash alike.
        return videoId;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof FeedVideo && ((FeedVideo) o).videoId == this.videoId);
    }

    @Override
    public String toString() {
        // Builds a single-line debug string; a null userInfo prints as an empty value rather than
        // the text null.
        return new StringBuilder()
                .append("id:").append(videoId)
                .append(" labelId:").append(labelId)
                .append(" author:").append(author)
                .append(" name:").append(name)
                .append(" videoUrl:").append(videoUrl)
                .append(" imageUrl:").append(imageUrl)
                .append(" sourceCreateDate:").append(sourceCreateDate)
                .append(" updateDate:").append(updateDate)
                .append(" createDate:").append(createDate)
                .append(" status:").append(status)
                .append(" labelName:").append(labelName)
                .append(" desc:").append(description)
                .append(" userInfo:").append(userInfo != null ? userInfo : "")
                .append(" skipSecond:").append(skipSecond).toString();
    }

}
