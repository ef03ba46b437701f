/*
 * Opens Play Store pages for a package, preferring the Play Store app and falling back to a
 * generic URL opener. openGooglePlay builds a web details URL, appends an encoded utm_* referrer
 * built by appendReferrer and appendParam, then tries an intent pinned to the store package; it
 * uses PackageUtils.openUrl only if that package is absent or the launch throws, and turns a
 * failure there into PlayStoreException. downloadApp routes play.google.com links through
 * openGooglePlay and other links straight to openUrl, swallowing errors. openMarket follows the
 * same two steps with a market URI and MarketLaunchException.
 */
package com.tordefen.screenrecorder.screen.recorder.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * GooglePlay加载帮助类
 */
public class GooglePlayLauncher {

    /**
     * 使用google play打开应用程序下载页面
     * @param pkg 包名
     * @throws PlayStoreException
     */
    public static void openGooglePlay(Context ctx, String pkg, String entry) throws PlayStoreException {
        // campaign carries the package and medium the caller's entry label; source keeps its
        // default of apps, and term and content stay unset.
        ReferrerParams referrerParams = new ReferrerParams();
        referrerParams.campaign = pkg;
        referrerParams.medium = entry;
        String url = "https://play.google.com/store/apps/details?id=" + pkg;
        url = appendReferrer(url, referrerParams);
        if (PackageUtils.isPackageInstalled(ctx, "com.android.vending")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK is needed because ctx may be an application context, as when downloadApp
            // calls in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage("com.android.vending");
            try {
                ctx.startActivity(intent);
                return;
            } catch (Exception ex) {
                //do nothing
            }
        }

        try {
                PackageUtils.openUrl(ctx, url);
        } catch (PackageUtils.IntentException e) {
                throw new PlayStoreException(e.getMessage());
           }
    }

    /**
     * 通过给定链接开始下载应用程序
     * @param url 下载链接
     */
    public static void downloadApp(String url,String entry) {

        if(TextUtils.isEmpty(url)){
            return;
        }
        Context context = DuRecorderApplication.getAppContext();
        Uri uri = Uri.parse(url);
        // Despite its name this holds the host, so only links whose host is exactly
        // play.google.com take the store path, with the package read from the id query parameter.
        String scheme = uri.getHost();
        Logger.info("DownGoogleloader", "downloadApp " + url + " " + scheme);
        if (TextUtils.equals(scheme, "play.google.com")) {
            String pkg = uri.getQueryParameter("id");
            if (!TextUtils.isEmpty(pkg)) {
                try {
                    openGooglePlay(context.getApplicationContext(),pkg,entry);
                } catch (GooglePlayLauncher.PlayStoreException e) {
                  //do nothing
                }
            } else {
                Logger.info("DownGoogleloader", "GP package name is empty!");
            }
        } else {
            try {
                PackageUtils.openUrl(context, url);
            } catch (PackageUtils.IntentException e) {

            }
        }

    }

    /**
     * 打开谷歌市场
     *
     * @param packageName
     */
    public static void openMarket(Context ctx, String packageName) throws GooglePlayLauncher.MarketLaunchException {
        // No referrer is added here; setPackage pins the intent to the store app, and if launching
        // it throws, the same market URL goes to openUrl.
        String url = "market://details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage("com.android.vending");
        try {
            ctx.startActivity(intent);
            return;
        } catch (Exception ex) {
            //do nothing
        }
        try {
            PackageUtils.openUrl(ctx, url);
        } catch (PackageUtils.IntentException e) {
            throw new GooglePlayLauncher.MarketLaunchException(e.getMessage());
        }
    }
    /**
     * 加载异常
     */
    public static class PlayStoreException extends Exception {
        public PlayStoreException(String msg) {
            super(msg);
        }
    }

    public static class MarketLaunchException extends Exception {
        public MarketLaunchException(String msg) {
            super(msg);
        }
    }

    public static class ReferrerParams {
        public String campaign;
        public String medium;
        public String term;
        public String content;
        public String source = "apps";
    }

    /**
     * Builds a key=value& pair for each non-empty field plus a fixed anid pair, trims the trailing
     * '&', URL-encodes the whole string and appends it as a single referrer parameter. For
     * campaign p and medium m the raw referrer begins utm_campaign=p&utm_source=apps&utm_medium=m,
     * and encoding turns each '=' into %3D and each '&' into %26.
     */
    private static String appendReferrer(String url,ReferrerParams referrerParams){
        StringBuilder builder = new StringBuilder();
        builder.append(appendParam("utm_campaign", referrerParams.campaign))
                .append(appendParam("utm_source", referrerParams.source))
                .append(appendParam("utm_medium",referrerParams.medium))
                .append(appendParam("utm_term",referrerParams.term))
                .append(appendParam("utm_content",referrerParams.content)).append(appendParam("anid","admob"));
        try {
            String referrer = builder.toString();
            // The last appended pair always ends with '&', so this strips it before encoding.
            if (referrer.lastIndexOf("&") == (referrer.length() - 1))
                referrer = referrer.substring(0, referrer.length() - 1);
            Logger.info("DownGoogleloader", "referrer:" + referrer);
            referrer = URLEncoder.encode(referrer, "UTF-8");
            Logger.info("DownGoogleloader", "after encode,referrer:" + referrer);
            builder = new StringBuilder();
            builder.append(url).append("&referrer=").append(referrer);
            String finalUrl = builder.toString();
            Logger.info("DownGoogleloader", "download url with referrer:" + finalUrl);
            return finalUrl;
        } catch (IndexOutOfBoundsException e) {
          return url;
        } catch (UnsupportedEncodingException e) {
            return url;
        }
    }

    /**
     * Null or empty values contribute nothing, so unset fields are left out of the referrer.
     */
    private static String appendParam(String key, String value) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(value)) {
            builder.append(key).append("=").append(value).append("&");
        }
        return builder.toString();
    }
}
