package com.tordefen.screenrecorder.screen.recorder.main.videos.live.model;

import java.math.BigInteger;

/**
 * One video as the YouTube videos API describes it: snippet, statistics and live details.
 */
public class LiveVideoInfo2 {
    public String language;
    public int type;
    public String videoId;
    public String title;
    public String thumbnailUrl;
    public String channelId;
    public String channelTitle;
    /** 0 = none, 1 = live, 2 = upcoming. */
    public int status;
    public BigInteger viewCount;
    public BigInteger likeCount;
    public BigInteger concurrentViewers;
    public BigInteger subscriberCount;
}
