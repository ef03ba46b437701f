/*
 * Holds the values stopLive sends. platform defaults to 1, and locale goes only into the query
 * string.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.session;

public class LiveStopInfo {
    public String locale;
    public int platform = 1;
    public String videoId;
    public long viewCount;
    public int liveWatcher;
    public long subscribeCount;
    public boolean subscribeHide;

}
