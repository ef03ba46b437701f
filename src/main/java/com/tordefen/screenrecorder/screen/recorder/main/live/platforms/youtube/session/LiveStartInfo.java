/*
 * Holds the values buildStartJson copies into the start request body, one JSON key per field name.
 * platform defaults to 1. subscribeHide and liveEmbed are sent as 1 or 0, and a liveEmbed of false
 * also adds liveNotEmbed=1 to the query. toString prints every field.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session;

public class LiveStartInfo {
    public String locale;
    public int platform = 1;
    public String videoId;
    public String videoUrl;
    public String videoTitle;
    public String videoThumbUrl;
    public String channelId;
    public String channelName;
    public String channelAvatarUrl;
    public long subscribeCount;
    public boolean subscribeHide;
    public String liveChatId;
    public boolean liveEmbed;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("LiveStartInfo{");
        sb.append("locale='").append(locale).append('\'');
        sb.append(", platform=").append(platform);
        sb.append(", videoId='").append(videoId).append('\'');
        sb.append(", videoUrl='").append(videoUrl).append('\'');
        sb.append(", videoTitle='").append(videoTitle).append('\'');
        sb.append(", videoThumbUrl='").append(videoThumbUrl).append('\'');
        sb.append(", channelId='").append(channelId).append('\'');
        sb.append(", channelName='").append(channelName).append('\'');
        sb.append(", channelAvatarUrl='").append(channelAvatarUrl).append('\'');
        sb.append(", subscribeCount=").append(subscribeCount);
        sb.append(", subscribeHide=").append(subscribeHide).append('\'');
        sb.append(", liveChatId=").append(liveChatId).append('\'');
        sb.append(", liveEmbed=").append(liveEmbed);
        sb.append('}');
        return sb.toString();
    }
}
