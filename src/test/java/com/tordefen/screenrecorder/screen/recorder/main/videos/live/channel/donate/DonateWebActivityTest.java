package com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The donate page: the streamer's donation page in a web view, with its error and done paths. */
@RunWith(RobolectricTestRunner.class)
public class DonateWebActivityTest {
    private static final String PAGE = "https://donate.example/streamer/ann";
    private static final String NOT_FOUND = "file:///android_asset/faq/web_page_not_found.html";

    private DonateWebActivity activity;
    private WebView web;

    private void open() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DonateWebActivity.launch(host, PAGE, "Ann", "donate");
        activity = Robolectric.buildActivity(DonateWebActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        web = (WebView) ((LinearLayout) activity.findViewById(R.id.durec_webview_layout)).getChildAt(0);
    }

    @Test
    public void opensTheStreamersPageAndClosesWhenTheDonationIsDone() throws Exception {
        open();
        assertEquals("Donate to Ann", ((TextView) activity.findViewById(R.id.durec_title)).getText().toString());
        assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());

        Object page = shadowOf(web).getJavascriptInterface("clientJs");
        page.getClass().getMethod("donateSuccessClick").invoke(page);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFailedPageShowsTheOfflinePageAndAFailureThereCloses() {
        open();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", PAGE);
        assertEquals(NOT_FOUND, shadowOf(web).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        client.onPageFinished(web, NOT_FOUND);
        client.onReceivedError(web, -2, "net::ERR_FILE_NOT_FOUND", NOT_FOUND);
        assertTrue(activity.isFinishing());
    }
}
