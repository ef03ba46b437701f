/*
 * Reads ad settings from three preference groups obtained through RenreTraPrefManager: "extra" for
 * general ad behaviour, "gad" for AdMob unit ids and flags, and "fan" for Facebook Audience
 * Network placement ids and flags. Nothing is cached: every getter reads its preference at call
 * time and supplies a default when the key is absent. Each placement pairs a string id, whose
 * default is a placeholder, with a boolean "live" flag that defaults to true. The two network
 * groups use the same key names, so a placement's AdMob and FAN values sit under one key name in
 * different groups.
 */
package com.tordefen.screenrecorder.editor.ad;

import android.content.Context;
import android.content.SharedPreferences;

import com.renretra.core.RenreTraPrefManager;

public class AppConfig implements IAdConfig {

    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static AppConfig instance;
    private SharedPreferences extraPref;
    private SharedPreferences amPref, fbPref;

    /**
     * Lazily creates the instance. Only the context passed on the first call is used to open the
     * preference groups, and later contexts are ignored.
     */
    public static AppConfig getInstance(Context context) {

        if (instance == null) {
            instance = new AppConfig(context);
        }

        return instance;
    }

    /**
     * Private so getInstance is the only way in. The three preference groups are fetched once here
     * and kept for the life of the instance.
     */
    private AppConfig(Context context) {
        RenreTraPrefManager analyticsProperties = RenreTraPrefManager.with(context);
        extraPref = analyticsProperties.getGPref("extra");

        amPref = analyticsProperties.getGPref("gad");
        fbPref = analyticsProperties.getGPref("fan");
    }

    @Override
    public int getTimeAllowExit() {
        // Falls back to 6 when no value has been stored.
        return extraPref.getInt("allow_exit_time", 6);
    }

    @Override
    public String getShowAdType() {
        // The stored string is round-tripped through SplashType so callers only ever see one of
        // its canonical values. For example, a stored "auto_close" matches AUTO_CLOSE and returns
        // "AUTO_CLOSE", an unrecognised value such as "banner" falls back to "CLOSE", and an
        // absent key also yields "CLOSE".
        return SplashType.getType(extraPref.getString("ad_splash_type", SplashType.CLOSE.getValue())).getValue();
    }

    @Override
    public String getAdnetworkPriority() {
        // An absent key yields "FB". A stored value that matches neither "AM" nor "FB" (ignoring
        // case) goes through getType's fallback and yields "AM", so a stored "fan" returns "AM",
        // not "FB".
        return AdNetworkType.getType(extraPref.getString("network_priority", AdNetworkType.FB.getValue())).getValue();
    }

    public String getAMNativeCloseSplash() {
        // The FAN group reads the same key, "native_splash", through getFANNativeCloseSplash,
        // which keeps the two networks' settings parallel.
        return amPref.getString("native_splash", "YOUR_ADMOB_NATIVE_SPLASH_UNIT_ID");
    }

    public boolean isLiveAMNativeCloseSplash() {
        // Live flags default to true, so a placement counts as enabled until a stored false turns
        // it off.
        return amPref.getBoolean("native_splash_live", true);
    }

    public String getAMNativeSplashAutoClose() {
        return amPref.getString("native_splash_auto_close", "YOUR_ADMOB_NATIVE_SPLASH_AUTO_CLOSE_UNIT_ID");
    }

    public boolean isLiveAMNativeSplashAutoClose() {
        return amPref.getBoolean("native_splash_auto_close_live", true);
    }

    public String getInterSplashAmId() {
        return amPref.getString("inter_splash", "YOUR_ADMOB_INTER_SPLASH_UNIT_ID");
    }

    public boolean isLiveInterSplashAmId() {
        return amPref.getBoolean("inter_splash_live", true);
    }

    public String getFANNativeCloseSplash() {
        return fbPref.getString("native_splash", "YOUR_FAN_NATIVE_SPLASH_PLACEMENT_ID");
    }

    public boolean isLiveFANNativeCloseSplash() {
        return fbPref.getBoolean("native_splash_live", true);
    }

    public String getFANNativeSplashAutoClose() {
        return fbPref.getString("native_splash_auto_close", "YOUR_FAN_NATIVE_SPLASH_AUTO_CLOSE_PLACEMENT_ID");
    }

    public boolean isLiveFANNativeSplashAutoClose() {
        return fbPref.getBoolean("native_splash_auto_close_live", true);
    }

    public String getInterSplashFb() {
        return fbPref.getString("inter_splash", "YOUR_FAN_INTER_SPLASH_PLACEMENT_ID");
    }

    public boolean isLiveInterSplashFb() {
        return fbPref.getBoolean("inter_splash_live", true);
    }

    public int getMaxShowOfDayAdmob() {
        // Daily cap for AdMob interstitials, defaulting to 99. That matches the fallback cap that
        // InterstitialAdManager.isMaxShowAdmob uses when no cap has been stored.
        return amPref.getInt("inter_max_show_of_day", 99);
    }

    public int getMaxShowOfDayFan() {
        // FAN counterpart of getMaxShowOfDayAdmob, reading the same key name from the "fan" group.
        return fbPref.getInt("inter_max_show_of_day", 99);
    }

    public String getAMInterTrimBefore() {
        // The trim, stitch and blur placements each come as a before/after pair, and each side has
        // an id getter and a live-flag getter whose key is the id key plus "_live".
        return amPref.getString("inter_trim_before", "YOUR_ADMOB_INTER_TRIM_BEFORE_UNIT_ID");
    }

