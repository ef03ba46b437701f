/*
 * Holds one fetched item with its id, url and title.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll;

/**
 * 获取到的项目
 */
public class PollItem {
    public String id;
    public String url;
    public String title;
}
