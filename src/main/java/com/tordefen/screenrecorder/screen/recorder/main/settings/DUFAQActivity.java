/*
 * Shows help pages in a WebView created at run time, keeping its own back history and falling back
 * to a bundled error page. The start URL carries a language query taken from resources. Links on
 * the start URL's host, plus the error page, load in place; every other link goes to an external
 * ACTION_VIEW intent. Each page that finishes without error is pushed on a stack, and back presses
 * pop that stack while the device is online. Page scripts can call a JavaScript object named "faq"
 * to retry the last failed URL and to fetch localized texts.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;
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
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.Set;
import java.util.Stack;

public class DUFAQActivity extends BaseActivity {

    private WebView webView;
    /**
     * URLs of pages that finished loading without an error, never the error page. popBackUrl
     * consumes them, and the same URL may appear more than once.
     */
    private Stack<String> history;
    /**
     * Starts as the start URL from initUrls, then holds the last URL given to onPageFinished. It
     * is used to skip the page already on screen when going back, and to detect an error on the
     * error page itself.
     */
    private String currentUrl;
    /**
     * Reset when each page starts and set by onReceivedError, so it covers only the load in
     * progress.
     */
    private boolean loadFailed;
    private LinearLayout webContainer;
    private ProgressBar progressBar;

    private String langParam;

    /**
     * Starts equal to the start URL, so reload works before any error has been seen. After that it
     * holds the last failing URL.
     */
    private String failedUrl;

    /**
     * Host of the start URL. isFaqUrl keeps links inside the WebView only if they match this host.
     */
    private String faqHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_faq_activity);
        // Must run before loadUrl below, which reads currentUrl.
        initUrls();
        initTitleBar();

        history = new Stack<>();

        webContainer = findViewById(R.id.durec_faq_webview_layout);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        // The WebView is made with the application context and added to the container in code;
        // onDestroy detaches and destroys it.
        webView = new WebView(DuRecorderApplication.getAppContext());
        webView.setLayoutParams(lp);

        progressBar = findViewById(R.id.durec_faq_pb);

        webContainer.addView(webView);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadUrl(currentUrl);
        webView.addJavascriptInterface(new FAQJsObject(), "faq");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logger.info("DuFAQActivity", "onPageStarted,load url:" + url);
                loadFailed = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Logger.info("DuFAQActivity", "onPageFinished,load url:" + url);
                // Updated for every finished load, including failed ones and the error page,
                // unlike history.
                currentUrl = url;
                // Failed loads and the error page stay out of history, so going back never lands
                // on them.
                if (!loadFailed && !TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html")) {
                    Logger.info("DuFAQActivity", "add to history,url:" + url);
                    history.push(url);
                    reportQuestionIndex(url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Logger.info("DuFAQActivity", "load url:" + url);
                // Same-host http(s) links and the error page load in place; all other URLs,
                // including other schemes, go to an external viewer. Returning true always stops
                // the WebView's own handling.
                if (isFaqUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.info("DuFAQActivity", "no activity for url:" + url);
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Logger.info("DuFAQActivity", "error code:" + errorCode + ",description:" + description + ",failingUrl:" + failingUrl);
                loadFailed = true;
                DUFAQActivity.this.failedUrl = failingUrl;
                // If the error page itself was the current page, the screen closes instead of
                // loading the error page again, which would repeat the failure.
                if (TextUtils.equals("file:///android_asset/faq/web_page_not_found.html", currentUrl)) {
                    finish();
                } else {
                    view.loadUrl("file:///android_asset/faq/web_page_not_found.html");
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar at 100; onPageStarted shows it again for the next load.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);//设置进度值
                }
            }

            //获取网站标题
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                Logger.info("DuFAQActivity", "onReceivedTitle, title:" + title);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Logger.info("DuFAQActivity", "alert，message:" + message);
                return super.onJsAlert(view, url, message, result);
            }
        });
    }



    @Override
    public String getActivityAlias() {
        return "用户帮助页面";
    }

    private void initUrls() {
        // For example, a resource value of "en" gives "lang=en", and the start URL then ends in
        // "Question?lang=en".
        langParam = "lang=" + getResources().getString(R.string.durec_current_language);
        currentUrl = "http://help.example/h5/QA/Question?" + langParam;
        failedUrl = currentUrl;
        faqHost = Uri.parse(currentUrl).getHost();
    }

    private boolean isFaqUrl(String url) {
        if (TextUtils.equals(url, "file:///android_asset/faq/web_page_not_found.html")) {
            return true;
        }
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                && faqHost != null && faqHost.equalsIgnoreCase(uri.getHost());
    }

    private void initTitleBar() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_FAQ);

        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Offline, back always leaves the screen. Online, it loads the previous page from history, or
     * leaves when history holds no page other than the current one.
     */
    @Override
    public void onBackPressed() {
        Logger.info("DuFAQActivity", "onBackPressed,currentURL :" + currentUrl);
        boolean networkConnected = NetworkUtils.isNetworkConnected(this);
        if (networkConnected) {
            String url = popBackUrl();
            if (url != null) {
                Logger.info("DuFAQActivity", "go back, url:" + url);
                // The page loaded here is pushed onto history again when it finishes, so each back
                // step removes entries and then re-adds the target.
                webView.loadUrl(url);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * @return the URL going to back
     */
    private String popBackUrl() {
        // Pops entries, discarding any that equal currentUrl, until it finds a different URL or
        // the stack is empty. For example, history [A, B] with current B pops B, returns A and
        // leaves the stack empty. Loading A then makes it [A], and the next back finds only A and
        // returns null.
        if (!history.empty()) {
            String url = history.pop();
            Logger.info("DuFAQActivity", "history pop url:" + url);
            if (TextUtils.equals(currentUrl, url)) {
                url = popBackUrl();
            }
            return url;
        } else {
            Logger.info("DuFAQActivity", "history is empty.");
            return null;
        }

    }

    @Override
    protected void onDestroy() {
        Logger.info("DuFAQActivity", "onDestroy");
        if (webView != null) {
            webView.stopLoading();
            webView.removeAllViews();
            // Loading is stopped and the view detached from its container before destroy. The
            // field is then nulled so the null check above skips a destroyed view.
            webContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    /**
     * Reports the "index" query value plus one, because the page numbers its questions from 0; for
     * example, "...?index=4" reports "5". A non-numeric value throws NumberFormatException, and a
     * non-hierarchical URI makes getQueryParameterNames throw UnsupportedOperationException. Both
     * are caught, so nothing is reported in those cases.
     */
    private void reportQuestionIndex(String url) {
        if (url != null) {
            Uri uri = Uri.parse(url);
            try {
                Set<String> names = uri.getQueryParameterNames();
                Logger.info("DuFAQActivity", "parameter names:" + names);
                if (names != null && names.contains("index")) {
                    String index = uri.getQueryParameter("index");
                    if (index != null) {
                        int indexInt = Integer.valueOf(index);
                        Logger.info("DuFAQActivity", "question index:" + indexInt);
                        //0 --> question 1
                        reportEvent("FAQ_details", String.valueOf(indexInt + 1));
                    }
                }
            } catch (UnsupportedOperationException | NumberFormatException e) {
            }
        }
    }

    /**
     * Every event here is sent under the "settings_details" category with the given id and text.
     */
    private void reportEvent(String eventId, String text) {
        ReportHelper.getInstance().reportEvent("settings_details", eventId, text);
    }

    @Keep
    public class FAQJsObject {
        FAQJsObject() {
        }

        @JavascriptInterface
        public void reload() {
            Logger.info("DuFAQActivity", "reload start");
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reportEvent("FAQ_reload", null);
                    if (NetworkUtils.isNetworkConnected(DUFAQActivity.this)) {
                        // Retries the last failing URL, or the start URL if no error has happened
                        // yet.
                        webView.loadUrl(failedUrl);
                    } else {
                        ToastUtils.show(DUFAQActivity.this, R.string.durec_no_internet_connection);
                    }
                }
            });

        }

        @JavascriptInterface
        public String getNoNetText() {
            Logger.info("DuFAQActivity", "getNoNetText");
            return getResources().getString(R.string.durec_no_internet_connection);
        }

        @JavascriptInterface
        public String getReloadText() {
            Logger.info("DuFAQActivity", "getReloadText");

            return getResources().getString(R.string.durec_reload);
        }
    }
}
