/*
 * Builds a Promotion from a JSON object and hands each entry of its "cards" array to
 * PromotionCardParser.parseVideoCard. promotion_name, imgsrc, title, rules_text and rules_expand
 * are required, and if any is missing the method returns null. id defaults to -1, submit_enable to
 * true, and h5Url and titleInclusion to empty strings.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.parser;

import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.Promotion;
import com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model.VideoCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionParser {

    public static Promotion parsePromotion(JSONObject promotionJson) {
        Promotion promotion = null;
        try {
            int id = promotionJson.optInt("id", -1);
            String name = promotionJson.getString("promotion_name");
            String imgsrc = promotionJson.getString("imgsrc");
            String title = promotionJson.getString("title");
            String rulesText = promotionJson.getString("rules_text");
            boolean rulesExpand = promotionJson.getBoolean("rules_expand");
            boolean submitEnable = promotionJson.optBoolean("submit_enable", true);
            String h5Url = promotionJson.optString("h5Url");
            String titleInclusion = promotionJson.optString("titleInclusion");
            promotion = new Promotion();
            promotion.id = id;
            promotion.name = name;
            promotion.imgSrc = imgsrc;
            promotion.title = title;
            promotion.rulesText = rulesText;
            promotion.rulesExpand = rulesExpand;
            promotion.submitEnable = submitEnable;
            promotion.h5Url = h5Url;
            promotion.titleInclusion = titleInclusion;

            // Without a cards array promotion.cards is not set here; an empty array gives an empty
            // list.
            JSONArray cardsArray = promotionJson.optJSONArray("cards");

            if (cardsArray != null) {
                List<VideoCard> cardList = parseCards(cardsArray);
                promotion.cards = cardList;
            }

        } catch (JSONException e) {
        }
        return promotion;
    }

    /**
     * Skips entries that are not JSON objects and cards the card parser rejects, so the list can
     * be shorter than the array: a valid video card, the number 5 and an "image" card give a
     * one-element list.
     */
    private static List<VideoCard> parseCards(JSONArray cardsArray) {
        int length = cardsArray.length();
        List<VideoCard> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            JSONObject json = cardsArray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            VideoCard card = PromotionCardParser.parseVideoCard(json);
            if (card != null) {
                list.add(card);
            }
        }
        return list;
    }
}
