// Stand-in for the live tools chat service (the app's own back end, which can't be reached here).
// It speaks the JSON frames that ChatServiceManager sends over a WebSocket: a client connects
// with ?uid=..., "join" and "leave" name a room, and a "message" frame (roomId, type, extra,
// content) is relayed to every client that joined a room the roomId starts with, and to the client
// whose uid the frame names in "to". deliver() lets the host push a message, such as a donation
// for a streamer, to one uid. Start it on this machine and set the system property
// "live.chat.url" to "ws://127.0.0.1:PORT/chat".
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

    /** Whether the server has opened the socket of a client with this uid (it may be after the client has). */
    public boolean isConnected(String uid) {
        for (ClientSocket c : clients) {
            if (uid.equals(c.uid)) {
                return true;
            }
        }
        return false;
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
