/*
 * Shows a donation page in a WebView built on the application context, under a title made from the
 * channel name, with back and close buttons. The URL, channel name and alias come from the intent
 * extras that launch() sets, and a missing or empty URL ends the activity at once. On a load error
 * the activity swaps in a bundled offline page, whose script can call the "faq" object to retry
 * the failed URL. The donation page can close the activity through "clientJs". Page-load success
 * and load failure are each reported to LiveReport at most once per activity, and payment
 * completion each time it is seen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.donate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class DonateWebActivity extends BaseActivity implements View.OnClickListener {
    private final static String TAG = "doweact";

    private LinearLayout webContainer;
    private WebView webView;
    /**
     * Holds the URL of the last page that finished loading; onReceivedError compares it with the
     * offline page to tell whether the offline page itself failed.
     */
    private String currentUrl;
    /**
     * Returned by getActivityAlias2 and replaced in onCreate by the "activity_alias" extra.
     */
    private String pageAlias = "用户协议页";
    private ProgressBar progressBar;
    /**
     * Holds the URL that the offline page's reload() loads again; it starts as the requested URL
     * and is overwritten on every load error.
     */
    private String failingUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.durec_donate_web_activity);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // This check runs before any view is created, and onDestroy's null check on webView covers
        // the early finish.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        currentUrl = url;
        failingUrl = currentUrl;
        pageAlias = intent.getStringExtra("activity_alias");

        String channelName = intent.getStringExtra("channel_name");
        setTitleBar(channelName);

        webContainer = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_webview_layout);
        // The WebView is created on the application context rather than the activity, added to the
        // container by code, and destroyed explicitly in onDestroy.
        webView = new WebView(DuRecorderApplication.getAppContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        webView.setLayoutParams(params);

        progressBar = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_pb);

        webContainer.addView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // With no caching, every load, including a retry after an error, goes to the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.clearHistory();
        // Scripts in any page loaded here can call the @JavascriptInterface methods of these two
        // objects through the names faq and clientJs.
        webView.addJavascriptInterface(new NoNetworkJsObject(), "faq");
        webView.addJavascriptInterface(new DonateJsObject(), "clientJs");

        webView.setWebViewClient(new WebViewClient() {
            // Per-load error flag: cleared when a page starts, set on an error, and checked in
            // onPageFinished so a failed load is not reported as a success.
            boolean hasError = false;
            private boolean failReported = false;
            // Together with failReported, this makes the success and failure reports one-shot;
            // once success is reported, later failures are no longer reported.
            boolean pageLoadReported = false;

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                Logger.info(TAG, "onPageStarted,load url:" + url);
                hasError = false;
                progressBar.setVisibility(View.VISIBLE);
                // Any started URL that contains "completed=1" is reported as a successful payment,
                // so every such load reports again.
                if (url != null && url.contains("completed=1")) {
                    LiveReport.reportDonationPaySuccess();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.info(TAG, "onPageFinished,load url:" + url);
                currentUrl = url;
                // The offline error page finishing is not counted as a successful load of the
                // donation page.
                if (!hasError && !TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html") && !pageLoadReported) {
                    pageLoadReported = true;
                    LiveReport.reportDonatePageLoadSuccess();
                }
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.info(TAG, "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                hasError = true;
                // The URL is stored before the redirect, so the offline page's reload goes back to
                // the page that actually failed.
                DonateWebActivity.this.failingUrl = failingUrl;
                // The local error page itself failed: give up
                if (TextUtils.equals(currentUrl, "file:///android_asset/faq/web_page_not_found.html")) {
                    finish();
                } else {
                    view.loadUrl("file:///android_asset/faq/web_page_not_found.html");
                    if (!pageLoadReported && !failReported) {
                        failReported = true;
                        // Error code and description are joined with an underscore; for example,
                        // -2 with "net::ERR_NAME_NOT_RESOLVED" is sent as
                        // "-2_net::ERR_NAME_NOT_RESOLVED".
                        LiveReport.reportDonatePageLoadFail(errorCode + "_" + description);
                    }
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // At 100 the bar is hidden rather than filled; onPageStarted shows it again for
                // the next load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.info(TAG, "onReceivedTitle, title:" + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info(TAG, "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });

        webView.loadUrl(currentUrl);
    }

    private void setTitleBar(String channelName) {
        TextView title = findViewById(com.tordefen.screenrecorder.editor.R.id.durec_title);
        // The title is the localized prefix followed directly by the channel name, with no
        // separator added.
        title.setText(getString(com.tordefen.screenrecorder.editor.R.string.durec_donate_to) + channelName);
        findViewById(com.tordefen.screenrecorder.editor.R.id.durec_back).setOnClickListener(this);
        findViewById(com.tordefen.screenrecorder.editor.R.id.durec_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.tordefen.screenrecorder.editor.R.id.durec_back:
                onBackPressed();
                break;
            case com.tordefen.screenrecorder.editor.R.id.durec_close:
                finish();
                break;
        }
    }

    @Override
    public String getActivityAlias2() {
        return pageAlias;
    }

    @Override
    public void onBackPressed() {
        Logger.info(TAG, "onBackPressed,currentURL :" + currentUrl);
        // Back walks the WebView's history before leaving the activity, while the close button
        // finishes at once.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "onDestroy");
        // The WebView is stopped, detached from its container and destroyed, in that order, before
        // the reference is released.
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Keep
    public class NoNetworkJsObject {
        NoNetworkJsObject() {}

        @JavascriptInterface
        public void reload() {
            Logger.info(TAG, "reload start");
            // JavaScript interface methods run on a WebView background thread, so the WebView and
            // the toast are touched only after posting to the UI thread.
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtils.isNetworkConnected(DonateWebActivity.this)) {
                        // With a connection this reloads the stored failing URL; without one the
                        // error page stays up and a toast is shown.
                        webView.loadUrl(failingUrl);
                    } else {
                        ToastUtils.show(DonateWebActivity.this,
                                com.tordefen.screenrecorder.editor.R.string.durec_no_internet_connection);
                    }
                }
            });
        }

        @JavascriptInterface
        public String getNoNetText() {
            Logger.info(TAG, "getNoNetText");
            return getResources().getString(com.tordefen.screenrecorder.editor.R.string.durec_no_internet_connection);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.info(TAG, "getReloadText");
            return getResources().getString(com.tordefen.screenrecorder.editor.R.string.durec_reload);
        }
    }

    @Keep
    public class DonateJsObject {
        @JavascriptInterface
        public void donateSuccessClick() {
            Logger.info(TAG, "donateSuccessClick");
            // Called by the donation page's script to close the activity.
            finish();
        }
    }

    /**
     * The extra keys set here must match those read in onCreate; an empty url makes the activity
     * finish immediately.
     */
    public static void launch(Context context, String url, String channelName, String activityAlias) {
        Intent intent = new Intent(context, DonateWebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("channel_name", channelName);
        intent.putExtra("activity_alias", activityAlias);
        context.startActivity(intent);
    }
}
