/*
 * Shows an ad screen before moving on to WelcomeActivity, or goes straight there when there is no
 * active network connection or RenreTraPrefManager reports a restriction. onCreate reads the
 * display type from AppConfig, and initView either shows an interstitial through
 * InterstitialAdManager or shows a native ad with a countdown timer. The native path tries an
 * Audience Network ad first when that unit is live and falls back to an AdMob native express ad.
 * The timer, the ad listeners and the lifecycle callbacks share the flags isAllowExit,
 * isUserClickAd and isDisableAutoClose, and every exit goes through next().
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
import com.tordefen.screenrecorder.editor.WelcomeActivity;

public class SplashAdActivity extends Activity {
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
     * Created only on the native-ad path, so it stays null for the interstitial path and when the
     * screen is skipped; onDestroy checks for that.
     */
    private CountDownTimer countDownTimer;

    /**
     * Becomes true only when the countdown finishes; it gates the text skip button and the back
     * key.
     */
    private boolean isAllowExit = false;
    /**
     * Set when either ad network reports a click or leaving the app; onResume uses it to move on
     * once the user comes back.
     */
    private boolean isUserClickAd = false;
    /**
     * Set on pause in AUTO_CLOSE mode so that a timer finishing while the user is away does not
     * navigate on its own.
     */
    private boolean isDisableAutoClose = false;

    private AppConfig adConfig;
    /**
     * Raw type string from AppConfig, compared against SplashType values; it is assigned only on
     * the ad path in onCreate.
     */
    private String splashTypeShow;


    /**
     * Created during construction, so it posts to the main thread's looper that creates the
     * activity.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The connectivity and restriction check runs before any layout or ad config is touched,
        // and next() finishes the activity right away.
        if (!isConnected(this) || RenreTraPrefManager.with(this).isRestricted()) {
            next();
        } else {
            adConfig = AppConfig.getInstance(this);
            splashTypeShow = adConfig.getShowAdType();
            initView();
        }
    }

    private void initView() {
        // The layout and view ids are looked up by name through ViewHelper, so the layout must
        // contain views with exactly these id names.
        setContentView(ViewHelper.getLayout(this, "activity_ad_splash"));
        mLayoutAd = (LinearLayout) findViewById(ViewHelper.getId(this, "layout_ad"));
        mHeaderView = (View) findViewById(ViewHelper.getId(this, "header_view"));
        mImageActionSkipView = (View) findViewById(ViewHelper.getId(this, "image_action_skip"));
        mTextActionSkipView = (TextView) findViewById(ViewHelper.getId(this, "text_action_skip"));
        mNativeBannerView = (ImageView) findViewById(ViewHelper.getId(this, "native_banner_view"));
        mAdchoiceView = findViewById(ViewHelper.getId(this, "native_adchoice_view"));
        mNativeIcon = findViewById(ViewHelper.getId(this, "native_ad_icon"));
        mTextTitle = findViewById(ViewHelper.getId(this, "native_ad_title"));
        mTextBody = findViewById(ViewHelper.getId(this, "native_ad_body"));
        mBtnCTA = findViewById(ViewHelper.getId(this, "native_cta"));

        // The image skip leaves at once with no timer check; AUTO_CLOSE reveals it after 3 seconds
        // and CLOSE hides it.
        mImageActionSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        // The text skip does nothing until the countdown has finished and set isAllowExit.
        mTextActionSkipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowExit) {
                    next();
                }
            }
        });

        // INTERSTITIAL hides the header and leaves navigation to the interstitial's close
        // callback. AUTO_CLOSE and CLOSE share the native ad and the timer, and differ in their
        // skip controls and in whether the timer's end navigates. A type that matches no case sets
        // up nothing here.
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
        // AUTO_CLOSE leaves at once when neither network's unit is live. Otherwise it hides the
        // text countdown and shows the image skip after 3000 ms. The last argument decides whether
        // Audience Network is tried first.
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
            // CLOSE shows the countdown text and hides the image skip, so once the timer ends the
            // only exits are the text skip and the back key.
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
     * When isEnable is false, the Audience Network request is skipped and AdMob is requested with
     * admobId. Otherwise the Audience Network ad loads, and its onError hands off to AdMob.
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
                        // The AdChoices badge is added only when the container is empty, so a
                        // second onAdLoaded does not stack badges.
                        if (mAdchoiceView.getChildCount() == 0) {
                            mAdchoiceView.addView(new AdChoicesView(SplashAdActivity.this, mNativeAd, true));
                        }

                        NativeAd.downloadAndDisplayImage(mNativeAd.getAdIcon(), mNativeIcon);
                        NativeAd.downloadAndDisplayImage(mNativeAd.getAdCoverImage(), mNativeBannerView);

                        // Only the call-to-action button is registered, so taps there reach
                        // onAdClicked and set the click flag.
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
        // Converts pixels to dp for AdSize.
        final float density = getResources().getDisplayMetrics().density;
        // Posted to the ad layout so that it runs after layout, when getWidth() returns a measured
        // width. For example, 1080 px at density 3.0 gives a 360 x 360 dp square ad.
        mLayoutAd.post(new Runnable() {
            @Override
            public void run() {
                final NativeExpressAdView nativeExpressAdView = new NativeExpressAdView(SplashAdActivity.this);
                mNativeExpressAdView = nativeExpressAdView;
                nativeExpressAdView.setAdUnitId(admobId);
                nativeExpressAdView.setAdSize(new AdSize((int) (mLayoutAd.getWidth() / density), (int) (mLayoutAd.getWidth() / density)));
                nativeExpressAdView.setAdListener(new AdListener() {
                    // Leaving the app through the ad counts as a click, so returning to the app
                    // triggers next() in onResume.
                    public void onAdLeftApplication() {
                        isUserClickAd = true;
                        ViewHelper.log("AM onAdLeftApplication: ");
                    }

                    // A load failure is only logged, and the screen waits for the skip controls or
                    // the timer.
                    public void onAdFailedToLoad(int i) {
                        ViewHelper.log("AM Load Ad Error: " + i);
                    }

                    public void onAdLoaded() {
                        // Clears any views still in the layout before the express ad view is
                        // added.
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
        // On this path only the close callback moves on. Limits, enable flags and unit ids are all
        // set before show() so that it sees them.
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
        // getTimeAllowExit is in seconds; for example, 5 gives a 5000 ms countdown that ticks
        // every 1000 ms.
        countDownTimer = new CountDownTimer(adConfig.getTimeAllowExit() * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 4300 ms remaining shows "SKIP 4".
                updateSkipAds((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // Allows the skip and back exits. AUTO_CLOSE also moves on by itself unless the
                // user clicked an ad or the activity was paused.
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
        // Returns null when no network is active.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = SplashAdActivity.getNetworkInfo(context);
        // A null NetworkInfo counts as not connected.
        return (info != null && info.isConnected());
    }

    private void next() {
        ViewHelper.log("next: ");
        startActivity(new Intent(SplashAdActivity.this, WelcomeActivity.class));
        // finish() removes this screen from the back stack, so back from WelcomeActivity does not
        // return here.
        finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        ViewHelper.log("onResume");
        // The flag is cleared before navigating, so a later resume does not trigger next() again.
        if (isUserClickAd) {
            isUserClickAd = false;
            next();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Once paused in AUTO_CLOSE mode, the timer never auto-closes this screen; only the skip
        // controls or an ad-click return can leave.
        if (splashTypeShow.equals(IAdConfig.SplashType.AUTO_CLOSE.getValue())) {
            isDisableAutoClose = true;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key works only in CLOSE mode after the countdown; otherwise it is swallowed.
        if (isAllowExit && splashTypeShow.equals(IAdConfig.SplashType.CLOSE.getValue())) {
            next();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling the timer stops onFinish from navigating after destroy, and both ad objects
        // release their views. Exceptions are swallowed so that super.onDestroy() always runs.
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
