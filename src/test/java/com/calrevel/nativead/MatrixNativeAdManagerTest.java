package com.calrevel.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;

import com.calrevel.Channel;
import com.calrevel.channel.admob.AdMobNativeCalreVel;
import com.calrevel.channel.admob.AdMobNativeManagerOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A batch of native ads for a list, loaded at once and shown one by one. */
@RunWith(RobolectricTestRunner.class)
public class MatrixNativeAdManagerTest {

    @Test
    public void loadsTheBatchAndReportsImpressionsAndClicksApart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        MatrixNativeAdManager manager = new MatrixNativeAdManager.Builder(activity)
                .setAdPriority("gad")
                .setAdPlacementName("home")
                .setAdMobOptions(new AdMobNativeManagerOptions.Builder().setAdNum(3).setAdUnitId("nt_home").build())
                .setListener(new MatrixNativeAdManagerListener() {
                    @Override public void onAdLoaded(GenericNativeManagerAd ad) { events.add("loaded " + ad.getNativeAdList().size()); }
                    @Override public void onAdFailedToLoad(GenericNativeManagerAd ad, Channel channel, String message, int code) { events.add("failed"); }
                    @Override public void onAdImpression(GenericNativeManagerAd ad) { events.add("impression"); }
                    @Override public void onAdClicked(GenericNativeManagerAd ad) { events.add("click"); }
                })
                .build();
        manager.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded 3]", events.toString());

        List<MatrixNativeAd> ads = manager.getNativeAdList();
        assertEquals(3, ads.size());
        assertTrue(ads.get(0).isAdLoaded());
        assertEquals("home", ads.get(0).getAdPlacementName());

        // shown in an ad view: one impression; a tap on its button: one click
        AdMobNativeCalreVel first = (AdMobNativeCalreVel) ads.get(0).getAd();
        NativeAppInstallAdView view = new NativeAppInstallAdView(activity);
        Button cta = new Button(activity);
        view.setNativeAd(first.getNativeAppInstallAd());
        view.setCallToActionView(cta);
        cta.performClick();
        assertEquals("[loaded 3, impression, click]", events.toString());
    }
}
