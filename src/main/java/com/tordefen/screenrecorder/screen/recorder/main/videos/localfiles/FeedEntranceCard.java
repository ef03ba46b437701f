/*
 * Reads a single JSON object from pipe data 12 and, when it is marked isShow, wraps its thumbnail
 * URL and location in one type 4 card. An empty pipe, a false isShow or any JSON error gives null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedEntranceCard {

    public FeedEntranceCard() {
    }

    public ArrayList<CardItem> loadEntranceCard(Context context) {
        String dataPipeInfo = DataPipeManager.getInstance().getPipeData(12);
        Logger.info("FeedEntranceCard", "data pipe:" + dataPipeInfo);
        if (TextUtils.isEmpty(dataPipeInfo)) {
            return null;
        }

        try {
            JSONObject assetObject = new JSONObject(dataPipeInfo);

            // getBoolean throws when isShow is missing, and the catch turns that into null.
            boolean isShow = assetObject.getBoolean("isShow");
            if (!isShow) {
                return null;
            }

            String thumbUrl = assetObject.getString("thumbUrl");
            // optInt yields 0 when location is absent or not a number, and CardInfoManager puts
            // location-0 cards at the top of the list.
            int location = assetObject.optInt("location");

            FeedCardData feedCardData = new FeedCardData();
            feedCardData.thumbUrl = thumbUrl;
            feedCardData.location = location;
            // Unlike the cloud loaders, no pending report value is registered for this card.
            ArrayList<CardItem> cardItems = new ArrayList<CardItem>();
            CardItem feedCardItem = new CardItem();
            feedCardItem.setType(4);
            feedCardItem.setData(feedCardData);
            cardItems.add(feedCardItem);

            return cardItems;
        } catch (JSONException e) {
            return null;
        }
    }

    public static class FeedCardData {
        public String thumbUrl;
        public int location;

        public FeedCardData() {
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("thumbUrl:").append(this.thumbUrl);
            sb.append(", location:").append(this.location);
            return sb.toString();
        }
    }
}
