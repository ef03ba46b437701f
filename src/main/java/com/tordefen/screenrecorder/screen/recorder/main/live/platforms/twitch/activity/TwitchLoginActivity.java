package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.encoder.LiveStreamManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchLiveConfig;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class TwitchLoginActivity extends AffinityActivity {

    /**
     * Static so start() can hand it to the instance it launches; finish() clears it.
     */
    private static CountCallback loginCallback;
    private LinearLayout webContainer;

    /**
     * URL to load or reload: the authorize URL first, then the last finished page, which the retry
     * button reloads.
     */
    private String currentUrl;
    private WebView webView;
    private View errorPage;
    private View retryButton;
    private ProgressBar progressBar;
    private String accessToken;
    /**
     * Guards so the token and the denial are each handled once even if the redirect reaches
     * onPageStarted more than once.
     */
    private boolean tokenReceived = false;
    private boolean accessDenied = false;
    /**
     * titleReceived, pageUrl, pageTitle and pageStartTime describe the latest page; onDestroy uses
     * them to label a cancelled login and time it from that page's start.
     */
    private boolean titleReceived;
    private String pageUrl;
    private String pageTitle;
    private long pageStartTime;
    private long loginEndTime;

    private TwitchLiveConfig twitchAccount;

    /**
     * Joined with '+' by buildScopeParam into the scope parameter of the authorize URL.
     */
    private static String[] scopes = new String[] {
            "channel_editor", "channel_read", "chat_login", "user_read"
    };

    @Override
    protected String validateAlias() {
        return "twitch";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_twitch_login_activity);
        // Build login url with necessy parameters.
        buildLoginUrl();
        // Installed as the live account before any page loads, so the token written later lands in
        // the object LiveStreamManager holds.
        twitchAccount = new TwitchLiveConfig();
        LiveStreamManager.getInstance(this)
                .setLiveInfo(twitchAccount);
        webContainer = findViewById(R.id.durec_twitch_webview_layout);
        // Created in code and added to the container with weight 1 so it fills it; onDestroy
        // removes and destroys it.
        webView = new WebView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        webView.setLayoutParams(layoutParams);
        progressBar = findViewById(R.id.durec_twitch_pb);
        webContainer.addView(webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setUseWideViewPort(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(currentUrl);
        webView.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.info("TwitchLoginActivity", "onPageStarted,load url:" + url);
                pageStartTime = System.currentTimeMillis();
                pageUrl = url;
                titleReceived = false;
                progressBar.setVisibility(View.VISIBLE);
                // Only the redirect URI is inspected; ordinary Twitch pages just update the
                // tracking fields above.
                if (url.startsWith("http://localhost")) {
                    if (!tokenReceived && url.contains("access_token=")) {
                        int start = url.indexOf("access_token=");
                        if (start > 0 && start + "access_token=".length() < url.length()) {
                            start = start + "access_token=".length();
                            int end = url.indexOf("&", start);
                            if (end < 0) {
                                accessToken = url.substring(start);
                            } else {
                                accessToken = url.substring(start, end);
                            }
                            twitchAccount.setAccessToken(accessToken);
                            tokenReceived = true;
                            if (loginCallback != null) {
                                Logger.info("TwitchLoginActivity", "onPageStarted, sCallback != null");
                                // The caller is told before finish() clears the callback.
                                loginCallback.onReset();
                            }
                            LiveEventLogger.logTwitchVerificationSuccess();
                            finish();
                            Logger.info("TwitchLoginActivity", "start = " + start + "  end = " + end);
                        } else {
                            Logger.info("TwitchLoginActivity", "onPageStarted, start < 0");
                        }
                    } else if (!accessDenied && url.contains("error=access_denied")) {
                        // Denial shows the permission prompt with the app name in both slots, logs
                        // and closes; accessDenied also stops onDestroy from logging a cancel.
                        accessDenied = true;
                        String name = getString(R.string.app_name);
                        ToastUtils.show(getString(R.string.durec_obtail_permission_prompt,
                                name, name));
                        LiveEventLogger.logTwitchVerificationFailure("access_denied");
                        finish();
                    } else if (!accessDenied) {
                        // Other localhost redirects log the error_description part, from the key
                        // to the end of the URL.
                        int pos = url.indexOf("error_description=");
                        if (pos >= 0) {
                            String error = url.substring(pos);
                            LiveEventLogger.logLoginFailure("Twitch", error);
                            Logger.info("TwitchLoginActivity", "login error = " + error);
                        }
                    }
                }
            }

            public void onPageFinished(WebView view, String url) {
                // 每次跳转页面都记录最后一个页面的 url，用于 webView 断网重连。
                currentUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link loads in this WebView, so the localhost redirect also passes through
                // onPageStarted.
                Logger.info("TwitchLoginActivity", "load url:" + url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 出错时显示错误页面，点击重试后重新加载。
                webView.setVisibility(View.GONE);
                errorPage.setVisibility(View.VISIBLE);
                // Failures of the localhost redirect itself are not logged as login failures.
                if (!TextUtils.isEmpty(failingUrl) && !failingUrl.contains("http://localhost")) {
                    LiveEventLogger.logLoginFailure("Twitch", description);
                }
                Logger.info("TwitchLoginActivity", "error code:"+errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
            }
        });

        // 监听页面加载进度，加载完成时隐藏进度条。
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar hides; onPageStarted shows it again for the next page.
                if (progress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                titleReceived = true;
                pageTitle = title;
                Logger.info("TwitchLoginActivity", "onReceivedTitle, title:"+ title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info("TwitchLoginActivity", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        errorPage = findViewById(R.id.durec_twitch_webview_errorpage);
        retryButton = findViewById(R.id.durec_twitch_webview_errorpage_retry);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorPage.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                // about:blank replaces the failed page before currentUrl is loaded again.
                webView.loadUrl("about:blank");
                webView.loadUrl(currentUrl);
            }
        });
    }

    private void buildLoginUrl() {
        currentUrl = TwitchAccountManager.apiRoot() + "kraken/oauth2/authorize?response_type=token" +
                "&client_id=YOUR_TWITCH_CLIENT_ID" +
                "&redirect_uri=http://localhost" +
                "&scope=" + buildScopeParam();
        Logger.info("TwitchLoginActivity", "onBackPressed,currentURL :" + currentUrl);
    }

    /**
     * Puts '+' before each scope after the first; an empty array would give an empty string.
     */
    private String buildScopeParam() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < scopes.length; i++) {
            if (i >= 1) {
                builder.append("+");
            }
            builder.append(scopes[i]);
        }
        return builder.toString();
    }

    @Override
    public String getActivityAlias2() {
        return "Twitch 登录界面";
    }

    /**
     * Stores the callback statically and starts with FLAG_ACTIVITY_NEW_TASK, so a context that is
     * not an activity can launch it.
     */
    public static void start(Context context, CountCallback callback) {
        loginCallback = callback;
        Intent intent = new Intent(context, TwitchLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }


    public static void clearLoginCallback() {
        loginCallback = null;
    }

    @Override
    public void finish() {
        clearLoginCallback();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        Logger.info("TwitchLoginActivity", "onDestroy");
        // Stops, detaches and destroys the WebView before the activity goes.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // An empty token without a denial counts as a cancel. des starts as "cancel " and gains
        // Login or signUp when the title of the sign-in or sign-up page arrived, and auth on the
        // authorize page. Example: closing on passport.twitch.tv/sessions/new after its title
        // loaded logs "cancel Login, cost : N", N being milliseconds since that page started.
        if (!accessDenied && TextUtils.isEmpty(twitchAccount.getAccessToken())) {
            loginEndTime = System.currentTimeMillis();
            String des = "cancel ";
            if (!TextUtils.isEmpty(pageUrl)) {
                if (titleReceived) {
                    if (pageUrl.contains("https://passport.twitch.tv/sessions/new")) {
                        des += "Login";
                    } else if (pageUrl.contains("https://passport.twitch.tv/signup")) {
                        des += "signUp";
                    }
                }
                if (pageUrl.contains("https://api.twitch.tv/kraken/oauth2/authorize?action=authenticate") ||
                        (pageUrl.contains("https://api.twitch.tv/kraken/oauth2/authorize?response_type=token")
                                && "Twitch".equals(pageTitle))) {
                    des += "auth";
                }
            }
            LiveEventLogger.logLoginFailure("Twitch", des + ", cost : " + (loginEndTime - pageStartTime));
            Logger.info("TwitchLoginActivity", "onDestroy  " + des + ", cost : " + (loginEndTime - pageStartTime));
            ToastUtils.show(R.string.durec_need_login_twitch);
        }
        super.onDestroy();
    }
}
