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
import com.calrevel.channel.admob.AdMobNativeOptions;
import com.calrevel.nativead.dialog.DialogStyle;
import com.calrevel.nativead.dialog.MatrixNativeAdDialog;
import com.calrevel.nativead.dialog.MatrixNativeAdDialogOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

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

    @Test
    public void theDialogsAdIsRegisteredSoItIsSeenAndItsButtonClicksThroughIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        new MatrixNativeAdDialog.Builder(activity)
                .setTemplateLayoutOptions(new MatrixNativeAdDialogOptions.Builder().setDialogStyle(DialogStyle.DIALOG_1).build())
                .setAdViewListener(new MatrixNativeAdViewListener() {
                    @Override public void onAdViewClicked(MatrixNativeAdView view) { events.add("view"); }
                })
                .setMatrixAdOptions(new MatrixNativeAd.Builder(activity).setAdPriority("gad").setAdPlacementName("exit")
                        .setAdMobOptions(new AdMobNativeOptions.Builder().setAdUnitId("nt_exit").setEnabled(true).build())
                        .setListener(new MatrixNativeAdListener() {
                            @Override public void onAdLoaded(GenericNativeAd ad) { events.add("loaded"); }
                            @Override public void onAdFailedToLoad(GenericNativeAd ad, Channel channel, String message, int code) { events.add("failed"); }
                            @Override public void onAdImpression(GenericNativeAd ad) { events.add("impression"); }
                            @Override public void onAdClicked(GenericNativeAd ad) { events.add("click"); }
                        }))
                .build().showDialog();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDialog.getLatestDialog().findViewById(activity.getResources().getIdentifier("native_ad_cta_btn", "id", activity.getPackageName())).performClick();
        assertEquals("[impression, loaded, click]", events.toString());
    }
}
