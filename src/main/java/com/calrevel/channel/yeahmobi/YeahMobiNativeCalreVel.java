package com.calrevel.channel.yeahmobi;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.core.CTService;
import com.pridefen.ads.enums.CTImageRatioType;
import com.pridefen.ads.callback.MultiAdsEventListener;
import com.pridefen.image.ImageLoader;

import java.util.List;

/**
 * One YeahMobi native ad. Made either from options, then loaded through CTService, or around an
 * ad that a native ad manager has loaded.
 */
public class YeahMobiNativeCalreVel extends GenericNativeAd {

    private CTAdvanceNative ctAdvanceNative;

    public YeahMobiNativeCalreVel(Context context, YeahMobiNativeOptions options, MatrixNativeAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    public YeahMobiNativeCalreVel(Context context, CTAdvanceNative loadedAd) {
        super(context, null, true, null);
        this.ctAdvanceNative = loadedAd;
    }

    @Override
    public void load() {
        CTService.getMultiNativeAds(1, getAdUnitId(), getContext(), CTImageRatioType.RATIO_19_TO_10, new MultiAdsEventListener() {
            @Override
            public void onAdviewClicked(CTNative ctNative) {
                if (getListener() != null) getListener().onAdClicked(YeahMobiNativeCalreVel.this);
            }

            @Override
            public void onAdviewGotAdFail(CTNative ctNative) {
                if (getListener() != null) getListener().onAdFailedToLoad(YeahMobiNativeCalreVel.this, channel, ctNative.getErrorsMsg(), 0);
            }

            @Override
            public void onMultiNativeAdsSuccessful(List<CTAdvanceNative> ads) {
                if (ads.isEmpty()) {
                    if (getListener() != null) getListener().onAdFailedToLoad(YeahMobiNativeCalreVel.this, channel, "no ad", 0);
                    return;
                }
                ctAdvanceNative = ads.get(0);
                if (getListener() != null) getListener().onAdLoaded(YeahMobiNativeCalreVel.this);
            }
        });
    }

    public CTAdvanceNative getCtAdvanceNative() {
        return ctAdvanceNative;
    }

    @Override
    public CharSequence getAdTitle() {
        return ctAdvanceNative == null ? null : ctAdvanceNative.getTitle();
    }

    @Override
    public CharSequence getAdBody() {
        return ctAdvanceNative == null ? null : ctAdvanceNative.getDesc();
    }

    @Override
    public CharSequence getAdCallToAction() {
        return ctAdvanceNative == null ? null : ctAdvanceNative.getButtonStr();
    }

    @Override
    public void showIcon(ImageView view) {
        if (ctAdvanceNative != null) ImageLoader.with(getContext()).load(ctAdvanceNative.getIconUrl()).into(view);
    }

    @Override
    public void showMedia(ImageView view) {
        if (ctAdvanceNative != null) ImageLoader.with(getContext()).load(ctAdvanceNative.getImageUrl()).into(view);
    }

    @Override
    public void registerClickView(View view) {
        if (ctAdvanceNative != null) ctAdvanceNative.registeADClickArea(view);
    }
}
