/*
 * Data holder for one entry of the comment list, produced by CommentFetcher and read by the list
 * view and the row holder. The type field decides an entry's role. The list view creates the type
 * 0 header itself, treats type 1 as a top-level comment and type 2 as a placeholder dropped once
 * replies arrive. Type 3 is a reply linked to its top-level comment through parentId. isExpanded,
 * isLookUpExist and isLoadingReplies are changed by the list view while reply threads are loaded,
 * shown and posted to.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.comment.list;

public class PlaybackComment {
    private String id;
    private String authorDisplayName;
    private String authorProfileImageUrl;
    private String authorChannelId;
    private String textDisplay;
    /**
     * For type 2 and type 3 entries, this is the id of the type 1 comment they belong to. Reply
     * loading, deletion and findInsertIndex all match entries on it.
     */
    private String parentId;
    private long publishedAt;
    private int totalReplyCount;
    private int type; // 类型 0 - header  1 - 一级reply   2 - loading...  3 - 二级reply
    /**
     * Read only for type 3 entries: rebuildVisibleList leaves a reply out of the visible list
     * until this is true.
     */
    private boolean isExpanded;
    /**
     * When true on a type 1 comment, findInsertIndex puts a new reply two slots after it instead
     * of one. Removing the comment's loading placeholder sets it back to false.
     */
    private boolean isLookUpExist;
    /**
     * Set just before the replies of this entry's parent are requested, and the row is redrawn so
     * it can show that a load is running.
     */
    private boolean isLoadingReplies = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public String getAuthorProfileImageUrl() {
        return authorProfileImageUrl;
    }

    public void setAuthorProfileImageUrl(String authorProfileImageUrl) {
        this.authorProfileImageUrl = authorProfileImageUrl;
    }

    public String getAuthorChannelId() {
        return authorChannelId;
    }

    public void setAuthorChannelId(String authorChannelId) {
        this.authorChannelId = authorChannelId;
    }

    public String getTextDisplay() {
        return textDisplay;
    }

    public void setTextDisplay(String textDisplay) {
        this.textDisplay = textDisplay;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPublishedAt(long publishedAt) {
        this.publishedAt = publishedAt;
    }

    public void setTotalReplyCount(int totalReplyCount) {
        this.totalReplyCount = totalReplyCount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public boolean isLookUpExist() {
        return isLookUpExist;
    }

    public void setLookUpExist(boolean lookUpExist) {
        isLookUpExist = lookUpExist;
    }

    public boolean isLoadingReplies() {
        return isLoadingReplies;
    }

    public void setLoadingReplies(boolean loadingReplies) {
        isLoadingReplies = loadingReplies;
    }

    /**
     * Prints every field on one line and ends with a separator between two newlines, so
     * consecutive entries print as separate blocks.
     */
    @Override
    public String toString() {
        return " - id: " + id + " - authorDisplayName: " + authorDisplayName+ " - authorProfileImageUrl: :" + authorProfileImageUrl + " - authorChannelId: "
                + authorChannelId + " - textDisplay: " + textDisplay + " - parentId: " + parentId + " - publishedAt: " + publishedAt
                + " - totalReplyCount: " + totalReplyCount + " - type: " + type + " - isExpanded: " + isExpanded
                + " - isLookUpExist: " + isLookUpExist
                + " - isLoadingReplies: " + isLoadingReplies
                + "\n-------------------------------------------------------------\n";
    }
}
