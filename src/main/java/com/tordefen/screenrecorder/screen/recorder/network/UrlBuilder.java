/*
 * Builds GET request URLs. Each URL is the fixed base, then the path (or "/"), the action and "?".
 * Next comes either the stats library's common parameters or just "vn=" with the app version name.
 * Each extra parameter is appended as "&key=value", with the value URL-encoded as UTF-8.
 */
package com.tordefen.screenrecorder.screen.recorder.network;

import android.text.TextUtils;

import com.dianxinos.DXStatService.stat.StatParams;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * URL构建器
 */
public class UrlBuilder {

    /**
     * @return 网络请求BASE URL
     */
    private static String getBaseUrl() {
        String url = "http://api.service.example";
        return url;
    }

    /**
     * 构建请求URL
     * 
     * @param path
     *            服务路径
     * @param action
     *            具体服务
     * @param params
     *            url后面附加的参数键值对，value不需要进行url encode
     * @return URL
     */
    public static String buildUrl(String path, String action, Map<String, String> params) {
        // Adds the common stats parameters by default.
        return buildUrl(path, action, params, true);
    }

    /**
     * 构建请求URL
     * 
     * @param path
     *            服务路径
     * @param action
     *            具体服务
     * @param params
     *            url后面附加的参数键值对，value不需要进行url encode
     * @param isAddStat
     *            是否添加通用参数
     * @return URL
     */
    public static String buildUrl(String path, String action, Map<String, String> params, boolean isAddStat) {
        // A null or empty action is rejected before anything is built.
        if (TextUtils.isEmpty(action)) {
            throw new IllegalArgumentException("action must not be null");
        }

        String baseUrl = getBaseUrl();
        StringBuilder url = new StringBuilder(baseUrl);

        if (!TextUtils.isEmpty(path)) {
            url.append(path);
        } else {
            url.append("/");
        }

        url.append(action);
        url.append("?");

        if (isAddStat) {
            url.append(StatParams.getCommonParams(DuRecorderApplication.getAppContext()));
        } else {
            url.append("vn=");
            url.append(PackageUtils.getVersionName(DuRecorderApplication.getAppContext()));
        }

        if (params != null) {
            // Keys are appended unencoded and only values are encoded. Parameter order follows the
            // map's iteration order.
            for (String key : params.keySet()) {
                url.append("&");
                url.append(key);
                url.append("=");
                try {
                    // If encoding throws, "&key=" stays in the URL with an empty value.
                    url.append(URLEncoder.encode(params.get(key), "utf-8"));
                } catch (UnsupportedEncodingException e) {
                    // Should never meet this exception
                }
            }
        }

        Logger.info("UrlBuilder", "request url:" + url.toString());
        return url.toString();
    }
}
