package com.peldeto.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.StandInAd;
import com.peldeto.android.AppAdConfig;
import com.peldeto.android.MngntApp;
import com.peldeto.android.helper.ViewHelper;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The splash ad: a native ad preloaded behind the logo, shown once the policy is accepted. */
@RunWith(RobolectricTestRunner.class)
public class AppSplashActivityTest {

    private static View view(AppSplashActivity activity, String id) {
        return activity.findViewById(ViewHelper.getId(activity, id));
    }

    @Test
    public void showsTheNativeAdAfterConsentThenOpensHome() {
        MngntApp.initialize(RuntimeEnvironment.getApplication(), new AppAdConfig());
        AppSplashActivity activity = Robolectric.buildActivity(AppSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // the native ad from the first network in "gad,ym" fills the ad views
        assertEquals(StandInAd.HEADLINE, ((TextView) view(activity, "native_ad_title")).getText().toString());
        assertEquals(View.VISIBLE, view(activity, "renretra_layout_policy").getVisibility());

        view(activity, "renretra_view_start").performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("spl_agree_policy", false));
        assertEquals(View.VISIBLE, view(activity, "layout_view_ad").getVisibility());
        assertEquals(View.GONE, view(activity, "renretra_splash_view").getVisibility());

        view(activity, "renretra_btn_skip_ad").performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
