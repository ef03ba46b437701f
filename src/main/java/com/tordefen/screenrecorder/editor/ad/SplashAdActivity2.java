/*
 * Shows an ad screen before opening HomeActivity on tab 0, or goes straight there when the device
 * has no active network connection or RenreTraPrefManager reports a restriction. onCreate reads
 * the display type from AppConfig, and initView either hands off to InterstitialAdManager or shows
 * a native ad together with a countdown timer. Native ads come from Audience Network when its unit
 * is live, with an AdMob native express ad as the fallback. The countdown, the ad listeners and
 * the lifecycle callbacks coordinate through three boolean flags, and every exit ends in next().
 */
package com.tordefen.screenrecorder.editor.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.Nullable;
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
import com.tordefen.screenrecorder.editor.main.HomeActivity;

public class SplashAdActivity2 extends Activity {

    private View mHeaderView;
    private View mImageActionSkipView;
    private TextView mTextActionSkipView;

    private NativeAd mNativeAd;
    private NativeExpressAdView mNativeExpressAdView;
    private LinearLayout mLayoutAd;
    private ImageView mNativeBannerView;
    private LinearLayout mAdchoiceView;
    private ImageView mNativeIcon;
    private TextView mTextTitle;
    private TextView mTextBody;
    private Button mBtnCTA;
    /**
     * Assigned only on the native path; it stays null for the interstitial path and when the
     * screen is skipped, which onDestroy checks.
     */
    private CountDownTimer countDownTimer;

    /**
     * Set only by the countdown's onFinish; both the text skip and the back key require it.
     */
    private boolean isAllowExit = false;
    /**
     * Raised by an ad click or by leaving the app through an AdMob ad; onResume consumes it.
     */
    private boolean isUserClickAd = false;
    /**
     * Raised by onPause in AUTO_CLOSE mode to stop the countdown from navigating while the screen
     * is not visible.
     */
    private boolean isDisableAutoClose = false;

    private AppConfig adConfig;
    /**
     * Type string from AppConfig, compared against SplashType values; it is set only on the ad
     * path.
     */
    private String splashTypeShow;

