/*
 * Downloads a file as raw bytes through the shared Volley queue in RequestManager. Each download()
 * call builds and queues a new request; a good body goes to the listener given to the constructor,
 * while failures are only logged and never reach the caller.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class FontDownloadTask {
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(final VolleyError error) {
            Logger.info("FontDownloadTask", "error:" + error.getMessage());
        }
    };

    private Response.Listener<byte[]> successListener;
    private String url;

    public FontDownloadTask(String fileUrl, Response.Listener<byte[]> listener) {
        this.url = fileUrl;
        this.successListener = listener;
    }

    public void download() {
        final ByteArrayRequest req = new ByteArrayRequest(url, successListener, errorListener);
        RequestManager.addToRequestQueue(req);
    }

    static class ByteArrayRequest extends Request<byte[]> {
        private Response.Listener<byte[]> listener;
        @Override
        protected void deliverResponse(byte[] response) {
            onResponse(response);
        }

        public ByteArrayRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
            // Method 0 is Volley's GET; the error listener goes to the base Request, which reports
            // network and parse failures to it.
            super(0, url, errorListener);
            this.listener = listener;
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(final NetworkResponse response) {
            final byte[] data = response.data;
            // A null body becomes a ParseError, so it goes to the error listener and the success
            // listener is never handed null; otherwise the bytes are delivered with a cache entry
            // parsed from the response headers.
            if (data == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
        }
        protected void onResponse(final byte[] data) {
            listener.onResponse(data);
        }
    }
}
