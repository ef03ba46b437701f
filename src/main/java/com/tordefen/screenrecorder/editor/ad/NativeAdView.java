/*
 * A LinearLayout that fills itself with a native ad. It tries a FAN native ad bound to an inflated
 * layout first, and loads an AdMob native express ad instead when FAN is disabled or fails. AdMob
 * sizes its ad as a square matching the view's measured width, and a failed AdMob load is only
 * logged, leaving the view as it was.
 */
package com.tordefen.screenrecorder.editor.ad;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peldeto.android.helper.ViewHelper;
import com.renretra.core.RenreTraPrefManager;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class NativeAdView extends LinearLayout {

    private AppConfig appConfig;
    private NativeAd mNativeAd;

    public NativeAdView(Context context) {
        super(context);
        init();
    }

    public NativeAdView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NativeAdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // appConfig stays null for restricted users, because the shared config is only fetched
        // when the user is not restricted.
        boolean isRestricted = RenreTraPrefManager.with(getContext()).isRestricted();
        if (!isRestricted) {
            appConfig = AppConfig.getInstance(getContext());
        }
    }

    /**
     * Does nothing when both networks are off, and goes straight to AdMob when only FAN is off.
     * Otherwise it loads FAN and relies on onError for the fallback.
     */
    private void loadNativeFb(final String fanId, final String admobId, boolean isEnableFan, boolean isEnableAmob) {

        if (!isEnableAmob && !isEnableFan) {
            return;
        }

        if (!isEnableFan) {
            loadAdmobNative(admobId);
            return;
        }

        mNativeAd = new NativeAd(getContext(), fanId);

        mNativeAd.setAdListener(new AbstractAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // add the ad
                View adViewRoot = View.inflate(getContext(), ViewHelper.getLayout(getContext(), "view_ad_location_view"), null);
                ImageView mNativeBannerView = adViewRoot.findViewById(ViewHelper.getId(getContext(), "native_banner_view"));
                LinearLayout mAdchoiceView = adViewRoot.findViewById(ViewHelper.getId(getContext(), "native_adchoice_view"));
                ImageView mNativeIcon = adViewRoot.findViewById(ViewHelper.getId(getContext(), "native_ad_icon"));
                TextView mTextTitle = adViewRoot.findViewById(ViewHelper.getId(getContext(), "native_ad_title"));
                TextView mTextBody = adViewRoot.findViewById(ViewHelper.getId(getContext(), "native_ad_body"));
                Button mBtnCTA = adViewRoot.findViewById(ViewHelper.getId(getContext(), "native_cta"));

                mBtnCTA.setText(mNativeAd.getAdCallToAction());
                mTextTitle.setText(mNativeAd.getAdTitle());
                mTextTitle.setSelected(true);
                mTextBody.setText(mNativeAd.getAdBody());

                // The AdChoices view is added only when its container is empty, so the inflated
                // container never gets a second copy.
                if (mAdchoiceView.getChildCount() == 0) {
                    mAdchoiceView.addView(new AdChoicesView(getContext(), mNativeAd, true));
                }

                NativeAd.downloadAndDisplayImage(mNativeAd.getAdIcon(), mNativeIcon);
                NativeAd.downloadAndDisplayImage(mNativeAd.getAdCoverImage(), mNativeBannerView);
                // Only the call-to-action button is registered, so clicks elsewhere in the ad
                // layout are not reported as ad clicks.
                mNativeAd.registerViewForInteraction(mBtnCTA);
                // The FAN layout is appended to any existing children, whereas the AdMob path
                // clears them first.
                addView(adViewRoot);
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // On any FAN error the AdMob unit is tried.
                loadAdmobNative(admobId);
            }
        });

        mNativeAd.loadAd();
    }

    private void loadAdmobNative(final String admobId) {
        // Posted so it runs after layout, when getWidth returns the measured width rather than 0.
        post(new Runnable() {
            @Override
            public void run() {
                float density = getResources().getDisplayMetrics().density;
                final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(getContext());
                nativeExpressAdView.setAdUnitId(admobId);
                // AdSize takes dp, so pixels are divided by density. A 1080 px wide view at
                // density 3.0 requests a 360 by 360 dp ad.
                nativeExpressAdView.setAdSize(new AdSize((int) (getWidth() / density), (int) (getWidth() / density)));
                nativeExpressAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        // Existing children are removed and the view is made visible only once an
                        // ad has actually loaded.
                        removeAllViews();
                        setVisibility(View.VISIBLE);
                        addView(nativeExpressAdView);
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        // A failure is only logged. Nothing is retried and the view keeps its
                        // current content and visibility.
                        ViewHelper.log("AM Load Ad Error: " + i);
                    }

                    @Override
                    public void onAdClicked() {
                    }
                });

                nativeExpressAdView.loadAd(new AdRequest.Builder().build());
            }
        });
    }
}
