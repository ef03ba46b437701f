/*
 * Holds a Facebook user that a live can target (id, name, avatar link, privacy and a selected
 * flag); toString prints every field except selected.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model;

public class FacebookLiveUser {
    public String id;
    public String name;
    public String avatarUrl;
    public String privacy;
    public boolean selected;
    public FacebookLiveUser() {
    }

    public FacebookLiveUser(String id, String name, String avatarUrl) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
    }
    @Override
    public String toString() {
        return "mId = " + id + " \n mName = " + name + " \n mAvatarUrl = " + avatarUrl + " \n " +"mPrivacy = " + privacy + " \n ";
    }
}
