/*
 * Loads several YeahMobi native ads in one request and hands them to the shared native manager.
 * load asks CTService for adNum ads at a 19:10 image ratio. It wraps each result as a
 * YeahMobiNativeCalreVel tagged with this manager's channel, adds it to the inherited
 * nativeAdList, and then notifies the manager listener. Clicks and failures are forwarded with
 * this manager as the source.
 */
package com.calrevel.channel.yeahmobi;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.calrevel.nativead.GenericNativeManagerAd;
import com.calrevel.nativead.MatrixNativeAdManagerListener;
import com.pridefen.ads.callback.MultiAdsEventListener;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.core.CTService;
import com.pridefen.ads.enums.CTImageRatioType;

import java.util.List;

public class YeahMobiNativeManagerCalreVel
        extends GenericNativeManagerAd<YeahMobiNativeCalreVel> {


    public static final String TAG = YeahMobiNativeManagerCalreVel.class.getSimpleName();


    public YeahMobiNativeManagerCalreVel(@NonNull Context context,
                                         @NonNull YeahMobiNativeManagerOptions options,
                                         @NonNull MatrixNativeAdManagerListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
        // The batch size comes from the options; the unit id and enabled flag go to the base
        // class.
        this.adNum = options.getAdNum();
    }

    @Override
    public void load() {
        try {
            CTService.getMultiNativeAds(adNum, getAdUnitId(), getContext(), CTImageRatioType.RATIO_19_TO_10, new MultiAdsEventListener() {
                @Override
                public void onAdviewClicked(CTNative ctNative) {
                    super.onAdviewClicked(ctNative);
                    if (getListener() != null) {
                        getListener().onAdClicked(YeahMobiNativeManagerCalreVel.this);
                    }
                }

                @Override
                public void onAdviewGotAdFail(CTNative ctNative) {
                    super.onAdviewGotAdFail(ctNative);
                    if (getListener() != null) {
                        // This SDK reports failure as a message string, so the int code passed on
                        // is always 0.
                        getListener().onAdFailedToLoad(YeahMobiNativeManagerCalreVel.this, getChannel(), ctNative.getErrorsMsg(), 0);
                    }
                }

                @Override
                public void onMultiNativeAdsSuccessful(List<CTAdvanceNative> ctAdvanceNativeList) {
                    super.onMultiNativeAdsSuccessful(ctAdvanceNativeList);
                    Log.d(TAG, "onMultiNativeAdsSuccessful: ");

                    // All ads in the list are added before the single onAdLoaded call, so the
                    // listener sees the whole batch at once; an empty list still triggers that
                    // call.
                    for (CTAdvanceNative ctAdvanceNative : ctAdvanceNativeList) {
                        YeahMobiNativeCalreVel nativeCalreVel = new YeahMobiNativeCalreVel(getContext(), ctAdvanceNative);
                        nativeCalreVel.setChannel(getChannel());
                        nativeAdList.add(nativeCalreVel);
                    }

                    if (getListener() != null) {
                        getListener().onAdLoaded(YeahMobiNativeManagerCalreVel.this);
                    }
                }
            });
        } catch (Exception e) {
            // An exception from the request is only printed, and no listener callback is made for
            // it.
            e.printStackTrace();
        }
    }
}
