/*
 * Mutable per-broadcast record. The user's description, category and privacy choices are read when
 * a broadcast is created, and the sync task writes the created broadcast's ids, chat id, embed
 * flag and visibility back into it. It also supplies the view and chat counts reported as the live
 * session's result.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.AccountListener;

public class BroadcastState extends AccountListener {
    private String broadcastId;
    private String channelId;
    private String liveChatId;
    private String description;
    /**
     * Starts true and keeps that value until a sync copies the broadcast's own embed setting over
     * it.
     */
    private boolean embeddable = true;
    /**
     * Set true only when the created broadcast's privacy status is exactly "public".
     */
    private boolean publicBroadcast;

    /**
     * Holds whatever count was last passed to setResultChatCount and stays 0 until then.
     */
    private int resultChatCount;

    private String category;
    private String privacy;

    public String getBroadcastId() {
        return broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getLiveChatId() {
        return liveChatId;
    }

    public void setLiveChatId(String liveChatId) {
        this.liveChatId = liveChatId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmbeddable(boolean embeddable) {
        this.embeddable = embeddable;
    }

    public boolean isEmbeddable() {
        return embeddable;
    }

    public boolean isPublicBroadcast() {
        return publicBroadcast;
    }

    public void setPublicBroadcast(boolean publicBroadcast) {
        this.publicBroadcast = publicBroadcast;
    }

    /** The result's watch count: the peak of the viewers polled during the live. */
    @Override
    public int getResultViewCount() {
        return getLiveWatcher();
    }

    @Override
    public int getResultChatCount() {
        return resultChatCount;
    }

    @Override
    public void setResultChatCount(int count) {
        this.resultChatCount = count;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy;
    }
}
