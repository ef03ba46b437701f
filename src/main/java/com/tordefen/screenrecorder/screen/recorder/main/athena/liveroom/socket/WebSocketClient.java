/*
 * Wraps an OkHttp WebSocket and re-posts each OkHttp callback to the main thread. There it updates
 * the connected flag and calls the single Listener. The flag is set when an open is handled and
 * cleared on close, failure, close() and cancel(), and it guards both connect and close. Builder
 * supplies the OkHttpClient and the listener, and falls back to a default client when none is set.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.socket;

import android.os.Handler;
import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import java.io.IOException;

public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    /**
     * OkHttp calls its listener on its own threads; posting through this Handler keeps the
     * connected flag and the Listener calls on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());//主线程Handler
    private OkHttpClient client;
    private WebSocket webSocket;
    private Listener listener;
    /**
     * Written on the main thread by the posted callbacks, and on the caller's thread by close and
     * cancel.
     */
    private boolean connected = false;

    private WebSocketClient(Builder builder) {
        this.client = builder.client;
        this.listener = builder.listener;
    }

    public void connect(String serverAddr) {
        Logger.info(TAG, "connect()");
        // Only the flag is checked, and it turns true only when the posted onOpen runs. A second
        // connect before then opens another socket and replaces webSocket.
        if (!connected) {
            Request request = new Request.Builder().url(serverAddr).build();
            webSocket = client.newWebSocket(request, new WebSocketListener() {

                @Override
                public void onOpen(WebSocket webSocket, final Response response) {
                    super.onOpen(webSocket, response);
                    // onOpen runs before the text from response.body() is passed to onMessage.
                    // response.body() is closed in finally even when reading fails.
                    mainHandler.post(() -> {
                        // Set before listener.onOpen so that the listener already sees
                        // isConnected() as true; QuizSocketManager's heartbeat checks this flag.
                        connected = true;
                        if (null != listener) {
                            try {
                                listener.onOpen();
                                String message = response.body().string();
                                listener.onMessage(message);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                response.body().close();
                            }
                        }
                    });

                }

                @Override
                public void onMessage(WebSocket webSocket, final String text) {
                    super.onMessage(webSocket, text);
                    // Text frames are passed on unchanged, including empty ones; filtering is left
                    // to the listener.
                    mainHandler.post(() -> {
                        if (null != listener) {
                            listener.onMessage(text);
                        }
                    });
                }

                @Override
                public void onMessage(WebSocket webSocket, final ByteString bytes) {
                    super.onMessage(webSocket, bytes);
                    mainHandler.post(() -> {
                        if (null != listener) {
                            listener.onBinaryMessage(bytes);
                        }
                    });
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    super.onClosing(webSocket, code, reason);
                    Logger.info(TAG, "onClosing():code:" + code + " reason:" + reason);
                    // Every code is answered with a normal close (a close without a code, 1005,
                    // may not be sent back); any code other than 1000 also notifies the listener
                    // right away.
                    webSocket.close(1000, "normal close");
                    if (code != 1000) {
                        notifyClosed();
                    }

                }

                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    super.onClosed(webSocket, code, reason);
                    Logger.info(TAG, "onClosed():code:" + code + " reason:" + reason);
                    notifyClosed();
                }

                // Clears the flag and notifies the listener on the main thread. A peer close with
                // a code other than 1000 reaches this from onClosing and can reach it again from
                // onClosed.
                private void notifyClosed() {
                    mainHandler.post(() -> {
                        connected = false;
                        if (null != listener) {
                            listener.onClosed();
                        }
                    });
                }

                @Override
                public void onFailure(WebSocket webSocket, final Throwable throwable, Response response) {
                    super.onFailure(webSocket, throwable, response);
                    Logger.error(TAG, throwable.toString() + "  response:" + response);
                    mainHandler.post(() -> {
                        // Both connection errors and handshake failures arrive here. The throwable
                        // is passed on unchanged, so the listener can choose its reaction by the
                        // throwable's type.
                        connected = false;
                        if (null != listener) {
                            listener.onFailure(throwable);
                        }
                    });
                }
            });

        }
    }

    public void send(String message) {
        // Needs an earlier connect, because webSocket is null before the first one.
        webSocket.send(message);
    }

    public boolean closeNormally() {
        // 1000 is the standard WebSocket code for a normal closure.
        return close(1000, "normal close");
    }

    /**
     * Returns OkHttp's result when connected, and true when no socket was ever created. It returns
     * false for a socket that exists but is not marked connected, such as one still opening or
     * already closed; no close frame is sent in those last two cases.
     */
    public boolean close(int code, String reason) {

        if (connected) {
            connected = false;
            return webSocket.close(code, reason);
        } else if (webSocket == null) {
            return true;
        }
        return false;
    }

    /**
     * Discards the socket at once, without a close frame; before any connect it only clears the
     * flag.
     */
    public void cancel() {
        connected = false;
        if (null != webSocket) {
            webSocket.cancel();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public interface Listener {
        void onOpen();

        void onBinaryMessage(ByteString bytes);

        void onMessage(String text);

        void onFailure(Throwable throwable);

        void onClosed();
    }

    public static class Builder {
        private OkHttpClient client;
        private Listener listener;

        public Builder setClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * build always leaves the client non-null. The listener may stay null, in which case every
         * callback is dropped.
         */
        public WebSocketClient build() {
            ensureClient();
            return new WebSocketClient(this);
        }

        // 未设置client时使用默认client
        private void ensureClient() {
            if (this.client == null) {
                client = new OkHttpClient.Builder().build();
            }
        }
    }
}
