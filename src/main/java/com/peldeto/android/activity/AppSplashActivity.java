/*
 * Shows a splash screen that fades in a logo and app name, then either asks for privacy-policy
 * consent or, when consent is already stored, waits briefly and shows a preloaded ad before
 * opening HomeActivity. preloadAd picks an interstitial or a native ad from the app config during
 * onCreate, so loading overlaps the fade animation. showAd later prefers a loaded native ad, then
 * a loaded interstitial, and otherwise goes straight to startMain. Native results arrive through
 * onAdLoaded, which fills one shared set of ad views. onResume and onPause track whether an
 * interstitial or a native-ad click took the user away, so coming back leads on to HomeActivity.
 */
package com.peldeto.android.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrevel.Channel;
import com.calrevel.GenericAd;
import com.calrevel.interstitial.options.AdMobInterstitialOptions;
import com.calrevel.channel.admob.AdMobNativeCalreVel;
import com.calrevel.channel.admob.AdMobNativeOptions;
import com.calrevel.interstitial.options.YeahMobiInterstitialOptions;
import com.calrevel.channel.yeahmobi.YeahMobiNativeCalreVel;
import com.calrevel.channel.yeahmobi.YeahMobiNativeOptions;
import com.calrevel.interstitial.MatrixInterstitialAd;
import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.pridefen.ads.core.CTAdvanceNative;
import com.pridefen.image.ImageLoader;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.peldeto.android.MngntApp;
import com.peldeto.android.helper.AppAnimatorListener;
import com.peldeto.android.helper.SplashType;
import com.peldeto.android.helper.ViewHelper;
import com.peldeto.android.repo.ILoadConfigRepo;
import com.tordefen.screenrecorder.screen.recorder.main.HomeActivity;

import java.util.List;

/**
 * Registers itself as the click listener for the policy text, the start view and the skip button,
 * and dispatches all three in onClick by comparing view ids.
 */
public class AppSplashActivity extends Activity implements View.OnClickListener {

    /**
     * Consent flag in default SharedPreferences. It defaults to false, is set to true only by the
     * start tap, and is read after the intro animation and in onBackPressed.
     */
    private static final String KEY_POLICY = "spl_agree_policy";

    private SharedPreferences defaultSharedPreferences;
    private RelativeLayout splashView;
    private AnimatorSet animatorSetSplashView = new AnimatorSet();
    private View splashLogo;
    private View splashAppName;
    private TextView textPolicySplash;
    private View splashLayoutPolicy;
    /**
     * Created during field initialisation, so it posts to the thread that builds the activity; it
     * is used only for the 2000 ms delay before showAd.
     */
    private Handler handler = new Handler();
    private MatrixInterstitialAd splashInterstitial;
    /**
     * Set true only when showAd displays the interstitial; adInterOnResume consumes it so that
     * returning from the interstitial opens HomeActivity exactly once.
     */
    private boolean isSplashInterShowed = false;
    /**
     * Screen width in pixels. It stays 0 if the metrics lookup throws, which makes the banner area
     * 0 px high.
     */
    private int mScreenWith;
    private View viewAd;
    private LinearLayout layoutAdContainer;
    private FrameLayout layoutBannerView;
    private TextView nativeAdBody;
    private Button nativeAdCallToAction;
    private TextView nativeAdTitle;
    private ImageView nativeAdIcon;
    private ImageView nativeBannerView;
    private LinearLayout layoutAdChoice;
    private LinearLayout layoutAd;
    /**
     * False between onPause and the next onResume, so showAd never shows the interstitial while
     * the activity is in the background.
     */
    private boolean isAllowShowInterAd = true;
    private MatrixNativeAd matrixNativeAd;
    /**
     * Cached by preloadAd. When true, the AdMob options are left out of the interstitial builder
     * and the native ad is not built at all.
     */
    private boolean isBlockAdOnIncentiveUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        // The layout and every view id are looked up by resource name through ViewHelper instead
        // of generated R constants.
        setContentView(ViewHelper.getLayout(this, "renretra_splash_activity"));

