package com.calrevel.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.calrevel.Channel;
import com.calrevel.interstitial.options.AdMobInterstitialOptions;
import com.calrevel.interstitial.options.FANInterstitialOptions;
import com.calrevel.interstitial.options.YeahMobiInterstitialOptions;
import com.google.android.gms.ads.StandInAdActivity;
import com.tordefen.screenrecorder.screen.recorder.main.picture.AutoShowInterstitialListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Interstitials as the home and tools screens build them: priority, per-network options, load. */
@RunWith(RobolectricTestRunner.class)
public class MatrixInterstitialAdTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private MatrixInterstitialAd.Builder homeAd(String priority, String adMobUnit, String fanUnit) {
        return new MatrixInterstitialAd.Builder(activity)
                .setAdPriority(priority)
                .setYeahMobiOptions(new YeahMobiInterstitialOptions.Builder().setEnabled(false).setAdUnitId("ym").build())
                .setAdMobOptions(new AdMobInterstitialOptions.Builder().setEnabled(true).setAdUnitId(adMobUnit).build())
                .setFANOptions(new FANInterstitialOptions.Builder().setEnabled(true).setAdUnitId(fanUnit).build());
    }

    /** The ad activity that the shown ad started, closed by its close control. */
    public static Activity closeShownAd() {
        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(StandInAdActivity.class.getName(), shown.getComponent().getClassName());
        Activity ad = Robolectric.buildActivity(StandInAdActivity.class, shown).setup().get();
        ad.findViewById(android.R.id.closeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /** The home screen's ad: loaded from the first network and shown at once, then closed. */
    @Test
    public void loadsAndShowsTheHomeInterstitial() {
        MatrixInterstitialAd ad = homeAd("", "it_home", "fan_home")
                .setListener(new AutoShowInterstitialListener("IT_HOME_VIDEO")).build();
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Channel.GAD, ad.getChannel());
        assertTrue(closeShownAd().isFinishing());
    }

    private static class Recorder implements MatrixInterstitialAdListener {
        final List<String> events = new ArrayList<>();

        @Override public void onAdLoaded(MatrixGenericInterstitialAd ad) { events.add("loaded " + ad.getChannel().getName()); }
        @Override public void onAdImpression(MatrixGenericInterstitialAd ad) { events.add("impression"); }
        @Override public void onAdFailedToLoad(MatrixGenericInterstitialAd ad, Channel channel, String message, int code) {
            events.add("failed " + channel.getName());
        }
        @Override public void onAdDismissed(MatrixGenericInterstitialAd ad) { events.add("dismissed"); }
        @Override public void onAdClicked(MatrixGenericInterstitialAd ad) { events.add("clicked"); }
    }

    @Test
    public void fallsThroughThePriorityListWhenANetworkHasNoAd() {
        Recorder recorder = new Recorder();
        // FAN first, with no placement: no fill, so AdMob is asked next
        MatrixInterstitialAd ad = homeAd("fan, gad", "it_tools", "").setListener(recorder).build();
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[failed fan, loaded gad]", recorder.events.toString());
        assertTrue(ad.isAdLoaded());

        ad.show();
        assertFalse(ad.isAdLoaded());
        closeShownAd();
        assertEquals("[failed fan, loaded gad, impression, dismissed]", recorder.events.toString());
    }

    @Test
    public void aNetworkListedTwiceIsPassedOverOnceAndTheNextOneLoads() {
        Recorder recorder = new Recorder();
        // MobVista and AppLovin have no options here, so neither gives an ad
        MatrixInterstitialAd ad = homeAd("mvt,al,mvt,gad", "it_home", "fan_home").setListener(recorder).build();
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loaded gad]", recorder.events.toString());
    }

    @Test
    public void reportsFailureWhenEveryNetworkIsOffOrEmpty() {
        Recorder recorder = new Recorder();
        MatrixInterstitialAd ad = homeAd("gad,ym", "", "fan").setListener(recorder).build();
        ad.load();
        shadowOf(Looper.getMainLooper()).idle();
        // AdMob has no fill, YeahMobi is switched off: both are reported
        assertEquals(2, recorder.events.size());
        assertTrue(recorder.events.containsAll(Arrays.asList("failed gad", "failed ym")));
        assertFalse(ad.isAdLoaded());

        // a switched-off builder loads nothing and tells nobody
        Recorder quiet = new Recorder();
        homeAd("", "it_home", "fan").setEnabled(false).setListener(quiet).build().load();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(quiet.events.isEmpty());
    }
}
