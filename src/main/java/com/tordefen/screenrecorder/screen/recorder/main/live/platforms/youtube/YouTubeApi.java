/*
 * Wraps the YouTube Data API client for live streaming. It finds and reconfigures the account's
 * persistent broadcast, reads its status, viewer count and ingestion address, and moves it between
 * lifecycle states. It also reads, sends and deletes live chat messages, and handles comments,
 * subscriptions, channel lookup and thumbnail upload. Requests reach the API through getYouTube,
 * which lazily builds one shared client from the login manager's credential and keeps it in a
 * static field until refreshService rebuilds it. Most calls return null, 0 or false when no
 * credential exists, while the comment, subscription and channel calls throw an IOException saying
 * no login; each request runs synchronously through execute() and blocks the calling thread.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube;

import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.ChannelProfileDetails;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageAuthorDetails;
import com.google.api.services.youtube.model.LiveChatMessageListResponse;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatModerator;
import com.google.api.services.youtube.model.LiveChatModeratorSnippet;
import com.google.api.services.youtube.model.LiveChatSuperChatDetails;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.ResourceId;
import com.google.api.services.youtube.model.Subscription;
import com.google.api.services.youtube.model.SubscriptionListResponse;
import com.google.api.services.youtube.model.SubscriptionSnippet;
import com.google.api.services.youtube.model.ThumbnailSetResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoLiveStreamingDetails;
import com.google.api.services.youtube.model.VideoSnippet;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.ApiErrorWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.AppNameTags;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class YouTubeApi {
    private static final String TAG = "YouTubeApi";

    /**
     * Shared client, null until a credential exists. While it stays null, getYouTube retries
     * creation on every call, so a later login is picked up even without refreshService.
     */
    private static YouTube youTube;

    /**
     * Creates the client on first use and returns the cached one afterwards; returns null when no
     * credential is available.
     */
    private static YouTube getYouTube() {
        if (youTube == null) {
            youTube = createYouTube();
        }
        return youTube;
    }

    /**
     * Builds a client from the login manager's credential with the Android-compatible HTTP
     * transport and Jackson JSON parsing. It returns null without a credential, so every caller
     * treats null as logged out.
     */
    private static YouTube createYouTube() {
        YouTubeLoginManager loginManager = YouTubeLoginManager.getInstance(DuRecorderApplication
                .getAppContext());
        HttpRequestInitializer credential = loginManager.getCredential();
        if (credential == null) {
            return null;
        }
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The app's package name is sent as the application name on each request.
        return new YouTube.Builder(transport, jsonFactory, credential)
                .setApplicationName(DuRecorderApplication.getAppContext().getPackageName())
                // The system property "youtube.api.root" points the client at another server.
                .setRootUrl(System.getProperty("youtube.api.root", YouTube.DEFAULT_ROOT_URL))
                .build();
    }

    /**
     * Rebuilds the shared client unconditionally and replaces any cached one, so a changed or
     * removed credential takes effect; the field becomes null when no credential is left.
     */
    public static void refreshService() {
        youTube = createYouTube();
    }

    /**
     * Builds the client as a side effect if it is not cached yet. True means a credential was
     * found locally, not that the server has accepted it.
     */
    public static boolean isLoggedIn() {
        return getYouTube() != null;
    }

    /**
     * Lists the signed-in user's broadcasts of type persistent with the id, snippet,
     * contentDetails and status parts, and returns the first one. Returns null when logged out or
     * when none comes back; a missing client is also logged as a failed persistent create, so
     * analytics see the cause.
     */
    public static LiveBroadcast getPersistentBroadcast() throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            LiveEventLogger.logCreateMode("persistent", false, "ytbNull");
            return null;
        }
        // The cost entry is recorded before execute, so it is counted even when the request
        // throws.
        CostStats.addCost(1, "liveboardcast_live", 9);

        YouTube.LiveBroadcasts.List liveBroadcastRequest = youTube.liveBroadcasts().list
                ("id,snippet,contentDetails,status").setMine(true).setBroadcastType("persistent");
        LiveBroadcastListResponse returnedBroadcasts =
                liveBroadcastRequest.execute();
        // size() counts the fields set on the response object, because the library's JSON models
        // are maps; the item list itself is checked separately below.
        if (returnedBroadcasts != null && returnedBroadcasts.size() > 0) {
            List<LiveBroadcast> broadcasts = returnedBroadcasts.getItems();
            if (broadcasts != null && broadcasts.size() > 0) {
                // Only the first persistent broadcast is used; any others are ignored.
                LiveBroadcast broadcast = broadcasts.get(0);
                handleBroadcast(broadcast);
                return broadcast;
            }
        }

        return null;
    }

    private static void handleBroadcast(LiveBroadcast broadcast) {
    }

    /**
     * Sends the given broadcast with the id, snippet, contentDetails and status parts and returns
     * the server's updated copy. The object must carry its id. Returns null when logged out.
     */
    public static LiveBroadcast updateBroadcast(LiveBroadcast liveBroadcast) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }
        CostStats.addCost(1, "liveboardcast_update", 57);
        YouTube.LiveBroadcasts.Update update = youTube.liveBroadcasts().update
                ("id,snippet,contentDetails,status", liveBroadcast);

        return update.execute();
    }

    /**
     * Fetches only id and status for one broadcast and returns its lifecycle status string, such
     * as the live value that stopStreaming checks for. Returns null when logged out, when nothing
     * is found, or when the status part is missing.
     */
    public static String getBroadcastStatus(String broadcastId) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }
        YouTube.LiveBroadcasts.List liveBroadcastRequest = youTube.liveBroadcasts().list("id,status")
                .setId(broadcastId);
        LiveBroadcastListResponse returnedBroadcasts = liveBroadcastRequest.execute();

        if (returnedBroadcasts != null) {
            List<LiveBroadcast> broadcasts = returnedBroadcasts.getItems();
            if (broadcasts != null && broadcasts.size() > 0) {
                LiveBroadcast broadcast = broadcasts.get(0);
                if (broadcast != null) {
                    LiveBroadcastStatus status = broadcast.getStatus();
                    if (status != null) {
                        String lifeCycleStatus = status.getLifeCycleStatus();
                        Logger.info(TAG, "new broadcast status:" + lifeCycleStatus);
                        return lifeCycleStatus;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Reads the concurrent viewer count from the video resource that has the broadcast's id.
     * Returns 0 when logged out, when the video or its live details are missing, or when no count
     * is reported, so 0 does not prove an empty audience.
     */
    public static int getLiveViewCount(String broadcastId) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return 0;
        }

        Logger.info(TAG, "poll view count:" + broadcastId);
        YouTube.Videos.List request = youTube.videos().list
                ("liveStreamingDetails").setId(broadcastId);
        VideoListResponse response = request.execute();
        if (response != null) {
            List<Video> videos = response.getItems();
            if (videos != null && videos.size() > 0) {
                Video video = videos.get(0);
                if (video != null) {
                    VideoLiveStreamingDetails details = video.getLiveStreamingDetails();
                    Logger.info(TAG, "live streaming details:" + details);
                    if (details != null) {
                        BigInteger liveViewCount = details.getConcurrentViewers();
                        Logger
                                .info(TAG, "count:" + liveViewCount);
                        if (liveViewCount != null) {
                            return liveViewCount.intValue();
                        }

                    }
                }
            }
        }

        return 0;
    }

    /**
     * Ensures the video with the given id carries tags. It reads the snippet and returns true at
     * once if the current tags already contain every tag from AppNameTags.buildTags. Otherwise it
     * replaces the tag list with the given tags and writes the snippet back, returning true only
     * when the tags the server returns include all the given ones.
     */
    public static boolean addTagsToVideo(String broadId, List<String> tags) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return false;
        }

        Logger.info(TAG, "tag in video:" + broadId);
        CostStats.addCost(1, "video_list", 3);
        YouTube.Videos.List request = youTube.videos().list("snippet").setId(broadId);
        Video video;
        VideoListResponse response = request.execute();
        if (response == null) {
            return false;
        }

        List<Video> videos = response.getItems();
        if (videos == null || videos.size() < 1) {
            return false;
        }

        video = videos.get(0);
        if (video == null) {
            return false;
        }

        VideoSnippet snippet = video.getSnippet();
        Logger.info(TAG, "snippet:" + snippet);
        if (snippet != null) {
            // videoId is taken from the category id and cate from the title. Both must be
            // non-empty before the update is sent, otherwise the method returns false.
            String videoId = snippet.getCategoryId();
            String cate = snippet.getTitle();
            Logger.info(TAG, "snippet title:" + cate + "categoryId:" + videoId);
            List<String> videoTags = snippet.getTags();

            // The existing-tag check compares against AppNameTags.buildTags, not the tags
            // argument. Example: existing tags [a, b, c] and built tags [a, b] return true with no
            // update call, even when the argument differs.
            if (videoTags != null && videoTags.size() > 0 && videoTags.containsAll(AppNameTags
                    .buildTags(DuRecorderApplication.getAppContext()))) {
                Logger.info(TAG, "tags in video exist.");
                return true;
            }

            if (TextUtils.isEmpty(videoId) || TextUtils.isEmpty(cate)) {
                return false;
            }

            // Sets the tags through the generic key setter, replacing any existing tags rather
            // than merging with them.
            snippet.set("tags", tags);
            video.setSnippet(snippet);

            CostStats.addCost(1, "video_update", 53);
            YouTube.Videos.Update update = youTube.videos().update
                    ("snippet", video);
            // The update sends only the snippet part, so the title and category id read above go
            // back unchanged along with the new tags.
            Video updateVideo = update.execute();
            if (updateVideo != null) {
                VideoSnippet videoSnippet = updateVideo.getSnippet();
                if (videoSnippet != null) {
                    List<String> returnTags = videoSnippet.getTags();
                    Logger.info(TAG, "update video, tags:" + returnTags);
                    if (returnTags != null && returnTags.containsAll(tags)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the lifecycle first and moves the broadcast to complete only when it is live. In any
     * other state, or when logged out and the status is null, nothing is sent. The method costs
     * one status read plus at most one transition.
     */
    public static void stopStreaming(String broadcastId) throws IOException {
        String state = getBroadcastStatus(broadcastId);
        Logger.info(TAG, "stop streaming,broadcast id:"
                + broadcastId + " \n status:" + state);
        if (TextUtils.equals("live", state)) {
            transitionBroadcast(broadcastId, "complete");
        }
    }

    /**
     * Returns a two-element array from the stream's cdn part: the ingestion address at index 0 and
     * the stream name at index 1. Returns null when logged out or when any level of the response
     * is missing.
     */
    public static String[] getIngestionInfo(String streamId) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }


        YouTube.LiveStreams.List liveStreamRequest = youTube.liveStreams().list
                ("cdn").setId(streamId);

        CostStats.addCost(1, "livestream_cdn", 3);
        LiveStreamListResponse returnedStreams = liveStreamRequest.execute();
        if (returnedStreams != null) {
            List<LiveStream> streams = returnedStreams.getItems();
            if (streams != null && streams.size() > 0) {
                LiveStream stream = streams.get(0);
                if (stream != null) {
                    handleStream(stream);
                    CdnSettings cdnSettings = stream.getCdn();
                    if (cdnSettings != null) {
                        IngestionInfo ingestionInfo = cdnSettings.getIngestionInfo();
                        if (ingestionInfo != null) {
                            return new String[]{ingestionInfo.getIngestionAddress(), ingestionInfo.getStreamName()};
                        }
                    }
                }
            }
        }

        return null;
    }

    private static void handleStream(LiveStream stream) {

    }

    /**
     * Asks the server to move the broadcast to the given target status, such as complete, and
     * returns the lifecycle status the server reports afterwards. Returns null when logged out or
     * when nothing comes back. A transition the server refuses surfaces as an IOException from
     * execute.
     */
    public static String transitionBroadcast(String broadcastId, String status) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }
        Logger.info(TAG, "transition status : " + status);
        YouTube.LiveBroadcasts.Transition liveBroadcastTransition =
                youTube.liveBroadcasts().transition(status, broadcastId, "status");
        CostStats.addCost(1, "liveboardcast_trans", 53);
        LiveBroadcast returnedBroadcast = liveBroadcastTransition.execute();

        if (returnedBroadcast != null) {
            Logger.info(TAG, "\n------------------transition-returnedBroadcast------------------------");

            handleBroadcast(returnedBroadcast);
            Logger.info(TAG, "\n-----------------------------------------------------------------");
            return returnedBroadcast.getStatus().getLifeCycleStatus();
        } else {
            return null;
        }

    }

    /**
     * Returns the live chat id from the persistent broadcast's snippet, which listChatMessages and
     * sendChatMessage need. Returns null when logged out or when any layer of the response is
     * missing.
     */
    public static String getPersistentBroadcastTitle() throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }
        YouTube.LiveBroadcasts.List liveBroadcastRequest = youTube.liveBroadcasts().list
                ("id, snippet").setMine(true).setBroadcastType("persistent");

        LiveBroadcastListResponse returnedBroadcasts = liveBroadcastRequest.execute();
        if (returnedBroadcasts != null && returnedBroadcasts.size() > 0) {
            List<LiveBroadcast> list = returnedBroadcasts.getItems();
            if (list != null && list.size() > 0) {
                LiveBroadcast broadcast = list.get(0);
                if (broadcast != null) {
                    LiveBroadcastSnippet broadcastSnippet = broadcast.getSnippet();
                    if (broadcastSnippet != null) {
                        return broadcastSnippet.getLiveChatId();
                    }
                }

            }
        }

        return null;
    }

    /**
     * One page of chat results. messages may be null; nextPageToken is passed back to
     * listChatMessages to fetch the following page; pollingIntervalMillis is the wait the server
     * reports before that next call; totalResults falls back to 0 when the response has no page
     * info.
     */
    public static class ChatMessagesPage {
        public List<LiveChatMessage> messages;
        public long pollingIntervalMillis;
        public String nextPageToken;
        public int totalResults;
    }

    /**
     * Fetches one page of chat for the given chat id, starting from pageToken (null for the first
     * page), and logs each message in readable form. The fields filter trims the response to the
     * author flags, display text, super chat details and paging data that this code and
     * formatChatMessage read. Returns null when logged out; if the response is null, the page
     * keeps its default field values.
     */
    public static ChatMessagesPage listChatMessages(String chatId,
                                                    String pageToken) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }
        Logger.info(TAG, "CHAT ID:" + chatId +
                ", NEXT PAGE:" + pageToken);
        CostStats.addCost(1, "livechatmsg_list", 5);

        YouTube.LiveChatMessages.List request = youTube.liveChatMessages().list(
                chatId, "snippet" + "," + "authorDetails").setPageToken(pageToken)
                .setFields("items(authorDetails(channelId,displayName,isChatModerator," +
                        "isChatOwner,isChatSponsor,profileImageUrl),snippet(displayMessage," +
                        "superChatDetails,publishedAt)),nextPageToken,pageInfo(totalResults," +
                        "resultsPerPage),pollingIntervalMillis");

        LiveChatMessageListResponse response = request.execute();
        ChatMessagesPage page = new ChatMessagesPage();
        if (response != null) {
            PageInfo pageInfo = response.getPageInfo();
            if (pageInfo != null) {
                page.totalResults = pageInfo.getTotalResults();
            } else {
                page.totalResults = 0;
            }
            page.nextPageToken = response.getNextPageToken();

            page.pollingIntervalMillis = response.getPollingIntervalMillis();

            Logger.info(TAG, "Total:" + page.totalResults + ", pollingMills:" + page
                    .pollingIntervalMillis + "nextPgToken:" + page.nextPageToken);
            // The list is handed to the caller as is; the loop below only logs messages and
            // neither filters nor changes them.
            page.messages = response.getItems();
            if (page.messages != null) {
                List<LiveChatMessage> messages = page.messages;
                if (messages != null) {
                    for (int i = 0; i < messages.size(); i++) {
                        LiveChatMessage chatMessage = messages.get(i);
                        if (chatMessage != null) {
                            LiveChatMessageSnippet snippet = chatMessage.getSnippet();
                            String chatMsg = formatChatMessage(snippet.getDisplayMessage(),
                                    chatMessage.getAuthorDetails(),
                                    snippet.getSuperChatDetails());
                            Logger.info(TAG, chatMsg);
                        }
                    }
                }
            }
        }

        return page;
    }

    /**
     * Posts a plain text message to the chat with the given id and returns the created message as
     * the server echoes it; returns null when logged out. The snippet type is textMessageEvent to
     * match the text message details attached to it.
     */
    public static LiveChatMessage sendChatMessage(String chatId, String message) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }
        LiveChatMessage liveChatMessage = new LiveChatMessage();
        LiveChatMessageSnippet snippet = new LiveChatMessageSnippet();
        snippet.setType("textMessageEvent");
        snippet.setLiveChatId(chatId);
        LiveChatTextMessageDetails details = new LiveChatTextMessageDetails();
        details.setMessageText(message);
        snippet.setTextMessageDetails(details);
        liveChatMessage.setSnippet(snippet);
        return youTube.liveChatMessages().insert("snippet", liveChatMessage).execute();
    }

    /**
     * Deletes one chat message by its message id, not by the chat id; does nothing when logged
     * out.
     */
    public static void deleteChatMessage(String messageId) throws IOException {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return;
        }
        youTube.liveChatMessages().delete(messageId).execute();
    }

    /**
     * Builds a log line from a chat message. Example: a super chat shown as $5.00 from the display
     * name Viewer, who owns and moderates the chat, saying hi gives "$5.00SUPERCHAT RECEIVED FROM
     * Viewer (OWNER, MODERATOR): hi".
     */
    private static String formatChatMessage
            (String chatMessage, LiveChatMessageAuthorDetails details,
             LiveChatSuperChatDetails superChatDetails) {
        StringBuilder sb = new StringBuilder();
        if (superChatDetails != null) {
            sb.append(superChatDetails.getAmountDisplayString());
            sb.append("SUPERCHAT RECEIVED FROM ");
        }
        if (details != null) {
            sb.append(details.getDisplayName());
            List<String> badges = new ArrayList<>();
            if (details.getIsChatOwner()) {
                badges.add("OWNER");
            }
            if (details.getIsChatModerator()) {
                badges.add("MODERATOR");
            }
            if (details.getIsChatSponsor()) {
                badges.add("SPONSOR");
            }
            if (badges.size() > 0) {
                sb.append(" (");
                // The separator starts empty and becomes a comma after the first badge, so commas
                // appear only between badges.
                String separator = "";
                for (String badge : badges) {
                    sb.append(separator).append(badge);
                    separator = ", ";
                }
                sb.append(")");
            }
        }
        // A null or empty message adds nothing, leaving just the author and badges.
        if (chatMessage != null && !chatMessage.isEmpty()) {
            sb.append(": ");
            sb.append(chatMessage);
        }
        return sb.toString();
    }

    /**
     * Makes the given channel a moderator of the chat and returns the new moderator record's id.
     * Unlike the other calls, it catches the IOException and returns null, so a caller cannot tell
     * a server error from being logged out.
     */
    public static String addModerator(String chatId, String moderatorChannelId) {
        YouTube youTube = getYouTube();
        if (youTube == null) {
            return null;
        }
        LiveChatModerator liveChatModerator = new LiveChatModerator();
        LiveChatModeratorSnippet snippet = new LiveChatModeratorSnippet();
        snippet.setLiveChatId(chatId);
        ChannelProfileDetails channelDetails = new ChannelProfileDetails();
        channelDetails.setChannelId(moderatorChannelId);
        snippet.setModeratorDetails(channelDetails);
        liveChatModerator.setSnippet(snippet);

        try {
            LiveChatModerator returnedModerator = youTube.liveChatModerators().insert
                    ("id,snippet", liveChatModerator).execute();
            Logger.info(TAG, "moderator id = " + returnedModerator.getId());
            return returnedModerator.getId();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Collects settings for a live session and applies them to the account's persistent broadcast;
     * create reuses that broadcast rather than inserting a new one. setThumbnailPath and
     * setLatencyPreference return void, so they cannot be chained with the other setters.
     */
    public static class LiveNowBuilder {
        private String title;
        private String description;
        private com.google.api.client.util.DateTime scheduledStartTime;
        private com.google.api.client.util.DateTime scheduledEndTime;
        private String privacyStatus;
        private String thumbnailPath;
        /**
         * Decides through isDvrEnabled whether DVR is on, and is written into contentDetails under
         * its own key.
         */
        private String latencyPreference;

        public LiveNowBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public LiveNowBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public LiveNowBuilder setScheduledStartTime(com.google.api.client.util.DateTime
                                                            scheduledStartTime) {
            this.scheduledStartTime = scheduledStartTime;
            return this;
        }

        public LiveNowBuilder setScheduledEndTime(com.google.api.client.util.DateTime
                                                          scheduledEndTime) {
            this.scheduledEndTime = scheduledEndTime;
            return this;
        }

        public LiveNowBuilder setPrivacyStatus(String privacyStatus) {
            this.privacyStatus = privacyStatus;
            return this;
        }

        public void setThumbnailPath(String thumbnailPath) {
            this.thumbnailPath = thumbnailPath;
        }

        public void setLatencyPreference(String latencyPreference) {
            this.latencyPreference = latencyPreference;
        }

        /**
         * Fetches the persistent broadcast and reconfigures it. Returns null when logged out, when
         * no persistent broadcast exists, or when it has no id. Otherwise it returns the updated
         * broadcast or throws the IOException from the update.
         */
        public LiveBroadcast create() throws IOException {
            LiveBroadcast broadcast = getPersistentBroadcast();
            if (broadcast == null) {
                return null;
            }
            if (broadcast.getId() != null) {
                return createBroadcast(broadcast);
            }
            return null;
        }

        /**
         * Writes the builder's values into the fetched broadcast and sends it with
         * updateBroadcast. Title, description, times and privacy are copied as given, so a null
         * builder field overwrites the fetched value with null. Captions, recording, slate and
         * caption type are set only where the fetched broadcast left them unset, which keeps the
         * server's earlier values.
         */
        private LiveBroadcast createBroadcast(LiveBroadcast broadcast) throws IOException {
            Logger.info(TAG, "\n\ncreate live now,broadcast id:" + broadcast.getId());
            LiveBroadcastSnippet broadcastSnippet = broadcast.getSnippet();
            if (broadcastSnippet == null) {
                broadcastSnippet = new LiveBroadcastSnippet();
                broadcast.setSnippet(broadcastSnippet);
            }
            broadcastSnippet.setTitle(title);
            broadcastSnippet.setDescription(description);
            broadcastSnippet.setScheduledStartTime(scheduledStartTime);
            broadcastSnippet.setScheduledEndTime(scheduledEndTime);

            LiveBroadcastStatus status = broadcast.getStatus();
            if (status == null) {
                status = new LiveBroadcastStatus();
                broadcast.setStatus(status);
            }
            status.setPrivacyStatus(privacyStatus);

            LiveBroadcastContentDetails contentDetails = broadcast.getContentDetails();
            if (contentDetails == null) {
                contentDetails = new LiveBroadcastContentDetails();
                broadcast.setContentDetails(contentDetails);
            }
            contentDetails.set("latencyPreference", latencyPreference);
            // DVR is set on every call from the latency preference, rather than being left at the
            // previously stored value.
            boolean dvrEnable = isDvrEnabled();
            Logger.info(TAG, "DVR enabled last time :" + contentDetails.getEnableDvr());
            Logger.info(TAG, "DVR enabled will be set :" + dvrEnable);
            contentDetails.setEnableDvr(dvrEnable);

            if (contentDetails.getEnableClosedCaptions() == null) {
                contentDetails.setEnableClosedCaptions(false);
            }
            if (contentDetails.getRecordFromStart() == null) {
                contentDetails.setRecordFromStart(true);
            }
            if (contentDetails.getStartWithSlate() == null) {
                contentDetails.setStartWithSlate(false);
            }
            if (TextUtils.isEmpty(contentDetails.getClosedCaptionsType())) {
                contentDetails.setClosedCaptionsType("closedCaptionsDisabled");
            }
            // Embedding is attempted once per key from AppSettings.getYoutubeAccountName(). Once the key
            // is marked handled, the value already on the broadcast is left alone.
            String name = AppSettings.getYoutubeAccountName();
            if (!YoutubeSettings.getInstance().isEventHandled(name)) {
                Logger.info(TAG, "no result when set embed. ");
                contentDetails.setEnableEmbed(true);
            } else {
                Logger.info(TAG, "have tried to set embed. " + contentDetails.getEnableEmbed());
            }

            // The monitor stream block is created when absent. It is set to enabled with zero
            // delay only if its enable flag is unset, so a fetched setting is kept together with
            // its delay.
            MonitorStreamInfo monitorStreamInfo = contentDetails.getMonitorStream();
            if (monitorStreamInfo == null) {
                monitorStreamInfo = new MonitorStreamInfo();
                contentDetails.setMonitorStream(monitorStreamInfo);
            }
            if (monitorStreamInfo.getEnableMonitorStream() == null) {
                monitorStreamInfo.setEnableMonitorStream(true);
                monitorStreamInfo.setBroadcastStreamDelayMs(0L);
            }

            LiveBroadcast returnedBroadcast = null;
            try {
                returnedBroadcast = updateBroadcast(broadcast);
                handleBroadcast(returnedBroadcast);

                // Success marks the account key as handled, so later calls keep the embed value
                // the server now holds instead of forcing it on again.
                if (returnedBroadcast != null) {
                    if (!YoutubeSettings.getInstance().isEventHandled(name)) {
                        LiveEventLogger.logEmbedOn();
                        YoutubeSettings.getInstance().setEventHandled(name, true);
                    }
                }
                LiveEventLogger.logCreateMode("persistent", true, null);
            } catch (IOException e) {
                if (isInvalidEmbedSetting(e)) {
                    // embedding was rejected: retry once with embedding disabled
                    Logger.info(TAG, "invalid embed setting.");
                    LiveEventLogger.logEmbedOff();
                    YoutubeSettings.getInstance().setEventHandled(name, true);
                    contentDetails.setEnableEmbed(false);
                    // The recursive call rebuilds and resends the same broadcast. Because the key
                    // is now handled, the embed branch above leaves the false value in place
                    // instead of resetting it to true.
                    return createBroadcast(broadcast);
                }else {
                    // Any other failure is logged as a failed persistent create and rethrown
                    // unchanged.
                    LiveEventLogger.logCreateMode("persistent", false, e.getMessage());
                    throw e;
                }
            }

            return returnedBroadcast;
        }

        /**
         * Example: a latencyPreference of ultraLow gives false; normal, low or null gives true.
         */
        private boolean isDvrEnabled() {
            Logger.info(TAG, "latencyPreference:" + latencyPreference);
            return !"ultraLow".equals(latencyPreference);
        }

        /**
         * Returns true only for JSON error responses whose reason, as read by ApiErrorWrapper, is
         * invalidEmbedSetting. Any other exception, including a plain network IOException, gives
         * false.
         */
        private boolean isInvalidEmbedSetting(Exception e) {
            if (e instanceof GoogleJsonResponseException) {
                ApiErrorWrapper errorWrapper = new ApiErrorWrapper
                        ((GoogleJsonResponseException) e);
                if ("invalidEmbedSetting".equals(errorWrapper.getReason())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Starts a new top-level comment on a video. The text is nested in a comment, the comment in a
     * thread snippet and that snippet in a thread, which is inserted with the snippet part.
     * Returns the top-level comment from the server's reply, or null if the reply has no snippet;
     * throws an IOException when logged out.
     */
    public static Comment postCommentThread(String videoId, String message) throws IOException {
        if (getYouTube() == null) {
            throw new IOException("no login");
        }
        com.google.api.services.youtube.model.CommentSnippet commentSnippet = new com.google.api
                .services.youtube.model.CommentSnippet();
        commentSnippet.setVideoId(videoId);
        commentSnippet.setTextOriginal(message);

        Comment topLevelComment = new Comment();
        topLevelComment.setSnippet(commentSnippet);

        com.google.api.services.youtube.model.CommentThreadSnippet threadSnippet = new com.google
                .api.services.youtube.model.CommentThreadSnippet();
        threadSnippet.setTopLevelComment(topLevelComment);

        CommentThread commentThread = new CommentThread();
        commentThread.setSnippet(threadSnippet);

        CommentThread returnThread = getYouTube().commentThreads().insert("snippet", commentThread).execute();
        com.google.api.services.youtube.model.CommentThreadSnippet snippet = returnThread.getSnippet();
        if (snippet == null) {
            return null;
        }
        return snippet.getTopLevelComment();
    }

    /**
     * Replies to an existing comment. The parent id alone ties the reply to its thread, so no
     * video id is set. Throws when logged out.
     */
    public static Comment replyToComment(String parentId, String message)
            throws IOException {
        if (getYouTube() == null) {
            throw new IOException("no login");
        }
        com.google.api.services.youtube.model.CommentSnippet commentSnippet = new com.google.api
                .services.youtube.model.CommentSnippet();
        commentSnippet.setTextOriginal(message);
        commentSnippet.setParentId(parentId);

        Comment comment = new Comment();
        comment.setSnippet(commentSnippet);

        return getYouTube().comments().insert("snippet", comment).execute();

    }

    /**
     * Deletes a comment by its id; throws when logged out.
     */
    public static void deleteComment(String commentId) throws IOException {
        if (getYouTube() == null) {
            throw new IOException("no login");
        }

        getYouTube().comments().delete(commentId).execute();

    }

    /**
     * Subscribes the signed-in user to the channel, marking the resource kind as a channel, and
     * returns the created subscription; unsubscribe later needs that subscription's id.
     */
    public static Subscription subscribe(String channelId) throws IOException {
        if (getYouTube() == null) {
            throw new IOException("no login");
        }
        ResourceId resourceId = new ResourceId();
        resourceId.setChannelId(channelId);
        resourceId.setKind("youtube#channel");

        SubscriptionSnippet subscriptionSnippet = new SubscriptionSnippet();
        subscriptionSnippet.setResourceId(resourceId);

        Subscription subscription = new Subscription();
        subscription.setSnippet(subscriptionSnippet);

        YouTube.Subscriptions.Insert insert = getYouTube().subscriptions()
                .insert("snippet", subscription);

        return insert.execute();
    }

    /**
     * Takes a subscription id, as returned by subscribe or listSubscriptions, not a channel id.
     */
    public static void unsubscribe(String subscriptionId) throws IOException {
        if (getYouTube() == null) {
            throw new IOException("no login");
        }

        getYouTube().subscriptions().delete(subscriptionId).execute();
    }

    /**
     * Lists the signed-in user's subscriptions narrowed to the given channel, so a non-empty
     * result means the user is already subscribed. The result can be null or empty, and only the
     * first page is read.
     */
    public static List<Subscription> listSubscriptions(String channelId) throws IOException {
        if (getYouTube() == null) {
            throw new IOException("no login");
        }
        SubscriptionListResponse response = getYouTube().subscriptions()
                .list("snippet").setMine(true).setForChannelId(channelId).execute();

        return response.getItems();
    }

    /**
     * Returns the signed-in user's first channel with its snippet, or null if the account has
     * none; throws an IOException when logged out.
     */
    public static Channel getMyChannel() throws IOException {

        YouTube youTube = getYouTube();
        if (youTube == null) {
            throw new IOException("no login");
        }
        ChannelListResponse response = youTube.channels().list("snippet")
                .setMine(true).execute();
        List<Channel> channelList = response.getItems();
        if (channelList == null || channelList.size() < 1) {
            return null;
        }

        return channelList.get(0);
    }

    /**
     * Uploads the file at imageUri as the video's custom thumbnail. The value is opened through
     * File, so it must be a file path. When logged out, the method returns without doing anything.
     */
    public static void uploadThumbnail(String videoId, String mediaType, String imageUri)
            throws IOException {
        YouTube youTube = getYouTube();
        if (youTube != null) {
            Logger.info(TAG, "thumbnails url:" + imageUri);
            File file = new File(imageUri);
            // The stream is opened before the try, so a missing file throws FileNotFoundException
            // with nothing left to close. Once the stream is open, finally closes it even when the
            // upload fails.
            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
            try {
            InputStreamContent mediaContent = new InputStreamContent(mediaType,
                    inputStream);
            // The length comes from the file, so the uploader knows the total size in advance.
            mediaContent.setLength(file.length());

            YouTube.Thumbnails.Set thumbnailSet = youTube.thumbnails()
                    .set(videoId, mediaContent);

            MediaHttpUploader uploader = thumbnailSet.getMediaHttpUploader();
            // With direct upload off, the library uses the resumable upload protocol, which begins
            // with an initiation request; the listener below logs those states.
            uploader.setDirectUploadEnabled(false);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader mediaHttpUploader) {
                    switch (mediaHttpUploader.getUploadState()) {
                        case INITIATION_STARTED:
                            Logger.info(TAG, "uploader initial started.");
                            break;
                        case INITIATION_COMPLETE:
                            Logger.info(TAG, "uploader initial complete.");
                            break;
                        case MEDIA_IN_PROGRESS:
                            Logger.info(TAG, "uploader media in progress:"
                                    + mediaHttpUploader.getNumBytesUploaded());
                            break;
                        case MEDIA_COMPLETE:
                            Logger.info(TAG, "uploader media complete.");
                            break;
                        case NOT_STARTED:
                            Logger.info(TAG, "uploader not started.");
                            break;
                    }
                }
            });
            // execute blocks until the upload ends. The response is only logged, and a server
            // error surfaces as an IOException after the stream is closed.
            ThumbnailSetResponse response = thumbnailSet.execute();
            if (response != null) {
                Logger.info(TAG, response.toPrettyString());
            }
            } finally {
                inputStream.close();
            }
        }
    }
}
