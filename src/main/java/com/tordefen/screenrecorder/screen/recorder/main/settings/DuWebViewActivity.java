/*
 * Shows one URL in a WebView under a title bar, with all inputs passed as intent extras. The
 * static helpers build those extras, and two of them open bundled asset pages with JavaScript off.
 * getActivityAlias returns the report tag that was passed with the page.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;

public class DuWebViewActivity extends BaseActivity {

    /**
     * Default alias. onCreate replaces it with the "activity_alias" extra, which is null when a
     * caller omits it.
     */
    private String pageTitle = "用户协议页";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_webview_activity);
        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // With no URL, the screen finishes without setting a title or loading anything.
        if (TextUtils.isEmpty(url)) {
            finish();
        } else {
            // Falls back to the app name when no title resource id is given.
            setToolbarTitle(intent.getIntExtra("title", R.string.app_name));
            pageTitle = intent.getStringExtra("activity_alias");
            boolean enableJs = intent.getBooleanExtra("enable_js", false);
            WebView webView = findViewById(R.id.webview);
            WebSettings settings = webView.getSettings();
            // Form data and passwords are not saved, zoom is off, and each load skips the cache.
            // JavaScript follows the caller's flag and is off by default.
            settings.setSaveFormData(false);
            settings.setSavePassword(false);
            settings.setSupportZoom(false);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setJavaScriptEnabled(enableJs);
            webView.loadUrl(url);
        }
    }

    @Override
    public String getActivityAlias() {
        return pageTitle;
    }

    private void setToolbarTitle(int titleRes) {
        TextView title = findViewById(R.id.durec_title);
        title.setText(titleRes);

        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuWebViewActivity.this.finish();
            }
        });
    }

    /**
     * These extra keys must match the ones read in onCreate, or the page finishes for lack of a
     * URL.
     */
    public static void openWebPage(Context context, String url, int titleRes, String reportTag, boolean enableJS) {
        Intent intent = new Intent(context, DuWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", titleRes);
        intent.putExtra("activity_alias", reportTag);
        intent.putExtra("enable_js", enableJS);
        context.startActivity(intent);
    }

    public static void openWebPageJsDisabled(Context context, String url, int titleRes, String reportTag) {
        openWebPage(context, url, titleRes, reportTag, false);
    }

    /**
     * Loads a bundled asset page, so it needs no network access.
     */
    public static void openUserAgreement(Context context) {
        openWebPageJsDisabled(context, "file:///android_asset/help.html", R.string.durec_about_protocol, "用户协议页");
    }

    public static void openPrivacyPolicy(Context context) {
        openWebPageJsDisabled(context, "file:///android_asset/privacy-policy.html", R.string.durec_privacy_policy, "隐私权政策页");
    }
}
