/*
 * Holds one Facebook account or page as a plain data object (access token, category, name, id,
 * avatar link and permission names) and prints all of them in toString.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model;

import java.util.List;

public class FacebookAccount {
    public String accessToken;
    public String category;
    public String name;
    public String id;
    public String avatarUrl;
    public List<String> perms;

    @Override
    public String toString() {
        return "mAccessTokenStr = " + accessToken + " \n mCategory = " + category + " \n mName = " + name + " \n " +
                "mId = " + id + " \n avatarUrl = " + avatarUrl + " \n " +
                "mPerms = " + joinPermissions(perms);
    }

    /**
     * Each permission gets a trailing separator, so ["a", "b"] gives "a | b | "; a null list
     * yields null, which toString prints as "null".
     */
    private String joinPermissions(List<String> perms) {
        if (perms == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < perms.size(); i++) {
            builder.append(perms.get(i));
            builder.append(" | ");
        }
        return builder.toString();
    }
}
