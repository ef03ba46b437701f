/*
 * Wraps the Twitch REST and chat endpoints the live feature uses in static, fire-and-forget calls.
 * Each method builds a TwitchJsonRequest from apiRoot or tmiRoot plus a fixed path, sets the
 * client id, authorization and caching as needed, and queues it with TwitchRequestManager under
 * the caller's tag. The response lambda parses the JSON with TwitchJsonParser and calls the
 * matching success method. Volley errors, empty channel ids and failed parses all go through
 * notifyError to TwitchErrorHandler. Success paths skip a null callback, and every callback type
 * extends TwitchErrorListener so one error path serves them all.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.helper.TwitchJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchJsonRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.KeyValue;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchAccountManager {
    /**
     * The API and chat hosts; the system properties point them at a server on this machine.
     */
    public static String apiRoot() {
        return System.getProperty("twitch.api.root", "https://api.twitch.tv/");
    }

    /**
     * Both roots end in '/', and the paths below are appended with no leading slash, so an
     * overriding property must keep that trailing slash.
     */
    private static String tmiRoot() {
        return System.getProperty("twitch.tmi.root", "https://tmi.twitch.tv/");
    }

    public static void obtainUser(final String token, final String tag, final TwitchAccountCallback callback) {
        String url = apiRoot() + "kraken/channel";
        // Request method 0 is Volley's GET, sent with a null body.
        TwitchJsonRequest jsonRequest = new TwitchJsonRequest(0,
                url, null, json -> {
            Logger.info("twiapi","obtain user success = " + json.toString());
            UserInfo user = TwitchJsonParser.parseChannel(json);
            // A channel JSON the parser cannot read is reported as an error with a null cause, and
            // onAccount is not called.
            if(user == null) {
                notifyError(callback, null);
                return;
            }
            if(callback != null) {
                callback.onAccount(user);
            }
            Logger.info("twiapi","obtain user = " + user);
        }, error -> {
            Logger.info("twiapi","obtain user error = " + error.toString());
            notifyError(callback, error);
        });
        jsonRequest.setClientId("YOUR_TWITCH_CLIENT_ID");
        // The user's token authorizes this call, and caching is off so each call reaches the
        // server rather than reusing a stored response.
        jsonRequest.setAuthorization(token);
        jsonRequest.setShouldCache(false);
        TwitchRequestManager.addRequest(jsonRequest, tag);
    }

    /**
     * Looks up ingest servers without a user token; unlike the other GET calls here, caching is
     * left at the request's default.
     */
    public static void obtainRtmpServer(final String tag, final StreamUrlCallback callback) {
        String url = apiRoot() + "kraken/ingests";
        TwitchJsonRequest jsonRequest = new TwitchJsonRequest(0,
                url, null, response -> {
            Logger.info("twiapi","obtain rtmp server success = " + response.toString());
            String rtmpUrl = TwitchJsonParser.parseIngestUrl(response);
            // The parsed URL still carries the stream-key placeholder. Trimming keeps only the
            // server part, and a missing placeholder turns it into null, which is then reported as
            // an error.
            rtmpUrl = TwitchAccountManager.trimIngestUrl(rtmpUrl);
            if(TextUtils.isEmpty(rtmpUrl)) {
                Logger.info("twiapi","obtain rtmp server url is null");
                notifyError(callback, null);
            } else if(callback != null) {
                callback.onUrl(rtmpUrl);
            }
        }, error -> {
            Logger.info("twiapi","obtain rtmp server error = " + error.toString());
            notifyError(callback, error);
        });
        jsonRequest.setClientId("YOUR_TWITCH_CLIENT_ID");
        TwitchRequestManager.addRequest(jsonRequest, tag);
    }

    /**
     * Cuts the URL at "/{stream_key}", e.g. "X/app/{stream_key}" becomes "X/app". Empty input, or
     * a URL without the placeholder, returns null rather than the input.
     */
    private static String trimIngestUrl(String sourceUrl) {
        if(!TextUtils.isEmpty(sourceUrl)) {
            int end = sourceUrl.indexOf("/{stream_key}");
            if(end >= 0) {
                return sourceUrl.substring(0, end);
            }
        }
        return null;
    }

    public static void updateLiveInformation(String keyToken, String channelId,
                                             String title, String gameName, String tag, final UpdateCallback callback) {
        // Without a channel id no request is sent, and the caller gets an error with a null cause
        // at once; the viewer and chat calls below do the same.
        if(TextUtils.isEmpty(channelId)) {
            Logger.info("twiapi","updateLiveInformation, channel id is null..");
            notifyError(callback, null);
            return;
        }
        String url = apiRoot() + "kraken/channels/" + channelId;
        Logger.info("twiapi","updateLiveInformation, url = " + url);
        JSONObject post = buildUpdateBody(title, gameName);
        // Method 2 is Volley's PUT. The JSON body carries the new title and game, and
        // setJsonContentType marks the body as JSON.
        TwitchJsonRequest request = new TwitchJsonRequest(2,
                url, post, response -> {
            Logger.info("twiapi","updateLiveInformation success = " + response.toString());
            if(callback != null) {
                callback.onSuccess();
            }
        }, error -> {
            Logger.info("twiapi","updateLiveInformation error = " + error.toString());
            notifyError(callback, error);
        });
        request.setClientId("YOUR_TWITCH_CLIENT_ID");
        request.setAuthorization(keyToken);
        request.setJsonContentType();
        TwitchRequestManager.addRequest(request, tag);
    }

    /**
     * A null or empty title or game becomes "", so both keys are present. E.g. title "Speedrun"
     * with no game gives {"channel":{"status":"Speedrun","game":""}}. A JSONException is only
     * printed, and whatever was built is returned.
     */
    private static JSONObject buildUpdateBody(String title, String gameName) {
        JSONObject post = new JSONObject();
        JSONObject channel = new JSONObject();

        if(TextUtils.isEmpty(title)) {
            title = "";
        }
        if(TextUtils.isEmpty(gameName)) {
            gameName = "";
        }

        try {
            channel.put("status", title);
            channel.put("game", gameName);
            post.put("channel", channel);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.info("twiapi","gene Post Json obj = " + post.toString());
        return post;
    }

    public static void obtainViewerCount(String channelId, String tag,
                                         final ViewerCountCallback callback) {
        if(TextUtils.isEmpty(channelId)) {
            Logger.info("twiapi","obtainViewerCounts, channel id is null..");
            notifyError(callback, null);
            return;
        }
        String url = apiRoot() + "kraken/streams/" + channelId;
        TwitchJsonRequest jsonRequest = new TwitchJsonRequest(0,
                url, null, response -> {
            Logger.info("twiapi","obtain viewer count success = " + response.toString());
            // The count is a plain int from the parser and goes to onCount with no check.
            int count = TwitchJsonParser.parseViewerCount(response);
            if(callback != null) {
                callback.onCount(count);
            }
            Logger.info("twiapi","obtain viewer count = " + count);
        }, error -> {
            Logger.info("twiapi","obtain viewer count error = " + error.toString());
            notifyError(callback, error);
        });
        jsonRequest.setClientId("YOUR_TWITCH_CLIENT_ID");
        jsonRequest.setShouldCache(false);
        TwitchRequestManager.addRequest(jsonRequest, tag);
    }

    public static void obtainChatMessages(String channelId, String tag,
                                          final ChatListCallback callback) {
        Logger.info("twiapi","obtainChatMessages------");
        if(TextUtils.isEmpty(channelId)) {
            Logger.info("twiapi","obtainChatMessages, channel id is null..");
            notifyError(callback, null);
            return;
        }
        // Chat history comes from the chat host rather than apiRoot, asking for 50 recent
        // messages; no client id is set on this request.
        String url = tmiRoot() + "api/rooms/" + channelId +
                "/recent_messages?count=50";
        TwitchJsonRequest jsonRequest = new TwitchJsonRequest(0,
                url, null, response -> {
            Logger.info("twiapi","obtainChatMessages = " + response);
            List<ChatMessage> list = TwitchJsonParser.parseChatMessages(response);
            // A null parse result is reported as an error with a null cause.
            if(list == null) {
                notifyError(callback, null);
                return;
            }
            if(callback != null) {
                callback.onMessages(list);
            }
        }, error -> {
            Logger.info("twiapi","obtainChatMessages error = " + error.toString());
            notifyError(callback, error);
        });
        jsonRequest.setShouldCache(false);
        TwitchRequestManager.addRequest(jsonRequest, tag);
    }

    public static void searchGame(String game, String tag, final GameListCallback callback) {
        Logger.info("twiapi","searchGame------");
        // Encode the query so characters such as '&' or '#' cannot alter the request URL
        String query = game;
        if(game != null) {
            try {
                query = URLEncoder.encode(game, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String origin = apiRoot() + "kraken/search/games?query=" + query;
        Logger.info("twiapi","origin url = " + origin);
        // URLEncoder already turns spaces in the game into '+', e.g. "Dota 2" into "Dota+2". This
        // replace therefore changes only spaces elsewhere in the URL, such as in an overridden
        // root, or in the raw game if encoding failed.
        String url = origin.replace(" ", "+");
        Logger.info("twiapi","search url = " + url);
        TwitchJsonRequest jsonRequest = new TwitchJsonRequest(0,
                url, null, response -> {
            Logger.info("twiapi","searchGame = " +  response);
            List<KeyValue> list = TwitchJsonParser.parseGames(response);
            if(list == null) {
                notifyError(callback, null);
                return;
            }
            if(callback != null) {
                callback.onGames(list);
            }
        }, error -> {
            Logger.info("twiapi","searchGame error = " + error.toString());
            notifyError(callback, error);
        });
        jsonRequest.setShouldCache(false);
        jsonRequest.setClientId("YOUR_TWITCH_CLIENT_ID");
        TwitchRequestManager.addRequest(jsonRequest, tag);
    }

    /**
     * Every failure path ends here. error is null when the failure was found locally (an empty id
     * or an unusable response) rather than reported by Volley, and TwitchErrorHandler decides what
     * reaches the callback.
     */
    private static void notifyError(TwitchErrorListener callback, VolleyError error) {
        TwitchErrorHandler.handleError(error, callback);
    }

    /**
     * The shared error method of every callback type below, which lets notifyError accept any of
     * them.
     */
    public interface TwitchErrorListener {
        void onError(int errorCode, VolleyError error);
    }

    public interface TwitchAccountCallback extends TwitchErrorListener {
        void onAccount(UserInfo user);
    }

    public interface StreamUrlCallback extends TwitchErrorListener {
        void onUrl(String url);
    }

    public interface UpdateCallback extends TwitchErrorListener {
        void onSuccess();
    }

    public interface ViewerCountCallback extends TwitchErrorListener {
        void onCount(int count);
    }

    public interface ChatListCallback extends TwitchErrorListener {
        void onMessages(List<ChatMessage> list);
    }

    public interface GameListCallback extends TwitchErrorListener {
        void onGames(List<KeyValue> list);
    }
}
