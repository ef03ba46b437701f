/*
 * Turns the "image" array of the JSON in pipe data 3 into image cards. Each entry must be marked
 * isShow and carry at least one usable action before its fields become an ImageCardData: a jump
 * intent that resolves on this device, or a send intent that parses. A card is kept only if
 * AppSettings.isVersionChecked accepts the hash of its describe() text. Each kept card registers a
 * pending report value with LocalDetailsReport.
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

public class CloudImageCard {

    /**
     * Returns null, not an empty list, when the pipe is empty, the JSON or its "image" array can't
     * be read, the array is empty, or no entry passes; callers must check for null.
     */
    public ArrayList<CardItem> loadImageCards(Context context) {
        ArrayList<CardItem> cardItems = null;
        String dataPipeInfo = DataPipeManager.getInstance().getPipeData(3);
        Logger.info("CloudImageCard", "data pipe:" + dataPipeInfo);
        if (!TextUtils.isEmpty(dataPipeInfo)) {
            JSONArray assetJsonArray = null;
            try {
                assetJsonArray = new JSONObject(dataPipeInfo).getJSONArray("image");
            } catch (JSONException ignored) {
                // empty catch block
            }
            if (assetJsonArray != null) {
                int length = assetJsonArray.length();
                if (length > 0) {
                    int size;
                    for (size = 0; size < length; size++) {
                        // The try sits inside the loop, so a missing or mistyped required key
                        // (isShow, action, thumbUrl, location, isCanDelete) drops only that entry
                        // and the loop moves on.
                        try {
                            boolean jump;
                            boolean send;
                            IntentFactory.IntentData intentJump;
                            IntentFactory.IntentData intentSend;
                            JSONObject assetImageObject;
                            boolean isShow;
                            CardItem cardItem;

                            assetImageObject = assetJsonArray.getJSONObject(size);
                            isShow = assetImageObject.getBoolean("isShow");
                            Logger.info("CloudImageCard", "get image card data isShow:" + isShow);
                            if (isShow) {
                                JSONObject actionObject = assetImageObject.getJSONObject("action");
                                jump = false;
                                // optJSONObject makes jump optional; a jump that parses but does
                                // not resolve leaves jump false, yet intentJump is still stored in
                                // the card data.
                                JSONObject jumpObject = actionObject.optJSONObject("jump");
                                if (jumpObject != null) {
                                    intentJump = IntentFactory.parseAction(jumpObject);
                                    if (intentJump != null) {
                                        jump = intentJump.canResolve(context);
                                    }
                                } else {
                                    intentJump = null;
                                }
                                send = false;
                                JSONObject sendObject = actionObject.optJSONObject("send");
                                if (sendObject != null) {
                                    // Unlike jump, a send action counts as valid as soon as
                                    // parseLocalAction returns non-null; it is not checked against
                                    // the context.
                                    intentSend = IntentFactory.parseLocalAction(sendObject);
                                    if (intentSend != null) {
                                        send = true;
                                    }
                                } else {
                                    intentSend = null;
                                }
                                // Either action alone is enough, so an entry with only a send
                                // intent is kept even though its jump is null or does not resolve.
                                if (!jump && !send) {
                                    Logger.info("CloudImageCard", "jump and send are both invalid.");
                                } else {
                                    String imgUrl = assetImageObject.getString("thumbUrl");
                                    int location = assetImageObject.getInt("location");
                                    boolean isCanDelete = assetImageObject.getBoolean("isCanDelete");
                                    ImageCardData imageCardData = new ImageCardData();
                                    imageCardData.thumbUrl = imgUrl;
                                    imageCardData.location = location;
                                    imageCardData.canDelete = isCanDelete;
                                    imageCardData.jumpAction = intentJump;
                                    imageCardData.sendAction = intentSend;
                                    // The gate hashes describe(), so any change to that text, its
                                    // field order or its labels changes what is hashed and
                                    // therefore which cards pass.
                                    if (AppSettings.isVersionChecked(SignatureChannel.hashString(imageCardData.describe()))) {
                                        // The list is created only when the first card is
                                        // accepted, which is what makes the method return null
                                        // when none pass.
                                        if (cardItems == null) {
                                            cardItems = new ArrayList<CardItem>();
                                        }
                                        cardItem = new CardItem();
                                        cardItem.setType(2);
                                        cardItem.setData(imageCardData);
                                        cardItems.add(cardItem);
                                        // The report value is the jump data when non-empty, else
                                        // the jump action name; with no jump it is "", which
                                        // reportPendingShow never sends.
                                        StringBuilder sb = new StringBuilder();
                                        if (imageCardData.jumpAction != null) {
                                            if (TextUtils.isEmpty(imageCardData.jumpAction.data)) {
                                                sb.append(imageCardData.jumpAction.action);
                                            } else {
                                                sb.append(imageCardData.jumpAction.data);
                                            }
                                        }
                                        LocalDetailsReport.putPendingReport(cardItem, sb.toString());
                                    }
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }
        }
        return cardItems;
    }

    public static class ImageCardData {
        public String thumbUrl;
        public int location;
        public boolean canDelete;
        public IntentFactory.IntentData jumpAction;
        public IntentFactory.IntentData sendAction;

        /**
         * Builds the text hashed by the gate in loadImageCards; the send part is appended only
         * when sendAction is set, so a card without one has no trailing send segment.
         */
        public String describe() {
            StringBuilder sb = new StringBuilder();
            sb.append("thumbUrl:").append(this.thumbUrl);
            sb.append(", location:").append(this.location);
            sb.append(", isCanDelete:").append(this.canDelete);
            sb.append(", action:").append(this.jumpAction != null ? this.jumpAction.toString() : "null");
            sb.append(this.sendAction == null ? "" : ", sendAction:" + this.sendAction.toString());
            return sb.toString();
        }

        @Override
        public String toString() {
            return describe();
        }
    }
}
