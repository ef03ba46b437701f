package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;

import java.util.List;

/**
 * Static entry points for Facebook live requests, plus the callback interfaces that request
 * results are delivered through.
 */
public class FacebookApi {

    private static final String[] defaultFields = new String[]{
            "access_token",
            "name",
            "id",
            "picture"
    };
    private static final String[] pageFields = new String[]{
            "name",
            "id",
            "picture",
            "privacy"
    };

    public interface AuthCallback extends BaseCallback {

        void onAuthResult(String accessToken, String expirationYear, String expirationMonth);
    }

    /**
     * Every result callback extends this, so implementors must handle onFinished alongside their
     * result method.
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
     * Plain result holder; status, message and entries are public mutable fields with no defaults
     * beyond Java's.
     */
    public static class Response {

        public List<PollItem> entries;
        public String message;
        public int statusCode;
    }

    /**
     * Along with onFinished, implementors must also handle onProgress from ProgressCallback.
     */
    public interface PagesCallback extends BaseCallback, ProgressCallback {

        void onPagesLoaded(List<FacebookLiveUser> friends);
    }

    /**
     * A null callback is accepted and ignored, so this may be called on a request that was never
     * created.
     */
    public static void release(FacebookLiveCallback callback) {
        if (callback != null) {
            callback.cancel();
        }
    }

    /**
     * Returns the text between "videos/" and the last character, which is always dropped. For
     * "a/videos/123/", start is 2+7=9, end is 13-1=12, giving "123". Returns null for null or
     * empty input, no marker, or nothing left between.
     */
    public static String extractVideoId(String location) {
        String subString = null;
        if (!TextUtils.isEmpty(location)) {
            int videoIdStartIndex = location.indexOf("videos/");
            if (videoIdStartIndex != -1) {
                videoIdStartIndex += "videos/".length();
                int videoIdEndIndex = location.length() - 1;
                // Needs at least one character before the final one. For "videos/1" start and end
                // are both 7, so null is returned.
                if (videoIdStartIndex < videoIdEndIndex) {
                    subString = location.substring(videoIdStartIndex, videoIdEndIndex);
                }
            }
        }
        return subString;
    }

    public interface PostCallback extends BaseCallback, ProgressCallback {

        void onPostLoaded(FacebookAccount liveFeedItem);
    }

    public interface PostsCallback extends BaseCallback, ProgressCallback {

        void onPostsLoaded(List<FacebookAccount> liveFeedItemList);
    }

    public interface ProgressCallback {

        void onProgress();
    }

    public interface VideoCallback extends BaseCallback, ProgressCallback {

        void onVideoLoaded(FacebookLiveUser token);
    }

    public static int getStatusCode(String message) {
        return 0;
    }

    private static String joinWithCommas(String... strs) {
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

    /**
     * The only callback that also receives onCancel, along with onProgress and onFinished.
     */
    public interface SuccessCallback extends BaseCallback, CancelCallback, ProgressCallback {

        void onSuccess(boolean isSuccess, String errorMessage);
    }

    public static FacebookLiveCallback newVideoRequest(String id, VideoCallback callback) {
        return null;
    }

    public interface TokenCallback extends BaseCallback, ProgressCallback {

        void onTokenReceived(String protocolVersion);
    }

    public interface UrlCallback extends BaseCallback, ProgressCallback {

        void onUrlReceived(String streamUrl);
    }

    public static Response fetchResponse(String url, String accessToken) {
        return null;
    }

    public static String getAccessToken() {
        return null;
    }

    public static String getGraphVersion() {
        return null;
    }

    public static FacebookLiveCallback newCommentsRequest(PostsCallback callback) {
        return null;
    }

    public static FacebookLiveCallback newFriendsRequest(String id, PagesCallback callback) {
        return null;
    }

    public static FacebookLiveCallback newPostRequest(String accountId, PostCallback callback) {
        return null;
    }

    public static FacebookLiveCallback newStatusRequest(String status, SuccessCallback callback) {
        return null;
    }

    public static FacebookLiveCallback newTokenRequest(String accessToken, TokenCallback callback) {
        return null;
    }

    public static FacebookLiveCallback newUrlRequest(String id, UrlCallback callback) {
        return null;
    }
}
