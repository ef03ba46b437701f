/*
 * Plain holder for a feed user's id, name, avatar URL and video count; toString prints every
 * field.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.feed;

public class FeedUserInfo {
    public int id;
    public String name;
    public String avatarUrl;
    public int videoCount;

    @Override
    public String toString() {
        return "id:" + id + " name:" + name + " avatarUrl:" + avatarUrl + " videoCount:" + videoCount;
    }
}
