package com.calrevel.channel.admob;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;

import java.util.List;

/**
 * One AdMob native ad, app-install or content. Made either from options, then loaded through an
 * AdLoader, or around an ad that a native ad manager has loaded.
 */
public class AdMobNativeCalreVel extends GenericNativeAd {

    private AdMobNativeOptions options;
    private NativeAd nativeAd;

    public AdMobNativeCalreVel(Context context, AdMobNativeOptions options, MatrixNativeAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        this.options = options;
    }

    public AdMobNativeCalreVel(Context context, NativeAd loadedAd) {
        super(context, null, true, null);
        this.nativeAd = loadedAd;
    }

    @Override
    public void load() {
        if (options == null) {
            return;
        }
        AdLoader.Builder builder = new AdLoader.Builder(getContext(), getAdUnitId()).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (getListener() != null) getListener().onAdFailedToLoad(AdMobNativeCalreVel.this, channel, "", errorCode);
            }

            @Override
            public void onAdClicked() {
                if (getListener() != null) getListener().onAdClicked(AdMobNativeCalreVel.this);
            }

            @Override
            public void onAdImpression() {
                if (getListener() != null) getListener().onAdImpression(AdMobNativeCalreVel.this);
            }
        });
        if (options.isEnabledAppInstall()) {
            builder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                @Override
                public void onAppInstallAdLoaded(NativeAppInstallAd ad) {
                    loaded(ad);
                }
            });
        }
        if (options.isEnabledContent()) {
            builder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                @Override
                public void onContentAdLoaded(NativeContentAd ad) {
                    loaded(ad);
                }
            });
        }
        AdRequest.Builder request = new AdRequest.Builder();
        if (options.getDeviceList() != null) {
            for (String device : options.getDeviceList()) {
                request.addTestDevice(device);
            }
        }
        builder.build().loadAds(request.build(), 1);
    }

    private void loaded(NativeAd ad) {
        nativeAd = ad;
        if (getListener() != null) getListener().onAdLoaded(this);
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public NativeContentAd getNativeContentAd() {
        return nativeAd instanceof NativeContentAd ? (NativeContentAd) nativeAd : null;
    }

    public NativeAppInstallAd getNativeAppInstallAd() {
        return nativeAd instanceof NativeAppInstallAd ? (NativeAppInstallAd) nativeAd : null;
    }

    @Override
    public CharSequence getAdTitle() {
        return nativeAd == null ? null : nativeAd.getHeadline();
    }

    @Override
    public CharSequence getAdBody() {
        return nativeAd == null ? null : nativeAd.getBody();
    }

    @Override
    public CharSequence getAdCallToAction() {
        return nativeAd == null ? null : nativeAd.getCallToAction();
    }

    @Override
    public void showIcon(ImageView view) {
        NativeAd.Image icon = getNativeAppInstallAd() != null ? getNativeAppInstallAd().getIcon()
                : getNativeContentAd() != null ? getNativeContentAd().getLogo() : null;
        if (icon != null) view.setImageDrawable(icon.getDrawable());
    }

    @Override
    public void showMedia(ImageView view) {
        List<NativeAd.Image> images = nativeAd == null ? null : nativeAd.getImages();
        if (images != null && !images.isEmpty()) view.setImageDrawable(images.get(0).getDrawable());
    }

    @Override
    public void registerClickView(View view) {
        NativeAdView adView = getNativeAppInstallAd() != null ? new NativeAppInstallAdView(getContext()) : new NativeContentAdView(getContext());
        adView.setCallToActionView(view);
        adView.setNativeAd(nativeAd);
    }
}
