// Stand-in for the app's own portal server (the base URL that UrlBuilder builds on), which can't be
// reached here. It serves the live categories (lvportal/listGames.do), the lives of a category
// page by page (lvportal/listLives.do), a channel's live history (lvportal/liveHistory.do), the
// video feed's labels (portal/listAllLabels.do) and videos (portal/listVideos.do, each with the
// user who posted it and that user's video count), from the entries given to it. A live reported
// started (lvportal/start.do) joins those lives, in its channel's category, until its stop
// (lvportal/stop.do). It answers a promotion page given to it by name (portal/activityPages.do)
// and keeps the video links submitted to it (portal/upload.do). Requests reach
// it as an HTTP proxy on this machine (system properties "http.proxyHost" = 127.0.0.1 and
// "http.proxyPort" = its port), so it also takes absolute URLs; an https tunnel (CONNECT) to any
// other host is refused.
package standin.portal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class PortalServer extends NanoHTTPD {
    private final List<JSONObject> games = new CopyOnWriteArrayList<>();
    private final List<JSONObject> lives = new CopyOnWriteArrayList<>();
    private final List<JSONObject> labels = new CopyOnWriteArrayList<>();
    private final List<JSONObject> videos = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> promotions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> uploads = new ConcurrentHashMap<>();

    public PortalServer(int port) {
        super("127.0.0.1", port);
    }

    /** A category: {"id", "name", "order"}. */
    public void addGame(JSONObject game) {
        games.add(game);
    }

    /** A live of a channel in a category: {"gameId", "channelId", "videoId", ...}. */
    public void addLive(JSONObject live) {
        lives.add(live);
    }

    /** The lives it serves, those given and those reported started. */
    public List<JSONObject> getLives() {
        return lives;
    }

    /** A feed label: {"id", "name", "seq", "status"}. */
    public void addLabel(JSONObject label) {
        labels.add(label);
    }

    /**
     * A feed video: {"id", "labelId", "author", "name", "videoUrl", "imgUrl", "status", ...}, and
     * the user who posted it as "userInfo": {"id", "name", "avatarUrl"}; the feed sends that user's
     * video count with it.
     */
    public void addVideo(JSONObject video) {
        videos.add(video);
    }

    /** A promotion page as the app reads it: {"promotion_name", "id", "title", "cards", ...}. */
    public void addPromotion(JSONObject promotion) throws JSONException {
        promotions.put(promotion.getString("promotion_name"), promotion);
        uploads.put(promotion.getString("promotion_name"), new CopyOnWriteArrayList<>());
    }

    /** The video links submitted to a promotion. */
    public List<String> getUploads(String promotionName) {
        return uploads.get(promotionName);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String path = String.valueOf(URI.create(session.getUri()).getPath());
            Map<String, String> p = session.getParms();
            if (path.equals("/lvportal/listGames.do")) {
                return json(new JSONArray(games).toString());
            }
            if (path.equals("/lvportal/listLives.do")) {
                return json(page(select(lives, "gameId", p.get("gameId")), p).toString());
            }
            if (path.equals("/lvportal/liveHistory.do")) {
                List<JSONObject> own = select(lives, "channelId", p.get("channelId"));
                JSONObject body = new JSONObject();
                if (!own.isEmpty()) {
                    for (String key : new String[] {"channelId", "channelName", "channelAvatarUrl",
                            "subscribeCount", "subscribeHide", "gameId", "gameName", "userIdentity"}) {
                        body.putOpt(key, own.get(0).opt(key));
                    }
                }
                return json(body.put("list", page(own, p)).toString());
            }
            if (path.equals("/lvportal/start.do") || path.equals("/lvportal/stop.do")) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                JSONObject live = new JSONObject(String.valueOf(files.get("postData")));
                lives.removeIf(held -> held.optString("videoId").equals(live.optString("videoId")));
                if (path.equals("/lvportal/start.do")) {
                    // the live is shown in the category of the channel's other lives
                    List<JSONObject> own = select(lives, "channelId", live.optString("channelId"));
                    if (!own.isEmpty()) {
                        live.putOpt("gameId", own.get(0).opt("gameId"))
                                .putOpt("gameName", own.get(0).opt("gameName"));
                    }
                    lives.add(live.put("living", 1));
                }
                return json(new JSONObject().put("success", true).toString());
            }
            if (path.equals("/portal/activityPages.do") && promotions.containsKey(p.get("name"))) {
                return json(promotions.get(p.get("name")).toString());
            }
            if (path.equals("/portal/upload.do") && uploads.containsKey(p.get("name"))) {
                uploads.get(p.get("name")).add(p.get("url"));
                return json(new JSONObject().put("success", true).toString());
            }
            if (path.equals("/portal/listAllLabels.do")) {
                return json(new JSONArray(labels).toString());
            }
            if (path.equals("/portal/listVideos.do")) {
                // Label 0 asks for the videos of every label.
                List<JSONObject> found = "0".equals(p.get("labelId"))
                        ? videos : select(videos, "labelId", p.get("labelId"));
                JSONArray rows = page(found, p);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject user = rows.getJSONObject(i).optJSONObject("userInfo");
                    if (user != null) {
                        int count = 0;
                        for (JSONObject video : videos) {
                            JSONObject other = video.optJSONObject("userInfo");
                            count += other != null && other.optInt("id") == user.optInt("id") ? 1 : 0;
                        }
                        user.put("videoCount", count);
                    }
                }
                return json(new JSONObject().put("success", true).put("totalRows", found.size())
                        .put("rows", rows).toString());
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not Found");
        } catch (JSONException | IllegalArgumentException | IOException | ResponseException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private static List<JSONObject> select(List<JSONObject> all, String key, String value) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : all) {
            if (item.optString(key).equals(value)) {
                found.add(item);
            }
        }
        return found;
    }

    /** Pages are numbered from 1. */
    private static JSONArray page(List<JSONObject> items, Map<String, String> p) {
        int size = Integer.parseInt(p.get("pageSize"));
        int from = (Integer.parseInt(p.get("pageNumber")) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(items.size(), from + size); i++) {
            page.put(items.get(i));
        }
        return page;
    }

    private static Response json(String body) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", body);
    }
}