    /**
     * Bound to the main looper, because the activity is constructed on the main thread.
     */
    private Handler mHandler = new Handler();


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an activity.
     */
    public static void startSplashAd(Context context, int number) {
        context.startActivity(new Intent(context, SplashAdActivity2.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When offline or restricted, the screen moves on before any view or ad configuration is
        // loaded.
        if (!isConnected(this) || RenreTraPrefManager.with(this).isRestricted()) {
            next();
        } else {
            adConfig = AppConfig.getInstance(this);
            splashTypeShow = adConfig.getShowAdType();
            initView();
        }
    }

    private void initView() {
        // Views are resolved by resource name through ViewHelper, so these id names must exist in
        // the layout.
        setContentView(ViewHelper.getLayout(this, "activity_ad_splash"));
        mLayoutAd = (LinearLayout) findViewById(ViewHelper.getId(this, "layout_ad"));
        mHeaderView = findViewById(ViewHelper.getId(this, "header_view"));
        mImageActionSkipView = findViewById(ViewHelper.getId(this, "image_action_skip"));
        mTextActionSkipView = (TextView) findViewById(ViewHelper.getId(this, "text_action_skip"));
        mNativeBannerView = (ImageView) findViewById(ViewHelper.getId(this, "native_banner_view"));
        mAdchoiceView = findViewById(ViewHelper.getId(this, "native_adchoice_view"));
        mNativeIcon = findViewById(ViewHelper.getId(this, "native_ad_icon"));
        mTextTitle = findViewById(ViewHelper.getId(this, "native_ad_title"));
        mTextBody = findViewById(ViewHelper.getId(this, "native_ad_body"));
        mBtnCTA = findViewById(ViewHelper.getId(this, "native_cta"));

        // The image skip always leaves immediately; its visibility is what limits it to AUTO_CLOSE
        // after a 3 second delay.
        mImageActionSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        // Taps on the countdown text are ignored until isAllowExit is true.
        mTextActionSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowExit) {
                    next();
                }
            }
        });

        // INTERSTITIAL hides the header and moves on only from the close callback. AUTO_CLOSE and
        // CLOSE both load a native ad and start the timer. An unmatched type shows the layout with
        // no ad and no timer.
        switch (IAdConfig.SplashType.getType(splashTypeShow)) {
            case INTERSTITIAL:
                mHeaderView.setVisibility(View.INVISIBLE);
                initInterstitialAd();
                break;
            case AUTO_CLOSE:
            case CLOSE:
                initNativeAd();
                initAutoCloseTime();
                break;
        }
        ViewHelper.log("splashTypeShow: " + splashTypeShow);
    }

    private void initNativeAd() {
        // With neither unit live, AUTO_CLOSE exits at once. Otherwise it hides the countdown text,
        // reveals the image skip after 3000 ms, and passes the Audience Network live flag to
        // choose the first network.
        if (splashTypeShow.equals(IAdConfig.SplashType.AUTO_CLOSE.getValue())) {
            if (!adConfig.isLiveFANNativeSplashAutoClose() && !adConfig.isLiveAMNativeSplashAutoClose()) {
                next();
            } else {
                mTextActionSkipView.setVisibility(View.GONE);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mImageActionSkipView.setVisibility(View.VISIBLE);
                    }
                }, 3000);

                loadNativeFb(adConfig.getFANNativeSplashAutoClose(), adConfig.getAMNativeSplashAutoClose(), adConfig.isLiveFANNativeSplashAutoClose());
            }
        } else {
            // CLOSE keeps the countdown text and hides the image skip, making the timer the gate
            // for leaving.
            if (!(adConfig.isLiveFANNativeCloseSplash() || adConfig.isLiveAMNativeCloseSplash())) {
                next();
            } else {
                mTextActionSkipView.setVisibility(View.VISIBLE);
                mImageActionSkipView.setVisibility(View.GONE);

                loadNativeFb(adConfig.getFANNativeCloseSplash(), adConfig.getAMNativeCloseSplash(), adConfig.isLiveFANNativeCloseSplash());
            }
        }
    }

    /**
     * With isEnable false, the request goes straight to AdMob. Otherwise an Audience Network ad is
     * requested, and its error callback falls back to AdMob with the same admobId.
     */
    private void loadNativeFb(String fanId, final String admobId, boolean isEnable) {
        if (!isEnable) {
            loadAdmobNative(admobId);
        } else {
            mNativeAd = new NativeAd(this, fanId);
            mNativeAd.setAdListener(new AbstractAdListener() {
                @Override
                public void onAdLoaded(Ad ad) {
                    try {
                        ViewHelper.log("FB Load Ad Success: ");
                        mBtnCTA.setText(mNativeAd.getAdCallToAction());
                        mTextTitle.setText(mNativeAd.getAdTitle());
                        mTextTitle.setSelected(true);
                        mTextBody.setText(mNativeAd.getAdBody());
                        // Guards against adding a second AdChoices badge if onAdLoaded fires
                        // again.
                        if (mAdchoiceView.getChildCount() == 0) {
                            mAdchoiceView.addView(new AdChoicesView(SplashAdActivity2.this, mNativeAd, true));
                        }

                        NativeAd.downloadAndDisplayImage(mNativeAd.getAdIcon(), mNativeIcon);
                        NativeAd.downloadAndDisplayImage(mNativeAd.getAdCoverImage(), mNativeBannerView);

                        // Only the call-to-action button is clickable for the ad, and its clicks
                        // set isUserClickAd through onAdClicked.
                        mNativeAd.registerViewForInteraction(mBtnCTA);
                        mLayoutAd.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                        ViewHelper.log("FB Load Ad Success: " + e.getMessage());
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {
                    isUserClickAd = true;
                }

                @Override
                public void onError(final Ad ad, final AdError adError) {
                    ViewHelper.log("FB Load Ad Error: ");
                    loadAdmobNative(admobId);
                }
            });
            mNativeAd.loadAd();
        }
    }

    private void loadAdmobNative(final String admobId) {
        // Display density, used below to turn the layout's pixel width into dp.
        final float density = getResources().getDisplayMetrics().density;
        // Deferred with post() until the layout has a measured width. For example, 720 px at
        // density 2.0 gives a 360 x 360 dp ad.
        mLayoutAd.post(new Runnable() {
            @Override
            public void run() {
                final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(SplashAdActivity2.this);
                mNativeExpressAdView = nativeExpressAdView;
                nativeExpressAdView.setAdUnitId(admobId);
                nativeExpressAdView.setAdSize(new AdSize((int) (mLayoutAd.getWidth() / density), (int) (mLayoutAd.getWidth() / density)));
                nativeExpressAdView.setAdListener(new AdListener() {
                    // Treated as a click, so coming back to the app moves on through onResume.
                    public void onAdLeftApplication() {
                        isUserClickAd = true;
                        ViewHelper.log("AM onAdLeftApplication: ");
                    }

                    // A failed load only logs its error code, and the user still leaves through
                    // the skip controls or the timer.
                    public void onAdFailedToLoad(int i) {
                        ViewHelper.log("AM Load Ad Error: " + i);
                    }

                    public void onAdLoaded() {
                        // Empties the layout before inserting the express ad view.
                        mLayoutAd.removeAllViews();
                        ViewHelper.log("AM Load Ad Success: ");
                        mLayoutAd.setVisibility(View.VISIBLE);
                        mLayoutAd.addView(nativeExpressAdView);
                    }
                });
                nativeExpressAdView.loadAd(new AdRequest.Builder().build());
            }
        });
    }

    private void initInterstitialAd() {
        // next() runs only when the interstitial closes. All limits, enable flags and unit ids are
        // configured before show().
        InterstitialAdManager interstitialAdManager = new InterstitialAdManager(this, new InterstitialAdManager.OnAdInterstitialListener() {
            @Override
            public void onAdClosed() {
                next();
            }
        });
        interstitialAdManager.setMaxShowCountAdmob(adConfig.getMaxShowOfDayAdmob());
        interstitialAdManager.setMaxShowCountFan(adConfig.getMaxShowOfDayFan());
        interstitialAdManager.setEnableAdmob(adConfig.isLiveInterSplashAmId());
        interstitialAdManager.setEnableFan(adConfig.isLiveInterSplashFb());
        interstitialAdManager.setAdmobUnitId(adConfig.getInterSplashAmId());
        interstitialAdManager.setFanUnitId(adConfig.getInterSplashFb());
        interstitialAdManager.show();
    }

    private void initAutoCloseTime() {
        // The config value is in seconds; for example, 3 becomes a 3000 ms countdown with
        // one-second ticks.
        countDownTimer = new CountDownTimer(adConfig.getTimeAllowExit() * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Truncating division, so 2600 ms left shows "SKIP 2".
                updateSkipAds((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Unlocks the skip and back exits. AUTO_CLOSE also navigates on its own, but only
                // if no ad was clicked and the screen never paused.
                isAllowExit = true;
                mTextActionSkipView.setText("SKIP");

                if (splashTypeShow.equals(IAdConfig.SplashType.AUTO_CLOSE.getValue())
                        && !isUserClickAd
                        && !isDisableAutoClose) {
                    next();
                }
            }
        }.start();
    }

    private void updateSkipAds(int time) {
        mTextActionSkipView.setText("SKIP " + time);
    }

    public static NetworkInfo getNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no active network.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = SplashAdActivity2.getNetworkInfo(context);
        // Null means not connected.
        return (info != null && info.isConnected());
    }

    private void next() {
        // Opens HomeActivity on tab 0 and finishes, so back from home does not land on this
        // screen.
        HomeActivity.startWithTab(this, 0);
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        ViewHelper.log("onResume");
        // The flag is reset before next(), so later resumes do nothing.
        if (isUserClickAd) {
            isUserClickAd = false;
            next();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // In AUTO_CLOSE mode a single pause permanently disables the timer's auto navigation.
        if (splashTypeShow.equals(IAdConfig.SplashType.AUTO_CLOSE.getValue())) {
            isDisableAutoClose = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed unless the mode is CLOSE and the countdown has ended.
        if (isAllowExit && splashTypeShow.equals(IAdConfig.SplashType.CLOSE.getValue())) {
            next();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer keeps onFinish from firing after destroy, and both ad objects are
        // released. Any exception is caught so that super.onDestroy() still runs.
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (mNativeAd != null) {
                mNativeAd.unregisterView();
                mNativeAd.destroy();
            }
            if (mNativeExpressAdView != null) {
                mNativeExpressAdView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }
}
