/*
 * Supplies a fixed ILoadConfigRepo in which every getter returns a constant. The unit-id getters
 * return literal strings and every isLive* switch returns true. Incentive-user blocking is off,
 * the splash type is "TEXT" and the ad priority is the comma-separated string "gad,ym".
 * MngntApp.getConfig() falls back to this class when no config was passed in.
 */
package com.peldeto.android;

import com.peldeto.android.repo.ILoadConfigRepo;

public class AppAdConfig implements ILoadConfigRepo {
    @Override
    public String getYMNativeId() {
        // MngntApp.initYM passes this value to CTService.init.
        return "YOUR_YM_SLOT_ID";
    }

    @Override
    public String getYMInterstitialId() {
        // This returns the same string as getYMNativeId, so native and interstitial requests share
        // one slot value.
        return "YOUR_YM_SLOT_ID";
    }

    @Override
    public String getAMNativeIdSplash() {
        return "YOUR_ADMOB_NATIVE_SPLASH_UNIT_ID";
    }

    @Override
    public boolean isLiveAMNativeSplash() {
        return true;
    }

    @Override
    public boolean isLiveYMNative() {
        return true;
    }

    @Override
    public boolean isLiveYMInterstitial() {
        return true;
    }

    /**
     * A false value means ads are not withheld from incentive users.
     */
    @Override
    public boolean isBlockAdOnIncentiveUser() {
        return false;
    }

    @Override
    public String getSplashType() {
        return "TEXT";
    }

    @Override
    public String getAdPriority() {
        // The order is encoded as one comma-separated string, so callers must split it to get the
        // entries.
        return "gad,ym";
    }

    @Override
    public boolean isLiveAMInterSplash() {
        return true;
    }

    @Override
    public String getAMInterIdSplash() {
        return "";
    }

    @Override
    public boolean isLiveITSplash() {
        return true;
    }

    @Override
    public boolean isLiveNTSplash() {
        return true;
    }

    @Override
    public boolean isLiveAMITEditVideo() {
        return true;
    }

    @Override
    public String getAMITEditVideo() {
        return "YOUR_ADMOB_EDIT_VIDEO_UNIT_ID";
    }

    @Override
    public boolean isLiveAMITCollectVideo() {
        return true;
    }

    @Override
    public String getAMITCollectVideo() {
        return "YOUR_ADMOB_COLLECT_VIDEO_UNIT_ID";
    }

    @Override
    public boolean isLiveAMITEditPhoto() {
        return true;
    }

    @Override
    public String getAMITEditPhoto() {
        return "YOUR_ADMOB_EDIT_PHOTO_UNIT_ID";
    }

    @Override
    public boolean isLiveAMITCollectPhoto() {
        return true;
    }

    @Override
    public String getAMITCollectPhoto() {
        return "YOUR_ADMOB_COLLECT_PHOTO_UNIT_ID";
    }

}
