/*
 * Turns promotion card JSON into VideoCard and AppRecommend models. parseVideoCard accepts only
 * objects whose "type" is "video" and which have imgsrc and shortDesc. It then fills an optional
 * "extra" app recommendation through parseAppRecommend and an optional "action.jump" through
 * IntentFactory.parseAction. Missing required keys make both methods return null instead of
 * throwing, while an error in the nested parts after the card exists still yields a partly filled
 * card.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.parser;

import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.AppRecommend;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.VideoCard;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PromotionCardParser {

    public static VideoCard parseVideoCard(JSONObject cardJson) {
        VideoCard info = null;
        try {
            String type = cardJson.getString("type");
            // Any other type, such as "image", is skipped by returning null; a missing type key
            // throws and also ends in null.
            if (!type.equals("video")) {
                return null;
            }
            String name = cardJson.optString("name");
            String imageSrc = cardJson.getString("imgsrc");
            String desc = cardJson.getString("shortDesc");
            VideoCard card = new VideoCard();
            // Assigned before the inner try, so from here on the method returns a card even if
            // parsing extra or action throws.
            info = card;
            try {
                card.name = name;
                card.type = type;
                card.imgSrc = imageSrc;
                card.shortDesc = desc;
                JSONObject appRecObj = cardJson.optJSONObject("extra");
                if (appRecObj != null) {
                    // A missing "type" inside extra throws into the inner catch, so the card's
                    // action below is then never parsed and jumpAction stays null.
                    String extraType = appRecObj.getString("type");
                    if ("AppRecommend".equals(extraType)) {
                        card.appRecommend = parseAppRecommend(appRecObj);
                    }
                }

                JSONObject action = cardJson.optJSONObject("action");
                if (action != null) {
                    card.jumpAction = IntentFactory.parseAction(action.optJSONObject("jump"));
                }
            } catch (JSONException e) {
                // keep the card with the fields parsed so far
            }
        } catch (JSONException e) {
        }
        return info;
    }

    /**
     * Returns null for a null argument or when any of icon, title, shortDesc, pkgName or
     * showAdMark is missing, logging the error; action.jump is optional and leaves jumpAction null
     * when absent.
     */
    public static AppRecommend parseAppRecommend(JSONObject appRecommendJson) {
        AppRecommend info = null;
        try {
            if (appRecommendJson != null) {
                String icon = appRecommendJson.getString("icon");
                String title = appRecommendJson.getString("title");
                String shortDesc = appRecommendJson.getString("shortDesc");
                String pkgName = appRecommendJson.getString("pkgName");
                boolean showAdMark = appRecommendJson.getBoolean("showAdMark");

                info = new AppRecommend();
                info.iconUrl = icon;
                info.title = title;
                info.shortDesc = shortDesc;
                info.pkgName = pkgName;
                info.showAdMark = showAdMark;

                JSONObject action = appRecommendJson.optJSONObject("action");
                if (action != null) {
                    info.jumpAction = IntentFactory.parseAction(action.optJSONObject("jump"));
                }

                // The debug log calls AppRecommend.toString, so the full field dump appears only
                // when debug is enabled.
                if (BuildFlags.debugEnabled) {
                    Logger.info("PromotionCardParser", "info:" + info);
                }
            }
        } catch (JSONException e) {
            Logger.error("PromotionCardParser", "parseAppRecommend error" + e);
        }

        return info;
    }
}
