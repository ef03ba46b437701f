/*
 * Loads a batch of AdMob native ads for the shared native manager and reports the outcome through
 * the manager listener. The constructor copies the ad count and builds one AdRequest with the
 * configured test devices, and every load reuses that request. load builds an AdLoader for the
 * enabled formats and wraps each returned ad as an AdMobNativeCalreVel in the inherited
 * nativeAdList. It forwards click, failure and impression events with this manager as the source.
 */
package com.calrevel.channel.admob;

import android.content.Context;
import android.support.annotation.NonNull;

import com.calrevel.nativead.GenericNativeManagerAd;
import com.calrevel.nativead.MatrixNativeAdManagerListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdMobNativeManagerCalreVel
        extends GenericNativeManagerAd<AdMobNativeCalreVel> {

    /**
     * Kept between calls so load can tell whether a previous batch is still in progress; the
     * format callbacks also read it.
     */
    private AdLoader adLoader;
    private AdRequest adRequest;
    private AdMobNativeManagerOptions options;


    public AdMobNativeManagerCalreVel(@NonNull Context context, @NonNull AdMobNativeManagerOptions options, @NonNull MatrixNativeAdManagerListener adManagerListener) {
        super(context, options.getAdUnitId(), options.isEnabled(), adManagerListener);

        this.adNum = options.getAdNum();
        this.options = options;

        /*AdRequest*/
        AdRequest.Builder builder = new AdRequest.Builder();
        // A null or empty device list gives a request with no test devices. Each device is added
        // in its own try, so one bad entry does not drop the rest.
        if (this.options.getDeviceList() != null && !this.options.getDeviceList().isEmpty()) {
            for (String device  : this.options.getDeviceList()) {
                try {
                    builder.addTestDevice(device);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        adRequest = builder.build();
    }


    @Override
    public void load() {
        // A call made while the last batch is still loading does nothing, so batches never overlap
        // on one loader.
        if (adLoader == null || !adLoader.isLoading()) {
            try {
                AdLoader.Builder adLoderBuilder = new AdLoader.Builder(getContext(), getAdUnitId()).withAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        super.onAdClicked();
                        if (getListener() != null) {
                            getListener().onAdClicked(AdMobNativeManagerCalreVel.this);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        if (getListener() != null) {
                            // This callback receives only an int code, so the message string
                            // passed on is empty.
                            getListener().onAdFailedToLoad(AdMobNativeManagerCalreVel.this, channel, "", errorCode);
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                        if (getListener() != null) {
                            getListener().onAdImpression(AdMobNativeManagerCalreVel.this);
                        }
                    }
                });

                if (options.isEnabledAppInstall()) {
                    adLoderBuilder.forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                        @Override
                        public void onAppInstallAdLoaded(NativeAppInstallAd nativeAppInstallAd) {
                            AdMobNativeCalreVel nativeCalreVel = new AdMobNativeCalreVel(getContext(), nativeAppInstallAd);
                            nativeCalreVel.setChannel(channel);

                            // Each ad is stored before the loaded check, so the listener sees the
                            // ads gathered so far when it is notified.
                            nativeAdList.add(nativeCalreVel);

                            // The loader reports each ad through a separate callback. The listener
                            // is told only when the loader no longer reports loading, not once per
                            // ad; for example, with adNum 3, the earlier callbacks skip the
                            // notification while loading is still reported.
                            if (!adLoader.isLoading() && getListener() != null) {
                                getListener().onAdLoaded(AdMobNativeManagerCalreVel.this);
                            }
                        }
                    });
                }

                if (options.isEnabledContent()) {
                    adLoderBuilder.forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                        @Override
                        public void onContentAdLoaded(NativeContentAd nativeContentAd) {
                            AdMobNativeCalreVel nativeCalreVel = new AdMobNativeCalreVel(getContext(), nativeContentAd);
                            nativeCalreVel.setChannel(channel);
                            nativeAdList.add(nativeCalreVel);

                            if (!adLoader.isLoading() && getListener() != null) {
                                getListener().onAdLoaded(AdMobNativeManagerCalreVel.this);
                            }
                        }
                    });
                }

                // adLoader must be assigned before loadAds, because the format callbacks read
                // adLoader.isLoading().
                adLoader = adLoderBuilder.build();
                adLoader.loadAds(adRequest, adNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
