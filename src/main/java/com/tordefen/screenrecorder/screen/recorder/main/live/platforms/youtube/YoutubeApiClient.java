/*
 * Wraps the YouTube Data API client for lookups: video details mapped into LiveVideoInfo2, comment
 * threads and their replies, live chat messages, and channel details mapped into ChannelInfo.
 * Every public method goes through getYouTubeService, which builds one YouTube client on first use
 * and keeps it in a static field. Each request adds API_KEY itself. After a request returns
 * successfully, the method records a cost with CostStats under its own label. getVideoInfo and
 * getChannelInfo catch IOException and return null, while the three list methods let it reach the
 * caller.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.ChannelStatistics;
import com.google.api.services.youtube.model.CommentListResponse;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoLiveStreamingDetails;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.LiveVideoInfo2;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.util.List;

public class YoutubeApiClient {

    private static final String TAG_YOUTUBE_API = "Ytbawa";

    /**
     * Set as the key on every request built in this class.
     */
    private static final String API_KEY = "YOUR_YOUTUBE_API_KEY";

    private static YouTube youtubeService;

    /**
     * Creates the client on the first call and returns the same instance afterwards. The
     * credential has only a JSON factory and a transport set, so requests identify themselves
     * through the key each method adds.
     */
    private static YouTube getYouTubeService() {
        if (youtubeService == null) {
            GoogleCredential.Builder builder = new GoogleCredential.Builder();
            builder.setJsonFactory(JacksonFactory.getDefaultInstance());
            builder.setTransport(AndroidHttp.newCompatibleTransport());
            final GoogleCredential credential = builder.build();
            youtubeService = new YouTube.Builder(
                    AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), credential)
                    .setApplicationName(DuRecorderApplication.getAppContext().getPackageName())
                    // The system property "youtube.api.root" points the client at another server.
                    .setRootUrl(System.getProperty("youtube.api.root", YouTube.DEFAULT_ROOT_URL))
                    .build();
        }
        return youtubeService;
    }

    /**
     * Returns null when videoId is empty, when the request cannot be built or executed, or when
     * the response has no item list. Otherwise it returns a LiveVideoInfo2 preset with language
     * "en", type 1 and the given id, even if that list is empty. Each video's fields overwrite the
     * previous one's, so when several videos come back the last one wins.
     */
    public static LiveVideoInfo2 getVideoInfo(String videoId) {
        LiveVideoInfo2 liveVideoInfo = null;
        if (TextUtils.isEmpty(videoId)) {
            return null;
        }

        YouTube.Videos.List videoRequest = null;
        try {
            // The parts named here decide which sub-objects the response fills in; snippet,
            // statistics and liveStreamingDetails are the ones read below.
            videoRequest = getYouTubeService().videos().list(
                    "snippet,contentDetails,statistics,liveStreamingDetails");
            videoRequest.setId(videoId);
        } catch (IOException e) {
            return liveVideoInfo;
        }
        videoRequest.setKey(API_KEY);

        VideoListResponse response = null;
        try {
            response = videoRequest.execute();
        } catch (IOException e) {
            return liveVideoInfo;
        }
        List<Video> videoList = response.getItems();
        if (videoList != null) {
            liveVideoInfo = new LiveVideoInfo2();
            liveVideoInfo.language = "en";
            liveVideoInfo.type = 1;
            liveVideoInfo.videoId = videoId;
            for (int i = 0; i < videoList.size(); i++) {
                Video video = videoList.get(i);
                if (null != video) {
                    VideoSnippet videoSnippet = video.getSnippet();
                    VideoStatistics videoStatistics = video.getStatistics();
                    VideoLiveStreamingDetails liveStreamingDetails
                            = video.getLiveStreamingDetails();
                    if (null != videoSnippet) {
                        liveVideoInfo.title = videoSnippet.getTitle();
                        ThumbnailDetails thumbnailDetails = videoSnippet.getThumbnails();
                        if (thumbnailDetails != null) {
                            // Only the high-size thumbnail is used; if it is absent, thumbnailUrl
                            // is left as it was.
                            Thumbnail thumbnail = thumbnailDetails.getHigh();
                            if (thumbnail != null) {
                                liveVideoInfo.thumbnailUrl = thumbnail.getUrl();
                            }
                        }
                        liveVideoInfo.channelId = videoSnippet.getChannelId();
                        liveVideoInfo.channelTitle = videoSnippet.getChannelTitle();
                        // Broadcast state: 0 = none, 1 = live, 2 = upcoming
                        String liveBroadcastContent = videoSnippet.getLiveBroadcastContent();
                        // Any other value, including null, leaves status unchanged.
                        if (TextUtils.equals(liveBroadcastContent, "none")) {
                            liveVideoInfo.status = 0;
                        } else if (TextUtils.equals(liveBroadcastContent, "live")) {
                            liveVideoInfo.status = 1;
                        } else if (TextUtils.equals(liveBroadcastContent, "upcoming")) {
                            liveVideoInfo.status = 2;
                        }
                    }
                    if (null != videoStatistics) {
                        liveVideoInfo.viewCount = videoStatistics.getViewCount();
                        liveVideoInfo.likeCount = videoStatistics.getLikeCount();
                    }
                    if (null != liveStreamingDetails) {
                        liveVideoInfo.concurrentViewers = liveStreamingDetails.getConcurrentViewers();
                    }
                }
            }
        }
        // Reached only after execute returned, so response is non-null here. The cost of 9 is
        // counted once per successful call, even when no video matched.
        Logger.info(TAG_YOUTUBE_API, response.toString());
        CostStats.addCost(1, "video_list", 9);
        return liveVideoInfo;
    }

    /**
     * Fetches one page of up to 10 top-level comment threads, with their snippets and included
     * replies, in plain text. Pass a previous response's next page token to continue. An
     * IOException from execute propagates before any cost is recorded.
     */
    public static CommentThreadListResponse listCommentThreads(String videoId, String pageToken)
            throws IOException {
        YouTube.CommentThreads.List commentThreadsRequest =
                getYouTubeService().commentThreads().list("snippet,replies");
        CommentThreadListResponse commentThreadListResponse = commentThreadsRequest.setVideoId(videoId)
                .setTextFormat("plainText").setMaxResults(10l).setPageToken(pageToken).setKey(API_KEY)
                .execute();
        CostStats.addCost(1, "comments_threads", 5);
        return commentThreadListResponse;
    }

    /**
     * Fetch replies to a top-level comment.
     *
     * @param parentId The parent's comment id.
     */
    public static CommentListResponse listComments(String parentId)
            throws IOException {
        YouTube.Comments.List commentsRequest =
                getYouTubeService().comments().list("snippet");
        // Fetches a single page of at most 100 replies. No page token is set, so replies beyond
        // that first page are never requested.
        CommentListResponse commentListResponse =
                commentsRequest.setParentId(parentId).setTextFormat("plainText").
                        setMaxResults(100l).setKey(API_KEY).execute();
        CostStats.addCost(1, "comments_list", 2);
        return commentListResponse;
    }

    /**
     * Returns null only if getYouTubeService yields null. Otherwise it executes one page request
     * for the chat, and an IOException reaches the caller without a cost being recorded.
     */
    public static LiveChatMessageListResponse listLiveChatMessages(
            String liveChatId, String nextPageToken) throws IOException {
        LiveChatMessageListResponse listResponse = null;
        YouTube service = getYouTubeService();
        if (null == service) {
            return listResponse;
        }
        String part = "snippet,authorDetails";
        // The fields mask trims each message to its id, chosen author details, and the snippet's
        // display text, Super Chat details and publish time. At the top level it keeps
        // nextPageToken, page info and pollingIntervalMillis.
        String fields = "items(id,authorDetails(channelId,displayName,"
                + "isChatModerator,isChatOwner,isChatSponsor,profileImageUrl),"
                + "snippet(displayMessage,superChatDetails,publishedAt)),"
                + "nextPageToken,pageInfo(totalResults,resultsPerPage),pollingIntervalMillis";
        Logger.info(TAG_YOUTUBE_API, "CHAT ID:" + liveChatId +
                ", NEXT PAGE:" + nextPageToken);
        YouTube.LiveChatMessages.List request = service.liveChatMessages().list(liveChatId, part);
        listResponse = request.setPageToken(nextPageToken).setFields(fields)
                .setKey(API_KEY).execute();
        CostStats.addCost(1, "livechatmsg_list", 5);
        return listResponse;
    }

    /**
     * Looks up a channel by id and maps the first returned channel into ChannelInfo. Returns null
     * when the service is missing, when the response holds no channels, when the first channel has
     * no snippet, or on IOException.
     */
    public static ChannelInfo getChannelInfo(String channelId) {
        YouTube service = getYouTubeService();
        ChannelInfo channelInfo = null;
        if (null == service) {
            Logger.info(TAG_YOUTUBE_API, "youtube is Null");
            return null;
        } else {
            channelInfo = new ChannelInfo();
            try {
                YouTube.Channels.List request = service.channels().list("snippet,statistics");
                request.setKey(API_KEY);
                request.setId(channelId);
                ChannelListResponse execute = request.execute();
                List<Channel> channels = execute.getItems();
                if (null == channels || channels.size() < 1) {
                    Logger.info(TAG_YOUTUBE_API, "channels is null or channels size < 1"
                            + channels);
                    return null;
                }
                Channel channel = channels.get(0);
                ChannelSnippet snippet = channel.getSnippet();
                if (null == snippet) {
                    Logger.info(TAG_YOUTUBE_API, "snippet is null");
                    return null;
                }
                channelInfo.channelId = channelId;
                channelInfo.title = snippet.getTitle();
                ThumbnailDetails thumbnails = snippet.getThumbnails();
                Thumbnail thumbnail = null;
                if (null != thumbnails) {
                    // Uses the default-size thumbnail; thumbnailUrl becomes null when the channel
                    // has no thumbnails or no default entry.
                    thumbnail = thumbnails.getDefault();
                }
                channelInfo.thumbnailUrl = (null != thumbnail) ? thumbnail.getUrl() : null;
                channelInfo.description = snippet.getDescription();
                ChannelStatistics statistics = channel.getStatistics();
                if (null != statistics) {
                    // When the channel hides its subscriber count, subscriberCount is set to 0
                    // instead of being read from the statistics.
                    channelInfo.subscriberCountHidden = statistics.getHiddenSubscriberCount();
                    if (channelInfo.subscriberCountHidden) {
                        channelInfo.subscriberCount = 0;
                    } else {
                        channelInfo.subscriberCount = statistics.getSubscriberCount().longValue();
                    }
                }
                // The cost is recorded only when parsing reaches this point; early null returns
                // and IOException skip it.
                CostStats.addCost(1, "channel_list", 5);
            } catch (IOException e) {
                Logger.info(TAG_YOUTUBE_API, "IOException:" + e);
                channelInfo = null;
            }
            return channelInfo;
        }
    }

    /**
     * Plain holder filled by getChannelInfo. When the response has no statistics, the defaults
     * stay in place: a count of 0 marked as hidden.
     */
    public static class ChannelInfo {
        public String channelId;
        public String title;
        public String thumbnailUrl;
        public String description;
        public long subscriberCount = 0;
        public boolean subscriberCountHidden = true;
    }
}
