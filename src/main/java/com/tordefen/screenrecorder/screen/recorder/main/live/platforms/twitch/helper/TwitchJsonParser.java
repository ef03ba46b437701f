/*
 * Static helpers that read JSON responses into app objects: a list of game name and box-art pairs,
 * a channel's user info, the first available ingest URL template, a stream's viewer count, and
 * chat lines parsed from raw tagged text. Lookups use the opt* methods, so a missing key gives an
 * empty string, zero or null instead of an exception. A null input gives null, except in
 * parseViewerCount, which returns 0. In parseChatMessages, Long.parseLong throws if the sent-ts
 * value is not numeric.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.KeyValue;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitchJsonParser {

    public static List<KeyValue> parseGames(JSONObject object) {
        // This stays null only when the input is null. An object with no usable games gives an
        // empty list.
        List<KeyValue> categories = null;
        if (object != null) {
            categories = new ArrayList<>();
            JSONArray gamesArray = object.optJSONArray("games");
            if (gamesArray != null) {
                int gamesAmount = gamesArray.length();
                for (int i = 0; i < gamesAmount; i++) {
                    JSONObject gameObject = gamesArray.optJSONObject(i);
                    if (gameObject != null) {
                        String name = gameObject.optString("name");
                        String image = "";
                        JSONObject imageObject = gameObject.optJSONObject("box");
                        if (imageObject != null) {
                            image = imageObject.optString("medium");
                        }
                        // Entries without a name or a medium box image are dropped, since
                        // optString returns an empty string for a missing key.
                        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(image)) {
                            KeyValue category = new KeyValue(name, image);
                            categories.add(category);
                        }
                    }
                }
            }
        }
        return categories;
    }


    public static UserInfo parseChannel(JSONObject object) {
        if (object == null) {
            return null;
        }
        // A key that is absent reads as an empty string, so each UserInfo field is filled even for
        // a sparse response.
        String id = object.optString("_id");
        String displayName = object.optString("display_name");
        String name = object.optString("name");
        String email = object.optString("email");
        String logo = object.optString("logo");
        String url = object.optString("url");
        String streamKey = object.optString("stream_key");
        UserInfo userInfo = new UserInfo(id, displayName, name, email, logo, url, streamKey);
        return userInfo;
    }

    public static String parseIngestUrl(JSONObject object) {
        if (object == null) {
            return null;
        }
        JSONArray ingestArray = object.optJSONArray("ingests");
        if (ingestArray != null && ingestArray.length() > 0) {
            int count = ingestArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject innerObject = ingestArray.optJSONObject(i);
                if (innerObject != null) {
                    // An entry with no availability key reads as 0 and is skipped. The
                    // url_template of the first entry whose availability is 1 is returned, and
                    // null if no entry qualifies.
                    boolean okUrl = innerObject.optInt("availability") == 1;
                    if (okUrl) {
                        return innerObject.optString("url_template");
                    }
                }
            }
        }
        return null;
    }

    public static int parseViewerCount(JSONObject object) {
        if (object == null) {
            return 0;
        }
        JSONObject streamObject = object.optJSONObject("stream");
        if (streamObject != null) {
            // A stream object without a viewers key gives 0, the same as having no stream at all.
            return streamObject.optInt("viewers");
        }
        return 0;
    }

    public static List<ChatMessage> parseChatMessages(JSONObject object) {
        if (object == null) {
            return null;
        }
        JSONArray messages = object.optJSONArray("messages");
        // The list is created before checking for messages, so a non-null object always yields a
        // non-null list, possibly empty.
        List<ChatMessage> list = new ArrayList<>();
        if (messages != null) {
            int count = messages.length();
            for (int i = 0; i < count; i++) {
                String message = messages.optString(i);
                if (!TextUtils.isEmpty(message)) {
                    // Name and time come from the "display-name=" and "sent-ts=" tags, the text follows the first " :" after the prefix
                    int indexName = message.indexOf("display-name=");
                    String name = null;
                    // The check is > 0, so a tag at the very start of the line is not read. The
                    // tag also needs a following ';', otherwise name stays null and the line is
                    // dropped.
                    if (indexName > 0) {
                        int indexEnd = message.indexOf(";", indexName);
                        if (indexEnd > indexName && indexEnd < message.length()) {
                            name = message.substring(indexName + "display-name=".length(), indexEnd);
                        }
                    }
                    indexName = message.indexOf("sent-ts=");
                    String millis = null;
                    if (indexName > 0) {
                        int indexEnd = message.indexOf(";", indexName);
                        if (indexEnd > indexName && indexEnd < message.length()) {
                            millis = message.substring(indexName + "sent-ts=".length(), indexEnd);
                        }
                    }
                    int indexSpace = message.indexOf(" ");
                    // Searching from just after the first space skips a " :" that ends the tag
                    // block. For "@display-name=Ann;sent-ts=15;x :u!u@h PRIVMSG #c :hi there", the
                    // first space comes after "x", and the match is " :hi", giving the text "hi
                    // there".
                    indexName = indexSpace < 0 ? -1 : message.indexOf(" :", indexSpace + 1);
                    String text = null;
                    if (indexName > 0) {
                        text = message.substring(indexName + 2);
                    }
                    // A line missing any of name, timestamp or text is skipped silently rather
                    // than added half-filled.
                    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(millis) || TextUtils.isEmpty(text)) {
                        continue;
                    }
                    Logger.info("twiresponejsonparser", "name = " + name + "  msg = " + text + " time = " + millis);
                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.userName = name;
                    chatMessage.message = text;
                    // A non-numeric sent-ts throws NumberFormatException, which ends the whole
                    // parse instead of skipping just that line.
                    chatMessage.timestamp = Long.parseLong(millis);
                    list.add(chatMessage);
                }
            }

        }
        return list;
    }
}
