// Stand-in for the YouTube Data API v3 server (googleapis.com), which can't be reached here. It
// keeps one signed-in channel with one persistent live broadcast bound to one live stream, and the
// other channels and videos a run gives it (their subscribers; their views, and viewers while
// live), and answers the requests the live screens make: channels.list (a channel's subscribers
// move with the subscriptions inserted and deleted), liveBroadcasts.list/update/
// transition, liveStreams.list (its ingestion address points at an RTMP server given to the
// constructor), videos.list/update, liveChatMessages.list/insert/delete, liveChatModerators.insert,
// thumbnails.set, the channel's subscriptions (subscriptions.list/insert/delete) and the video
// comments (commentThreads.list/insert, comments.list/insert/delete). Start it on this machine and
// set the system property "youtube.api.root" to "http://127.0.0.1:PORT/".
package standin.youtube;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class YouTubeApiServer extends NanoHTTPD {
    public static final String CHANNEL_ID = "UC_local_test_channel";
    public static final String BROADCAST_ID = "local_broadcast";
    public static final String STREAM_ID = "local_stream";
    public static final String CHAT_ID = "local_chat";

    private final String ingestionAddress;
    private final String streamName;
    private JSONObject broadcast;
    private JSONObject video;
    private final List<JSONObject> chat = new CopyOnWriteArrayList<>();
    private final List<JSONObject> subscriptions = new CopyOnWriteArrayList<>();
    /** Channels by id, the signed-in one and those a run gave, as channels.list answers them. */
    private final Map<String, JSONObject> channels = new java.util.concurrent.ConcurrentHashMap<>();
    /** The videos a run gave, by id, as videos.list answers them. */
    private final Map<String, JSONObject> videos = new java.util.concurrent.ConcurrentHashMap<>();
    /** Comment threads, newest first, each with its replies. */
    private final List<JSONObject> threads = new CopyOnWriteArrayList<>();
    private int commentCount;
    /** The chat messages ever added: a message's id and a page token carry its place in them. */
    private int chatCount;
    private int subscriptionCount;
    private int concurrentViewers;

    public YouTubeApiServer(int port, String ingestionAddress, String streamName) {
        super("127.0.0.1", port);
        this.ingestionAddress = ingestionAddress;
        this.streamName = streamName;
        try {
            broadcast = new JSONObject()
                    .put("id", BROADCAST_ID)
                    .put("snippet", new JSONObject().put("channelId", CHANNEL_ID).put("title", "")
                            .put("liveChatId", CHAT_ID).put("thumbnails", thumbnails("broadcast")))
                    .put("status", new JSONObject().put("lifeCycleStatus", "ready").put("privacyStatus", "public"))
                    .put("contentDetails", new JSONObject().put("boundStreamId", STREAM_ID)
                            .put("monitorStream", new JSONObject().put("enableMonitorStream", true)
                                    .put("broadcastStreamDelayMs", 0)
                                    .put("embedHtml", "<iframe src=\"https://www.youtube.com/embed/"
                                            + BROADCAST_ID + "?autoplay=1\"></iframe>")));
            video = new JSONObject().put("id", BROADCAST_ID)
                    .put("snippet", new JSONObject().put("title", "").put("categoryId", "20")
                            .put("channelId", CHANNEL_ID).put("liveBroadcastContent", "upcoming"));
            addChannel(CHANNEL_ID, "Local Test Channel", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A channel with its title and subscriber count. */
    public void addChannel(String channelId, String title, long subscribers) throws JSONException {
        channels.put(channelId, new JSONObject().put("id", channelId)
                .put("snippet", new JSONObject().put("title", title).put("description", "")
                        .put("thumbnails", thumbnails("channel")))
                .put("statistics", new JSONObject().put("subscriberCount", String.valueOf(subscribers))
                        .put("hiddenSubscriberCount", false)));
    }

    /** A video of a channel, live now (watched by viewers) or not, with its views. */
    public void addVideo(String videoId, String channelId, String title, boolean live, long views, long viewers)
            throws JSONException {
        JSONObject video = new JSONObject().put("id", videoId)
                .put("snippet", new JSONObject().put("title", title).put("channelId", channelId)
                        .put("liveBroadcastContent", live ? "live" : "none").put("thumbnails", thumbnails(videoId)))
                .put("statistics", new JSONObject().put("viewCount", String.valueOf(views)));
        if (live) {
            video.put("liveStreamingDetails", new JSONObject().put("concurrentViewers", String.valueOf(viewers)));
        }
        videos.put(videoId, video);
    }

    /** Moves the subscriber count of a channel that it holds. */
    private void addSubscribers(String channelId, int change) throws JSONException {
        JSONObject channel = channels.get(channelId);
        if (channel != null) {
            JSONObject statistics = channel.getJSONObject("statistics");
            statistics.put("subscriberCount", String.valueOf(Long.parseLong(statistics.getString("subscriberCount")) + change));
        }
    }

    /** Sets the viewer count reported for the live video. */
    public void setConcurrentViewers(int viewers) {
        concurrentViewers = viewers;
    }

    /** The broadcast as the app last wrote it. */
    public synchronized JSONObject getBroadcast() {
        return broadcast;
    }

    /** Adds a viewer's chat message to the live chat. */
    public synchronized void addChatMessage(String author, String text) throws JSONException {
        chat.add(chatMessage(author, text));
    }

    public List<JSONObject> getChat() {
        return chat;
    }

    /** Adds a viewer's comment on a video; it starts a thread, or replies in one (parentId). */
    public synchronized JSONObject addComment(String videoId, String parentId, String author, String text)
            throws JSONException {
        String now = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
        JSONObject comment = new JSONObject().put("id", "comment" + (++commentCount)).put("snippet",
                new JSONObject().put("videoId", videoId).put("authorDisplayName", author)
                        .put("authorProfileImageUrl", "http://127.0.0.1/" + author + ".jpg")
                        .put("authorChannelId", new JSONObject().put("value", channelOf(author)))
                        .put("textDisplay", text).put("textOriginal", text).put("publishedAt", now));
        if (parentId == null) {
            threads.add(0, new JSONObject().put("id", comment.getString("id"))
                    .put("snippet", new JSONObject().put("videoId", videoId).put("topLevelComment", comment)
                            .put("totalReplyCount", 0))
                    .put("replies", new JSONObject().put("comments", new JSONArray())));
            return comment;
        }
        comment.getJSONObject("snippet").put("parentId", parentId);
        for (JSONObject thread : threads) {
            if (thread.getString("id").equals(parentId)) {
                thread.getJSONObject("replies").getJSONArray("comments").put(comment);
                JSONObject snippet = thread.getJSONObject("snippet");
                snippet.put("totalReplyCount", snippet.getInt("totalReplyCount") + 1);
                return comment;
            }
        }
        throw new JSONException("no comment " + parentId);
    }

    /** The signed-in channel's subscriptions, as the app inserted them. */
    public List<JSONObject> getSubscriptions() {
        return subscriptions;
    }

    private static JSONObject thumbnails(String name) throws JSONException {
        JSONObject t = new JSONObject();
        for (String size : new String[]{"default", "medium", "high", "standard"}) {
            t.put(size, new JSONObject().put("url", "http://127.0.0.1/" + name + "_" + size + ".jpg"));
        }
        return t;
    }

    /** The channel id of an author: the signed-in channel's own, or a viewer's made from the name. */
    private static String channelOf(String author) {
        return author.equals("Local Test Channel") ? CHANNEL_ID : "UC_" + author;
    }

    private JSONObject chatMessage(String author, String text) throws JSONException {
        return new JSONObject().put("id", "msg" + (++chatCount))
                .put("snippet", new JSONObject().put("type", "textMessageEvent")
                        .put("liveChatId", CHAT_ID).put("displayMessage", text)
                        .put("textMessageDetails", new JSONObject().put("messageText", text)))
                .put("authorDetails", new JSONObject().put("channelId", channelOf(author))
                        .put("displayName", author).put("isChatOwner", false)
                        .put("isChatModerator", false).put("isChatSponsor", false)
                        .put("profileImageUrl", "http://127.0.0.1/" + author + ".jpg"));
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            String body = readBody(session);
            String uri = session.getUri().replaceFirst("^/(upload/)?youtube/v3", "");
            Map<String, String> p = session.getParms();
            switch (uri) {
                case "/channels": {
                    // the signed-in channel ("mine"), or those asked for by id that it holds
                    List<JSONObject> found = new java.util.ArrayList<>();
                    for (String id : p.getOrDefault("id", CHANNEL_ID).split(",")) {
                        if (channels.containsKey(id)) {
                            found.add(channels.get(id));
                        }
                    }
                    return json(list(found.toArray()));
                }
                case "/liveBroadcasts":
                    if (session.getMethod() == Method.PUT) {
                        JSONObject sent = new JSONObject(body);
                        sent.put("id", BROADCAST_ID);
                        broadcast = sent;
                        video.getJSONObject("snippet").put("title",
                                sent.getJSONObject("snippet").optString("title"));
                        return json(broadcast);
                    }
                    return json(list(broadcast));
                case "/liveBroadcasts/transition":
                    broadcast.getJSONObject("status").put("lifeCycleStatus", p.get("broadcastStatus"));
                    return json(broadcast);
                case "/liveStreams":
                    return json(list(new JSONObject().put("id", STREAM_ID)
                            .put("cdn", new JSONObject().put("ingestionInfo", new JSONObject()
                                    .put("ingestionAddress", ingestionAddress)
                                    .put("streamName", streamName)))));
                case "/videos":
                    if (session.getMethod() == Method.PUT) {
                        video = new JSONObject(body);
                        return json(video);
                    }
                    video.put("liveStreamingDetails", new JSONObject()
                            .put("concurrentViewers", String.valueOf(concurrentViewers)));
                    List<JSONObject> held = new java.util.ArrayList<>(); // those of the ids that it holds
                    for (String id : p.getOrDefault("id", BROADCAST_ID).split(",")) {
                        if (id.equals(BROADCAST_ID) || videos.containsKey(id)) {
                            held.add(id.equals(BROADCAST_ID) ? video : videos.get(id));
                        }
                    }
                    return json(list(held.toArray()));
                case "/liveChat/messages":
                    if (session.getMethod() == Method.POST) {
                        JSONObject sent = new JSONObject(body);
                        JSONObject message = chatMessage("Local Test Channel",
                                sent.getJSONObject("snippet").getJSONObject("textMessageDetails")
                                        .getString("messageText"));
                        chat.add(message);
                        return json(message);
                    }
                    if (session.getMethod() == Method.DELETE) {
                        if (chat.removeIf(message -> message.optString("id").equals(p.get("id")))) {
                            return newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "");
                        }
                        break;
                    }
                    // a page holds the messages sent after the page token's position
                    String token = p.get("pageToken");
                    int from = token != null && token.startsWith("page") ? Integer.parseInt(token.substring(4)) : 0;
                    List<JSONObject> after = new java.util.ArrayList<>();
                    for (JSONObject message : chat) {
                        if (Integer.parseInt(message.getString("id").substring(3)) > from) {
                            after.add(message);
                        }
                    }
                    JSONObject page = list(after.toArray());
                    page.put("nextPageToken", "page" + chatCount).put("pollingIntervalMillis", 5000)
                            .put("pageInfo", new JSONObject().put("totalResults", chat.size())
                                    .put("resultsPerPage", chat.size()));
                    return json(page);
                case "/liveChat/moderators":
                    return json(new JSONObject().put("id", "moderator1")
                            .put("snippet", new JSONObject(body).getJSONObject("snippet")));
                case "/subscriptions":
                    if (session.getMethod() == Method.POST) {
                        JSONObject sent = new JSONObject(body);
                        sent.put("id", "subscription" + (++subscriptionCount));
                        sent.getJSONObject("snippet").put("channelId", CHANNEL_ID);
                        subscriptions.add(sent);
                        addSubscribers(target(sent), 1);
                        return json(sent);
                    }
                    if (session.getMethod() == Method.DELETE) {
                        for (JSONObject item : subscriptions) {
                            if (item.optString("id").equals(p.get("id")) && subscriptions.remove(item)) {
                                addSubscribers(target(item), -1);
                            }
                        }
                        return newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "");
                    }
                    JSONArray mine = new JSONArray();
                    for (JSONObject item : subscriptions) {
                        if (p.get("forChannelId") == null || p.get("forChannelId").contains(target(item))) {
                            mine.put(item);
                        }
                    }
                    return json(new JSONObject().put("items", mine));
                case "/commentThreads":
                    if (session.getMethod() == Method.POST) {
                        JSONObject snippet = new JSONObject(body).getJSONObject("snippet");
                        JSONObject top = snippet.getJSONObject("topLevelComment").getJSONObject("snippet");
                        addComment(snippet.optString("videoId", top.optString("videoId")), null,
                                "Local Test Channel", top.getString("textOriginal"));
                        return json(threads.get(0));
                    }
                    // a page of the video's threads after the page token's position
                    List<JSONObject> found = new java.util.ArrayList<>();
                    for (JSONObject thread : threads) {
                        if (thread.getJSONObject("snippet").getString("videoId").equals(p.get("videoId"))) {
                            found.add(thread);
                        }
                    }
                    int first = p.get("pageToken") != null ? Integer.parseInt(p.get("pageToken").substring(4)) : 0;
                    int last = Math.min(found.size(), first + Integer.parseInt(p.getOrDefault("maxResults", "20")));
                    JSONObject threadPage = list(found.subList(Math.min(first, last), last).toArray());
                    return json(last < found.size() ? threadPage.put("nextPageToken", "page" + last) : threadPage);
                case "/comments":
                    if (session.getMethod() == Method.POST) {
                        JSONObject snippet = new JSONObject(body).getJSONObject("snippet");
                        return json(addComment(null, snippet.getString("parentId"), "Local Test Channel",
                                snippet.getString("textOriginal")));
                    }
                    if (session.getMethod() == Method.DELETE) {
                        threads.removeIf(thread -> thread.optString("id").equals(p.get("id")));
                        for (JSONObject thread : threads) {
                            JSONArray replies = thread.getJSONObject("replies").getJSONArray("comments");
                            for (int i = replies.length() - 1; i >= 0; i--) {
                                if (replies.getJSONObject(i).getString("id").equals(p.get("id"))) {
                                    replies.remove(i);
                                }
                            }
                        }
                        return newFixedLengthResponse(Response.Status.NO_CONTENT, "application/json", "");
                    }
                    for (JSONObject thread : threads) {
                        if (thread.getString("id").equals(p.get("parentId"))) {
                            return json(new JSONObject().put("items",
                                    thread.getJSONObject("replies").getJSONArray("comments")));
                        }
                    }
                    return json(list());
                case "/thumbnails/set":
                    return json(new JSONObject().put("items", new JSONArray().put(thumbnails("cover"))));
                default:
                    break;
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json",
                    "{\"error\":{\"code\":404,\"message\":\"Not Found\",\"errors\":[{\"reason\":\"notFound\"}]}}");
        } catch (IOException | JSONException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "application/json",
                    "{\"error\":{\"code\":400,\"message\":\"" + e.getMessage() + "\"}}");
        }
    }

    /** The request body, de-chunked and gunzipped as the Google HTTP client sends it. */
    private static String readBody(IHTTPSession session) throws IOException {
        java.io.InputStream in = session.getInputStream();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        String length = session.getHeaders().get("content-length");
        if (length != null) {
            copy(in, out, Integer.parseInt(length));
        } else if ("chunked".equalsIgnoreCase(session.getHeaders().get("transfer-encoding"))) {
            while (true) {
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) >= 0 && c != '\n') {
                    if (c != '\r') line.append((char) c);
                }
                int size = Integer.parseInt(line.toString().split(";")[0].trim(), 16);
                if (size == 0) {
                    in.read();
                    in.read();
                    break;
                }
                copy(in, out, size);
                in.read();
                in.read();
            }
        }
        byte[] data = out.toByteArray();
        if ("gzip".equalsIgnoreCase(session.getHeaders().get("content-encoding"))) {
            java.io.ByteArrayOutputStream plain = new java.io.ByteArrayOutputStream();
            java.util.zip.GZIPInputStream gz = new java.util.zip.GZIPInputStream(new java.io.ByteArrayInputStream(data));
            byte[] buf = new byte[4096];
            int r;
            while ((r = gz.read(buf)) > 0) {
                plain.write(buf, 0, r);
            }
            data = plain.toByteArray();
        }
        return data.length == 0 ? "{}" : new String(data, StandardCharsets.UTF_8);
    }

    private static void copy(java.io.InputStream in, java.io.OutputStream out, int n) throws IOException {
        byte[] buf = new byte[4096];
        while (n > 0) {
            int r = in.read(buf, 0, Math.min(buf.length, n));
            if (r < 0) {
                break;
            }
            out.write(buf, 0, r);
            n -= r;
        }
    }

    /** The channel a subscription subscribes to. */
    private static String target(JSONObject subscription) throws JSONException {
        return subscription.getJSONObject("snippet").getJSONObject("resourceId").getString("channelId");
    }

    private static JSONObject list(Object... items) throws JSONException {
        JSONArray array = new JSONArray();
        for (Object item : items) {
            array.put(item);
        }
        return new JSONObject().put("kind", "youtube#listResponse").put("items", array);
    }

    private static Response json(JSONObject object) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", object.toString());
    }
}
