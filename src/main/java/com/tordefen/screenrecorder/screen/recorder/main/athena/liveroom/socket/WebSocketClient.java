package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.socket;

import android.os.Handler;
import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import d.aa;
import d.ac;
import d.ag;
import d.ah;
import d.x;

import e.f_2;

import java.io.IOException;

/**
 * Wraps one socket and reposts every callback onto the main thread, so Listener methods and most
 * changes to connected run there.
 */
public class WebSocketClient {
    private static final String TAG = "WebSocketClient";
    private Handler mainHandler = new Handler(Looper.getMainLooper());//主线程Handler
    private x client;
    private ag webSocket;
    private Listener listener;
    private boolean connected = false;

    private WebSocketClient(Builder builder) {
        this.client = builder.client;
        this.listener = builder.listener;
    }

    /**
     * Ignored while connected. connected turns true only when the open callback runs on the main
     * thread.
     */
    public void connect(String serverAddr) {
        Logger.info(TAG, "connect()");
        if (!connected) {
            aa request = new aa.a_2().a(serverAddr).a();
            webSocket = client.a(request, new ah() {

                @Override
                public void a(ag webSocket, final ac response) {
                    super.a(webSocket, response);
                    // onOpen runs before the text from response.g() is passed to onMessage.
                    // response.g() is closed in finally even when reading fails.
                    mainHandler.post(() -> {
                        connected = true;
                        if (null != listener) {
                            try {
                                listener.onOpen();
                                String message = response.g().string();
                                listener.onMessage(message);
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                response.g().close();
                            }
                        }
                    });

                }

                @Override
                public void a(ag webSocket, final String text) {
                    super.a(webSocket, text);
                    mainHandler.post(() -> {
                        if (null != listener) {
                            listener.onMessage(text);
                        }
                    });
                }

                @Override
                public void a(ag webSocket, final f_2 bytes) {
                    super.a(webSocket, bytes);
                    mainHandler.post(() -> {
                        if (null != listener) {
                            listener.onBinaryMessage(bytes);
                        }
                    });
                }

                @Override
                public void a(ag webSocket, int code, String reason) {
                    super.a(webSocket, code, reason);
                    Logger.info(TAG, "onClosing():code:" + code + " reason:" + reason);
                    // Code 1000 is answered with a normal close; any other code notifies the
                    // listener right away.
                    if (code == 1000) {
                        closeNormally();
                    } else {
                        notifyClosed();
                    }

                }

                @Override
                public void b(ag webSocket, int code, String reason) {
                    super.b(webSocket, code, reason);
                    Logger.info(TAG, "onClosed():code:" + code + " reason:" + reason);
                    notifyClosed();
                }

                // connected is cleared on the main thread just before the listener is told.
                private void notifyClosed() {
                    mainHandler.post(() -> {
                        connected = false;
                        if (null != listener) {
                            listener.onClosed();
                        }
                    });
                }

                @Override
                public void a(ag webSocket, final Throwable throwable, ac response) {
                    super.a(webSocket, throwable, response);
                    Logger.error(TAG, throwable.toString() + "  response:" + response);
                    mainHandler.post(() -> {
                        // Cleared before the listener runs, so onFailure sees isConnected() false
                        // and a later connect() is not skipped.
                        connected = false;
                        if (null != listener) {
                            listener.onFailure(throwable);
                        }
                    });
                }
            });

        }
    }

    /**
     * Needs a prior connect(); before that webSocket is null.
     */
    public void send(String message) {
        webSocket.a(message);
    }

    public boolean closeNormally() {
        return close(1000, "normal close");
    }

    /**
     * Returns true when no socket was ever created and false when one exists but is no longer
     * connected. connected is cleared before the close is sent.
     */
    public boolean close(int code, String reason) {

        if (connected) {
            connected = false;
            return webSocket.a(code, reason);
        } else if (webSocket == null) {
            return true;
        }
        return false;
    }

    /**
     * Clears connected at once instead of waiting for a callback.
     */
    public void cancel() {
        connected = false;
        if (null != webSocket) {
            webSocket.a();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public interface Listener {
        void onOpen();

        void onBinaryMessage(f_2 bytes);

        void onMessage(String text);

        void onFailure(Throwable throwable);

        void onClosed();
    }

    public static class Builder {
        private x client;
        private Listener listener;

        public Builder setClient(x client) {
            this.client = client;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public WebSocketClient build() {
            ensureClient();
            return new WebSocketClient(this);
        }

        // 未设置client时使用默认client
        private void ensureClient() {
            if (this.client == null) {
                client = new x.a_2().a();
            }
        }
    }
}
