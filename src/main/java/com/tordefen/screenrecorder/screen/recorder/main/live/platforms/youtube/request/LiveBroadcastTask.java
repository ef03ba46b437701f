/*
 * Creates a live broadcast from the title, description and settings in a shared BroadcastState,
 * then checks the response and copies the results back into that state. The bound stream is looked
 * up for its id and key, and the video id is cut out of the monitor stream's embed HTML to form a
 * watch URL. A thumbnail size is chosen from the configured live resolution, falling back to
 * smaller sizes. A missing required piece aborts with a logged exception, and all failures,
 * checked or not, are rethrown unchanged from a method that declares none.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import android.text.TextUtils;

import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.MonitorStreamInfo;
import com.google.api.services.youtube.model.Thumbnail;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveEncoderConfig;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class LiveBroadcastTask extends YoutubeTask {
    /**
     * Shared with the caller. It is read for inputs when building and written with results only
     * after every required check has passed, so a failed sync leaves its earlier values in place.
     */
    private BroadcastState state;

    @Override
    public Object compute() {
        return syncBroadcast();
    }

    public LiveBroadcastTask(BroadcastState state) {
        this.state = state;
    }

    public Boolean syncBroadcast() {
        try {
            LiveBroadcast broadcast = buildBroadcast();
            if (broadcast == null) {
                // Constructing this exception logs its message, so each abort here also records a
                // creation-null event.
                throw new LiveBroadcastException("LiveBroadcastNull");
            }

            // log info
            try {
                // lets the compiler accept the IOException catch below
                if (false) {
                    throw (IOException) null;
                }
                String broadcastString = broadcast.toPrettyString();
                Logger.info("clvsk", "update LiveBroadcast success:\n" + broadcastString);
            } catch (IOException e) {
                Logger.info("clvsk", "ignore livebroadcast toPrettyString() IOException.");
            }

            // Privacy is taken from the response, not from the request, to decide the public flag
            // below.
            String broadcastId = broadcast.getId();
            LiveBroadcastStatus status = broadcast.getStatus();
            String privacyStatus = null;
            if (status != null) {
                privacyStatus = status.getPrivacyStatus();
            }

            //bound stream info
            LiveBroadcastContentDetails contentDetails = broadcast.getContentDetails();
            if (contentDetails == null) {
                throw new LiveBroadcastException("LiveBContentDetailsNull");
            }
            String boundStreamId = contentDetails.getBoundStreamId();
            if (TextUtils.isEmpty(boundStreamId)) {
                throw new LiveBroadcastException("BoundStreamIdNull");
            }

            // The ingestion lookup must yield both an id at index 0 and a key at index 1; if
            // either is empty, the sync aborts.
            String[] streamInfo = YouTubeApi.getIngestionInfo(boundStreamId);
            if (streamInfo == null || TextUtils.isEmpty(streamInfo[0]) || TextUtils.isEmpty(streamInfo[1])) {
                throw new LiveBroadcastException("LiveStreamsNull");
            }
            String streamId = streamInfo[0];
            String streamKey = streamInfo[1];

            String videoId = null;
            String finalUrl = null;
            String liveChatId = null;
            boolean embeddable = false;
            // May be null when the embed HTML cannot be parsed; the watch URL is then null too,
            // and the sync does not abort.
            videoId = extractVideoId(contentDetails);
            finalUrl = buildWatchUrl(videoId);
            embeddable = contentDetails.getEnableEmbed();

            LiveBroadcastSnippet snippet = broadcast.getSnippet();
            String chanelId = null;
            String thumbnail = null;
            if (snippet != null) {
                chanelId = snippet.getChannelId();
                Logger.info("clvsk", "channel id:" + chanelId);
                // The channel id is saved to settings here, before the state is filled, but only
                // when it is non-empty.
                if(!TextUtils.isEmpty(chanelId)){
                    YoutubeSettings.getInstance().setLiveStreamUrl(chanelId);
                }
                liveChatId = snippet.getLiveChatId();
                ThumbnailDetails thumbnailDetails = snippet.getThumbnails();
                if (thumbnailDetails != null) {
                    thumbnail = pickThumbnailUrl(thumbnailDetails);
                }
                Logger.info("clvsk", "live chat id:" + liveChatId);
            }

            state.setBroadcastId(broadcastId);
            state.setStreamKey(streamKey);
            state.setStreamId(streamId);
            state.setThumbnailUrl(thumbnail);
            state.setVideoId(videoId);
            state.setWatchUrl(finalUrl);
            state.setChannelId(chanelId);
            state.setLiveChatId(liveChatId);
            state.setEmbeddable(embeddable);
            // Any status other than exactly "public", including a missing status, marks the
            // broadcast as not public.
            if ("public".equals(privacyStatus)) {
                state.setPublicBroadcast(true);
            } else {
                state.setPublicBroadcast(false);
            }

            return true;
        } catch (Throwable thrown) {
            // rethrow never returns; the throw keyword only gives the compiler a terminating
            // statement.
            throw rethrow(thrown);
        }
    }

    /**
     * The state's category is sent as the thumbnail path and its privacy value as the latency
     * preference, while the privacy status sent comes from YoutubeSettings rather than from the
     * state.
     */
    private LiveBroadcast buildBroadcast() throws IOException {
        String title = state.getTitle();
        String description = state.getDescription();
        String category = state.getCategory();
        String privacy = state.getPrivacy();
        Logger.info("clvsk", "Create Live Now:" + title + "\n" + description + "\n" + category + "\n" + privacy);
        YouTubeApi.LiveNowBuilder builder = new YouTubeApi.LiveNowBuilder();
        builder.setTitle(title).setDescription(description);

        long now = System.currentTimeMillis();
        SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyyMMdd_HH:mm:ss");
        Logger.info("clvsk", "broadcast time :" + logTimeFormat.format(now));

        // Times are formatted as UTC ISO strings and parsed back into DateTime values.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The scheduled start is one minute ahead: 1000 * 60 = 60,000 ms.
        String startTime = sdf.format(now + 1000 * 60);
        Logger.info("clvsk", "start time:" + startTime);
        builder.setScheduledStartTime(new DateTime(startTime));
        // The scheduled end is one day ahead: 1000 * 60 * 60 * 24 = 86,400,000 ms, which still
        // fits in an int before it is added to the long time.
        String endTime = sdf.format(now + 1000 * 60 * 60 * 24);
        Logger.info("clvsk", "end time:" + endTime);
        builder.setScheduledEndTime(new DateTime(endTime));

        String status = YoutubeSettings.getInstance().getPrivacyStatus();

        builder.setPrivacyStatus(status);
        builder.setThumbnailPath(category);
        builder.setLatencyPreference(privacy);
        return builder.create();
    }

    private String buildWatchUrl(String videoId) {
        String finalUrl = null;
        if (!TextUtils.isEmpty(videoId)) {
            finalUrl = "https://www.youtube.com/watch?v=" + videoId;
            Logger.info("clvsk", "Final URL:" + finalUrl);
        }
        return finalUrl;
    }

    /**
     * Takes the last path segment before the first '?' in the src attribute. For <iframe
     * src="p/q/abc?x=1">, srcIndex points at src=, tailIndex at the '?', the substring is
     * src="p/q/abc, stripping quotes gives src=p/q/abc, and the text after the last '/' is abc.
     */
    private String extractVideoId(LiveBroadcastContentDetails contentDetails) {
        if (contentDetails != null) {
            MonitorStreamInfo monitorStreamInfo = contentDetails.getMonitorStream();
            if (monitorStreamInfo != null) {
                String embedHtml = monitorStreamInfo.getEmbedHtml();
                Logger.info("clvsk", "embedHtml:" + embedHtml);
                if (embedHtml != null && embedHtml.contains("src")) {
                    // If src= is absent or the first '?' comes before it, substring throws and the
                    // catch below turns that into a null result.
                    int srcIndex = embedHtml.indexOf("src=");
                    int tailIndex = embedHtml.indexOf("?");
                    Logger.info("clvsk", "srcIndex:" + srcIndex + ",tailIndex:" + tailIndex);
                    try {
                        String url = embedHtml.substring(srcIndex, tailIndex);
                        Logger.info("clvsk", "URL:" + url);

                        String realUrl = url.replace("src=\\", "");
                        realUrl = realUrl.replace("\"", "");
                        realUrl = realUrl.replace("?", "");
                        Logger.info("clvsk", "Real URL:" + realUrl);

                        if (TextUtils.isEmpty(realUrl)) {
                            return null;
                        }

                        // Without any '/' the method falls through and returns null.
                        int start = realUrl.lastIndexOf("/");
                        if (start != -1) {
                            String videoId = realUrl.substring(start + 1);
                            Logger.info("clvsk", "videoId:" + videoId);
                            return videoId;
                        }
                    } catch (IndexOutOfBoundsException e) {
                    } catch (NullPointerException e) {
                    }
                }
            }
        }
        return null;
    }

    /**
     * Maps the configured live resolution's height to a size index: below 360 gives 0, below 480
     * gives 1 and anything else gives 2, so a height of 720 gives 2.
     */
    private String pickThumbnailUrl(ThumbnailDetails thumbnailDetails) {

        int recordIndex = 0;
        String resolution = YoutubeSettings.getInstance().getLiveResolution();
        int height = LiveEncoderConfig.presets.get(resolution).resolution.height;
        Logger.info("clvsk", "height:" + height);
        if (height < 360) {
            recordIndex = 0;
        } else if (height < 480) {
            recordIndex = 1;
        } else {
            recordIndex = 2;
        }
        Thumbnail thumbnail = findThumbnail(thumbnailDetails, recordIndex);
        String thumbnailUrl = null;
        if (thumbnail != null) {
            thumbnailUrl = thumbnail.getUrl();
        }

        Logger.info("clvsk", "thumbnail :" + thumbnailUrl);
        return thumbnailUrl;
    }

    /**
     * Walks down from the requested size until one exists: 2 tries standard, 1 tries high, 0 tries
     * medium, and a negative index returns default, which may itself be null. For index 2 with
     * neither a standard nor a high image, the medium one is returned.
     */
    private Thumbnail findThumbnail(ThumbnailDetails thumbnailDetails, int recordIndex) {
        if (recordIndex < 0) {
            return thumbnailDetails.getDefault();
        } else if (recordIndex < 1) {
            Thumbnail low = thumbnailDetails.getMedium();
            if (low != null) {
                return low;
            } else {
                return findThumbnail(thumbnailDetails, recordIndex-1);
            }
        } else if (recordIndex < 2) {
            Thumbnail medium = thumbnailDetails.getHigh();
            if (medium != null) {
                return medium;
            } else {
                return findThumbnail(thumbnailDetails, recordIndex-1);
            }
        } else {
            Thumbnail high = thumbnailDetails.getStandard();
            if (high != null) {
                return high;
            } else {
                return findThumbnail(thumbnailDetails, recordIndex-1);
            }
        }
    }

    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Only the message constructor logs; the no-argument form records nothing.
     */
    public static class LiveBroadcastException extends Exception {
        public LiveBroadcastException() {

        }

        public LiveBroadcastException(String detailMessage) {
            super(detailMessage);
            LiveEventLogger.logYoutubeCreateNull(detailMessage);
        }
    }
}