    public boolean isAMInterTrimBefore() {
        return amPref.getBoolean("inter_trim_before_live", true);
    }

    public String getAMInterTrimAfter() {
        return amPref.getString("inter_trim_after", "YOUR_ADMOB_INTER_TRIM_AFTER_UNIT_ID");
    }

    public boolean isAMInterTrimAfter() {
        return amPref.getBoolean("inter_trim_after_live", true);
    }

    public String getAMInterStitchBefore() {
        return amPref.getString("inter_stitch_before", "YOUR_ADMOB_INTER_STITCH_BEFORE_UNIT_ID");
    }

    public boolean isLiveAMInterStitchBefore() {
        return amPref.getBoolean("inter_stitch_before_live", true);
    }

    public String getAMInterStitchAfter() {
        return amPref.getString("inter_stitch_after", "YOUR_ADMOB_INTER_STITCH_AFTER_UNIT_ID");
    }

    public boolean isLiveAMInterStitchAfter() {
        return amPref.getBoolean("inter_stitch_after_live", true);
    }

    public String getAMInterBlurBefore() {
        return amPref.getString("inter_blur_before", "YOUR_ADMOB_INTER_BLUR_BEFORE_UNIT_ID");
    }

    public boolean isLiveAMInterBlurBefore() {
        return amPref.getBoolean("inter_blur_before_live", true);
    }

    public String getAMInterBlurAfter() {
        return amPref.getString("inter_blur_after", "YOUR_ADMOB_INTER_BLUR_AFTER_UNIT_ID");
    }

    public boolean isLiveAMInterBlurAfter() {
        return amPref.getBoolean("inter_blur_after_live", true);
    }

    public String getAMInterCropBefore() {
        return amPref.getString("inter_blur_before", "YOUR_ADMOB_INTER_CROP_BEFORE_UNIT_ID");
    }

    public boolean isAMInterCropBefore() {
        return amPref.getBoolean("inter_blur_before_live", true);
    }

    public String getAMInterCropAfter() {
        return amPref.getString("inter_blur_after", "YOUR_ADMOB_INTER_CROP_AFTER_UNIT_ID");
    }

    public boolean isAMInterCropAfter() {
        return amPref.getBoolean("inter_blur_after_live", true);
    }

    /**
     * FAN trim placement, mirroring the AdMob key names but reading from the "fan" group with FAN
     * placeholder defaults.
     */
    public String getFBInterTrimBefore() {
        return fbPref.getString("inter_trim_before", "YOUR_FAN_INTER_TRIM_BEFORE_PLACEMENT_ID");
    }

    public boolean isFBInterTrimBefore() {
        return fbPref.getBoolean("inter_trim_before_live", true);
    }

    public String getFBInterTrimAfter() {
        return fbPref.getString("inter_trim_after", "YOUR_FAN_INTER_TRIM_AFTER_PLACEMENT_ID");
    }

    public boolean isFBInterTrimAfter() {
        return fbPref.getBoolean("inter_trim_after_live", true);
    }

    public String getFBSaveImage() {
        return fbPref.getString("inter_save_image", "YOUR_FAN_INTER_TRIM_AFTER_PLACEMENT_ID");
    }

    public String getFBInterStitchBefore() {
        return fbPref.getString("inter_stitch_before", "YOUR_FAN_INTER_STITCH_BEFORE_PLACEMENT_ID");
    }

    public boolean isLiveFBSaveImage() {
        return fbPref.getBoolean("inter_save_image_live", true);
    }

    public boolean isFBInterStitchBefore() {
        return fbPref.getBoolean("inter_stitch_before_live", true);
    }

    public String getAMSaveImage() {
        return amPref.getString("inter_save_image", "YOUR_ADMOB_INTER_TRIM_AFTER_UNIT_ID");
    }

    public String getFBInterStitchAfter() {
        return fbPref.getString("inter_stitch_after", "YOUR_FAN_INTER_STITCH_AFTER_PLACEMENT_ID");
    }

    public boolean isLiveAMSaveImage() {
        return amPref.getBoolean("inter_save_image_live", true);
    }

    public boolean isFBInterStitchAfter() {
        return fbPref.getBoolean("inter_stitch_after_live", true);
    }

    /**
     * FAN blur placements, read from the "fan" group under the same keys the AdMob blur getters
     * use in "gad".
     */
    public String getFBInterBlurBefore() {
        return fbPref.getString("inter_blur_before", "YOUR_FAN_INTER_BLUR_BEFORE_PLACEMENT_ID");
    }

    public boolean isFBInterBlurBefore() {
        return fbPref.getBoolean("inter_blur_before_live", true);
    }

    public String getFBInterBlurAfter() {
        return fbPref.getString("inter_blur_after", "YOUR_FAN_INTER_BLUR_AFTER_PLACEMENT_ID");
    }

    public boolean isFBInterBlurAfter() {
        return fbPref.getBoolean("inter_blur_after_live", true);
    }

    public String getFBInterCropBefore() {
        return fbPref.getString("inter_blur_before", "YOUR_FAN_INTER_CROP_BEFORE_PLACEMENT_ID");
    }

    public boolean isFBInterCropBefore() {
        return fbPref.getBoolean("inter_blur_before_live", true);
    }

    public String getFBInterCropAfter() {
        return fbPref.getString("inter_blur_after", "YOUR_FAN_INTER_CROP_AFTER_PLACEMENT_ID");
    }

    public boolean isFBInterCropAfter() {
        return fbPref.getBoolean("inter_blur_after_live", true);
    }
}
