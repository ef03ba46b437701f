package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import com.a.a.i;
import com.a.a.k;
import com.a.a.l;
import com.a.a.n;
import com.a.a.s;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class FontDownloadTask {
    /**
     * Failures are only logged. The listener passed to the constructor is never told about them.
     */
    private n.a_2 errorListener = new n.a_2() {
        @Override
        public void a(final s error) {
            Logger.info("FontDownloadTask", "error:" + error.getMessage());
        }
    };

    private n.b_2<byte[]> successListener;
    private String url;

    public FontDownloadTask(String fileUrl, n.b_2<byte[]> listener) {
        this.url = fileUrl;
        this.successListener = listener;
    }

    /**
     * Each call queues a new request, so calling twice downloads twice.
     */
    public void download() {
        final ByteArrayRequest req = new ByteArrayRequest(url, successListener, errorListener);
        RequestManager.addToRequestQueue(req);
    }

    static class ByteArrayRequest extends l<byte[]> {
        private n.b_2<byte[]> listener;
        @Override
        protected void b(Object response) {
            // Casts back to byte[] and forwards it to the listener given at construction.
            onResponse((byte[]) response);
        }

        public ByteArrayRequest(String url, n.b_2<byte[]> listener, n.a_2 errorListener) {
            super(0, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected n<byte[]> a(final i response) {
            final byte[] data = response.b;
            // A null body is not passed on as data. That result is built from k and the response
            // instead.
            if (data == null) {
                return n.a(new k(response));
            }
            return n.a(data, com.a.a.a.e_2.a(response));
        }
        protected void onResponse(final byte[] data) {
            listener.a(data);
        }
    }
}
