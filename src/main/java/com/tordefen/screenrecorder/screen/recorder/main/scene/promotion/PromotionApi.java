/*
 * Fetches one promotion page as JSON with Volley. fetchPromotion builds a URL for
 * portal/activityPages.do from the locale and promotion name, queues the request on the shared
 * RequestManager queue and forwards the outcome to a PromotionCallback. A null callback is
 * allowed; the response or error is then dropped.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.network.UrlBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PromotionApi {
    private static Map<String, String> buildParams(String locale, String promotionPageAlias) {
        Map<String, String> params = new HashMap<>();

        params.put("locale", locale);
        params.put("name", promotionPageAlias);
        return params;
    }

    public void fetchPromotion(final String locale, final String promotionName, final PromotionCallback callback) {
        String path = "portal/activityPages.do";
        String url = UrlBuilder.buildUrl(null, path, buildParams(locale, promotionName), false);
        // A null request body makes JsonObjectRequest send a GET.
        JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
        // Caching is off, so each page load reaches the server instead of reusing an earlier
        // response.
        request.setShouldCache(false);
        RequestManager.addToRequestQueue(request);
    }

    /**
     * onError carries no details of the VolleyError; callers learn only that the request failed.
     */
    interface PromotionCallback {
        void onError();

        void onSuccess(JSONObject jsonObject);
    }
}
