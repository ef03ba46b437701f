// Stand-in for the Twitch API servers (api.twitch.tv kraken v5 and tmi.twitch.tv), which can't be
// reached here. It signs in one local test account (the authorize page redirects at once with its
// token), keeps that account's channel (title and game as the app last wrote them), answers the
// ingest list with an RTMP address given to the constructor, the stream's viewer count, the chat
// room's recent messages and a game search over the games it holds. Start it on this machine and
// set the system properties "twitch.api.root" and "twitch.tmi.root" to "http://127.0.0.1:PORT/".
package standin.twitch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class TwitchApiServer extends NanoHTTPD {
    public static final String CHANNEL_ID = "12345678";
    public static final String ACCESS_TOKEN = "local_twitch_token";

    private final String ingestTemplate;
    private final JSONObject channel;
    private final List<String> games = new CopyOnWriteArrayList<>();
    private final List<String> chat = new CopyOnWriteArrayList<>();
    private volatile int viewers = -1;

    /**
     * rtmpBase is the ingest's address without the key, e.g. "rtmp://127.0.0.1:1935/app".
     */
    public TwitchApiServer(int port, String rtmpBase, String streamKey) {
        super("127.0.0.1", port);
        this.ingestTemplate = rtmpBase + "/{stream_key}";
        try {
            channel = new JSONObject().put("_id", CHANNEL_ID).put("name", "local_test")
                    .put("display_name", "Local Test").put("email", "local_test@127.0.0.1")
                    .put("logo", "http://127.0.0.1:" + port + "/logo.png")
                    .put("url", "http://127.0.0.1:" + port + "/local_test")
                    .put("stream_key", streamKey).put("status", "").put("game", "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        games.add("Minecraft");
        games.add("Fortnite");
        games.add("Just Chatting");
    }

    /** The stream counts as live with this many viewers; a negative count takes it offline. */
    public void setViewers(int viewers) {
        this.viewers = viewers;
    }

    public void addGame(String name) {
        games.add(name);
    }

    /** Adds a viewer's message to the chat room, as the chat server would relay it. */
    public void addChatMessage(String user, String text) {
        chat.add("@badges=;color=;display-name=" + user + ";emotes=;id=" + chat.size() + ";sent-ts="
                + System.currentTimeMillis() + ";user-type= :" + user.toLowerCase(Locale.US) + "!"
                + user.toLowerCase(Locale.US) + "@127.0.0.1 PRIVMSG #local_test :" + text);
    }

    /** The channel as the app last wrote it. */
    public synchronized JSONObject getChannel() {
        return channel;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.PUT || session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            String uri = session.getUri();
            Map<String, String> p = session.getParms();
            if (uri.equals("/kraken/oauth2/authorize")) {
                Response r = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, "text/plain", "");
                r.addHeader("Location", p.get("redirect_uri") + "#access_token=" + ACCESS_TOKEN
                        + "&scope=" + URLEncoder.encode(String.valueOf(p.get("scope")), "UTF-8") + "&token_type=bearer");
                return r;
            }
            if (uri.equals("/kraken/ingests")) {
                return json(new JSONObject().put("ingests", new JSONArray().put(new JSONObject()
                        .put("_id", 1).put("availability", 1).put("default", true)
                        .put("name", "Local").put("url_template", ingestTemplate))));
            }
            if (uri.equals("/kraken/search/games")) {
                String query = p.get("query") == null ? "" : p.get("query").toLowerCase(Locale.US);
                JSONArray found = new JSONArray();
                for (String game : games) {
                    if (game.toLowerCase(Locale.US).contains(query)) {
                        found.put(new JSONObject().put("name", game).put("box", new JSONObject()
                                .put("medium", "http://127.0.0.1/" + game.replace(' ', '_') + ".jpg")));
                    }
                }
                return json(new JSONObject().put("games", found));
            }
            if (uri.equals("/kraken/streams/" + CHANNEL_ID)) {
                int count = viewers;
                return json(new JSONObject().put("stream", count < 0 ? JSONObject.NULL
                        : new JSONObject().put("viewers", count).put("channel", channel)));
            }
            if (uri.equals("/api/rooms/" + CHANNEL_ID + "/recent_messages")) {
                int max = p.get("count") == null ? chat.size() : Integer.parseInt(p.get("count"));
                JSONArray messages = new JSONArray();
                for (int i = Math.max(0, chat.size() - max); i < chat.size(); i++) {
                    messages.put(chat.get(i));
                }
                return json(new JSONObject().put("messages", messages));
            }
            // The channel calls need the signed-in account's token.
            String auth = session.getHeaders().get("authorization");
            if (auth == null || !auth.equals("OAuth " + ACCESS_TOKEN)) {
                return error(Response.Status.UNAUTHORIZED, 401, "invalid oauth token");
            }
            if (uri.equals("/kraken/channel")) {
                return json(channel);
            }
            if (uri.equals("/kraken/channels/" + CHANNEL_ID) && session.getMethod() == Method.PUT) {
                JSONObject sent = new JSONObject(readBody(files)).getJSONObject("channel");
                channel.put("status", sent.optString("status")).put("game", sent.optString("game"));
                return json(channel);
            }
            return error(Response.Status.NOT_FOUND, 404, "Not Found");
        } catch (IOException | ResponseException | JSONException | NumberFormatException e) {
            return error(Response.Status.BAD_REQUEST, 400, String.valueOf(e.getMessage()));
        }
    }

    private static String readBody(Map<String, String> files) throws IOException {
        String path = files.get("content");
        if (path != null) {
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        }
        String data = files.get("postData");
        return data == null ? "{}" : data;
    }

    private static Response json(JSONObject object) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", object.toString());
    }

    private static Response error(Response.Status status, int code, String message) {
        return newFixedLengthResponse(status, "application/json", "{\"error\":"
                + JSONObject.quote(status.getDescription()) + ",\"status\":" + code + ",\"message\":"
                + JSONObject.quote(message) + "}");
    }
}
