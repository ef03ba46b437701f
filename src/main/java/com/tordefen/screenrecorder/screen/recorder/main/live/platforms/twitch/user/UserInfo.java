/*
 * Holds the account fields returned by a user lookup. TwitchLiveRequest copies id into the
 * config's stream key, streamKey into the user stream key, url into the profile and channel URLs,
 * and displayName into the app settings. toString prints every field under m-prefixed labels,
 * including email and streamKey.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user;

public class UserInfo {
    public String id;
    public String displayName;
    public String name;
    public String email;
    public String logo;
    public String url;
    public String streamKey;

    public UserInfo(String id, String displayName, String name,
                    String email, String logo, String url,String streamKey) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.logo = logo;
        this.url = url;
        this.streamKey = streamKey;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserInfo{");
        sb.append("mId='").append(id).append('\'');
        sb.append(", mDisplayName='").append(displayName).append('\'');
        sb.append(", mName='").append(name).append('\'');
        sb.append(", mEmail='").append(email).append('\'');
        sb.append(", mLogo='").append(logo).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append(", mStreamKey='").append(streamKey).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
