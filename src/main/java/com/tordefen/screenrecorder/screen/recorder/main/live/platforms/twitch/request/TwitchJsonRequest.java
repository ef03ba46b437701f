/*
 * Volley JSON-object request that carries its own header map and decodes the body as UTF-8 JSON.
 * The constructor records a cost entry and sets a 15-second timeout with one retry. The setters
 * are meant to fill headers before the request is queued, and getHeaders adds the Accept header
 * each time it is called. Responses pass through the overridable onResponse to the listener given
 * at construction.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.tordefen.screenrecorder.screen.recorder.utils.CostStats;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchJsonRequest extends JsonObjectRequest {

    /**
     * Headers belong to this request only, including Authorization and Client-ID.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * Kept here so onResponse can reach the listener.
     */
    private Response.Listener<JSONObject> listener;

    /**
     * Routing through onResponse lets subclasses intercept a parsed response before the listener
     * sees it.
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        onResponse(response);
    }

    public TwitchJsonRequest(int method, String url, JSONObject params,
                             Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, params, listener, errorListener);
        this.listener = listener;
        CostStats.addCost(4, url, 1);
        // One retry, and Volley grows the timeout by timeout × 1, so the attempts wait 15 s and
        // then 30 s.
        this.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.f));
    }

    public void setClientId(String clientId) {
        headers.put("Client-ID", clientId);
    }

    public void setAuthorization(String auth) {
        headers.put("Authorization", auth);
    }

    public void setJsonContentType() {
        headers.put("Content-Type", "application/json");
    }

    @Override
    public Map<String, String> getHeaders() {
        // Put into the same map that is returned, so it stays in place across repeated calls.
        headers.put("Accept", "application/vnd.twitchtv.v5+json");
        return headers;
    }

    protected void onResponse(JSONObject response) {
        listener.onResponse(response);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decoded as UTF-8 whatever charset the response declares; both decoding and JSON
            // failures become a ParseError, which Volley sends to the error listener.
            String jsonString = new String(response.data, "UTF-8");
            return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
