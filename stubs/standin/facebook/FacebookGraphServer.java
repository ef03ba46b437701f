// Stand-in for the Facebook Graph API server (graph.facebook.com), which can't be reached here. It
// knows one user (the account named to the constructor, with the access token that the Facebook
// Login stand-in hands out for it), the pages and groups added to it, and the live videos the app
// creates: a new live video gets a stream address on the RTMP ingest given to the constructor with a
// key of its own, a share link, a status (LIVE_NOW until the app ends it), its comments and its
// viewer count; a POST to the live video sets its title and description. Requests need the user's
// or a page's access token. Start it on this machine and set the system property
// "facebook.graph.root" to "http://127.0.0.1:PORT/".
package standin.facebook;

import com.facebook.login.LoginManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public class FacebookGraphServer extends NanoHTTPD {
    private final String rtmpBase;
    private final String userToken;
    private final JSONObject user;
    private final Map<String, JSONObject> nodes = new HashMap<>();
    private final List<JSONObject> pages = new ArrayList<>();
    private final List<JSONObject> groups = new ArrayList<>();
    private final Map<String, List<JSONObject>> comments = new HashMap<>();
    private String lastLiveId;
    private int nextId = 1000;

    /**
     * rtmpBase is the ingest's address without a key, e.g. "rtmp://127.0.0.1:1935/rtmp".
     */
    public FacebookGraphServer(int port, String rtmpBase, String userName) {
        super("127.0.0.1", port);
        this.rtmpBase = rtmpBase;
        this.userToken = LoginManager.tokenFor(userName);
        try {
            user = node("user").put("name", userName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a page the user manages; it has an access token of its own. */
    public synchronized String addPage(String name) throws JSONException {
        JSONObject page = node("page").put("name", name).put("category", "Community")
                .put("access_token", "page-" + UUID.randomUUID());
        pages.add(page);
        return page.optString("id");
    }

    /** Adds a group the user belongs to; canPost tells whether the user may go live in it. */
    public synchronized String addGroup(String name, boolean canPost) throws JSONException {
        JSONObject group = node("group").put("name", name).put("privacy", "OPEN")
                .put("can_post", canPost);
        groups.add(group);
        return group.optString("id");
    }

    /** A viewer's comment on the live video. */
    public synchronized void addComment(String liveId, String userName, String message) throws JSONException {
        comments.get(liveId).add(new JSONObject().put("id", liveId + "_" + comments.get(liveId).size())
                .put("message", message).put("from", new JSONObject().put("name", userName)));
    }

    public synchronized void setViewers(String liveId, int viewers) throws JSONException {
        nodes.get(liveId).put("live_views", viewers);
    }

    /** The live video created last, as the app left it; null before the first. */
    public synchronized JSONObject getLastLive() {
        return lastLiveId == null ? null : nodes.get(lastLiveId);
    }

    private JSONObject node(String type) throws JSONException {
        String id = Integer.toString(nextId++);
        JSONObject node = new JSONObject().put("id", id).put("type", type).put("picture",
                new JSONObject().put("data", new JSONObject().put("url", "http://127.0.0.1/pictures/" + id + ".png")));
        nodes.put(id, node);
        return node;
    }

    @Override
    public synchronized Response serve(IHTTPSession session) {
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                files.put("postData", readBody(session));
            }
            Map<String, String> p = session.getParms();
            String token = p.get("access_token");
            boolean pageToken = false;
            for (JSONObject page : pages) {
                pageToken |= page.optString("access_token").equals(token);
            }
            if (!userToken.equals(token) && !pageToken) {
                return error(Response.Status.BAD_REQUEST, 190, "Invalid OAuth access token.");
            }
            String[] path = session.getUri().substring(1).split("/");
            JSONObject node = "me".equals(path[0]) ? user : nodes.get(path[0]);
            if (node == null && !"search".equals(path[0])) {
                return error(Response.Status.NOT_FOUND, 100, "Object with ID '" + path[0] + "' does not exist");
            }
            if (path.length == 1 && "search".equals(path[0])) {
                String query = String.valueOf(p.get("q")).toLowerCase(Locale.US);
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject group : groups) {
                    if (group.optString("name").toLowerCase(Locale.US).contains(query)) {
                        found.add(group);
                    }
                }
                return list(found, p.get("fields"));
            }
            if (path.length == 1 && session.getMethod() == Method.GET) {
                return json(fields(node, p.get("fields")));
            }
            if (path.length == 1 && new JSONObject(body(files)).optBoolean("end_live_video")) {
                node.put("status", "VOD");
                return json(new JSONObject().put("id", node.getString("id")));
            }
            if (path.length == 1 && "live_video".equals(node.optString("type"))) {
                return json(fields(updateLive(node, new JSONObject(body(files))), p.get("fields")));
            }
            if (path.length == 2 && path[1].equals("accounts") && node == user) {
                return list(pages, p.get("fields"));
            }
            if (path.length == 2 && path[1].equals("live_videos") && session.getMethod() == Method.POST) {
                return json(createLive(node, new JSONObject(body(files))));
            }
            if (path.length == 2 && path[1].equals("comments") && comments.containsKey(node.getString("id"))) {
                return comments(node.getString("id"), p.get("after"));
            }
            return error(Response.Status.BAD_REQUEST, 100, "Unsupported request");
        } catch (IOException | JSONException | NumberFormatException e) {
            return error(Response.Status.BAD_REQUEST, 1, String.valueOf(e.getMessage()));
        }
    }

    private JSONObject createLive(JSONObject owner, JSONObject sent) throws JSONException {
        JSONObject live = node("live_video");
        String id = live.getString("id");
        String key = "FB-" + id + "-" + UUID.randomUUID().toString().substring(0, 8);
        live.put("title", sent.optString("title")).put("description", sent.optString("description"))
                .put("privacy", sent.opt("privacy")).put("status", "LIVE_NOW").put("live_views", 0)
                .put("stream_url", rtmpBase + "/" + key)
                .put("permalink_url", "http://127.0.0.1:" + getListeningPort() + "/" + owner.getString("id")
                        + "/videos/" + id + "/");
        comments.put(id, new ArrayList<>());
        lastLiveId = id;
        return new JSONObject().put("id", id).put("stream_url", live.getString("stream_url"));
    }

    /** Sets the title and description sent; the answer reads the live back (read after write). */
    private static JSONObject updateLive(JSONObject live, JSONObject sent) throws JSONException {
        for (String field : new String[]{"title", "description"}) {
            if (sent.has(field)) {
                live.put(field, sent.get(field));
            }
        }
        return live;
    }

    /** The comments after the cursor (the index of the last one read), oldest first. */
    private Response comments(String liveId, String after) throws JSONException {
        List<JSONObject> all = comments.get(liveId);
        int from = after == null ? 0 : Integer.parseInt(after) + 1;
        JSONArray data = new JSONArray();
        for (int i = from; i < all.size(); i++) {
            data.put(all.get(i));
        }
        JSONObject page = new JSONObject().put("data", data);
        if (data.length() > 0) {
            page.put("paging", new JSONObject().put("cursors", new JSONObject().put("after",
                    Integer.toString(all.size() - 1))));
        }
        return json(page);
    }

    private static JSONObject fields(JSONObject node, String fields) throws JSONException {
        JSONObject answer = new JSONObject().put("id", node.getString("id"));
        for (String field : String.valueOf(fields).split(",")) {
            if (node.has(field)) {
                answer.put(field, node.get(field));
            }
        }
        return answer;
    }

    private static Response list(List<JSONObject> nodes, String fields) throws JSONException {
        JSONArray data = new JSONArray();
        for (JSONObject node : nodes) {
            data.put(fields(node, fields));
        }
        return json(new JSONObject().put("data", data));
    }

    /**
     * The request's body in JSON's charset, UTF-8 (NanoHTTPD would read a body that names no
     * charset as ASCII).
     */
    private static String readBody(IHTTPSession session) throws IOException {
        byte[] body = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
        new DataInputStream(session.getInputStream()).readFully(body);
        return new String(body, StandardCharsets.UTF_8);
    }

    private static String body(Map<String, String> files) {
        String data = files.get("postData");
        return data == null || data.isEmpty() ? "{}" : data;
    }

    private static Response json(JSONObject object) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", object.toString());
    }

    private static Response error(Response.Status status, int code, String message) {
        return newFixedLengthResponse(status, "application/json", "{\"error\":{\"message\":"
                + JSONObject.quote(message) + ",\"type\":\"" + (code == 190 ? "OAuthException" : "GraphMethodException")
                + "\",\"code\":" + code + "}}");
    }
}
