/*
 * Holds one video card of a promotion: display strings that default to empty (type to "video"),
 * plus an optional app recommendation and an optional jump action, both null until the parser sets
 * them.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;

public class VideoCard {

    public String type = "video";
    public String name = "";
    public String imgSrc = "";
    public String shortDesc = "";
    public AppRecommend appRecommend;
    public IntentFactory.IntentData jumpAction;

    @Override
    public String toString() {
        // Fields run together with no separators after each value, and name is left out of the
        // output.
        CharSequence sb = TextUtils.concat("type:", type, "imgSrc:", imgSrc,
                "shortDesc:", shortDesc, "appRecommendInfo:",
                appRecommend == null ? "null" : appRecommend.toString(),
                "jump:", jumpAction == null ? "null" : jumpAction.toString());
        return sb.toString();
    }
}
