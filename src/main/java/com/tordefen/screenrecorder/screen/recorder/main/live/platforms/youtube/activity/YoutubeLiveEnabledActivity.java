/*
 * Shows a YouTube sign-in page in an embedded WebView that continues to live-streaming signup, and
 * watches the page flow for the live dashboard to decide when live streaming counts as enabled.
 * When the title of either variant of the mobile home page arrives, it blocks back and loads the
 * dashboard. When the dashboard reaches 100 percent progress, it allows back again and calls
 * showPanel, which reports an event, sets RESULT_OK and finishes. Subclasses override showPanel to
 * change what success does. The WebView is built in code, owned by the activity and torn down in
 * onDestroy.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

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
import android.widget.TextView;

import com.playup.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class YoutubeLiveEnabledActivity extends AffinityActivity {
    /**
     * Starts as the sign-in URL and is replaced by the URL of each finished page; here it is read
     * only for logging in onBackPressed.
     */
    private String currentUrl;
    /**
     * Last URL passed to onReceivedError, seeded with the sign-in URL.
     */
    private String failingUrl;

    private LinearLayout webContainer;
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Cleared while the redirect to the dashboard is in flight so back can't abort it. It is set
     * again once a page other than the mobile home page finishes loading.
     */
    private boolean backAllowed = true;

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first because initTitleBar and the view lookups below search it;
        // initUrls must run before loadUrl reads currentUrl.
        setContentView(com.tordefen.screenrecorder.editor.R.layout.durec_faq_activity);
        initUrls();
        initTitleBar();
        webContainer = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_faq_webview_layout);
        // Built in code rather than taken from the layout so onDestroy can detach and destroy it;
        // the weight of 1 makes it fill the container's remaining space.
        webView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;
        webView.setLayoutParams(params);
        progressBar = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_faq_pb);
        webContainer.addView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);    //启用支持javascript
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);//将图片调整到适合webview大小
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小

        webSettings.setBuiltInZoomControls(true);//设置支持缩放
        webSettings.setDisplayZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//设置缓存模式

        webView.loadUrl(currentUrl);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.info("ytbea", "onPageStarted,load url:" + url);
                // Shown at each page start; onProgressChanged hides it again at 100.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.info("ytbea", "onPageFinished,load url:" + url);
                currentUrl = url;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info("ytbea", "load url:" + url);
                // Each navigation is loaded in this same view and true is returned, so links stay
                // in the embedded page instead of opening another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.info("ytbea", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                YoutubeLiveEnabledActivity.this.failingUrl = failingUrl;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the URL decides the outcome. The dashboard means success. Any page other
                // than the two mobile home variants allows back again. A mobile home page keeps
                // back blocked, because onReceivedTitle has just started the dashboard load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                    // 成功
                    if (TextUtils.equals(view.getUrl(), "https://www.youtube.com/live_dashboard")) {
                        Logger.info("ytbea", "progress is 100, success!!!!");
                        backAllowed = true;
                        // showPanel may finish the activity, as it does in this class and in the
                        // repair subclass.
                        showPanel();
                    } else if (!TextUtils.equals(view.getUrl(), "https://m.youtube.com/?client=mv-google&layout=mobile") &&
                            !TextUtils.equals(view.getUrl(), "https://m.youtube.com/?layout=mobile&client=mv-google")) {
                        backAllowed = true;
                    }
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String url = view.getUrl();
                Logger.info("ytbea", "onReceivedTitle, title:" + title + ",\n originUrl:" + view.getOriginalUrl() + ",\n url:" + url);

                // After sign-in the mobile home page can arrive with its query parameters in
                // either order; both forms are redirected to the dashboard, which the progress
                // check treats as success.
                if (TextUtils.equals(url, "https://m.youtube.com/?client=mv-google&layout=mobile") ||
                        TextUtils.equals(url, "https://m.youtube.com/?layout=mobile&client=mv-google")) {
                    backAllowed = false;
                    view.loadUrl("https://www.youtube.com/live_dashboard");
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info("ytbea", "alert,message:" + message);
                // The alert is only logged; the default handling still decides how it is shown.
                return super.onJsAlert(view, url, message, result);
            }
        });
    }

    private void initUrls() {
        currentUrl = "https://www.youtube.com/signin?action_prompt_identity=true&next=%2Flive_streaming_signup&app=desktop";
        failingUrl = currentUrl;
    }

    private void initTitleBar() {
        TextView titleText = (TextView) (findViewById(com.tordefen.screenrecorder.editor.R.id.durec_title));
        titleText.setText(com.tordefen.screenrecorder.editor.R.string.durec_youtube_web_login_title);
        findViewById(com.tordefen.screenrecorder.editor.R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YoutubeLiveEnabledActivity.this.onBackPressed();
            }
        });
    }

    protected void showPanel() {
        ReportHelper.getInstance();
        // On success the event is reported, RESULT_OK goes back to a caller that started this
        // activity for a result, and the activity closes.
        ReportHelper.reportEvent("live_details", "live_youtube_enabled", null);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public String getActivityAlias() {
        return "YouTubeLiveEnabledUI";
    }

    @Override
    public void onBackPressed() {
        Logger.info("ytbea", "onBackPressed,currentURL :" + currentUrl);
        // A blocked press is dropped, including presses from the title bar back button, which
        // routes through here. An allowed press leaves the activity instead of stepping back
        // through WebView history.
        if (backAllowed) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info("ytbea", "onDestroy");
        // The view is stopped and detached from its container before destroy, and the field is
        // nulled so the activity drops its reference.
        if (webView != null) {
            webView.stopLoading();
            webContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
