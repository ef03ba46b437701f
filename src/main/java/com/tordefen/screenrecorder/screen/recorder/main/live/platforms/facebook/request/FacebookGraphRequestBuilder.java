/*
 * Builds and sends one Facebook Graph API request over HttpURLConnection. Callers chain create,
 * setPath and, optionally, setParams and setBody. They then call build to run the request in the
 * background with a callback, or execute to block for the JSON answer. setPath must come before
 * either, because send reads the path. Both go through send, which parses the answer body, error
 * or not, into a JSONObject and leaves the error checks to them.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookGraphRequestBuilder {

    private Bundle params;
    private JSONObject body;
    private String path;
    private FacebookLiveCallback callback;

    private FacebookGraphRequestBuilder() {

    }

    public static FacebookGraphRequestBuilder create() {
        return new FacebookGraphRequestBuilder();
    }

    public FacebookGraphRequestBuilder setPath(String path) {
        // Null or empty paths are rejected; a path without a leading slash gets one, so
        // "me/live_videos" is stored as "/me/live_videos".
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("FaceBook Graph Path is Null");
        }
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        this.path = path;
        return this;
    }

    public FacebookGraphRequestBuilder setBody(JSONObject body) {
        this.body = body;
        return this;
    }

    public FacebookGraphRequestBuilder setParams(String... params) {
        // Only a non-empty, even number of arguments is taken, as key, value pairs; an odd or zero
        // count is ignored without notice, and a repeated key keeps its last value.
        if (params != null && params.length %2 == 0 && params.length != 0) {
            if (this.params == null) {
                this.params = new Bundle();
            }

            for (int i = 0; i < params.length; i += 2) {
                this.params.putString(params[i], params[i + 1]);
            }
        }
        return this;
    }

    public FacebookGraphRequestBuilder setCallback(FacebookLiveCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Sends the request in the background and hands its answer to the callback on the main thread:
     * onResponse, onAccessTokenInvalid for an OAuth error (code 190), or onFailed. The returned
     * handle's cancel drops an answer that has not been handed on yet.
     */
    public FacebookLiveCallback build() {
        // Without a callback the answer goes to an empty base callback and is dropped.
        final FacebookLiveCallback target = callback == null ? new FacebookLiveCallback() : callback;
        final AtomicBoolean cancelled = new AtomicBoolean();
        // The returned handle is not the target: its cancel only sets the flag checked on the main
        // thread before delivery, so the HTTP call itself still runs.
        FacebookLiveCallback request = new FacebookLiveCallback() {
            @Override
            public void cancel() {
                cancelled.set(true);
            }
        };
        ThreadUtils.runInBackground(() -> {
            final JSONObject response = send();
            ThreadUtils.runOnMainThread(() -> {
                if (cancelled.get()) {
                    return;
                }
                // An answer holding an "error" object counts as a failure even though it parsed; a
                // null answer reaches onFailed with null.
                JSONObject error = response == null ? null : response.optJSONObject("error");
                if (response != null && error == null) {
                    target.onResponse(response);
                } else if (error != null && error.optInt("code") == 190) {
                    target.onAccessTokenInvalid();
                } else {
                    target.onFailed(error);
                }
            });
        });
        return request;
    }

    /**
     * Sends the request on the calling thread; null when it failed.
     */
    public JSONObject execute() {
        JSONObject response = send();
        return response == null || response.has("error") ? null : response;
    }

    /**
     * A request with a body is POSTed as JSON, any other is a GET. The params go in the query, with
     * the signed-in account's access token unless they name one. The system property
     * "facebook.graph.root" points the requests at another server than the Graph API.
     */
    private JSONObject send() {
        Uri.Builder uri = Uri.parse(System.getProperty("facebook.graph.root", "https://graph.facebook.com/")
                + path.substring(1)).buildUpon();
        if (params == null || !params.containsKey("access_token")) {
            // The token is added to the builder's own params, so they keep it across later sends.
            setParams("access_token", FacebookApi.getAccessToken());
        }
        for (String key : params.keySet()) {
            // Keys whose value is null are left out of the query.
            if (params.getString(key) != null) {
                uri.appendQueryParameter(key, params.getString(key));
            }
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
            // Connecting and reading each give up after 15 seconds with an IOException, which send
            // turns into null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // Codes of 400 and above are read from the error stream, so the Graph API's error JSON
            // still reaches the callers. An absent stream leaves the text empty, which JSONObject
            // rejects, so send returns null.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                    : connection.getErrorStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            return new JSONObject(answer.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Logger.info("fbgraph", path + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
