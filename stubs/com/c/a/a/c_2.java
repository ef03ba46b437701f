// Stand-in for the RTMP library's event handler (the library is not served by any registry). It
// forwards the publisher's connection events to the app's listener on the main thread, and
// counts them through the library's statistics hook (com.c.a.a.d.b_2).
package com.c.a.a;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.SocketException;

public class c_2 {

    /** Listener of RTMP events. */
    public interface a_2 {
        void a(String msg);      // connecting

        void b(String msg);      // connected

        void a();                // video streaming

        void b();                // audio streaming

        void c();                // stopped

        void d();                // disconnected

        void e();                // connect failed

        void f();                // create stream failed

        void a(double bandwidth);

        void b(double ratio);

        void c(double fps);

        void a(SocketException e);

        void a(IOException e);

        void a(IllegalArgumentException e);

        void a(IllegalStateException e);
    }

    private final a_2 listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public c_2(a_2 listener) {
        this.listener = listener;
    }

    public void notifyConnecting(final String msg) {
        post("connecting", new Runnable() { public void run() { listener.a(msg); } });
    }

    public void notifyConnected(final String msg) {
        post("connected", new Runnable() { public void run() { listener.b(msg); } });
    }

    public void notifyVideoStreaming() {
        post(null, new Runnable() { public void run() { listener.a(); } });
    }

    public void notifyAudioStreaming() {
        post(null, new Runnable() { public void run() { listener.b(); } });
    }

    public void notifyStopped() {
        post("stopped", new Runnable() { public void run() { listener.c(); } });
    }

    public void notifyDisconnected() {
        post("disconnected", new Runnable() { public void run() { listener.d(); } });
    }

    public void notifyConnectFailed() {
        post("connect_failed", new Runnable() { public void run() { listener.e(); } });
    }

    public void notifyCreateStreamFailed() {
        post("create_stream_failed", new Runnable() { public void run() { listener.f(); } });
    }

    public void notifyBitrate(final double bandwidth) {
        post(null, new Runnable() { public void run() { listener.a(bandwidth); } });
    }

    public void notifyException(final Exception e) {
        post("exception", new Runnable() {
            public void run() {
                if (e instanceof SocketException) listener.a((SocketException) e);
                else if (e instanceof IOException) listener.a((IOException) e);
                else if (e instanceof IllegalArgumentException) listener.a((IllegalArgumentException) e);
                else if (e instanceof IllegalStateException) listener.a((IllegalStateException) e);
                else listener.a(new IOException(e));
            }
        });
    }

    private void post(String event, Runnable r) {
        if (event != null) {
            com.c.a.a.d.b_2.report("rtmp", event, "");
        }
        if (listener != null) {
            handler.post(r);
        }
    }
}
