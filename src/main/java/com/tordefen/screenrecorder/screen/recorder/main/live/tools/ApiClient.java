/*
 * Builds one shared Retrofit client and hands out cached service proxies made from it. Every
 * request first passes through CommonParamsInterceptor, which adds device and app query parameters
 * and an optional bduss header. The request then passes through a status check that turns any
 * non-2xx response into a StatusCodeException. Callers only use the static getService, which
 * creates the singleton on first use under the service cache lock. A system property can redirect
 * every request to another scheme, host and port without changing its path.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.dianxinos.DXStatService.stat.StatParams;
import com.dianxinos.DXStatService.stat.TokenManager;
import com.dianxinos.DXStatService.util.DeviceUtils;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class ApiClient {

    private final Retrofit client;
    private static ApiClient instance;
    /**
     * Maps each service interface class to its Retrofit proxy, so create runs once per interface;
     * its own monitor guards both the lookup and the insert.
     */
    private static final HashMap<Class, Object> serviceCache = new HashMap<>();


    /**
     * Not synchronized itself, but its only caller, getService, calls it inside the serviceCache
     * lock, so two threads cannot both see null and build two clients.
     */
    private static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Interceptors run in the order added, so the common parameters are applied before the status
     * check sees the outgoing request, and the status check sees the response first on the way
     * back.
     */
    private ApiClient() {
    	OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .addInterceptor(new CommonParamsInterceptor())
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .writeTimeout(15L, TimeUnit.SECONDS);
        // Turns unsuccessful HTTP responses into a StatusCodeException.
        httpClientBuilder.addInterceptor((Interceptor.Chain chain) -> {
            Response response = chain.proceed(chain.request());
            if (!response.isSuccessful()) {
                // The response is not handed on, so it is closed here to release its body and
                // connection; the exception is an IOException, which OkHttp passes to the call's
                // failure path.
                response.close();
                throw new StatusCodeException(response.code());
            }
            return response;
        });
        this.client = new Retrofit.Builder()
                .client(httpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create(GsonProvider.getGson()))
                .baseUrl("https://backend.example")
                .build();
    }

    /**
     * The first call for an interface creates and caches its proxy, and later calls return that
     * same object; the unchecked cast holds because each cached value was created from its own key
     * class.
     */
    public static <T> T getService(Class<T> serviceClass) {
        synchronized (ApiClient.serviceCache) {
            Object service = ApiClient.serviceCache.get(serviceClass);
            if (service == null) {
                service = ApiClient.getInstance().client.create(serviceClass);
                ApiClient.serviceCache.put(serviceClass, service);
            }

            return (T) service;
        }
    }

    public static String getAndroidId(Context context) {
        return android.provider.Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    /** Adds device and app query parameters and the bduss header to every request. */
    private static class CommonParamsInterceptor implements Interceptor {

        /**
         * Screen size, density and Android ID are read once, when the interceptor is built with
         * the client, and reused for every request.
         */
        private String screenHeight;
        private String screenWidth;
        private String dpi;
        private String androidId;

        public CommonParamsInterceptor() {
            Context context = DuRecorderApplication.getAppContext();
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);
            screenHeight = String.valueOf(dm.heightPixels);
            screenWidth = String.valueOf(dm.widthPixels);
            dpi = Integer.toString(dm.densityDpi);

            androidId = getAndroidId(context);
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Context context = DuRecorderApplication.getAppContext();
            Request request = chain.request();
            HttpUrl.Builder httpUrlBuilder = request.url()
                    .newBuilder()
                    .scheme(request.url().scheme())
                    .host(request.url().host());
            // HttpUrl.parse returns null for the empty default or a malformed value, so with the
            // property unset the request keeps its own scheme, host and port; when set, only those
            // three are replaced and path and query stay.
            HttpUrl root = HttpUrl.parse(System.getProperty("backend.api.root", "")); // a run on this machine: its stand-in
            if (root != null) httpUrlBuilder.scheme(root.scheme()).host(root.host()).port(root.port());
            httpUrlBuilder.addQueryParameter("h", screenHeight);
            httpUrlBuilder.addQueryParameter("w", screenWidth);
            httpUrlBuilder.addQueryParameter("model", Build.MODEL);
            httpUrlBuilder.addQueryParameter("vendor", Build.MANUFACTURER);
            httpUrlBuilder.addQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT));
            httpUrlBuilder.addQueryParameter("dpi", dpi);
            httpUrlBuilder.addQueryParameter("sv", "1.0.0");
            httpUrlBuilder.addQueryParameter("svn", "V1.0.0");
            httpUrlBuilder.addQueryParameter("pkg", "com.tordefen.screenrecorder.editor");
            httpUrlBuilder.addQueryParameter("v", String.valueOf(72));
            httpUrlBuilder.addQueryParameter("vn", "1.6.6.3");
            httpUrlBuilder.addQueryParameter("lc", StatParams.getLc(context));

            // The token is percent-encoded here with URLEncoder and then added through
            // addEncodedQueryParameter, so OkHttp does not encode it a second time.
            String token = TokenManager.getToken(context);
            token = URLEncoder.encode(token, "UTF-8");

            httpUrlBuilder.addEncodedQueryParameter("tk", token);
            httpUrlBuilder.addQueryParameter("os", "android");
            String operator = DeviceUtils.getOperator(context);
            // The op parameter is left out entirely, rather than sent empty, when no operator is
            // known.
            if (!TextUtils.isEmpty(operator)) {
                httpUrlBuilder.addQueryParameter("op", operator);
            }
            httpUrlBuilder.addQueryParameter("locale", context.getString(R.string.durec_current_language));
            httpUrlBuilder.addQueryParameter("ntt", DeviceUtils.getNetworkType(context));
            httpUrlBuilder.addQueryParameter("aid", androidId);

            // Method and body are carried over unchanged; only the URL and the optional header
            // differ from the incoming request.
            Request.Builder requestBuilder = request.newBuilder()
                    .method(request.method(), request.body())
                    .url(httpUrlBuilder.build());

            // Before any successful login the stored session name is empty, so those requests go
            // out without a bduss header.
            String bduss = LiveToolsPreferences.getSessionUserName();
            if (! TextUtils.isEmpty(bduss)) {
                requestBuilder.header("bduss", bduss);
            }
            return chain.proceed(requestBuilder.build());
        }
    }
}
