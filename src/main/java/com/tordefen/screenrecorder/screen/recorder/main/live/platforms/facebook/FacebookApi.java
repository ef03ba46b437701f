/*
 * Static entry point for the Graph API calls behind a live stream. Callback requests are built by
 * get, or by a builder in newLiveRequest, which pairs a path and key/value params with a wrapper
 * that turns the JSON answer into a call on one of the nested callback interfaces. The
 * FacebookLiveCallback returned is the handle that release cancels. getLiveViews, fetchComments
 * and getUserName call execute instead and parse the answer on the spot. The class holds no
 * instance state; its only shared data are the two field lists.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import android.text.TextUtils;

import com.facebook.AccessToken;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbJsonParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookJsonValue;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookGraphRequestBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class FacebookApi {

    /**
     * Joined by joinWithCommas into the fields param of newPagesRequest as
     * "access_token,name,id,picture", so each page comes back with its own access token.
     */
    private static final String[] defaultFields = new String[]{
            "access_token",
            "name",
            "id",
            "picture"
    };
    /**
     * Sent by newGroupSearchRequest as "name,id,picture,privacy".
     */
    private static final String[] pageFields = new String[]{
            "name",
            "id",
            "picture",
            "privacy"
    };

    public interface AuthCallback extends BaseCallback {

        void onAuthResult(String liveVideoId, String liveHostUrl, String liveSecretKey);
    }

    /**
     * Most callback interfaces here extend this one, so each kind of request can end through
     * onFinished; AuthCallbackWrapper calls it when the access token is invalid.
     */
    public interface BaseCallback {

        void onFinished();
    }

    public interface CancelCallback {

        void onCancel();
    }

    public interface ErrorCallback extends BaseCallback {

        void onFailed();
    }

    /**
     * Filled by FbJsonParser.parseComments from a comments answer.
     */
    public static class Response {

        public List<PollItem> entries;
        public String message;
        public int statusCode;
    }

    public interface PagesCallback extends BaseCallback, ProgressCallback {

        void onPagesLoaded(List<FacebookLiveUser> groups);
    }

    /**
     * Takes the handle returned by any new...Request method. Null is ignored, so this may be
     * called before a request was ever made.
     */
    public static void release(FacebookLiveCallback callback) {
        if (callback != null) {
            callback.cancel();
        }
    }

    /**
     * Returns the text between the first "videos/" and the last character, which is always
     * dropped. For example, in "page/videos/123/" the marker is at 5, so start is 12, end is 15
     * and the result is "123". Returns null for a null or empty location, for one without
     * "videos/", or for one with at most one character after it.
     */
    public static String extractVideoId(String location) {
        String subString = null;
        if (!TextUtils.isEmpty(location)) {
            int videoIdStartIndex = location.indexOf("videos/");
            if (videoIdStartIndex != -1) {
                videoIdStartIndex += "videos/".length();
                // The exclusive end is the last index, so the final character, such as a trailing
                // slash, is never part of the result.
                int videoIdEndIndex = location.length() - 1;
                if (videoIdStartIndex < videoIdEndIndex) {
                    subString = location.substring(videoIdStartIndex, videoIdEndIndex);
                }
            }
        }
        return subString;
    }

    public interface PostCallback extends BaseCallback, ProgressCallback {

        void onPostLoaded(FacebookAccount page);
    }

    public interface PostsCallback extends BaseCallback, ProgressCallback {

        void onPostsLoaded(List<FacebookAccount> pages);
    }

    public interface ProgressCallback {

        void onProgress();
    }

    public interface VideoCallback extends BaseCallback, ProgressCallback {

        void onVideoLoaded(FacebookLiveUser group);
    }

    /**
     * The live video's viewer count; 0 when it can't be read.
     */
    public static int getLiveViews(String liveVideoId) {
        // execute hands back the JSON answer directly, not through a callback, and the answer goes
        // to FbJsonParser without a null check.
        return new FbJsonParser(FacebookGraphRequestBuilder.create().setPath(liveVideoId)
                .setParams("fields", "live_views").execute()).getLiveViews();
    }

    private static String joinWithCommas(String... strs) {
        // Null or no arguments give "". Otherwise a comma goes before every element but the first,
        // so {"id","picture"} gives "id,picture".
        if (strs == null || strs.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strs.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(strs[i]);
        }
        return sb.toString();
    }

    public interface SuccessCallback extends BaseCallback, CancelCallback, ProgressCallback {

        void onSuccess(boolean canPost, String groupId);
    }

    /**
     * The group's id and picture.
     */
    public static FacebookLiveCallback newGroupRequest(String groupId, VideoCallback callback) {
        return get(groupId, new VideoCallbackWrapper(callback), "fields", "id,picture");
    }

    /**
     * Params are read as key, value pairs, as in "fields", "id,picture". The wrapper turns the
     * answer into a listener call, and the built request is returned so the caller can pass it to
     * release.
     */
    private static FacebookLiveCallback get(String path, FacebookLiveCallback callback, String... params) {
        return FacebookGraphRequestBuilder.create().setPath(path).setParams(params).setCallback(callback).build();
    }

    /**
     * Creates a live video titled as the session on its graph node, with the stored privacy; a
     * page's live is created with the page's access token. The live that the settings' share
     * created, while it hasn't ended, is titled instead, and gives back its stream address.
     */
    public static FacebookLiveCallback newLiveRequest(FacebookLiveSession session, String description,
                                                      AuthCallback callback, FbErrorHandler.FbErrorCallback errorCallback) {
        // Body of the create request; privacy is the JSON text from FacebookJsonValue, parsed into
        // an object.
        JSONObject body = new JSONObject();
        try {
            body.put("title", session.getTitle()).put("description", description)
                    .put("privacy", new JSONObject(FacebookJsonValue.getAccessTokenJson()));
        } catch (JSONException e) {
            // A JSONException becomes an unchecked IllegalStateException, so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
        // Default target: the session's graph node followed by /live_videos.
        FacebookGraphRequestBuilder builder = FacebookGraphRequestBuilder.create()
                .setPath(session.getGraphPath() + "/live_videos").setBody(body)
                .setCallback(new AuthCallbackWrapper(callback, errorCallback));
        // Runs after the default path is set, so this setPath is the later call. It also asks for
        // the existing live's stream_url.
        if (session.holdsSharedLive()) {
            builder.setPath(session.getLiveVideoId()).setParams("fields", "stream_url");
        }
        // With a page account, that account's token is sent as the access_token param.
        if (session.hasAccount()) {
            builder.setParams("access_token", session.getAccount().accessToken);
        }
        return builder.build();
    }

    public interface TokenCallback extends BaseCallback, ProgressCallback {

        void onTokenReceived(String streamKey);
    }

    public interface UrlCallback extends BaseCallback, ProgressCallback {

        void onUrlReceived(String permalinkUrl);
    }

    /**
     * The live video's comments after the given paging cursor (all of them for none); null when
     * they can't be read.
     */
    public static Response fetchComments(String liveVideoId, String afterCursor) {
        JSONObject response = FacebookGraphRequestBuilder.create().setPath(liveVideoId + "/comments")
                .setParams("after", afterCursor).execute();
        // A null answer gives null, not an empty Response, so callers must check before reading
        // entries.
        return response == null ? null : new FbJsonParser(response).parseComments();
    }

    /**
     * The signed-in account's access token; null when nobody is signed in.
     */
    public static String getAccessToken() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token == null ? null : token.getToken();
    }

    /**
     * The signed-in user's name; "" when it can't be read.
     */
    public static String getUserName() {
        return new FbJsonParser(FacebookGraphRequestBuilder.create().setPath("me")
                .setParams("fields", "name").execute()).getName();
    }

    /**
     * The pages the user manages, each with its own access token.
     */
    public static FacebookLiveCallback newPagesRequest(PostsCallback callback) {
        // me/accounts lists the managed pages, and defaultFields asks for access_token with each
        // one.
        return get("me/accounts", new PostsCallbackWrapper(callback), "fields", joinWithCommas(defaultFields));
    }

    /**
     * The groups whose name holds the given text.
     */
    public static FacebookLiveCallback newGroupSearchRequest(String query, PagesCallback callback) {
        // Three key/value pairs: type=group, q=the query, fields=name,id,picture,privacy.
        return get("search", new PagesCallbackWrapper(callback), "type", "group", "q", query,
                "fields", joinWithCommas(pageFields));
    }

    /**
     * The page's id and picture.
     */
    public static FacebookLiveCallback newPageRequest(String pageId, PostCallback callback) {
        return get(pageId, new PostCallbackWrapper(callback), "fields", "id,picture");
    }

    /**
     * Whether the user may post a live on the given group; the callback gets the id back.
     */
    public static FacebookLiveCallback newCanPostRequest(String groupId, SuccessCallback callback) {
        // groupId is used both as the path and by the wrapper, which hands it back with can_post
        // so the caller can tell answers for different groups apart.
        return get(groupId, new CallbackWithIdWrapper(callback, groupId), "fields", "id,can_post");
    }

    /**
     * The stream key of the live video's stream address.
     */
    public static FacebookLiveCallback newStreamKeyRequest(String liveVideoId, TokenCallback callback) {
        // Only stream_url is requested; TokenCallbackWrapper takes the stream key out of it.
        return get(liveVideoId, new TokenCallbackWrapper(callback), "fields", "stream_url");
    }

    /**
     * The live video's share link.
     */
    public static FacebookLiveCallback newUrlRequest(String id, UrlCallback callback) {
        return get(id, new UrlCallbackWrapper(callback), "fields", "permalink_url");
    }
}
