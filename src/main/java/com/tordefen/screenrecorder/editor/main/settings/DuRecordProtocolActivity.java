/*
 * Shows the help.html page bundled in the app's assets in a WebView, under a toolbar with a title
 * and a back button.
 */
package com.tordefen.screenrecorder.editor.main.settings;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;

/**
 * 
 * 显示相关协议
 */
public class DuRecordProtocolActivity extends BaseActivity {

	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_protocol_activity);
        initToolbar();
        initWebView();
	}

	@Override
	public String getPageTitle() {
		return "用户协议页";
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        a(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.durec_title);
		title.setText(R.string.durec_about_protocol);
        toolbar.findViewById(R.id.durec_back).setOnClickListener(new ProtocolBackClickListener(this));
	}
	
	private void initWebView() {
		webView = (WebView) findViewById(R.id.durecord_protocol_webview);
		WebSettings setting = webView.getSettings();
		// The page is loaded without saving form data or passwords, and without zoom.
		// LOAD_NO_CACHE fetches it fresh instead of from the WebView cache.
		setting.setSaveFormData(false);
		setting.setSavePassword(false);
		setting.setSupportZoom(false);
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setBackgroundResource(R.color.durec_background);
		webView.loadUrl("file:///android_asset/help.html");
	}
}
