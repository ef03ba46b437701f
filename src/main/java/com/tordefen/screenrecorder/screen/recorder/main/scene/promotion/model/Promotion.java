package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model;

import java.util.List;

/**
 * One promotion page as the server describes it. title and rulesText hold HTML; h5Url is the
 * page shared with others; a submitted video's title must contain titleInclusion.
 */
public class Promotion {
    public int id;
    public String name;
    public String imgSrc;
    public String title;
    public String rulesText;
    public boolean rulesExpand;
    public boolean submitEnable;
    public String h5Url;
    public String titleInclusion;
    public List<VideoCard> cards;

    @Override
    public String toString() {
        return "Promotion{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", imgSrc='" + imgSrc + '\'' +
                ", title='" + title + '\'' +
                ", rulesExpand=" + rulesExpand +
                ", submitEnable=" + submitEnable +
                ", h5Url='" + h5Url + '\'' +
                ", titleInclusion='" + titleInclusion + '\'' +
                ", cards=" + cards +
                '}';
    }
}
