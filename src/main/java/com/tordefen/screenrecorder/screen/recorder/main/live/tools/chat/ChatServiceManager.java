package com.tordefen.screenrecorder.screen.recorder.main.live.tools.chat;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Connection to the live tools chat service over a WebSocket. Frames are JSON objects: "join" and
 * "leave" carry a room, "message" carries a ChatMessage. Messages from the server go to every
 * listener. The service address is the system property "live.chat.url".
 */
public class ChatServiceManager {
    private static final String TAG = "ChatServiceManager";
    private static final String DEFAULT_URL = "ws://localhost:8091/chat";
    private static final long CONNECT_TIMEOUT_SECONDS = 10;

    public interface MessageListener {
        void onMessage(ChatMessage message);
    }

    private static volatile ChatServiceManager instance;

    private final Set<MessageListener> listeners =
            Collections.newSetFromMap(new ConcurrentHashMap<MessageListener, Boolean>());
    private final OkHttpClient client = new OkHttpClient();
    private volatile WebSocket webSocket;
    private volatile boolean connected;
    private String room;

    public static ChatServiceManager getInstance() {
        if (instance == null) {
            synchronized (ChatServiceManager.class) {
                if (instance == null) {
                    instance = new ChatServiceManager();
                }
            }
        }
        return instance;
    }

    public void addListener(MessageListener listener) {
        listeners.add(listener);
    }

    public void removeListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /**
     * Connects as userId and waits until the connection is open or has failed. Returns whether it
     * is connected.
     */
    public synchronized boolean connect(String userId) {
        if (connected) {
            return true;
        }
        final CountDownLatch opened = new CountDownLatch(1);
        String url = System.getProperty("live.chat.url", DEFAULT_URL);
        Request request = new Request.Builder().url(url + "?uid=" + (userId == null ? "" : userId)).build();
        if (webSocket != null) {
            webSocket.cancel();
        }
        webSocket = client.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                connected = true;
                opened.countDown();
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                dispatch(text);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                if (ws == webSocket) {
                    connected = false;
                }
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                Logger.info(TAG, "chat connection failed: " + t);
                if (ws == webSocket) {
                    connected = false;
                }
                opened.countDown();
            }
        });
        try {
            opened.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return connected;
    }

    /**
     * Connects on a worker thread; onConnected, when given, runs there once connected.
     */
    public void connectAsync(final String userId, final Runnable onConnected) {
        new Thread(() -> {
            if (connect(userId) && onConnected != null) {
                onConnected.run();
            }
        }, "chat_connect").start();
    }

    private void dispatch(String text) {
        try {
            JSONObject json = new JSONObject(text);
            if (!"message".equals(json.optString("cmd"))) {
                return;
            }
            ChatMessage message = ChatMessage.fromJson(json);
            for (MessageListener listener : listeners) {
                listener.onMessage(message);
            }
        } catch (JSONException e) {
            Logger.info(TAG, "bad chat frame: " + text);
        }
    }

    private boolean sendFrame(JSONObject frame) {
        WebSocket ws = webSocket;
        return connected && ws != null && ws.send(frame.toString());
    }

    /**
     * Joins the room; returns whether the request went out.
     */
    public boolean send(String room) {
        try {
            boolean sent = sendFrame(new JSONObject().put("cmd", "join").put("room", room));
            if (sent) {
                this.room = room;
            }
            return sent;
        } catch (JSONException e) {
            return false;
        }
    }

    public boolean emit(ChatMessage message) {
        try {
            return sendFrame(message.toJson().put("cmd", "message"));
        } catch (JSONException e) {
            return false;
        }
    }

    public void leaveRoom() {
        if (room == null) {
            return;
        }
        try {
            sendFrame(new JSONObject().put("cmd", "leave").put("room", room));
        } catch (JSONException e) {
            // not reached: keys and values are plain strings
        }
        room = null;
    }

    public void disconnectAsync() {
        final WebSocket ws = webSocket;
        webSocket = null;
        connected = false;
        if (ws != null) {
            new Thread(() -> ws.close(1000, "bye"), "chat_disconnect").start();
        }
    }
}