        initSplashAdView();
    }

    private void initSplashAdView() {
        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        splashView = this.findViewById(ViewHelper.getId(this, "renretra_splash_view"));
        splashLogo = this.findViewById(ViewHelper.getId(this, "renretra_iv_logo"));
        splashAppName = this.findViewById(ViewHelper.getId(this, "renretra_iv_app_name"));
        splashLayoutPolicy = this.findViewById(ViewHelper.getId(this, "renretra_layout_policy"));
        textPolicySplash = findViewById(ViewHelper.getId(this, "renretra_text_policy"));

        // From Android N the flag-taking fromHtml overload is used, and the older single-argument
        // form is used on earlier versions.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            textPolicySplash.setText(Html.fromHtml("By pressing the button below, you agree to our <u>Privacy Policy</u>", Html.FROM_HTML_MODE_COMPACT));
        } else {
            textPolicySplash.setText(Html.fromHtml("By pressing the button below, you agree to our <u>Privacy Policy</u>"));
        }
        textPolicySplash.setOnClickListener(this);
        this.findViewById(ViewHelper.getId(this, "renretra_view_start")).setOnClickListener(this);
        this.findViewById(ViewHelper.getId(this, "renretra_btn_skip_ad")).setOnClickListener(this);

        // Width lookup failures are only logged, leaving mScreenWith at 0.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            manager.getDefaultDisplay().getMetrics(displayMetrics);
            mScreenWith = displayMetrics.widthPixels;
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewAd = (ViewGroup) this.findViewById(ViewHelper.getId(this, "layout_view_ad"));
        layoutAdContainer = this.findViewById(ViewHelper.getId(this, "layout_ad_root"));
        layoutBannerView = this.findViewById(ViewHelper.getId(this, "layout_banner_view"));

        this.nativeBannerView = this.findViewById(ViewHelper.getId(this, "native_banner_view"));
        this.nativeAdIcon = this.findViewById(ViewHelper.getId(this, "native_ad_icon"));
        this.nativeAdTitle = this.findViewById(ViewHelper.getId(this, "native_ad_title"));
        this.nativeAdBody = this.findViewById(ViewHelper.getId(this, "native_ad_body"));
        this.nativeAdCallToAction = this.findViewById(ViewHelper.getId(this, "native_cta"));
        this.layoutAdChoice = this.findViewById(ViewHelper.getId(this, "native_adchoice_view"));
        this.layoutAd = this.findViewById(ViewHelper.getId(this, "layout_content_ad"));

        // Banner height is 9/16 of the width, with integer division before the multiply. For
        // example, a width of 1080 gives 1080 / 16 = 67, then 67 * 9 = 603 px.
        layoutBannerView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (mScreenWith / 16) * 9));
        layoutBannerView.requestLayout();

        // Loading starts before the animation so the ad can arrive during the two 1500 ms fades
        // and the 2000 ms delay that follows.
        preloadAd();

        // The logo fades first and the app name second, about 3000 ms in total before
        // onAnimationEnd runs.
        animatorSetSplashView.playSequentially(alphaView(splashLogo), alphaView(splashAppName));

        animatorSetSplashView.addListener(new AppAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Consent already given on an earlier launch: wait 2000 ms so the preloaded ad has
                // time to load, then show it unless Back or skip has finished the screen meanwhile.
                // Without consent, fade in the policy layout and wait for the start tap.
                if (defaultSharedPreferences.getBoolean(KEY_POLICY, false)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                showAd();
                            }
                        }
                    }, 2000);
                } else {
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.playSequentially(alphaView(splashLayoutPolicy));
                    animatorSet.start();
                }
            }
        });
        // Started last, after the end listener is attached, so the consent branch always runs once
        // both fades finish.
        animatorSetSplashView.start();
    }

    /**
     * Only the INTERSTITIAL splash type loads an interstitial. TEXT and every other value load a
     * native ad.
     */
    private void preloadAd() {
        isBlockAdOnIncentiveUser = MngntApp.get().getConfig().isBlockAdOnIncentiveUser();
        switch (SplashType.getType(MngntApp.get().getConfig().getSplashType())) {
            case INTERSTITIAL:
                preloadInterstitialAd();
                break;
            case TEXT:
                preloadNativeAd();
                break;
            default:
                preloadNativeAd();
                break;
        }
    }

    private void preloadInterstitialAd() {
        // When the interstitial switch is off, splashInterstitial stays null and showAd skips the
        // interstitial branch.
        if (MngntApp.get().getConfig().isLiveITSplash()) {

            AdMobInterstitialOptions interAdmobOption = new AdMobInterstitialOptions.Builder()
                    .setEnabled(MngntApp.get().getConfig().isLiveAMInterSplash())
                    .setAdUnitId(MngntApp.get().getConfig().getAMInterIdSplash())
                    .build();

            YeahMobiInterstitialOptions yeahMobiInterstitialOptions = new YeahMobiInterstitialOptions.Builder()
                    .setEnabled(MngntApp.get().getConfig().isLiveYMInterstitial())
                    .setAdUnitId(MngntApp.get().getConfig().getYMInterstitialId())
                    .build();

            // The ad priority comes from config and is passed to the builder alongside each
            // channel's options.
            MatrixInterstitialAd.Builder interstitialBuilder = new MatrixInterstitialAd.Builder(this)
                    .setAdPriority(MngntApp.get().getConfig().getAdPriority())
                    .setYeahMobiOptions(yeahMobiInterstitialOptions);

            if (!isBlockAdOnIncentiveUser) {
                interstitialBuilder.setAdMobOptions(interAdmobOption);
            }

            splashInterstitial = interstitialBuilder.build();

            // Loading runs in the background here. Whether it finished is checked later through
            // isAdLoaded in showAd.
            splashInterstitial.load();
        }
    }

    /**
     * Builds and loads a native ad whose result is pushed into the shared ad views by the listener
     * below.
     */
    private void preloadNativeAd() {
        ILoadConfigRepo config = MngntApp.get().getConfig();

        if (config.isLiveNTSplash()) {

            AdMobNativeOptions adMobNativeOptions = new AdMobNativeOptions.Builder()
                    .setEnabled(config.isLiveAMNativeSplash())
                    .setAdUnitId(config.getAMNativeIdSplash())
                    .setEnabledAppInstall(true)
                    .setEnabledContent(true)
                    .build();

            YeahMobiNativeOptions yeahMobiNativeOptions = new YeahMobiNativeOptions.Builder()
                    .setAdUnitId(config.getYMNativeId())
                    .setEnabled(config.isLiveYMNative())
                    .build();

            // Of the listener callbacks, only onAdLoaded acts. Impression, click and failure
            // events are ignored here, and clicks are detected later through isAdClicked in
            // onResume.
            MatrixNativeAd.Builder builder = new MatrixNativeAd.Builder(this)
                    .setAdPriority(config.getAdPriority())
                    .setYeahMobiOptions(yeahMobiNativeOptions)
                    .setListener(new MatrixNativeAdListener() {
                        @Override
                        public void onAdImpression(GenericNativeAd genericNativeAd) {

                        }

                        @Override
                        public void onAdClicked(GenericNativeAd genericNativeAd) {

                        }

                        @Override
                        public void onAdLoaded(GenericNativeAd genericNativeAd) {
                            AppSplashActivity.this.onAdLoaded(genericNativeAd);
                        }

                        @Override
                        public void onAdFailedToLoad(GenericNativeAd genericNativeAd, Channel channel, String errorMessage, int errorCode) {

                        }
                    });

            // When ads are blocked for incentive users, matrixNativeAd stays null, so showAd and
            // onBackPressed treat the native ad as absent.
            if (!isBlockAdOnIncentiveUser) {
                builder.setAdMobOptions(adMobNativeOptions);
                matrixNativeAd = builder.build();
                matrixNativeAd.load();
            }
        }
    }

    /**
     * Fills the title, body, call-to-action, icon and banner views from whichever channel
     * delivered the ad. Any other ad type leaves the views untouched. Exceptions are printed, not
     * rethrown, so bad ad data can leave the views partly filled without crashing the splash.
     */
    private void onAdLoaded(GenericAd genericAd) {
        Log.i("AdManager", "onAdClicked Channel = " + genericAd.getChannel().getName());

        if (genericAd instanceof AdMobNativeCalreVel) {

            AdMobNativeCalreVel admobAd = (AdMobNativeCalreVel) genericAd;

            NativeAd nativeAd = admobAd.getNativeAd();

            // The generic NativeAd decides the branch, and the typed getter then supplies the
            // content-ad fields.
            if (nativeAd instanceof NativeContentAd) {
                try {
                    NativeContentAdView nativeContentAdView = new NativeContentAdView(this);

                    NativeContentAd nativeContentAd = admobAd.getNativeContentAd();

                    nativeAdBody.setText(nativeContentAd.getBody());
                    nativeAdTitle.setText(nativeContentAd.getHeadline());
                    nativeAdCallToAction.setText(nativeContentAd.getCallToAction());


                    // The container is emptied so only the new ad wrapper view is inside it.
                    layoutAdContainer.removeAllViews();
                    layoutAdContainer.addView(nativeContentAdView);

                    // The call-to-action is registered before the ad is bound to the view, and the
                    // content is moved inside it afterwards.
                    nativeContentAdView.setCallToActionView(nativeAdCallToAction);

                    nativeContentAdView.setNativeAd(nativeContentAd);

                    // layoutAd must be detached from its current parent first, because Android
                    // throws IllegalStateException when addView gets a view that already has a
                    // parent.
                    ViewGroup parent = (ViewGroup) layoutAd.getParent();

                    if (parent != null) {
                        parent.removeView(layoutAd);
                    }

                    nativeContentAdView.addView(layoutAd);

                    // Only the first image is shown in the banner view.
                    List<NativeAd.Image> images = nativeContentAd.getImages();

                    if (images != null && !images.isEmpty()) {
                        nativeBannerView.setImageDrawable(images.get(0).getDrawable());
                    }

                    // Content ads supply a logo, while the app-install branch below uses getIcon
                    // for the same icon view.
                    NativeAd.Image logo = nativeContentAd.getLogo();

                    if (logo != null) {
                        nativeAdIcon.setImageDrawable(logo.getDrawable());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (nativeAd instanceof NativeAppInstallAd) {
                try {
                    NativeAppInstallAdView nativeAppInstallAdView = new NativeAppInstallAdView(this);

                    NativeAppInstallAd nativeContentAd = admobAd.getNativeAppInstallAd();

                    nativeAdBody.setText(nativeContentAd.getBody());
                    nativeAdTitle.setText(nativeContentAd.getHeadline());
                    nativeAdCallToAction.setText(nativeContentAd.getCallToAction());

                    layoutAdContainer.removeAllViews();
                    layoutAdContainer.addView(nativeAppInstallAdView);

                    nativeAppInstallAdView.setCallToActionView(nativeAdCallToAction);

                    nativeAppInstallAdView.setNativeAd(nativeContentAd);

                    ViewGroup parent = (ViewGroup) layoutAd.getParent();

                    if (parent != null) {
                        parent.removeView(layoutAd);
                    }

                    nativeAppInstallAdView.addView(layoutAd);

                    List<NativeAd.Image> images = nativeContentAd.getImages();

                    if (images != null && !images.isEmpty()) {
                        nativeBannerView.setImageDrawable(images.get(0).getDrawable());
                    }

                    NativeAd.Image logo = nativeContentAd.getIcon();

                    if (logo != null) {
                        nativeAdIcon.setImageDrawable(logo.getDrawable());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (genericAd instanceof YeahMobiNativeCalreVel) {
            try {
                // This channel provides text and image URLs instead of drawables, so ImageLoader
                // fetches the icon and banner into the existing views.
                CTAdvanceNative ctAdvanceNative = ((YeahMobiNativeCalreVel) genericAd).getCtAdvanceNative();

                nativeAdBody.setText(ctAdvanceNative.getDesc());
                nativeAdTitle.setText(ctAdvanceNative.getTitle());
                nativeAdCallToAction.setText(ctAdvanceNative.getButtonStr());

                ImageLoader.with(this).load(ctAdvanceNative.getIconUrl()).into(nativeAdIcon);
                ImageLoader.with(this).load(ctAdvanceNative.getImageUrl()).into(nativeBannerView);

                // Only the call-to-action button is registered as the clickable ad area.
                ctAdvanceNative.registeADClickArea(nativeAdCallToAction);

                // The ad-choice slot is cleared and refilled with a fresh 30 x 30 px ImageView on
                // every load, so repeated loads do not stack icons.
                layoutAdChoice.removeAllViews();
                ImageView logoAD = new ImageView(this);
                logoAD.setLayoutParams(new LinearLayout.LayoutParams(30, 30));
                ImageLoader.with(this).load(ctAdvanceNative.getAdChoiceIconUrl()).into(logoAD);
                layoutAdChoice.addView(logoAD);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The policy text opens AppPolicyActivity. The start view stores consent and calls showAd at
     * once, without the 2000 ms wait. The skip button goes straight to HomeActivity.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewHelper.getId(this, "renretra_text_policy") || v.getId() == ViewHelper.getId(this, "renretra_text_policy_eu")) {
            startActivity(new Intent(this, AppPolicyActivity.class));
        } else if (v.getId() == ViewHelper.getId(this, "renretra_view_start")) {
            defaultSharedPreferences.edit().putBoolean(KEY_POLICY, true).apply();
            showAd();
        } else if (v.getId() == ViewHelper.getId(this, "renretra_btn_skip_ad")) {
            startMain();
        }
    }

    /**
     * Builds a 1500 ms fade of alpha from 0 to 1. The view is made VISIBLE as the fade starts, so
     * a view that was not visible appears only when its animation begins.
     */
    private ObjectAnimator alphaView(final View view) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0, 1);
        animator.setDuration(1500);

        animator.addListener(new AppAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setVisibility(View.VISIBLE);
            }
        });
        return animator;
    }


    /**
     * Picks the first available option in order. A loaded native ad swaps the splash for the ad
     * view and leaves the user there until skip, Back or an ad click. A loaded interstitial is
     * shown only while the activity is resumed. Otherwise HomeActivity opens immediately.
     */
    private void showAd() {
        if (matrixNativeAd != null && matrixNativeAd.isAdLoaded()) {
            viewAd.setVisibility(View.VISIBLE);
            splashView.setVisibility(View.GONE);
        } else if (splashInterstitial != null && splashInterstitial.isAdLoaded() && isAllowShowInterAd) {
            splashInterstitial.show();
            isSplashInterShowed = true;
            // The splash views are cleared so they do not show again when the interstitial closes
            // and the activity resumes.
            splashView.removeAllViews();
        } else {
            startMain();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // adInterOnResume runs first, so it re-allows interstitials before either resume check can
        // call startMain.
        adInterOnResume();
        adNativeOnResume();
    }

    /**
     * Resuming after the interstitial was shown means it has been dismissed. The flag is cleared
     * before startMain so a later resume does not repeat the navigation.
     */
    private void adInterOnResume() {
        isAllowShowInterAd = true;
        if (splashInterstitial != null && isSplashInterShowed) {
            isSplashInterShowed = false;
            startMain();
        }
    }

    /**
     * A native ad click takes the user out of the app, so returning afterwards continues to
     * HomeActivity instead of leaving them on the ad screen.
     */
    private void adNativeOnResume() {
        if (matrixNativeAd != null && matrixNativeAd.isAdClicked()) {
            startMain();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isAllowShowInterAd = false;
    }

    /**
     * finish removes the splash so Back from HomeActivity does not return to it.
     */
    private void startMain() {
        HomeActivity.start(this, "localVideos");
        finish();
    }

    /**
     * When a native ad is loaded and consent is stored, Back continues to HomeActivity instead of
     * closing the app. Otherwise the default handling finishes the activity, and the pending
     * delayed showAd then skips because isFinishing is true.
     */
    @Override
    public void onBackPressed() {
        if (matrixNativeAd != null
                && matrixNativeAd.isAdLoaded()
                && defaultSharedPreferences.getBoolean(KEY_POLICY, false)) {
            startMain();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called from a non-activity Context. The index argument
     * is not used in the intent.
     */
    public static void start(Context context, int index) {
        context.startActivity(new Intent(context, AppSplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
