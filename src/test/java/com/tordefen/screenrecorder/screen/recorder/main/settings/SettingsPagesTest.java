package com.tordefen.screenrecorder.screen.recorder.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** About (its policy links open the bundled pages in the web view) and the FAQ's browsing rules. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aboutLinksOpenTheBundledPagesAndAWebPageWithoutAddressCloses() {
        DuAboutActivity about = Robolectric.buildActivity(DuAboutActivity.class).setup().get();
        assertEquals("1.6.6.3", ((TextView) about.findViewById(R.id.durecord_about_version)).getText().toString());
        TextView copyright = about.findViewById(R.id.durecord_about_copy_right);
        ClickableSpan[] links = ((Spanned) copyright.getText()).getSpans(0, copyright.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(copyright);

        Intent page = shadowOf(about).getNextStartedActivity();
        DuWebViewActivity web = Robolectric.buildActivity(DuWebViewActivity.class, page).setup().get();
        assertEquals(about.getString(R.string.durec_privacy_policy),
                ((TextView) web.findViewById(R.id.durec_title)).getText().toString());
        assertEquals("file:///android_asset/privacy-policy.html",
                shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());

        DuWebViewActivity empty = Robolectric.buildActivity(DuWebViewActivity.class,
                new Intent(app, DuWebViewActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void faqKeepsItsOwnLinksGoesBackThroughThemAndShowsTheOfflinePageOnError() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        DUFAQActivity faq = Robolectric.buildActivity(DUFAQActivity.class).setup().get();
        WebView web = (WebView) ((LinearLayout) faq.findViewById(R.id.durec_faq_webview_layout)).getChildAt(0);
        String home = "http://help.example/h5/QA/Question?lang=" + faq.getString(R.string.durec_current_language);
        assertEquals(home, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageFinished(web, home);

        String answer = "http://help.example/h5/QA/Answer?index=2";
        client.shouldOverrideUrlLoading(web, answer);
        assertEquals(answer, shadowOf(web).getLastLoadedUrl());
        client.onPageFinished(web, answer);

        client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page");
        Intent outside = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://elsewhere.example/page", outside.getDataString());

        faq.onBackPressed();
        assertEquals(home, shadowOf(web).getLastLoadedUrl());

        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", home);
        assertEquals("file:///android_asset/faq/web_page_not_found.html", shadowOf(web).getLastLoadedUrl());
    }
}
