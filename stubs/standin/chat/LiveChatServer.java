// Stand-in for the live tools chat service (the app's own back end, which can't be reached here).
// It speaks the JSON frames that ChatServiceManager sends over a WebSocket: a client connects
// with ?uid=..., "join" and "leave" name a room, and a "message" frame (roomId, type, extra,
// content) is relayed to every client that joined a room the roomId starts with, and to the client
// whose uid the frame names in "to". deliver() lets the host push a message, such as a donation
// for a streamer, to one uid. Start it on this machine and set the system property
// "live.chat.url" to "ws://127.0.0.1:PORT/chat". Over plain HTTP it also answers the live tools'
// donation account update (DonateApi's /user/update: PayPal e-mail, donations on or off, least
// reward) for the session that the "bduss" header names; point "backend.api.root" at
// "http://127.0.0.1:PORT/" for that.
package standin.chat;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class LiveChatServer extends NanoWSD {
    private final Set<ClientSocket> clients = ConcurrentHashMap.newKeySet();
    /** The donation account of each session (bduss), as the app last updated it. */
    private final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();

    public LiveChatServer(int port) {
        super("127.0.0.1", port);
    }

    /** Sends a message frame to the connected client with this uid. */
    public void deliver(String uid, String roomId, String type, String extra, String content) {
        try {
            JSONObject frame = new JSONObject().put("cmd", "message").put("roomId", roomId)
                    .put("type", type).put("extra", extra).put("content", content).put("to", uid);
            relay(frame);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Number of clients that joined this room. */
    public int members(String room) {
        int n = 0;
        for (ClientSocket c : clients) {
            if (c.rooms.containsKey(room)) {
                n++;
            }
        }
        return n;
    }

    private void relay(JSONObject frame) {
        String roomId = frame.optString("roomId", "");
        String to = frame.optString("to", null);
        for (ClientSocket c : clients) {
            boolean inRoom = false;
            for (String room : c.rooms.keySet()) {
                if (roomId.startsWith(room)) {
                    inRoom = true;
                    break;
                }
            }
            if (inRoom || (to != null && to.equals(c.uid))) {
                try {
                    c.send(frame.toString());
                } catch (IOException e) {
                    // the client went away; it is dropped on close
                }
            }
        }
    }

    /** The donation account of a session, or null before its first update. */
    public JSONObject getAccount(String bduss) {
        return accounts.get(bduss);
    }

    @Override
    protected NanoHTTPD.Response serveHttp(NanoHTTPD.IHTTPSession session) {
        if (!"/user/update".equals(session.getUri())) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                    NanoHTTPD.MIME_PLAINTEXT, "not found");
        }
        String bduss = session.getHeaders().get("bduss");
        try {
            if (bduss == null || bduss.isEmpty()) {
                return json(new JSONObject().put("code", 401));
            }
            session.parseBody(new java.util.HashMap<String, String>());
            Map<String, String> form = session.getParms();
            JSONObject user = accounts.computeIfAbsent(bduss, key -> new JSONObject());
            synchronized (user) {
                user.put("userId", "user-" + bduss).put("accountType", "paypal");
                user.putOpt("email", form.get("email"));
                user.putOpt("donatable", form.get("donatable"));
                user.putOpt("minRewardAmount", form.get("minRewardAmountFloat"));
                return json(new JSONObject().put("code", 200).put("user", user));
            }
        } catch (IOException | NanoHTTPD.ResponseException | JSONException e) {
            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.BAD_REQUEST,
                    NanoHTTPD.MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    private static NanoHTTPD.Response json(JSONObject body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json", body.toString());
    }

    @Override
    protected WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
        return new ClientSocket(handshake);
    }

    private class ClientSocket extends WebSocket {
        final Map<String, Boolean> rooms = new ConcurrentHashMap<>();
        String uid;

        ClientSocket(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            uid = getHandshakeRequest().getParms().get("uid");
            clients.add(this);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            clients.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            try {
                JSONObject json = new JSONObject(frame.getTextPayload());
                String cmd = json.optString("cmd");
                if ("join".equals(cmd)) {
                    rooms.put(json.getString("room"), Boolean.TRUE);
                } else if ("leave".equals(cmd)) {
                    rooms.remove(json.getString("room"));
                } else if ("message".equals(cmd)) {
                    relay(json);
                }
            } catch (JSONException e) {
                // not a chat frame
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
