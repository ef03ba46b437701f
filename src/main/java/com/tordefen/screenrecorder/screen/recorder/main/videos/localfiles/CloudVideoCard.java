/*
 * Turns the "video" array of the JSON in pipe data 3 into video cards; CloudImageCard reads the
 * "image" array of the same payload. An entry needs isShow true and a jump action that parses and
 * resolves on this device, and there is no send action here. Accepted cards pass the same
 * AppSettings.isVersionChecked hash gate, using toString(), and register their jump target as a
 * pending report value.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.LocalDetailsReport;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.SignatureChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudVideoCard {

    /**
     * Returns null on an empty pipe, unreadable JSON, a missing or empty "video" array, or when no
     * entry is accepted; it never returns an empty list.
     */
    public ArrayList<CardItem> loadVideoCards(Context context) {
        ArrayList<CardItem> cardItems = null;
        String dataPipeInfo = DataPipeManager.getInstance().getPipeData(3);
        Logger.info("CloudVideoCard", "data pipe:" + dataPipeInfo);
        if (TextUtils.isEmpty(dataPipeInfo)) {
            return null;
        }
        JSONArray assetJsonArray = null;
        try {
            assetJsonArray = new JSONObject(dataPipeInfo).getJSONArray("video");
        } catch (JSONException ignored) {
        }
        if (assetJsonArray == null) {
            return null;
        }
        int length = assetJsonArray.length();
        if (length <= 0) {
            return null;
        }
        for (int i = 0; i < length; i++) {
            boolean canShow;
            IntentFactory.IntentData intentData;
            String jumpTarget;
            // Catching inside the loop drops only the bad entry: a missing action, jump, thumbUrl,
            // title, location or isCanDelete key skips that video and the loop moves on.
            try {
                JSONObject assetVideoObject = assetJsonArray.getJSONObject(i);
                boolean isShow = assetVideoObject.getBoolean("isShow");
                Logger.info("CloudVideoCard", "get video card data isShow:" + isShow);
                if (isShow) {
                    JSONObject actionObject = assetVideoObject.getJSONObject("action");
                    // getJSONObject makes jump required here, unlike CloudImageCard, where it is
                    // optional.
                    JSONObject jumpObject = actionObject.getJSONObject("jump");
                    intentData = IntentFactory.parseAction(jumpObject);
                    // canShow starts false, so a jump that fails to parse hides the card without
                    // an exception.
                    canShow = false;
                    if (intentData != null) {
                        canShow = intentData.canResolve(context);
                    }
                    if (canShow) {
                        String imgUrl = assetVideoObject.getString("thumbUrl");
                        String title = assetVideoObject.getString("title");
                        int location = assetVideoObject.getInt("location");
                        boolean isCanDelete = assetVideoObject.getBoolean("isCanDelete");
                        VideoCardData videoCardData = new VideoCardData();
                        videoCardData.thumbUrl = imgUrl;
                        videoCardData.title = title;
                        videoCardData.location = location;
                        videoCardData.canDelete = isCanDelete;
                        videoCardData.jumpAction = intentData;
                        // The hash covers every field in toString(), so editing that method's
                        // format changes which cards pass the gate.
                        if (AppSettings.isVersionChecked(SignatureChannel.hashString(videoCardData.toString()))) {
                            if (cardItems == null) {
                                cardItems = new ArrayList<CardItem>();
                            }
                            CardItem cardItem = new CardItem();
                            cardItem.setType(3);
                            cardItem.setData(videoCardData);
                            cardItems.add(cardItem);
                            // jumpAction cannot be null here, because canShow is true only after
                            // intentData was non-null. The value is the jump data, or the action
                            // name when the data is empty.
                            if (TextUtils.isEmpty(videoCardData.jumpAction.data)) {
                                jumpTarget = videoCardData.jumpAction.action;
                            } else {
                                jumpTarget = videoCardData.jumpAction.data;
                            }
                            LocalDetailsReport.putPendingReport(cardItem, jumpTarget);
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
        }
        return cardItems;
    }

    public static class VideoCardData {
        public String thumbUrl;
        public String title;
        public int location;
        public boolean canDelete;
        public IntentFactory.IntentData jumpAction;

        @Override
        public String toString() {
            // This is also the text hashed by the gate in loadVideoCards, so it is not only for
            // logging.
            StringBuilder sb = new StringBuilder();
            sb.append("thumbUrl:").append(this.thumbUrl);
            sb.append(", title:").append(this.title);
            sb.append(", location:").append(this.location);
            sb.append(", isCanDelete:").append(this.canDelete);
            sb.append(", action:").append(this.jumpAction != null ? this.jumpAction.toString() : "null");
            return sb.toString();
        }
    }
}
