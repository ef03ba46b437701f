/*
 * Shows the bundled policy page from the app's assets in a WebView. The layout and view ids are
 * looked up by resource name through ViewHelper, and a back control closes the screen.
 */
package com.peldeto.android.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.peldeto.android.helper.ViewHelper;

public class AppPolicyActivity extends Activity
{ 
	private WebView mWebview;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The layout is found by its resource name through ViewHelper rather than through a
		// generated R constant.
		setContentView(ViewHelper.getLayout(this, "renretra_policy_activity"));

		mWebview = findViewById(ViewHelper.getId(this, "webview"));
		// The page is a local asset, so it loads without any network request.
		mWebview.loadUrl("file:///android_asset/policy.html");

		WebViewClient callback = new WebViewClient()
		{
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
			{
				// SSL errors are only ignored in debuggable builds
				try
				{
					ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
					// FLAG_DEBUGGABLE is a single bit in ApplicationInfo.flags, so the masked
					// value is non-zero only for debuggable builds.
					if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) handler.proceed();
					else super.onReceivedSslError(view, handler, error);
				}
				catch (PackageManager.NameNotFoundException e) { super.onReceivedSslError(view, handler, error); }
			}
		};

		mWebview.setWebViewClient(callback);

		// The back control's id is resolved by name, like the layout, and tapping it simply
		// finishes the activity.
		findViewById(ViewHelper.getId(this, "spl_back")).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}
}
