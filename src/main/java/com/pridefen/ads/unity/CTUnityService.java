/*
 * Bridges Unity code to interstitial ads. createInstance() sets the static sInstance that Unity
 * calls into, and setUnityDelegateObjName stores a receiver name on UnityBridge.
 * preloadInterstitial asks CTService for an ad and forwards load success, load failure, close and
 * click to Unity as named events, keeping the loaded CTNative in adResult. showInterstitial then
 * hands adResult to CTService on the main thread, and isInterstitialAvailable checks that same
 * field.
 */
package com.pridefen.ads.unity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;

import com.pridefen.ads.callback.CTAdEventListener;
import com.pridefen.ads.core.CTNative;
import com.pridefen.ads.core.CTService;
import com.pridefen.ads.vo.AdsNativeVO;

@Keep
public class CTUnityService
{
    private static final String TAG = "CTUnityService";

    /**
     * adResult is null until the first successful load. A failed load does not clear it, so an ad
     * from an earlier success stays available.
     */
    private CTNative adResult;

    /**
     * This handler is bound to the main looper, so anything posted to it runs on the UI thread no
     * matter which thread posts it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static CTUnityService sInstance;

    public static void createInstance() {
        // Each call replaces sInstance, which discards any adResult the previous instance held.
        sInstance = new CTUnityService();
    }

    public void setUnityDelegateObjName(String delegateObjName) {
        UnityBridge.INSTANCE.delegateObjName = delegateObjName;
    }

    public void preloadInterstitial(final Activity activity, final String placementId, final boolean isVideo,
        final boolean isCache)
    {
        // placementId, isVideo and isCache are passed unchanged to CTService.
        CTService.preloadInterstitial(placementId, isVideo, isCache, activity, new CTAdEventListener()
        {
            @Override
            public void onAdviewIntoLandpage(CTNative ctNative)
            {
            }

            @Override
            public void onAdviewDismissedLandpage(CTNative ctNative)
            {
            }

            @Override
            public void onAdviewDestroyed(CTNative ctNative)
            {
            }

            // This callback does nothing. The success event for Unity is sent from
            // onAdviewGotAdSucceed instead.
            @Override
            public void onInterstitialLoadSucceed(CTNative ctNative)
            {

            }

            @Override
            public void onAdviewGotAdSucceed(CTNative ctNative)
            {
                // adResult is stored before the success event is sent, so a show request triggered
                // by that event sees the new ad.
                adResult = ctNative;
                UnityBridge.INSTANCE.sendEvent("interstitialLoadSuccessEvent", "");
            }

            @Override
            public void onAdviewGotAdFail(CTNative ctNative)
            {
                // The ad's error text becomes the payload of the failure event. The other events
                // send an empty payload.
                String msg = ctNative.getErrorsMsg();

                UnityBridge.INSTANCE.sendEvent("interstitialLoadingFailedEvent", msg);
            }

            @Override
            public void onAdviewClosed(CTNative ctNative)
            {
                UnityBridge.INSTANCE.sendEvent("interstitialCloseEvent", "");

            }

            @Override
            public void onAdviewClicked(CTNative ctNative)
            {
                UnityBridge.INSTANCE.sendEvent("interstitialDidClickAdEvent", "");
            }

            // The native-ad and landing-page callbacks are ignored for interstitials.
            @Override
            public void onAdsVoGotAdSucceed(AdsNativeVO adsNativeVO)
            {
            }

            @Override
            public void onStartLandingPageFail(CTNative ctNative)
            {
            }

        });
    }

    public void showInterstitial()
    {
        // When called off the main thread, the show is posted and runs later. On the main thread
        // it runs immediately and synchronously.
        if (Looper.myLooper() != Looper.getMainLooper())
            handler.post(new Runnable()
            {

                @Override
                public void run()
                {
                    show();
                }
            });
        else
            show();
    }

    private void show()
    {
        // adResult is not cleared after showing, so availability afterwards depends on what
        // CTNative.isLoaded() reports.
        CTService.showInterstitial(adResult);
    }

    public boolean isInterstitialAvailable()
    {
        // The null check comes first and && short-circuits, so isLoaded() and isInterstitial() are
        // never called on a null adResult.
        if (adResult != null && adResult.isLoaded() && adResult.isInterstitial())
            return true;
        else
            return false;
    }

}
